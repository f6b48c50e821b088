/*
 * Builds signed subscriber lookups against WSSubscriber.json, either for this device or for an
 * email address, and parses the reply into SubscriberMetadata with caching off. Both factories
 * send the current time in milliseconds, the phone id and a cdfdi value. That value comes from
 * Hasher.hash over the timestamp, the phone id and a fixed string, in that order. create also adds
 * mode=dd.
 */
package com.lorsavia.android.EasyEats.service.operations;

import android.content.Context;
import android.util.Log;

import com.lorsavia.android.EasyEats.auth.DeviceIdentity;
import com.lorsavia.android.EasyEats.auth.Hasher;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.parser.ResponseParser;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressWarnings({ "rawtypes", "unused" })
public class SubscriberOperation extends JsonServiceOperation {
    private static final String TAG = "WSSubscriberOperation";
    
    private static final String FILE_NAME = "WSSubscriber.json";
    private static final Class METADATA_CLASS = SubscriberMetadata.class;

	public static SubscriberOperation create(Context context, LorsaviaService service, ServiceCallback callback) {
	    SubscriberOperation op = new SubscriberOperation(context, service, callback);
	    
	    StringBuilder params = new StringBuilder();
	    // The same timeStamp string is both sent and hashed, so both must come from this single
	    // read of the clock; reading it twice could make them differ.
	    String timeStamp = String.valueOf(System.currentTimeMillis());
	    params.append("&timeStamp=").append(timeStamp);
	    String guid = DeviceIdentity.getPhoneId();
	    params.append("&phoneId=").append(guid);
	    // request signature from time stamp, phone id and shared salt
	    String salt = Hasher.hash(timeStamp + guid + "SUBSCRIBER_SALT_PLACEHOLDER");
	    // E.g. timestamp T and phone id P give cdfdi = hash of the text T + P + the fixed string;
	    // changing the concatenation order changes the value.
	    params.append("&cdfdi=").append(salt);
	    params.append("&mode=dd");
    	
        op.url = buildUrl(context, FILE_NAME, null, params.toString());
	    
	    return op;
	}
    
    public static SubscriberOperation createForEmail(Context context, LorsaviaService service, ServiceCallback callback, String emailAddress) {
        SubscriberOperation op = new SubscriberOperation(context, service, callback);
        
        String encodeQuery = "";
        try {
            // Encoding turns characters such as @ and + into %40 and %2B. On an encoding error the
            // address is sent raw and the failure is only logged.
            encodeQuery = URLEncoder.encode(emailAddress, "UTF-8");
        } 
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error encoding query: " + emailAddress);
            encodeQuery = emailAddress;
        }

        StringBuilder params = new StringBuilder();
        params.append("emailAddress=").append(encodeQuery);
        String timeStamp = String.valueOf(System.currentTimeMillis());
        params.append("&timeStamp=").append(timeStamp);
        String guid = DeviceIdentity.getPhoneId();
        params.append("&phoneId=").append(guid);
        String salt = Hasher.hash(timeStamp + guid + "SUBSCRIBER_SALT_PLACEHOLDER");
        params.append("&cdfdi=").append(salt);
        
        op.url = buildUrl(context, FILE_NAME, null, params.toString());
        
        return op;
    }
    
    public SubscriberOperation(Context context, LorsaviaService service, ServiceCallback callback) {
        super(service, 8);
        parser = new ResponseParser(callback, METADATA_CLASS);

        setCacheable(false);
    }
}
