/*
 * Lists the current document's articles that have a stored file on the device. loadArticles asks
 * the service for the document's article metadata. onSuccess keeps each article whose URL maps to
 * an existing local path and binds those rows to a SavedArticlesAdapter, along with a matching
 * array of ids. onConnected does the first load, and onResume reloads on later returns. The
 * document field is set by loadArticles and read by isStored, so it must be set before a result
 * arrives.
 */
package com.lorsavia.android.EasyEats.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.adapters.SavedArticlesAdapter;
import com.lorsavia.android.EasyEats.service.operations.ArticleOperation;
import com.lorsavia.android.EasyEats.service.tasks.DownloadTask;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The current document's articles that are stored on the device for offline reading. The list is
 * read again each time the screen shows, as the reader keeps storing articles.
 */
public class SavedArticlesActivity extends LorsaviaActivity {

    private static final String TAG = "SavedArticlesActivity";
    /** Side of a row's picture, in dp. */
    private static final int THUMB_SIZE = 64;

    private ListView list;
    private DocumentDetails document;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        list = (ListView) findViewById(R.id.screen_list);
        // The empty view shows saved_none while the adapter is missing or holds no rows.
        list.setEmptyView(findViewById(R.id.screen_empty));
        ((TextView) findViewById(R.id.screen_empty)).setText(R.string.saved_none);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tabs only pause and resume their screens, so the list is read again here.
        if (service != null) {
            loadArticles();
        }
    }

    @Override
    public void onConnected() {
        // The first time; after that onResume reads the list again.
        if (list.getAdapter() == null) {
            loadArticles();
        }
    }

    private void loadArticles() {
        document = ((LorsaviaApplication) getApplication()).getDocument();
        // With no current document, nothing is requested and the list keeps showing saved_none.
        if (document != null) {
            service.execute(ArticleOperation.create(this, service, this, document), this);
        }
    }

    public void onSuccess(WSBase result, int operationId) {
        // Other result types, or a null article list, leave the rows already shown unchanged.
        if (!(result instanceof ArticlesMetadata) || ((ArticlesMetadata) result).getArticles() == null) {
            return;
        }
        // saved and ids grow together, so ids[i] is always the id of saved.get(i).
        List<ArticleData> saved = new ArrayList<ArticleData>();
        List<String> ids = new ArrayList<String>();
        for (ArticleData article : ((ArticlesMetadata) result).getArticles()) {
            if (isStored(article.getArticleId())) {
                saved.add(article);
                ids.add(article.getArticleId());
            }
        }
        // A new adapter is built on every success, so articles stored since the last visit appear.
        // THUMB_SIZE is passed as both width and height, and density turns those dp into pixels.
        list.setAdapter(new SavedArticlesAdapter(this, R.layout.article_item, saved, service, THUMB_SIZE,
            THUMB_SIZE, getResources().getDisplayMetrics().density, ids.toArray(new String[ids.size()]), null));
    }

    public void onFailure(WSBase result, int operationId) {
        Log.w(TAG, "articles not loaded");
    }

    /**
     * True when the reader has stored the article: the file of its URL exists.
     */
    private boolean isStored(String articleId) {
        // The operation is only built to read the article's URL. It is not executed here and has
        // no callback.
        String url = ArticleOperation.createForArticle(this, service, null, document, articleId, false).getUrl();
        return new File(DownloadTask.getLocalPath(url)).exists();
    }
}
