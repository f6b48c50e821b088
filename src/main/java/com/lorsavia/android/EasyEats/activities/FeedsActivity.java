/*
 * Loads the feeds once per activity instance and shows each feed as a titled section of its
 * stories. A tap finds the feed that holds the tapped story and opens the story with that feed's
 * article ids as filters, so previous and next stay within that feed.
 */
package com.lorsavia.android.EasyEats.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.adapters.FeedArticlesAdapter;
import com.lorsavia.android.EasyEats.adapters.FeedSectionAdapter;
import com.lorsavia.android.EasyEats.service.operations.FeedOperation;
import com.lorsavia.android.EasyEats.util.AnalyticsTracker;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

/**
 * The feeds: a section per feed headed by its title; a tapped story opens as a feed article.
 */
public class FeedsActivity extends LorsaviaActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "FeedsActivity";

    private ListView list;
    private List<FeedData> feeds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        list = (ListView) findViewById(R.id.screen_list);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onConnected() {
        // feeds stays null until an answer succeeds, so a failed load is tried again on the next
        // connection and a loaded list is not fetched twice.
        if (feeds == null) {
            service.execute(FeedOperation.create(this, service, this), this);
        }
    }

    public void onSuccess(WSBase result, int operationId) {
        // An answer without a feed list is ignored and leaves feeds null.
        if (!(result instanceof FeedMetadata) || ((FeedMetadata) result).getFeeds() == null) {
            return;
        }
        feeds = ((FeedMetadata) result).getFeeds();
        FeedSectionAdapter adapter = new FeedSectionAdapter(this, feeds);
        for (FeedData feed : feeds) {
            // Sections are added in the order the feeds arrived, each with its own adapter over
            // that feed.
            adapter.addSection(feed.getTitle(), new FeedArticlesAdapter(this, feed));
        }
        list.setAdapter(adapter);
        AnalyticsTracker.trackFeedView();
    }

    public void onFailure(WSBase result, int operationId) {
        Log.w(TAG, "feeds not loaded");
    }

    /**
     * Opens the tapped story; previous and next move through the stories of its feed.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows that don't hold an ArticleData are ignored.
        if (!(item instanceof ArticleData)) {
            return;
        }
        // The first feed containing the story, compared by equals, supplies the filters; a story
        // that appears in two feeds follows the first one.
        for (FeedData feed : feeds) {
            List<ArticleData> articles = feed.getArticles();
            if (articles != null && articles.contains(item)) {
                String[] filters = new String[articles.size()];
                for (int i = 0; i < filters.length; i++) {
                    filters[i] = articles.get(i).getArticleId();
                }
                // Opened as a feed article with no filter values.
                openArticle(((ArticleData) item).getArticleId(), true, filters, null);
                return;
            }
        }
    }
}
