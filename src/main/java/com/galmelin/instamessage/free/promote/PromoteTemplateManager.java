/*
 * Keeps the promotion templates listed in remote config in step with the templates unpacked on
 * local storage. Its state is held as strings in the "promote" shared preferences: a JSON show
 * list of name and show flags, a JSON download list of name, url, finish and success entries, a
 * default template name, and a comma-joined list of newly arrived names. syncTemplates cancels
 * queued downloads and rebuilds both lists from the remote list and the template folders present,
 * then downloadNewTemplates fetches each entry that has not yet succeeded, unpacks it and records
 * the outcome. When all entries of a batch have reported back through a shared counter,
 * onTemplatesDownloaded marks the successful ones shown, keeps failed ones for a later attempt and
 * announces any new ones on the application event bus.
 */
package com.galmelin.instamessage.free.promote;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.NetworkRequest;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.CacheManager;

public class PromoteTemplateManager
{
    /**
     * Its pendingCount is how downloadNewTemplates detects a batch still in flight; syncTemplates
     * cancels it and downloadNewTemplates replaces it under the lock.
     */
    private static NetworkRequestQueue downloadQueue;
    private static Object lock;
    /**
     * Counts templates of the current batch that have reported back; it is reset to 0 when a batch
     * starts and compared with the batch size by the completion runnable.
     */
    static int downloadedCount;
    
    static {
        PromoteTemplateManager.downloadQueue = new NetworkRequestQueue(1);
        PromoteTemplateManager.lock = new Object();
        PromoteTemplateManager.downloadedCount = 0;
    }
    
