/*
 * Requests the feed list from WSFeed.json, optionally limited by a batchSize parameter, and parses
 * it into FeedMetadata. The constructor installs FeedResponseParser and turns off both retries and
 * caching for every instance.
 */
package com.lorsavia.android.EasyEats.service.operations;

import android.content.Context;

import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.parser.ResponseParser;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.LinkedList;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
public class FeedOperation extends JsonServiceOperation {
	private static final String TAG = "FeedOperation";

	private static final String FILE_NAME = "WSFeed.json";

	public static FeedOperation create(Context context, LorsaviaService service, ServiceCallback callback) {
		FeedOperation op = new FeedOperation(context, service, callback);

        op.url = buildUrl(context, FILE_NAME, null, null);

		return op;
	}

    public static FeedOperation createBatch(Context context, LorsaviaService service, ServiceCallback callback, int batchSize) {
        FeedOperation op = new FeedOperation(context, service, callback);

        StringBuilder params = new StringBuilder();
        // batchSize is sent as given, with no range check; e.g. createBatch(..., 20) adds
        // batchSize=20.
        params.append("batchSize=").append(batchSize);
        op.url = buildUrl(context, FILE_NAME, null, params.toString());

        return op;
    }

    public FeedOperation(Context context, LorsaviaService service, ServiceCallback callback) {
        super(service, 3);
        parser = new FeedResponseParser(callback);

        setRetryable(false);
        setCacheable(false);
    }

	// Unlike the article parser, this one expects only the list shape and has no single-item
	// fallback.
	static class FeedResponseParser extends ResponseParser {
		public FeedResponseParser(ServiceCallback callback) {
			super(callback, FeedMetadata.class);
		}

		@Override
		public WSBase parse(String wsJson, ObjectMapper mapper) throws Exception {
			JavaType collectionType = TypeFactory.collectionType(LinkedList.class, FeedData.class);
			// the feeds are wrapped under the "linked-list" key
			JavaType containerType = TypeFactory.mapType(Map.class,
					TypeFactory.fastSimpleType(String.class), collectionType);
			Map<String, LinkedList<FeedData>> feeds = mapper.readValue(wsJson, containerType);
			// If the response lacks the "linked-list" key, feedList is null and the metadata is
			// returned with null feeds rather than failing. JSON that is not an object of lists
			// makes readValue throw.
			LinkedList<FeedData> feedList = feeds.get("linked-list");
			FeedMetadata wsMeta = new FeedMetadata();
			wsMeta.setFeeds(feedList);

			return wsMeta;
		}
	}
}
