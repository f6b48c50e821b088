/*
 * Runs a single download on the operation's own thread. run picks the target path; download
 * fetches through openStream into a part file of this thread's own and renames it into place; the
 * service slot is released; and finished reports to the DownloadListener. The same hashed path
 * under files/downloads serves as the cache for the JSON operations, which use fetchData,
 * readStream and writeCache. writeCache can encrypt with an AES key derived from the device's
 * phoneId.
 */
package com.lorsavia.android.EasyEats.service.tasks;

import android.os.Handler;
import android.util.Log;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.auth.CipherUtils;
import com.lorsavia.android.EasyEats.auth.DeviceIdentity;
import com.lorsavia.android.EasyEats.auth.Hasher;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.download.DownloadListener;
import com.lorsavia.android.EasyEats.service.operations.ServiceOperation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads a URL into a local file keyed by that URL. The JSON operations build on it and use
 * the same file as their cache, so "stored on the device" means the same thing for both.
 */
public class DownloadTask extends ServiceOperation {

    private static final String TAG = "DownloadTask";

    /** Delivers the result; the JSON operations set their ResponseParser here. */
    protected Handler parser;
    protected boolean notified = false;
    protected String cacheFilePath;
    protected String cachedData;
    protected boolean readCacheFirst = false;
    protected boolean refreshAfterCache = false;
    protected boolean cacheEnabled = true;
    protected boolean sendPayload = true;
    protected boolean showProgress = true;
    protected boolean retryable = true;
    protected boolean sponsored = false;

    private String target;
    private DownloadListener listener;

    public DownloadTask(LorsaviaService aService) {
        super(aService);
    }

    public DownloadTask(LorsaviaService aService, String aUrl, String aTarget, DownloadListener aListener) {
        super(aService);
        url = aUrl;
        target = aTarget;
        listener = aListener;
    }

    /**
     * A cancelled operation that is already running still ends, but delivers nothing.
     */
    @Override
    public boolean cancel() {
        parser = null;
        return super.cancel();
    }

    public void setCacheable(boolean cacheable) {
        cacheEnabled = cacheable;
    }

    public void setRetryable(boolean aRetryable) {
        retryable = aRetryable;
    }

    public void setSponsored(boolean aSponsored) {
        sponsored = aSponsored;
    }

    public void setShowProgress(boolean aShowProgress) {
        showProgress = aShowProgress;
    }

    /**
     * The file that holds what was downloaded from a URL: one name per URL in the app's files dir.
     */
    public static String getLocalPath(String aUrl) {
        // mkdirs runs on every call, so the directory exists before any file in it is opened; it
        // does nothing when the directory is already there.
        File dir = new File(LorsaviaApplication.getInstance().getFilesDir(), "downloads");
        dir.mkdirs();
        // The file name is the 64-character hex SHA-256 of the URL. Any URL, however long or full
        // of slashes, maps to one flat, valid name, and the same URL always maps to the same file.
        return new File(dir, Hasher.hash(aUrl)).getPath();
    }

    protected String getCacheFilePath(String aUrl) {
        return getLocalPath(aUrl);
    }

    @Override
    public void run() {
        // An explicit target wins. With none, the URL's hashed path is used, which is the same
        // path that getLocalImagePath returns.
        String path = target != null ? target : getLocalPath(url);
        boolean stored = false;
        try {
            // A task cancelled before it runs skips the download entirely and reports not stored.
            stored = !isCancelled() && download(path);
        } catch (Exception e) {
            Log.e(TAG, "Error downloading " + url + ": " + e);
        } finally {
            // The slot is released in finally, before finished runs, so a failed or throwing
            // download still frees it.
            if (service != null) {
                service.cancelRequest(this);
            }
        }
        finished(stored, path);
    }

