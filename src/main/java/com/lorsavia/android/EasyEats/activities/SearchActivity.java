/*
 * Searches the current document for the query given in the intent and lists the matching articles.
 * The search request goes out once, on the first onConnected, guarded by searched. Later
 * connections, such as returning from an article, only rebind the rows. onSuccess builds an
 * ArticleListAdapter with an id array parallel to the articles. The empty view is attached only
 * once a result arrives, and onFailure shows its own message.
 */
package com.lorsavia.android.EasyEats.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.adapters.ArticleListAdapter;
import com.lorsavia.android.EasyEats.service.operations.SearchOperation;
import com.lorsavia.android.EasyEats.util.AnalyticsTracker;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.SearchMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The current document's articles that hold the query (EXTRA_QUERY); a tapped one opens.
 */
public class SearchActivity extends LorsaviaActivity {

    public static final String EXTRA_QUERY = "query";

    private static final String TAG = "SearchActivity";
    /** Side of a row's picture, in dp. */
    private static final int THUMB_SIZE = 64;

    private ListView list;
    private ArticleListAdapter adapter;
    private String query;
    /**
     * Set before the request is sent, so a second onConnected while the search runs does not start
     * another one.
     */
    private boolean searched;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        list = (ListView) findViewById(R.id.screen_list);
        query = getIntent().getStringExtra(EXTRA_QUERY);
        setTitle(query);
    }

    @Override
    public void onConnected() {
        if (!searched) {
            searched = true;
            // A null query is sent as an empty string, while tracking below records the query as
            // received.
            service.execute(SearchOperation.create(this, service, this,
                ((LorsaviaApplication) getApplication()).getDocument(), query != null ? query : ""), this);
            AnalyticsTracker.trackSearchPerformed(query);
        } else if (adapter != null) {
            // Back from an article: the rows are bound again, so visited ones change colour.
            adapter.notifyDataSetChanged();
        }
    }

    public void onSuccess(WSBase result, int operationId) {
        // Results of any other type are ignored.
        if (!(result instanceof SearchMetadata)) {
            return;
        }
        List<ArticleData> articles = ((SearchMetadata) result).getArticles();
        // A null list is treated as no matches, so the empty view shows search_none instead of
        // leaving the screen blank.
        if (articles == null) {
            articles = new ArrayList<ArticleData>();
        }
        // ids[i] is the id of articles.get(i). For example, three results give a three-element
        // array in the same order.
        String[] ids = new String[articles.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = articles.get(i).getArticleId();
        }
        adapter = new ArticleListAdapter(this, R.layout.article_item, articles, service, THUMB_SIZE, THUMB_SIZE,
            getResources().getDisplayMetrics().density, ids);
        TextView empty = (TextView) findViewById(R.id.screen_empty);
        empty.setText(R.string.search_none);
        // The empty view is attached only here, after a result, so the "none" text never shows
        // while the search is still running.
        list.setEmptyView(empty);
        list.setAdapter(adapter);
    }

    public void onFailure(WSBase result, int operationId) {
        Log.w(TAG, "search failed");
        TextView empty = (TextView) findViewById(R.id.screen_empty);
        empty.setText(R.string.search_failed);
        // The empty view is not attached to the list on failure, so it is made visible directly.
        empty.setVisibility(View.VISIBLE);
    }
}
