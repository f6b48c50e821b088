/*
 * Builds a search request against WSSearch.json, optionally scoped to a document, and parses the
 * result into SearchMetadata with caching off.
 */
package com.lorsavia.android.EasyEats.service.operations;

import android.content.Context;
import android.util.Log;

import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.parser.ResponseParser;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.SearchMetadata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchOperation extends JsonServiceOperation {
	private static final String TAG = "WSSearchOperation";

	private static final String FILE_NAME = "WSSearch.json";
	@SuppressWarnings("rawtypes")
	private static final Class METADATA_CLASS = SearchMetadata.class;

	public static SearchOperation create(
			Context context, LorsaviaService service, ServiceCallback callback,
			DocumentDetails details, String searchQuery) {
		SearchOperation op = new SearchOperation(context, service, callback);

		String encodeQuery = "";
		try {
			// URLEncoder turns spaces into plus signs and escapes reserved characters; e.g. "fish
			// & chips" becomes fish+%26+chips. If UTF-8 is reported unsupported, the raw query is
			// sent instead and the failure is only logged.
			encodeQuery = URLEncoder.encode(searchQuery, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Error encoding query: " + searchQuery);
			encodeQuery = searchQuery;
		}

		StringBuilder params = new StringBuilder();
		params.append("searchQuery=" + encodeQuery);
		// maxCharacters is fixed at 30 for every search.
		params.append("&maxCharacters=30");
		
		// With details, the document's URL goes to buildUrl; without them the search is sent with
		// a null document URL.
		if (details != null) {
			op.url = buildUrl(context, FILE_NAME, details.getUrl(), params.toString());
		}
		else {
			op.url = buildUrl(context, FILE_NAME, null, params.toString());
		}

		return op;
	}

	public SearchOperation(Context context, LorsaviaService service, ServiceCallback callback) {
		super(service, 6);
		parser = new ResponseParser(callback, METADATA_CLASS);
		
		setCacheable(false);
	}
}
