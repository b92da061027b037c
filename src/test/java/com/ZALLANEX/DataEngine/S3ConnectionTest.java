/*
 * Drives S3Connection against a local FileStoreServer and checks both what its listeners report
 * and what ends up in the store. Each test builds an Outcome, whose connect wires all four
 * listeners into fields, starts one operation, then awaits finished or failed while the main
 * looper runs. setUp points HSIMDataEngine at a fresh server and tearDown stops it.
 */
package com.ZALLANEX.DataEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.eltevia.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;

import stubs.server.FileStoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.eltevia.TestApp.class)
public class S3ConnectionTest {

    /**
     * A new server per test, so objects put in one test never appear in another.
     */
    private FileStoreServer store;
    private File dir;

    /** Records what the connection reports, on the handler's (main) thread. */
    static class Outcome {
        String finished;
        String failed;
        Integer status;
        int bytes;

        S3Connection connect() {
            // The listeners are posted through a main-looper handler, so they run only while the
            // test pumps that looper.
            S3Connection c = new S3Connection(new Handler(Looper.getMainLooper()));
            c.setOnConnFinishListener(new S3Connection.OnConnFinishListener() {
                @Override
                public void onConnFinish(String message) {
                    finished = message;
                }
            });
            c.setOnConnFailListener(new S3Connection.OnConnFailListener() {
                @Override
                public void onConnFail(String message) {
                    // String.valueOf turns a null failure message into "null", so await still sees
                    // the failure.
                    failed = String.valueOf(message);
                }
            });
            c.setOnResponseReceiveListener(new S3Connection.OnResponseReceiveListener() {
                @Override
                public void onResponseReceive(HashMap headers, int statusCode) {
                    status = statusCode;
                }
            });
            c.setOnDataReceiveListener(new S3Connection.OnDataReceiveListener() {
                @Override
                public void onDataReceive(byte[] data) {
                    bytes += data.length;
                }
            });
            return c;
        }

        void await() throws Exception {
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Either listener ends the wait; waitFor gives up with an AssertionError after
                    // ten seconds.
                    return finished != null || failed != null;
                }
            });
        }

        String result() throws Exception {
            // The failure message doubles as the assertion message, so a failed operation shows
            // why.
            assertNull(failed, failed);
            return new JSONObject(finished).getString("Result");
        }
    }

    @Before
    public void setUp() throws Exception {
        store = new FileStoreServer();
        HSIMDataEngine.setServerAddr(store.start(0), null);
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    @Test
    public void putThenGetRoundTripsTheFile() throws Exception {
        File local = new File(dir, "cover.jpg");
        byte[] content = "jpeg bytes".getBytes();
        Files.write(local.toPath(), content);

        Outcome put = new Outcome();
        put.connect().putObject("profile", 1500000000L, local.getPath(), "cover_1.jpg", "42");
        put.await();
        assertEquals("cover_1.jpg", put.result());
        // The object lands in the store under its owner id as a prefix, "42/cover_1.jpg".
        assertArrayEquals(content, store.get("profile", "42/cover_1.jpg"));

        File target = new File(dir, "down/cover.jpg");
        Outcome get = new Outcome();
        get.connect().getObject("profile", 1500000000L, target.getPath(), "cover_1.jpg", "42");
        get.await();
        // A download's Result is the local path written, and the data listener's byte counts add
        // up to the file size.
        assertEquals(target.getPath(), get.result());
        assertEquals(Integer.valueOf(200), get.status);
        assertEquals(content.length, get.bytes);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingObjectFails() throws Exception {
        Outcome get = new Outcome();
        get.connect().getObject("profile", 1L, new File(dir, "x").getPath(), "nothing.jpg", "42");
        get.await();
        // await returned with no finish, so a failure was reported; the 404 status still reached
        // the response listener.
        assertNull(get.finished);
        assertEquals(Integer.valueOf(404), get.status);
    }

    @Test
    public void deleteAndListAndDeleteRemoveObjects() throws Exception {
        store.put("profile", "7/old1.jpg", new byte[] {1});
        store.put("profile", "7/old2.jpg", new byte[] {2});
        store.put("profile", "7/current.jpg", new byte[] {3});
        store.put("profile", "8/other.jpg", new byte[] {4});

        Outcome delete = new Outcome();
        delete.connect().deleteObject("profile", 1L, "old1.jpg", "7");
        delete.await();
        assertNull(delete.failed, delete.failed);
        // deleteObject removes only the named key under owner 7.
        assertNull(store.get("profile", "7/old1.jpg"));

        Outcome list = new Outcome();
        list.connect().listAndDeleteObjects("profile", 1L, "current.jpg", "7");
        list.await();
        // old1 is already gone, so listing owner 7 and keeping current.jpg deletes only old2 and
        // reports a count of 1. Owner 8's object is outside the prefix and stays.
        assertEquals("1", list.result());
        assertNull(store.get("profile", "7/old2.jpg"));
        assertArrayEquals(new byte[] {3}, store.get("profile", "7/current.jpg"));
        assertArrayEquals(new byte[] {4}, store.get("profile", "8/other.jpg"));
    }

    @Test
    public void cancelledOperationReportsNothing() throws Exception {
        File local = new File(dir, "big.bin");
        Files.write(local.toPath(), new byte[200000]);
        Outcome put = new Outcome();
        S3Connection c = put.connect();
        c.putObject("profile", 1L, local.getPath(), "big.bin", "9");
        // Cancelling right after the start races the upload of a 200000-byte file. The sleep and
        // idle then let anything already posted run before checking that neither listener fired.
        c.cancel();
        Thread.sleep(500);
        TestSupport.idle();
        assertNull(put.finished);
        assertNull(put.failed);
    }
}
