/*
 * Base for operations that fetch a JSON object over HTTP, keep it in a cache file that may be
 * encrypted, and report to parser with one Message whose what is operationId. run tries the cache
 * first when readCacheFirst is set, then checks connectivity, downloads and accepts only text
 * wrapped in braces; failures fall back to readable cached data before an error is sent.
 * saveAndNotify and notifyError both set notified, and neither sends once it is set, so a run
 * produces at most one message. The finally block of run frees the operation's slot in
 * LorsaviaService and drops its service and parser. buildUrl and appendPageSizeParams compose
 * request URLs.
 */
package com.lorsavia.android.EasyEats.service.json;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.auth.CipherUtils;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.download.DownloadListener;
import com.lorsavia.android.EasyEats.service.tasks.DownloadTask;
import com.lorsavia.android.EasyEats.util.StackTraceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public abstract class JsonServiceOperation extends DownloadTask implements Runnable {

    private static final String TAG = "JSONServiceOperation";

    /**
     * Static, so switching it changes the domain buildUrl picks for every operation built
     * afterwards.
     */
    private static boolean staging = false;

    /**
     * Sent as Message.what, so one receiver can tell results of different operations apart.
     */
    protected int operationId;

    /**
     * When false, both cipher factories return null and the cache is read and written as plain
     * text.
     */
    private boolean encrypted = false;

    public JsonServiceOperation(LorsaviaService aService, int aOperationId) {
        super(aService);
        operationId = aOperationId;
    }

    public JsonServiceOperation(LorsaviaService aService, String aUrl, String aTarget, DownloadListener aListener,
        int aOperationId) {
        super(aService, aUrl, aTarget, aListener);
        
        operationId = aOperationId;
    }

    public static boolean isStaging() {
        return staging;
    }

    public static void setStaging(boolean staging) {
        JsonServiceOperation.staging = staging;
    }

    /**
     * This method centralizes building the Web Service url.
     * 
     * @return the url string
     */
    public static String buildUrl(Context context, String methodName, String path, String queryParams) {
        // Base Domain
        StringBuilder buf = new StringBuilder();
        // Example: path "api", method "menu" and query "a=1" on a portrait 480x800 screen give the
        // domain followed by /api/menu?platform=android&resolution=480x800&version=…, then
        // &subscriberId=… when a subscriber id is set, and finally &a=1.
        buf.append(context.getString(staging ? R.string.serviceDomainStaging : R.string.serviceDomain));

        // Path
        String servicePath = path;
        // A null path falls back to the servicePath resource; the slash checks below make "api",
        // "/api" and "/api/" all produce /api/.
        if (path == null) {
            servicePath = context.getString(R.string.servicePath);
        }
        if (!servicePath.startsWith("/")) {
            buf.append('/');
        }
        buf.append(servicePath);
        if (!servicePath.endsWith("/")) {
            buf.append('/');
        }

        // Method
        buf.append(methodName);

        // Static parameters

        buf.append("?platform=android");

        // Resolution
        try {
            // The check is a substring match, so any query text containing "resolution" suppresses
            // the screen size, which also avoids a duplicate key.
            if (queryParams == null || !queryParams.contains("resolution")) {
                Resources res = context.getResources();
                DisplayMetrics dm = res.getDisplayMetrics();

                // The two branches swap axes so the value is always portrait-ordered: a 480x800
                // screen sends "480x800" in both orientations.
                if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    buf.append("&resolution=").append(dm.widthPixels).append("x")
                        .append(dm.heightPixels);

                } else {
                    buf.append("&resolution=").append(dm.heightPixels).append("x")
                        .append(dm.widthPixels);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Application Version
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, the version parameter is left out and the URL is still
            // built.
            buf.append("&version=").append(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Subscriber Id
        LorsaviaApplication application = (LorsaviaApplication)context.getApplicationContext();
        String sSubId = application.getSubscriberId();

        // Without a subscriber id the parameter is simply omitted.
        if (sSubId != null) {
            buf.append("&subscriberId=").append(sSubId);
        }

        // Remove '?' since the query parameters are appended after existing ones
        if (queryParams != null) {
            // So "a=1", "?a=1" and "&a=1" all end as "&a=1".
            if (queryParams.startsWith("?")) {
                queryParams = queryParams.substring(1);
            }
            if (!queryParams.startsWith("&")) {
                buf.append('&');
            }
            buf.append(queryParams);
        }

        return buf.toString();
    }

    /**
     * Invoke the web-service and pull down the JSON content. If requested, the data is cached/encrypted as needed. The
     * message is sent with the configured Handler.
     */
    public void run() {
        Log.i("LorsaviaServiceHelper", "service url: " + url);

        try {
            // Resolve the cache file path.
            if (cacheFilePath == null) {
                // The path is derived from the url only when none was set, so a preset
                // cacheFilePath takes priority.
                cacheFilePath = getCacheFilePath(url);
            }

            // Retrieve cached data first if supported.
            if (readCacheFirst) {
                String cachedData = readCachedData();
                // Only text wrapped in braces counts as valid, so a JSON array or an empty file is
                // treated as no cache.
                if (cachedData != null && cachedData.startsWith("{") && cachedData.endsWith("}")) {
                    // Passed with cache false so the data read from the cache is not written back.
                    saveAndNotify(cachedData, false);

                    // Stop here unless the data should also be fetched from the network.
                    if (!refreshAfterCache) {
                        return;
                    }
                } else {
                    Log.d(TAG, "Could not find VALID cached data.");
                }
            }

            // Confirm network connectivity
            ConnectivityManager connectivity = (ConnectivityManager)service.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

            // Offline is reported through onFailure, which still sends cached data when the cache
            // file can be read.
            if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
                onFailure("User is offline, could not retrieve " + url);
                return;
            }

            // Open remote url stream.
            InputStream is = openStream(url);
            if (is == null) {
                onFailure("Error getting input stream for " + url);
                return;
            }

            // Download remote data.
            boolean validJson = false;
            String json = DownloadTask.readStream(is);

            if (json != null) {
                // Trimmed first so leading or trailing whitespace does not fail the brace check.
                json = json.trim();
            }

            if (json != null && json.startsWith("{") && json.endsWith("}")) {
                validJson = true;
            }

            if (validJson) {
                // If cached data was already sent above, notified is true, so this only refreshes
                // the cache file and sends no second message.
                saveAndNotify(json, cacheEnabled);
            } else {
                onFailure("Failure reading json data.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching json data.");
            Log.e(TAG, Log.getStackTraceString(e));
            onFailure(e.getMessage());
        } finally {
            // Detach service.
            service.cancelOperation(this);
            service = null;
            parser = null;
        }
    }

    /**
     * When a decrypt cipher is available and the decrypted text is wrapped in braces, that text is
     * returned; otherwise the file is read again raw from the start and returned as UTF-8 with no
     * brace check.
     */
    protected String readCachedData() {
        String cachedData = null;

        File cacheFile = new File(cacheFilePath);

        if (cacheFile.exists()) {
            try (FileInputStream fis = new FileInputStream(cacheFile)) {

                try {
                    // Decrypt
                    Cipher cipher = createDecryptCipher();
                    if (cipher != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        CipherUtils.decrypt(fis, out, cipher);
                        cachedData = out.toString("UTF-8");

                        if (cachedData != null && cachedData.startsWith("{")
                            && cachedData.endsWith("}")) {
                            return cachedData;
                        }
                        Log.e(TAG, "cachedData is not JSON");
                    }
                } catch (Exception e) {
                    cachedData = null;
                    Log.e(TAG, "Error decrypting cacheFile " + e.getMessage());
                    e.printStackTrace();
                }

                // Read from the file, from its start again after a failed decryption
                fis.getChannel().position(0);
                byte[] data = new byte[(int)fis.getChannel().size()];

                // An empty file reads -1 bytes and yields null.
                if (fis.read(data) > 0) {
                    return new String(data, "UTF-8");
                }
                Log.e(TAG, "Couldn't read data from FileInputStream setting cachedData to null "
                    + cacheFile.toString());
                return null;
            } catch (Exception e) {
                // Any error opening or reading the raw file deletes it, so the next attempt starts
                // without a cache; decryption errors alone do not.
                Log.e(TAG, "Error reading cacheFile " + e.getMessage());
                // Delete the cache file since it is probably corrupted.
                if (!cacheFile.delete()) {
                    Log.e(TAG, "Error deleting cachefile");
                }
            }
        }

        return cachedData;
    }

    /**
     * Cache the data if requested and send it with the configured Handler.
     */
    private void saveAndNotify(String json, boolean cache) {
        // The cipher is made even when nothing is cached, because the message reports whether
        // encryption was available.
        Cipher cipher = createEncryptCipher();

        // The file is written here only when no message is pending (no parser, or one already
        // sent); otherwise the message carries cacheData and the cache file path instead.
        if (cache && (parser == null || notified)) {
            try {
                // Store on the file system.
                if (cipher != null) {
                    // Write failures are only logged, so the notification below still goes out.
                    CipherUtils.encrypt(new ByteArrayInputStream(json.getBytes("UTF-8")), new FileOutputStream(cacheFilePath), cipher);
                } else {
                    DownloadTask.writeToFile(json, cacheFilePath);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // notified is set before sending, which blocks both later saveAndNotify and notifyError
        // messages.
        if (parser != null && !notified) {
            notified = true;
            // do not save to cache...
            Message msg = new Message();
            msg.what = this.operationId;
            Bundle bundle = new Bundle();
            // Without sendPayload the receiver gets only the cache file path, not the JSON text.
            if (sendPayload) {
                bundle.putString("com.lorsavia.payload", json);
            }
            // Status 0 marks success; notifyError sends 1.
            bundle.putInt("com.lorsavia.status", 0);
            bundle.putString("com.lorsavia.cachefile", cacheFilePath);
            bundle.putBoolean("com.lorsavia.cacheData", cache);

            if (cipher == null) {
                bundle.putBoolean("com.lorsavia.encryptData", false);
            } else {
                bundle.putBoolean("com.lorsavia.encryptData", true);
            }

            msg.setData(bundle);

            // Send the message
            parser.sendMessage(msg);
        }
    }

    /**
     * A readable cache is sent as a success instead of an error; once anything has been sent,
     * later failures send nothing.
     */
    private void onFailure(String failureMessage) {
        // Send an update.
        if (!notified) {
            String cachedData = readCachedData();
            if (cachedData != null) {
                saveAndNotify(cachedData, false);
            } else {
                notifyError(failureMessage);
            }
        }
    }

    /**
     * Send an error message with the configured Handler.
     */
    private void notifyError(String errorMessage) {
        // Send an update.
        if (!notified) {
            // Set even when parser is null, so no later message goes out for this run.
            notified = true;
            Message msg = new Message();
            msg.what = this.operationId;
            Bundle bundle = new Bundle();
            // The error message carries the url and error text but no cache file path.
            bundle.putString("com.lorsavia.url", url);
            bundle.putInt("com.lorsavia.status", 1);
            bundle.putString("com.lorsavia.error", errorMessage);
            msg.setData(bundle);

            if (parser != null) {
                parser.sendMessage(msg); // Send the message
            }
        }
    }

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    protected Cipher createEncryptCipher() {
        Cipher cipher = null;

        // Key or cipher setup failures also yield null, and saveAndNotify then writes the cache in
        // plain text.
        if (!this.encrypted) {
            return null;
        }

        try {
            SecretKey sk = getSecretKey();
            cipher = createCipher();
            cipher.init(Cipher.ENCRYPT_MODE, sk);
        } catch (Exception e) {
            e.printStackTrace();
            cipher = null;
        }

        return cipher;
    }

    @Override
    protected Cipher createDecryptCipher() {
        Cipher cipher = null;

        // A null result makes readCachedData skip decryption and read the file raw.
        if (!this.encrypted) {
            return null;
        }

        try {
            SecretKey sk = getSecretKey();
            cipher = createCipher();
            cipher.init(Cipher.DECRYPT_MODE, sk);
        } catch (Exception e) {
            Log.e(TAG, StackTraceUtils.getStackTraceString(e));
            e.printStackTrace();
            cipher = null;
        }

        return cipher;
    }
    
    /**
     * Example portrait: uiWidth 480, uiHeight 700 and screen height 800 give a toolbar of 100,
     * pageSize=480x700 and landscapePageSize=800x380, moving the toolbar height from one axis to
     * the other.
     */
    public static void appendPageSizeParams(StringBuilder paramBuf, int uiHeight, int uiWidth, Context context){
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int fullHeight = dm.heightPixels;

    	// Equal width and height take the landscape branch.
    	if (uiWidth < uiHeight) {
            // portrait
            int  toolbarSize = (fullHeight - uiHeight);
            paramBuf.append("&pageSize=").append(uiWidth).append("x").append(uiHeight);
            paramBuf.append("&landscapePageSize=").append(uiHeight + toolbarSize).append("x").append(uiWidth - toolbarSize);
        } else {
            // landscape
            int  toolbarSize = (fullHeight - uiHeight);
            // Example landscape: uiWidth 800, uiHeight 400 and screen height 480 give toolbar 80,
            // pageSize=480x720 and landscapePageSize=800x400.
            paramBuf.append("&pageSize=").append(uiHeight + toolbarSize).append("x").append(uiWidth - toolbarSize);
            paramBuf.append("&landscapePageSize=").append(uiWidth).append("x").append(uiHeight);
        }
    }
}