    /**
     * Overwrites the show list with every remote template marked shown, reading each name from its
     * config map, where a missing name becomes an empty string. A missing remote list leaves the
     * stored list as it is. A failure in either half is only printed, so the default-template step
     * still runs.
     */
    public static void updateTemplateList() {
        try {
            final ArrayList<HashMap> list = (ArrayList<HashMap>)RemoteConfigReader.getDataMap().get("PromoteMeTemplates");
            final JSONArray jsonArray = new JSONArray();
            if (list != null) {
                for (final HashMap hashMap : list) {
                    final JSONObject jsonObject = new JSONObject();
                    final String string = RemoteConfigReader.getString(hashMap, "name", "");
                    jsonObject.put("name", (Object)string);
                    jsonObject.put("show", true);
                    jsonArray.put((Object)jsonObject);
                }
                saveShowTemplates(jsonArray);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // The getter falls back to defaultTemplate2 when the key is absent, so this branch
            // only fires when an empty string was stored.
            if (TextUtils.isEmpty((CharSequence)getDefaultTemplateIndex())) {
                setDefaultTemplate("defaultTemplate2");
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    static void setDefaultTemplate(final String s) {
        final SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("UserDefaultPrometeMeTemplateIndex", s);
        edit.commit();
    }
    
    /**
     * Rebuilds both stored lists from the remote template maps (list) and the names currently on
     * the show list (list2). Each remote entry yields one show entry, and it also goes on the
     * download list unless its folder exists and it is to be shown. A null or empty remote list
     * saves two empty arrays, clearing both lists.
     */
    private static void refreshTemplateState(final ArrayList list, final ArrayList list2) {
        try {
            final JSONArray jsonArray = new JSONArray();
            final JSONArray jsonArray2 = new JSONArray();
            if (list != null && list.size() > 0) {
                // This is the same path as PromoteTemplatePaths.templatesDir; a template counts as
                // installed when a folder named after it exists here.
                final String string = new StringBuilder(String.valueOf(CacheManager.getFilesDirPath())).append("templates").toString();
                for (final HashMap hashMap : (ArrayList<HashMap>)list) {
                    final String s = (String)hashMap.get("url");
                    final String s2 = (String)hashMap.get("name");
                    final StringBuilder sb = new StringBuilder(String.valueOf(string));
                    final String string2 = sb.append(File.separator).append(s2).toString();
                    JSONObject jsonObject;
                    JSONObject jsonObject2;
                    if (new File(string2).exists()) {
                        // An unpacked template stays visible unless the shown list excludes it
                        boolean b;
                        if (!list2.isEmpty()) {
                            b = list2.contains(s2);
                        }
                        else {
                            b = true;
                        }
                        if (b) {
                            jsonObject = new JSONObject();
                            jsonObject.put("name", (Object)s2);
                            jsonObject.put("show", true);
                            jsonObject2 = null;
                        }
                        else {
                            // Installed but hidden: the download entry is already finished and
                            // successful, so downloadNewTemplates skips fetching it, yet once the
                            // batch completes markDownloadedTemplatesShown sets its show flag to
                            // true. Example: remote a and b, both unpacked, with show list [a],
                            // give a shown, and b hidden with a successful download entry.
                            jsonObject = new JSONObject();
                            jsonObject.put("name", (Object)s2);
                            jsonObject.put("show", false);
                            jsonObject2 = new JSONObject();
                            jsonObject2.put("name", (Object)s2);
                            jsonObject2.put("url", (Object)s);
                            jsonObject2.put("finish", true);
                            jsonObject2.put("success", true);
                        }
                    }
                    else {
                        // Not yet unpacked: hidden until downloaded. The entry has no success key,
                        // which downloadNewTemplates reads as false, so it is fetched.
                        jsonObject = new JSONObject();
                        jsonObject.put("name", (Object)s2);
                        jsonObject.put("show", false);
                        jsonObject2 = new JSONObject();
                        jsonObject2.put("name", (Object)s2);
                        jsonObject2.put("url", (Object)s);
                        jsonObject2.put("finish", false);
                    }
                    jsonArray.put((Object)jsonObject);
                    if (jsonObject2 == null) {
                        continue;
                    }
                    jsonArray2.put((Object)jsonObject2);
                }
            }
            saveDownloadTemplates(jsonArray2);
            saveShowTemplates(jsonArray);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Stores the new names joined by commas, then appends earlier stored names not already
     * present, skipping empty ones. Example: stored "a,b" and list [b, c] give "b,c,a". The list
     * must not be empty, since its first element is read unconditionally.
     */
    private static void addNewTemplateNames(final List<String> list) {
        final StringBuilder sb = new StringBuilder(list.get(0));
        for (int i = 1; i < list.size(); ++i) {
            sb.append(",").append(list.get(i));
        }
        final String[] newTemplateNames = getNewTemplateNames();
        for (final String s : newTemplateNames) {
            if (s.length() > 0 && !list.contains(s)) {
                sb.append(",").append(s);
            }
        }
        final SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putString("AlertPromoteNewTemplateNames", sb.toString());
            edit.commit();
        }
    }
    
    /**
     * Queues one template fetch for a download-list entry. The zip is written to
     * templatesDir/name.zip, unpacked into templatesDir/name and then deleted, and the outcome is
     * written into the entry itself and persisted through updateTemplateState. The success,
     * failure and skip paths each run the callback so the batch counter advances; a missing key or
     * a name that fails the folder check skips the request.
     */
    private static void downloadTemplate(final JSONObject jsonObject, final Runnable runnable) {
        try {
            final String string = jsonObject.getString("name");
            final String string2 = jsonObject.getString("url");
            if (string2 != null && isInsideTemplatesDir(string)) {
                // The zip sits beside the unpacked folder, inside the templates directory that
                // downloadNewTemplates creates before the batch starts.
                final String string3 = new StringBuilder(String.valueOf(PromoteTemplatePaths.templatesDir)).append(File.separator).append(string).append(".zip").toString();
                final NetworkRequest networkRequest = new NetworkRequest(string2, new ResponseListener() {
                    @Override
                    public void onFail(final int n, final boolean b, final String s) {
                        Logger.log("ihspromote", "download template " + string + " fail.." + n);
                        try {
                            jsonObject.put("finish", true);
                            jsonObject.put("success", false);
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        // The state is saved before the callback so that, if this was the last of
                        // the batch, onTemplatesDownloaded finds the failure in the stored list.
                        updateTemplateState(jsonObject);
                        if (runnable != null) {
                            runnable.run();
                        }
                        // Removes any zip left at the target path.
                        final File file = new File(string3);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    
                    @Override
                    public void onSuccess(final Object o) {
                        final byte[] array = (byte[])o;
                        Logger.log("ihspromote", "download template " + string + "  end..");
                        try {
                            final File file = new File(string3);
                            final FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                fileOutputStream.write(array);
                                fileOutputStream.flush();
                            }
                            finally {
                                fileOutputStream.close();
                            }
                            // Unpacking into the folder named after the template is what later
                            // makes refreshTemplateState treat it as installed.
                            final String targetDir = new StringBuilder(String.valueOf(PromoteTemplatePaths.templatesDir)).append(File.separator).append(string).toString();
                            CacheManager.unzipFile(string3, targetDir);
                            jsonObject.put("finish", true);
                            jsonObject.put("success", true);
                            // The "new" flag stays on this in-memory entry, which is the same
                            // object onTemplatesDownloaded later scans; the stored copy records it
                            // under isNew.
                            jsonObject.put("new", true);
                            updateTemplateState(jsonObject);
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                        catch (Exception ex) {
                            // A write or unzip failure marks the entry finished but unsuccessful,
                            // so onTemplatesDownloaded keeps it for another attempt.
                            Logger.log("ihspromote", "unzip template  " + string + " fail..");
                            try {
                                jsonObject.put("finish", true);
                                jsonObject.put("success", false);
                                updateTemplateState(jsonObject);
                            }
                            catch (JSONException ex2) {
                                ex2.printStackTrace();
                            }
                            if (runnable != null) {
                                runnable.run();
                            }
                            ex.printStackTrace();
                        }
                        finally {
                            // The zip is deleted whether unpacking succeeded or not.
                            final File file2 = new File(string3);
                            if (file2.exists()) {
                                file2.delete();
                            }
                        }
                    }
                });
                Logger.log("ihspromote", "download template " + string + "  start..");
                PromoteTemplateManager.downloadQueue.submit(networkRequest);
                return;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (runnable != null) {
            runnable.run();
        }
    }
    
    /**
     * Resolves both paths canonically and requires the target to lie strictly below the templates
     * folder. Examples: "../x" resolves beside the folder and "" resolves to the folder itself, so
     * both give false. A path that cannot be resolved also gives false.
     */
    private static boolean isInsideTemplatesDir(final String name) {
        try {
            final String base = new File(PromoteTemplatePaths.templatesDir).getCanonicalPath();
            final String target = new File(PromoteTemplatePaths.templatesDir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException ex) {
            return false;
        }
    }
    
    public static void setNeedCopyDefaultTemplates(final boolean b) {
        final SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("NeedCopyDefaultTemplates", b);
        edit.commit();
    }
    
    /**
     * Cancels queued downloads and rebuilds both lists under the lock, then starts a new batch.
     * The show-list names are read before refreshTemplateState overwrites them, because they
     * decide which installed templates stay visible.
     */
    public static void syncTemplates() {
        synchronized (PromoteTemplateManager.lock) {
            final ArrayList<String> showTemplateNames = getShowTemplateNames();
            final ArrayList<HashMap> list = (ArrayList<HashMap>)RemoteConfigReader.getDataMap().get("PromoteMeTemplates");
            if (PromoteTemplateManager.downloadQueue != null) {
                PromoteTemplateManager.downloadQueue.cancelAll();
            }
            refreshTemplateState(list, showTemplateNames);
        }
        downloadNewTemplates();
    }
    
    /**
     * Handles a finished batch, given the same in-memory entries the downloads updated. Names
     * flagged new are collected. Entries with a url that did not succeed become the next download
     * list, while successful ones are dropped. An entry missing its name, url or success key
     * throws and is left out of the kept list.
     */
    private static void onTemplatesDownloaded(final JSONArray jsonArray) {
        final ArrayList<String> list = new ArrayList<String>();
        final JSONArray jsonArray2 = new JSONArray();
        final int length = jsonArray.length();
        for (int i = 0; i < length; ++i) {
            try {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                final String string = jsonObject.getString("name");
                if (!jsonObject.isNull("new") && jsonObject.getBoolean("new")) {
                    list.add(string);
                }
                if (!TextUtils.isEmpty((CharSequence)jsonObject.getString("url"))) {
                    if (jsonObject.getBoolean("success")) {
                        continue;
                    }
                    jsonArray2.put((Object)jsonObject);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // This runs before the download list is overwritten below, because it reads the stored
        // list to see which templates succeeded.
        markDownloadedTemplatesShown();
        saveDownloadTemplates(jsonArray2);
        if (list.size() > 0) {
            String default1;
            // With these constant names the first or second test holds, so defaultTemplate2
            // becomes the default whenever anything new arrived.
            if (!TextUtils.isEmpty((CharSequence)"defaultTemplate2") && list.contains("defaultTemplate2")) {
                default1 = "defaultTemplate2";
            }
            else if ("defaultTemplate2".startsWith("defaultTemplate")) {
                default1 = "defaultTemplate2";
            }
            else {
                default1 = list.get(list.size() - 1);
            }
            setDefaultTemplate(default1);
            setAlertNewTemplate(true);
            addNewTemplateNames(list);
            Logger.log("promote", "New Template downloaded");
            MainApplication.eventBus.post("PROMOTE_ME_NEWTEMPLATE_CHANGED");
        }
    }
    
    /**
     * Copies finish, success and new from the given entry onto the stored entry with the same
     * name, then writes the list back, with new stored under the key isNew. A missing flag counts
     * as false, and an unknown name leaves the list unchanged but still rewrites it.
     */
    private static void updateTemplateState(final JSONObject jsonObject) {
        final JSONArray downloadTemplates = getDownloadTemplates();
        try {
            final String string = jsonObject.getString("name");
            final boolean b = !jsonObject.isNull("finish") && jsonObject.getBoolean("finish");
            final boolean b2 = !jsonObject.isNull("success") && jsonObject.getBoolean("success");
            final boolean b3 = !jsonObject.isNull("new") && jsonObject.getBoolean("new");
            for (int i = 0; i < downloadTemplates.length(); ++i) {
                final JSONObject jsonObject2 = downloadTemplates.getJSONObject(i);
                if (jsonObject2 != null && jsonObject2.getString("name").equals(string)) {
                    jsonObject2.put("success", b2);
                    jsonObject2.put("finish", b);
                    jsonObject2.put("isNew", b3);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        final SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("UserDefaultPromoteMeDownloadTemplates", downloadTemplates.toString());
        edit.commit();
    }
    
    public static void setAlertNewTemplate(final boolean b) {
        final SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("AlertPromoteNewTemplate", b);
            edit.commit();
        }
    }
    
    /**
     * Does a linear search for an exact match among the stored new-template names. An empty s
     * matches the single empty name that an empty stored value splits into.
     */
    static boolean isNewTemplateName(final String s) {
        boolean b = false;
        final String[] newTemplateNames = getNewTemplateNames();
        final int length = newTemplateNames.length;
        int n = 0;
        while (true) {
            b = false;
            if (n >= length) {
                break;
            }
            if (TextUtils.equals((CharSequence)newTemplateNames[n], (CharSequence)s)) {
                b = true;
                break;
            }
            ++n;
        }
        return b;
    }
    
    /**
     * Starts a download batch from the stored download list. It returns at once while the current
     * queue still has pending requests, so repeated calls do not start overlapping batches. An
     * empty list starts nothing and does not trigger onTemplatesDownloaded.
     */
    public static void downloadNewTemplates() {
        if (PromoteTemplateManager.downloadQueue != null) {
            if (PromoteTemplateManager.downloadQueue.pendingCount() > 0) {
                return;
            }
        }
        final JSONArray downloadTemplates;
        synchronized (PromoteTemplateManager.lock) {
            // A fresh queue replaces the earlier one, whose requests syncTemplates may have
            // cancelled.
            PromoteTemplateManager.downloadQueue = new NetworkRequestQueue(1);
            downloadTemplates = getDownloadTemplates();
        }
        if (downloadTemplates != null) {
            if (downloadTemplates.length() != 0) {
                Logger.log("ihspromote", "downloadNewTemplates");
                final File file = new File(PromoteTemplatePaths.templatesDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                final int length = downloadTemplates.length();
                // The counter is reset before the loop because already-successful entries report
                // back synchronously inside it.
                PromoteTemplateManager.downloadedCount = 0;
                // Runs once per template; the last call finishes the whole batch
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ++PromoteTemplateManager.downloadedCount;
                        if (PromoteTemplateManager.downloadedCount == length) {
                            PromoteTemplateManager.onTemplatesDownloaded(downloadTemplates);
                        }
                    }
                };
                for (int i = 0; i < length; ++i) {
                    try {
                        final JSONObject jsonObject = downloadTemplates.getJSONObject(i);
                        boolean b;
                        if (!jsonObject.isNull("success")) {
                            b = jsonObject.getBoolean("success");
                        }
                        else {
                            b = false;
                        }
                        // Entries that already succeeded count as done at once; if all have,
                        // onTemplatesDownloaded runs before this loop ends.
                        if (b) {
                            runnable.run();
                        }
                        else {
                            downloadTemplate(jsonObject, runnable);
                        }
                    }
                    catch (Exception ex) {
                        // An unreadable entry still counts toward the batch so the total can be
                        // reached.
                        runnable.run();
                    }
                }
            }
        }
    }
    
    /**
     * Rewrites the stored names without any exact match of s, and notifies listeners even when
     * nothing was removed.
     */
    static void removeNewTemplateName(final String s) {
        final String[] newTemplateNames = getNewTemplateNames();
        final StringBuilder sb = new StringBuilder();
        for (final String s2 : newTemplateNames) {
            if (!TextUtils.equals((CharSequence)s2, (CharSequence)s)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(s2);
            }
        }
        final SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putString("AlertPromoteNewTemplateNames", sb.toString());
            edit.commit();
        }
        MainApplication.eventBus.post("PROMOTE_ME_NEWTEMPLATE_CHANGED");
    }
    
    private static void saveShowTemplates(final JSONArray jsonArray) {
        final String string = jsonArray.toString();
        final SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("UserDefaultPromoteMeShowTemplates", string);
        edit.commit();
    }
    
    /**
     * Unpacks templates.zip from the app assets into the files directory; any failure is ignored.
     */
    public static void removeTemplateZip() {
        try {
            CacheManager.unzipFromAssets("templates.zip", CacheManager.getFilesDirPath());
        }
        catch (Exception ex) {}
    }
    
    private static void saveDownloadTemplates(final JSONArray jsonArray) {
        final String string = jsonArray.toString();
        final SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("UserDefaultPromoteMeDownloadTemplates", string);
        edit.commit();
    }
    
    /**
     * Defaults to true until setNeedCopyDefaultTemplates stores a value.
     */
    public static boolean isNeedCopyDefaultTemplates() {
        return getPreferences().getBoolean("NeedCopyDefaultTemplates", true);
    }
    
    /**
     * Unlike getDownloadTemplates, an unset value is parsed as an empty string, which JSONArray
     * rejects, so this returns null rather than an empty array.
     */
    public static JSONArray getShowTemplates() {
        final String string = getPreferences().getString("UserDefaultPromoteMeShowTemplates", "");
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(string);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            jsonArray = null;
        }
        return jsonArray;
    }
    
    static String getDefaultTemplateIndex() {
        return getPreferences().getString("UserDefaultPrometeMeTemplateIndex", "defaultTemplate2");
    }
    
    public static boolean isAlertNewTemplate() {
        return getPreferences().getBoolean("AlertPromoteNewTemplate", false);
    }
    
    /**
     * Names are stored comma-joined, so a name containing a comma would come back as two names.
     */
    public static String[] getNewTemplateNames() {
        return getPreferences().getString("AlertPromoteNewTemplateNames", "").split(",");
    }
    
    public static int getNewTemplateCount() {
        final String[] newTemplateNames = getNewTemplateNames();
        int length = newTemplateNames.length;
        // An empty stored value splits into a single empty name
        if (length == 1 && newTemplateNames[0].length() == 0) {
            length = 0;
        }
        return length;
    }
    
    /**
     * Sets show to true on each show-list entry whose name has a successful stored download entry,
     * then saves the show list. Entries that fail to parse are skipped silently.
     */
    private static void markDownloadedTemplatesShown() {
        final JSONArray showTemplates = getShowTemplates();
        final JSONArray downloadTemplates = getDownloadTemplates();
        for (int i = 0; i < downloadTemplates.length(); ++i) {
            try {
                final JSONObject jsonObject = downloadTemplates.getJSONObject(i);
                final String string = jsonObject.getString("name");
                if (jsonObject.getBoolean("success")) {
                    for (int j = 0; j < showTemplates.length(); ++j) {
                        final JSONObject jsonObject2 = showTemplates.getJSONObject(j);
                        if (string.equals(jsonObject2.getString("name"))) {
                            jsonObject2.put("show", true);
                            break;
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
        saveShowTemplates(showTemplates);
    }
    
    /**
     * All template state lives in the "promote" preferences file; mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences getPreferences() {
        return MainApplication.getInstance().getSharedPreferences("promote", 0);
    }
    
    /**
     * Returns the names on the show list, whether shown or hidden. An unset or unparsable value
     * gives an empty list, which refreshTemplateState reads as showing every installed template.
     */
    private static ArrayList getShowTemplateNames() {
        final String s = getPreferences().getString("UserDefaultPromoteMeShowTemplates", "");
        final ArrayList<String> list = new ArrayList<String>();
        JSONArray jsonArray;
        try {
            if (!TextUtils.isEmpty((CharSequence)s)) {
                jsonArray = new JSONArray(s);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    list.add(jsonArray.getJSONObject(i).getString("name"));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
    
    /**
     * An unset value yields an empty array; only malformed JSON yields null.
     */
    private static JSONArray getDownloadTemplates() {
        final String string = getPreferences().getString("UserDefaultPromoteMeDownloadTemplates", "");
        JSONArray jsonArray;
        try {
            JSONArray jsonArray2;
            if (!TextUtils.isEmpty((CharSequence)string)) {
                jsonArray2 = new JSONArray(string);
            }
            else {
                jsonArray2 = new JSONArray();
            }
            jsonArray = jsonArray2;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            jsonArray = null;
        }
        return jsonArray;
    }
}
