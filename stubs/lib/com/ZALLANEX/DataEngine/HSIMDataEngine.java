// Stand-in for the native (JNI) S3 file engine com.ZALLANEX.DataEngine.HSIMDataEngine, whose library is
// not in the tree. It does the engine's work in Java: each get/put/delete/list-and-delete becomes a job on
// its own thread that sends S3-style requests to the file store through Http.httpConnection and calls the
// S3Connection back by the callback names and signatures the connection hands over (as JNI would).
// File store address: <server address>s3/<bucket>/<folder>/<name>; the server address comes from
// setServerAddr, else from the system property "hsim.server" (default http://127.0.0.1:8080/api/v1/).
package com.ZALLANEX.DataEngine;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HSIMDataEngine {

    private static final AtomicLong nextJobId = new AtomicLong(1);
    private static final Map<Long, Job> jobs = new ConcurrentHashMap<Long, Job>();

    private static volatile String serverAddr;
    private static volatile String uid = "";

    public static void initEnv(boolean testServer, boolean useJavaHttp) {
        if (serverAddr == null) {
            serverAddr = System.getProperty("hsim.server", "http://127.0.0.1:8080/api/v1/");
        }
    }

    public static void setServerAddr(String addr, String backupAddr) {
        serverAddr = addr.endsWith("/") ? addr : addr + "/";
    }

    public static void setUidTokenSessionBundle(String userId, String deviceToken, String sessionToken, String bundle) {
        uid = userId == null ? "" : userId;
    }

    // Arguments as the app passes them: bucket, server time (s), local file path, remote name, owner folder.
    public static long getObject(S3Connection c, String bucket, long ts, String localPath, String remoteName, String folder,
            String finishCb, String finishSig, String failCb, String failSig, String respCb, String respSig, String dataCb, String dataSig) {
        Job job = newJob(c, finishCb, finishSig, failCb, failSig, respCb, respSig, dataCb, dataSig);
        job.localPath = localPath;
        job.start("GET", objectUrl(bucket, folder, remoteName), null);
        return job.id;
    }

    public static long putObject(S3Connection c, String bucket, long ts, String localPath, String remoteName, String folder,
            String finishCb, String finishSig, String failCb, String failSig, String respCb, String respSig, String dataCb, String dataSig) {
        Job job = newJob(c, finishCb, finishSig, failCb, failSig, respCb, respSig, dataCb, dataSig);
        if (remoteName == null || remoteName.length() == 0) {
            remoteName = folder + "_" + ts + "_" + new File(localPath).getName();
        }
        job.result = remoteName;
        job.start("PUT", objectUrl(bucket, folder, remoteName), localPath);
        return job.id;
    }

    // Arguments as the app passes them: bucket, server time (s), remote name, owner folder.
    public static long deleteObject(S3Connection c, String bucket, long ts, String remoteName, String folder,
            String finishCb, String finishSig, String failCb, String failSig, String respCb, String respSig, String dataCb, String dataSig) {
        Job job = newJob(c, finishCb, finishSig, failCb, failSig, respCb, respSig, dataCb, dataSig);
        job.result = remoteName;
        job.start("DELETE", objectUrl(bucket, folder, remoteName), null);
        return job.id;
    }

    // Lists the owner folder and deletes every object in it except the one named (the one in use).
    public static long listAndDeleteObjects(S3Connection c, String bucket, long ts, String keepName, String folder,
            String finishCb, String finishSig, String failCb, String failSig, String respCb, String respSig, String dataCb, String dataSig) {
        Job job = newJob(c, finishCb, finishSig, failCb, failSig, respCb, respSig, dataCb, dataSig);
        job.keepName = keepName;
        job.listBase = base() + "s3/" + enc(bucket) + "/";
        job.folder = folder;
        job.start("GET", job.listBase + "?prefix=" + enc(folder + "/"), null);
        return job.id;
    }

    public static void cancelOperation(long jobId, boolean wait) {
        Job job = jobs.get(jobId);
        if (job != null) {
            job.canceled = true;
        }
    }

    public static boolean getCanceled(long jobId) {
        Job job = jobs.get(jobId);
        return job == null || job.canceled;
    }

    // Called back by Http while a job's request runs.

    public static void responseDidFinished(long jobId, String headersJson, int statusCode) {
        Job job = jobs.get(jobId);
        if (job == null) {
            return;
        }
        job.status = statusCode;
        if (job.listing) {
            return;
        }
        HashMap headers = new HashMap();
        try {
            JSONObject obj = new JSONObject(headersJson);
            Iterator keys = obj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                headers.put(key, obj.get(key).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        job.call(job.respCb, job.respSig, headers, statusCode);
    }

    public static void dataDidReceive(long jobId, byte[] data, int length) {
        Job job = jobs.get(jobId);
        if (job == null) {
            return;
        }
        try {
            job.body().write(data, 0, length);
        } catch (IOException e) {
            job.error = e.getMessage();
        }
        if (!job.listing) {
            job.call(job.dataCb, job.dataSig, data);
        }
    }

    public static void dataDidFinished(long jobId) {
        Job job = jobs.get(jobId);
        if (job != null) {
            job.done = true;
        }
    }

    public static void dataDidFailed(long jobId, String error) {
        Job job = jobs.get(jobId);
        if (job != null) {
            job.failed = true;
            job.error = error;
        }
    }

    private static Job newJob(S3Connection c, String finishCb, String finishSig, String failCb, String failSig,
            String respCb, String respSig, String dataCb, String dataSig) {
        initEnv(false, true);
        Job job = new Job(nextJobId.getAndIncrement(), c);
        job.finishCb = finishCb;
        job.finishSig = finishSig;
        job.failCb = failCb;
        job.failSig = failSig;
        job.respCb = respCb;
        job.respSig = respSig;
        job.dataCb = dataCb;
        job.dataSig = dataSig;
        jobs.put(job.id, job);
        return job;
    }

    private static String base() {
        initEnv(false, true);
        return serverAddr;
    }

    private static String objectUrl(String bucket, String folder, String name) {
        if (name != null && (name.startsWith("http://") || name.startsWith("https://"))) {
            return name;
        }
        return base() + "s3/" + enc(bucket) + "/" + enc(folder) + "/" + enc(name);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return String.valueOf(s);
        }
    }

    private static class Job implements Runnable {
        final long id;
        final S3Connection connection;
        String finishCb, finishSig, failCb, failSig, respCb, respSig, dataCb, dataSig;
        String localPath;
        String result;
        String keepName;
        String listBase;
        String folder;
        boolean listing;
        volatile boolean canceled;
        // state of the request in flight
        int status;
        boolean done;
        boolean failed;
        String error;
        OutputStream out;
        private String method;
        private String url;
        private String bodyFile;

        Job(long id, S3Connection connection) {
            this.id = id;
            this.connection = connection;
        }

        void start(String method, String url, String bodyFile) {
            this.method = method;
            this.url = url;
            this.bodyFile = bodyFile;
            this.listing = keepName != null || listBase != null;
            Thread t = new Thread(this, "HSIMDataEngine-" + id);
            t.setDaemon(true);
            t.start();
        }

        OutputStream body() throws IOException {
            if (out == null) {
                if (!listing && "GET".equals(method) && localPath != null && localPath.length() > 0) {
                    File f = new File(localPath);
                    if (f.getParentFile() != null) {
                        f.getParentFile().mkdirs();
                    }
                    out = new FileOutputStream(f);
                } else {
                    out = new ByteArrayOutputStream();
                }
            }
            return out;
        }

        // One blocking request through the Java transport; true when it finished with a 2xx answer.
        private boolean request(String method, String url, String bodyFile) {
            status = 0;
            done = false;
            failed = false;
            error = null;
            out = null;
            HashMap headers = new HashMap();
            headers.put("X-Uid", uid);
            new Http().httpConnection(url, headers, method, null, bodyFile, id);
            closeOut();
            return done && !failed && status / 100 == 2;
        }

        private void closeOut() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            try {
                boolean ok = request(method, url, bodyFile);
                if (ok && listing) {
                    ok = deleteListed(((ByteArrayOutputStream) out).toString("UTF-8"));
                }
                if (canceled) {
                    return;
                }
                if (ok) {
                    JSONObject json = new JSONObject();
                    json.put("Result", listing ? String.valueOf(result) : (localPath != null && "GET".equals(method) ? localPath : result));
                    call(finishCb, finishSig, json.toString());
                } else {
                    if ("GET".equals(method) && !listing && localPath != null) {
                        new File(localPath).delete();
                    }
                    call(failCb, failSig, error != null ? error : (status != 0 ? "HTTP " + status : "failed"));
                }
            } catch (Exception e) {
                call(failCb, failSig, e.toString());
            } finally {
                jobs.remove(id);
            }
        }

        // The listing is one key per line ("folder/name"); result becomes the number deleted.
        private boolean deleteListed(String listing) {
            int deleted = 0;
            for (String key : listing.split("\n")) {
                key = key.trim();
                if (key.length() == 0 || canceled) {
                    continue;
                }
                String name = key.substring(key.lastIndexOf('/') + 1);
                if (keepName != null && (keepName.equals(name) || keepName.endsWith("/" + name))) {
                    continue;
                }
                if (!request("DELETE", listBase + enc(folder) + "/" + enc(name), null)) {
                    return false;
                }
                deleted++;
            }
            result = String.valueOf(deleted);
            return true;
        }

        // Calls the connection's method by the name and JNI signature it handed over; an empty name
        // means no listener is set.
        void call(String name, String sig, Object... args) {
            if (canceled || name == null || name.length() == 0 || connection == null) {
                return;
            }
            try {
                Class[] types;
                if ("(Ljava/util/HashMap;I)V".equals(sig)) {
                    types = new Class[] { HashMap.class, int.class };
                } else if ("([B)V".equals(sig)) {
                    types = new Class[] { byte[].class };
                } else {
                    types = new Class[] { String.class };
                }
                Method m = connection.getClass().getMethod(name, types);
                m.invoke(connection, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