    /**
     * Stores the URL's content at path through a temporary file of this task's own, so a broken
     * download never looks stored and two downloads of one URL do not mix.
     */
    private boolean download(String path) throws IOException {
        File file = new File(path);
        // An existing file counts as stored, and no request is made, so repeated requests for one
        // URL go to the network once.
        if (file.exists()) {
            return true;
        }
        InputStream is = openStream(url);
        if (is == null) {
            return false;
        }
        // getId is this thread's id, e.g. "<path>.17.part" for thread 17, so concurrent tasks for
        // one URL write to separate part files.
        File part = new File(path + "." + getId() + ".part");
        try {
            OutputStream os = new FileOutputStream(part);
            try {
                CipherUtils.copy(is, os);
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
        // The outcome is renameTo's result; false reports not stored.
        return part.renameTo(file);
    }

    /**
     * Called on the task's thread once it has ended.
     */
    protected void finished(boolean stored, String path) {
        // Only a stored file is reported; the DownloadListener hears nothing about failures.
        if (stored && listener != null) {
            listener.onDownloaded(url, path);
        }
    }

    /**
     * Opens the body of a GET of aUrl; null when the server answers anything but 200.
     */
    protected InputStream openStream(String aUrl) throws IOException {
        // The client the service handed over is used when there is one; otherwise a new client is
        // created for this call.
        DefaultHttpClient client = httpClient != null ? httpClient : LorsaviaService.createHttpClient();
        HttpResponse response = client.execute(new HttpGet(aUrl));
        if (response.getStatusLine().getStatusCode() != 200) {
            // Consuming the body releases the connection before null is returned.
            EntityUtils.consume(response.getEntity());
            return null;
        }
        return response.getEntity().getContent();
    }

    /**
     * Fetches aUrl and stores it in this operation's cache file, where readCachedData finds it.
     */
    protected String fetchData(String aUrl) throws Exception {
        // The cache path is computed once and then reused, so later reads by this operation find
        // the same file.
        if (cacheFilePath == null) {
            cacheFilePath = getCacheFilePath(aUrl);
        }
        InputStream is = openStream(aUrl);
        if (is == null) {
            return null;
        }
        String data = readStream(is);
        // This copy is written as plain UTF-8, unlike writeCache with encrypt set.
        writeToFile(data, cacheFilePath);
        return data;
    }

    public static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            CipherUtils.copy(is, out);
        } finally {
            is.close();
        }
        // Bytes are decoded only after the whole body is in memory, so a multi-byte UTF-8
        // character split across two reads still decodes correctly.
        return out.toString("UTF-8");
    }

    public static void writeToFile(String data, String path) throws IOException {
        // Any existing file at path is overwritten.
        FileOutputStream fos = new FileOutputStream(path);
        try {
            fos.write(data.getBytes("UTF-8"));
        } finally {
            fos.close();
        }
    }

    /**
     * Writes data to a cache file, encrypted with this device's key when asked.
     */
    public static void writeCache(String data, String path, boolean encrypt) throws Exception {
        if (encrypt) {
            Cipher cipher = createCipher();
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            // CipherUtils.encrypt closes this FileOutputStream, so no separate close is needed.
            CipherUtils.encrypt(new ByteArrayInputStream(data.getBytes("UTF-8")), new FileOutputStream(path), cipher);
        } else {
            writeToFile(data, path);
        }
    }

    /**
     * The cache key belongs to this device, so a cache file copied elsewhere does not decrypt.
     */
    protected static SecretKey getSecretKey() throws Exception {
        // The same phoneId always gives the same 32-byte digest, so the key is stable across runs
        // on one install. Its first 16 bytes make an AES-128 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(DeviceIdentity.getPhoneId().getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    protected static Cipher createCipher() throws Exception {
        // A cache file reads back only when it is decrypted with this same transformation and the
        // key from getSecretKey.
        return Cipher.getInstance("AES/ECB/PKCS5Padding");
    }

    /**
     * A plain download is stored as it comes; the JSON operations that are marked encrypted
     * override both ciphers.
     */
    protected Cipher createEncryptCipher() {
        // Null means no cipher: the content is written and read as it is.
        return null;
    }

    protected Cipher createDecryptCipher() {
        return null;
    }
}
