/*
 * Loads the collection for this device from WSCollection.json, identified by the phone id in the
 * query. A nested parser runs the standard parse, then stores the collection metadata and its
 * subscriber id on the application singleton and persists them. Callers get the result either
 * through the usual operation flow or synchronously from getCollection. That method fetches into
 * the inherited cachedData and parses it on the calling thread.
 */
package com.lorsavia.android.EasyEats.service.operations;

import android.content.Context;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.auth.DeviceIdentity;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.parser.ResponseParser;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings({ "unused", "rawtypes" })
public class CollectionOperation extends JsonServiceOperation {
	private static final String TAG = CollectionOperation.class.getSimpleName();

	private static final String FILE_NAME = "WSCollection.json";
	private static final Class<CollectionMetadata> METADATA_CLASS = CollectionMetadata.class;

	public static CollectionOperation create(Context context, LorsaviaService service, ServiceCallback callback) {
		CollectionOperation op = new CollectionOperation(context, service, callback);

		StringBuilder params = new StringBuilder();
		String phoneGuid = DeviceIdentity.getPhoneId();
		params.append("phoneId=").append(phoneGuid);

		op.url = buildUrl(context, FILE_NAME, null, params.toString());

		return op;
	}

	// fetches the data if not cached yet and parses it directly
	public CollectionMetadata getCollection() {
		CollectionMetadata meta = null;
		try {
			// cachedData stays on the instance, so a second call reparses the stored response
			// without fetching again.
			if (cachedData == null) {
				cachedData = fetchData(url);
			}

			String json = readCachedData();
			if (json != null) {
				// The parser is a CollectionResponseParser, so this synchronous path also updates
				// and persists the application state.
				meta = (CollectionMetadata) ((ResponseParser) parser).parse(json,
						ResponseParser.MAPPER);
			}
		} catch (Exception e) {
			// Any failure in fetching or parsing is printed and swallowed. A null return therefore
			// covers both an error and a null read of the cached data.
			e.printStackTrace();
		}
		return meta;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public CollectionOperation(Context context, LorsaviaService service, ServiceCallback callback) {
		super(service, 2);
		parser = new CollectionResponseParser(callback, METADATA_CLASS);

		setCacheable(false);
	}

	class CollectionResponseParser extends ResponseParser {
		public CollectionResponseParser(ServiceCallback callback,
				Class<CollectionMetadata> metadataClass) {
			super(callback, metadataClass);
		}

		@Override
		public WSBase parse(String wsJson, ObjectMapper mapper) throws Exception {
			WSBase wsMeta = super.parse(wsJson, mapper);
			if (wsMeta != null && wsMeta instanceof CollectionMetadata) {
				LorsaviaApplication app = LorsaviaApplication.getInstance();
				app.setCollectionMetadata((CollectionMetadata) wsMeta);
				// store the subscriber id as well.
				app.setSubscriberId(((CollectionMetadata) wsMeta).getSubscriberId());
				// persist runs after both setters, so the metadata and the subscriber id are saved
				// together.
				app.persist();
			}

			return wsMeta;
		}
	}
}
