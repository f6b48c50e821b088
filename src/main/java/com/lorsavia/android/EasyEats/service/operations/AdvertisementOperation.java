/*
 * Builds requests for advertisement metadata from WSAdvertisement.json. A ResponseParser turns the
 * response into AdvertisementMetadata and hands it to the supplied callback. Each factory creates
 * an operation through the constructor, which turns caching off, and then sets url with its own
 * query: none for the default, type=sponsored, or returntype=all.
 */
package com.lorsavia.android.EasyEats.service.operations;

import android.content.Context;

import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.parser.ResponseParser;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;

@SuppressWarnings({ "rawtypes", "unused" })
public class AdvertisementOperation extends JsonServiceOperation {
	private static final String TAG = AdvertisementOperation.class.getSimpleName();

	private static final String FILE_NAME = "WSAdvertisement.json";
	private static final Class METADATA_CLASS = AdvertisementMetadata.class;

	public static AdvertisementOperation createSponsored(Context context, LorsaviaService service,
			ServiceCallback callback) {
		AdvertisementOperation op = new AdvertisementOperation(context, service, callback);

		// Only this variant is flagged sponsored. The setCacheable(true) below runs after the
		// constructor's setCacheable(false) and overrides it, so sponsored requests are the only
		// cacheable advertisement requests.
		op.url = buildUrl(context, FILE_NAME, null, "type=sponsored");
		op.setSponsored(true);
		op.setCacheable(true);

		return op;
	}

	public static AdvertisementOperation createDefault(Context context, LorsaviaService service,
			ServiceCallback callback) {
		AdvertisementOperation op = new AdvertisementOperation(context, service, callback);

		op.url = buildUrl(context, FILE_NAME, null, null);

		return op;
	}

	public static AdvertisementOperation createAll(Context context, LorsaviaService service,
			ServiceCallback callback) {
		AdvertisementOperation op = new AdvertisementOperation(context, service, callback);

		op.url = buildUrl(context, FILE_NAME, null, "returntype=all");

		return op;
	}

	@SuppressWarnings("unchecked")
	public AdvertisementOperation(Context context, LorsaviaService service, ServiceCallback callback) {
		super(service, 1);
		parser = new ResponseParser(callback, METADATA_CLASS);

		setCacheable(false);
	}
}
