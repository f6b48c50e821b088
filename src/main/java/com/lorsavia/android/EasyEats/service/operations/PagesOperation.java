/*
 * Requests the page layout of a document from WSPages.json, sized to the current activity's
 * display, and parses it into PagesMetadata. The factory fixes pruneArticleIds=true and
 * populateLinks=false, measures the display rectangle and appends its height and width through
 * appendPageSizeParams. The constructor marks every instance as cacheable and encrypted.
 */
package com.lorsavia.android.EasyEats.service.operations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.parser.ResponseParser;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

@SuppressWarnings({ "rawtypes", "unused" })
public class PagesOperation extends JsonServiceOperation {
	@SuppressWarnings("unused")
	private static final String TAG = "PagesOperation";

	private static final String FILE_NAME = "WSPages.json";
	private static final Class METADATA_CLASS = PagesMetadata.class;

	public static PagesOperation create(Context context, LorsaviaService service,
			ServiceCallback callback, DocumentDetails details,
			Activity currentActivity) {
		PagesOperation op = new PagesOperation(context, service, callback);

		StringBuilder params = new StringBuilder();
		params.append("&pruneArticleIds=true&populateLinks=false");
		
		Rect appSize = LorsaviaApplication.getDisplayRect(currentActivity);
		// Height and width are differences of opposite edges, so a rectangle offset from the
		// origin still yields its true size.
		int height = appSize.bottom - appSize.top;
		int width = appSize.right - appSize.left;

		appendPageSizeParams(params, height, width, context);
		// details must be non-null here, unlike the article and search factories, which fall back
		// to a null document URL.
		op.url = buildUrl(context, FILE_NAME, details.getUrl(), params.toString());

		return op;
	}

	public PagesOperation(Context context, LorsaviaService service, ServiceCallback callback) {
		super(service, 4);
		parser = new ResponseParser(callback, METADATA_CLASS);

		setCacheable(true);
		setEncrypted(true);
	}
}
