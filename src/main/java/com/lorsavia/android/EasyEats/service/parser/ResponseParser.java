/*
 * Turns a worker thread's Bundle result into a typed WSBase on the main thread. handleMessage
 * reads the status and the payload, and parse unwraps the JSON under the key named by the expected
 * class and maps it. A successful parse may also be written to the cache file. Finally the
 * callback gets onSuccess or onFailure, with the message's what as the request id.
 */
package com.lorsavia.android.EasyEats.service.parser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.tasks.DownloadTask;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Receives an operation's result on the main thread, parses its JSON and tells the callback.
 * An answer is one object whose single key names what it holds, e.g. {"PagesMetadata":{...}}.
 */
@SuppressWarnings("rawtypes")
public class ResponseParser extends Handler {

    private static final String TAG = "ResponseParser";

    /**
     * Shared by every parser. Unknown JSON fields are ignored, so extra fields in an answer do not
     * stop the mapping.
     */
    public static ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final ServiceCallback callback;
    private final Class metadataClass;

    public ResponseParser(ServiceCallback aCallback, Class aMetadataClass) {
        // Binding to the main looper makes the callbacks always run on the UI thread, whichever
        // thread sends the message.
        super(Looper.getMainLooper());
        callback = aCallback;
        metadataClass = aMetadataClass;
    }

    @SuppressWarnings("unchecked")
    public WSBase parse(String json, ObjectMapper mapper) throws Exception {
        // The key is the class's simple name, e.g. "PagesMetadata" for a class of that name. get
        // returns null when the key is absent, which the next check turns into an IOException.
        JsonNode body = mapper.readTree(json).get(metadataClass.getSimpleName());
        if (body == null) {
            throw new IOException("No " + metadataClass.getSimpleName() + " in " + json);
        }
        return (WSBase) mapper.readValue(body, metadataClass);
    }

    /**
     * Status 0 carries the JSON (and, when asked, the cache file to write); status 1 an error.
     */
    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        WSBase result = null;
        if (data.getInt("com.lorsavia.status") == 0) {
            String json = data.getString("com.lorsavia.payload");
            try {
                result = parse(json, MAPPER);
                // Caching happens only after parse has succeeded, so JSON that does not map is
                // never written. If the cache write fails, the error is logged but result stays
                // set and the callback still gets onSuccess.
                if (data.getBoolean("com.lorsavia.cacheData")) {
                    DownloadTask.writeCache(json, data.getString("com.lorsavia.cachefile"),
                        data.getBoolean("com.lorsavia.encryptData"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not use answer of operation " + msg.what + ": " + e);
            }
        }
        if (callback == null) {
            return;
        }
        if (result != null) {
            callback.onSuccess(result, msg.what);
        } else {
            // Any status other than 0, a missing key, or a parse error ends here, with a null
            // error object.
            callback.onFailure(null, msg.what);
        }
    }
}
