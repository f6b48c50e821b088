/*
 * Fetches messages for this device from WSMessages.json, identified by appType=android and the
 * phone id. A plain ResponseParser maps the response to MessageMetadata for the callback, and
 * caching is off for every instance.
 */
package com.lorsavia.android.EasyEats.service.operations;

import android.content.Context;

import com.lorsavia.android.EasyEats.auth.DeviceIdentity;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.parser.ResponseParser;
import com.lorsavia.webreader.view.data.response.MessageMetadata;

@SuppressWarnings({ "RedundantImplements", "rawtypes" })
public class MessagesOperation extends JsonServiceOperation {
	@SuppressWarnings("unused")
	private static final String TAG = MessagesOperation.class.getSimpleName();

	private static final String FILE_NAME = "WSMessages.json";
	private static final Class<MessageMetadata> METADATA_CLASS = MessageMetadata.class;

	public static MessagesOperation create(Context context, LorsaviaService service, ServiceCallback callback) {
		MessagesOperation op = new MessagesOperation(context, service, callback);

		StringBuilder params = new StringBuilder();
		String phoneGuid = DeviceIdentity.getPhoneId();
		// The phone id is appended unencoded after the fixed appType pair, so the query always
		// starts with appType=android.
		params.append("appType=android&phoneId=").append(phoneGuid);

		op.url = buildUrl(context, FILE_NAME, null, params.toString());

		return op;
	}

	public MessagesOperation(Context context, LorsaviaService service, ServiceCallback callback) {
		super(service, 9);
		// No custom parser here: the base ResponseParser is used with MessageMetadata as its
		// target class.
		parser = new ResponseParser(callback, METADATA_CLASS);

		setCacheable(false);
	}
}
