/*
 * Fetches articles, either a document's article list or a single article by id, and turns the JSON
 * into ArticlesMetadata. The factories choose the endpoint and the query. createForArticle can
 * target the feed endpoint instead of the article one and switches encryption off when it does.
 * The constructor installs the nested parser, so every instance parses with it whatever factory
 * built it. That parser accepts either a "linked-list" array of articles or a single "ArticleData"
 * object and always returns a list.
 */
package com.lorsavia.android.EasyEats.service.operations;

import android.content.Context;

import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.parser.ResponseParser;
import com.lorsavia.android.EasyEats.util.UrlRewriter;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.LinkedList;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

@SuppressWarnings({ "serial", "rawtypes" })
public class ArticleOperation extends JsonServiceOperation {
	@SuppressWarnings("unused")
	private static final String TAG = "ArticleOperation";

	private static final String FILE_NAME = "WSArticle.json";
	private static final String FEED_FILE_NAME = "WSFeed.json";
	@SuppressWarnings("unused")
	private static final Class METADATA_CLASS = ArticlesMetadata.class;

	public static ArticleOperation create(Context context, LorsaviaService service, ServiceCallback callback,
			DocumentDetails details) {
		ArticleOperation op = new ArticleOperation(context, service, callback, details);

		// includeContents=false is only sent when details is present; without details the request
		// carries neither the document URL nor any query.
		StringBuilder params = new StringBuilder();
		params.append("includeContents=false");
		if (details != null) {
			op.url = buildUrl(context, FILE_NAME, details.getUrl(), params.toString());
		} else {
			op.url = buildUrl(context, FILE_NAME, null, null);
		}

		return op;
	}

	public static ArticleOperation createForArticle(Context context, LorsaviaService service,
			ServiceCallback callback, DocumentDetails details, String storyId, boolean isFeed) {
		String targetFileName = FILE_NAME;
		if (isFeed)
			targetFileName = FEED_FILE_NAME;

		ArticleOperation op = new ArticleOperation(context, service, callback, details);

		StringBuilder params = new StringBuilder();
		// storyId is appended as given, without URL encoding, so a null id becomes the text
		// articleId=null.
		params.append("articleId=" + storyId);

		if (details != null) {
			op.url = buildUrl(context, targetFileName, details.getUrl(), params.toString());
		} else {
			op.url = buildUrl(context, targetFileName, null, params.toString());
		}
		// Article-endpoint requests are marked encrypted and feed-endpoint ones are not; e.g.
		// isFeed=true gives WSFeed.json, unencrypted.
		op.setEncrypted(!isFeed);

		return op;
	}

	@SuppressWarnings("unchecked")
	public ArticleOperation(Context context, LorsaviaService service, ServiceCallback callback,
			DocumentDetails details) {
		super(service, 5);
		parser = new ArticleResponseParser(callback);
	}

	static class ArticleResponseParser extends ResponseParser {
		public ArticleResponseParser(ServiceCallback callback) {
			super(callback, ArticlesMetadata.class);
		}

		/**
		 * The shape is chosen on raw text: only JSON that starts exactly with {"linked-list" takes
		 * the list branch. Leading whitespace or another first key sends the input to the
		 * single-article branch.
		 */
		@Override
		@SuppressWarnings({ "unchecked", "deprecation" })
		public WSBase parse(String wsJson, ObjectMapper mapper) throws Exception {
			LinkedList<ArticleData> articleList = null;
			if (wsJson.startsWith("{\"linked-list\"")) {
				// a list of articles wrapped under the "linked-list" key
				// Declares the type Map<String, LinkedList<ArticleData>> so Jackson builds
				// ArticleData items instead of generic maps.
				JavaType collectionType = TypeFactory.collectionType(LinkedList.class, ArticleData.class);
				JavaType containerType = TypeFactory.mapType(Map.class,
						TypeFactory.fastSimpleType(String.class), collectionType);
				Map<String, LinkedList<ArticleData>> articles = mapper.readValue(wsJson, containerType);
				// A missing or null value under the key gives the result a null article list
				// rather than an error.
				articleList = articles.get("linked-list");
			} else {
				// a single article under the "ArticleData" key
				JavaType vType = TypeFactory.type(ArticleData.class);
				JavaType mType = TypeFactory.mapType(Map.class, TypeFactory.fastSimpleType(String.class), vType);
				Map<String, ArticleData> wrapped = mapper.readValue(wsJson, mType);

				articleList = new LinkedList<ArticleData>();
				// If the "ArticleData" key is absent, article is null and the next line throws, so
				// parse ends with an exception. Only this branch passes the body through
				// UrlRewriter; list items come back unchanged.
				ArticleData article = wrapped.get("ArticleData");
				if (article.getArticleBody() != null)
					article.setArticleBody(UrlRewriter.rewrite(article.getArticleBody()));
				articleList.add(article);
			}

			// Both branches end here, so a single article reaches the callback as a one-element
			// list.
			ArticlesMetadata wsMeta = new ArticlesMetadata();
			wsMeta.setArticles(articleList);

			return wsMeta;
		}
	}
}
