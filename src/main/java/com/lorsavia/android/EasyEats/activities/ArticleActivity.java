/*
 * Shows one article and lets the reader step through a list of article ids. The id, the feed flag
 * and the filter ids come from the launching intent. Every service connection requests the current
 * article, and the answer fills in the title and the HTML body, marks the article visited and
 * records the view. The previous and next menu items change articleId and request again, and
 * answers for any other id are ignored.
 */
package com.lorsavia.android.EasyEats.activities;

import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.adapters.VisitedDatabase;
import com.lorsavia.android.EasyEats.service.operations.ArticleOperation;
import com.lorsavia.android.EasyEats.util.AnalyticsTracker;
import com.lorsavia.android.EasyEats.widgets.ArticleView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Arrays;
import java.util.List;

/**
 * One article: its title and body. Previous and next move through the filters, the article ids
 * the screen was opened with, and stop at both ends.
 */
public class ArticleActivity extends LorsaviaActivity {

    private static final String TAG = "ArticleActivity";

    private ArticleView articleView;
    private TextView titleView;
    /**
     * Changes as the reader moves; incoming answers are checked against it.
     */
    private String articleId;
    private boolean isFeed;
    private String[] filters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article);
        articleView = (ArticleView) findViewById(R.id.article_view);
        titleView = (TextView) findViewById(R.id.article_title);
        articleId = getIntent().getStringExtra(EXTRA_ARTICLE_ID);
        isFeed = getIntent().getBooleanExtra(EXTRA_IS_FEED, false);
        // Null when the opener passed no filters; previous and next then do nothing.
        filters = getIntent().getStringArrayExtra(EXTRA_FILTERS);
    }

    @Override
    public void onConnected() {
        // Runs on every bind, so the article is fetched again each time the screen is started.
        loadArticle();
    }

    private void loadArticle() {
        // Before the first connection service is null, so a move made then sends no request.
        if (service != null && articleId != null) {
            service.execute(ArticleOperation.createForArticle(this, service, this,
                ((LorsaviaApplication) getApplication()).getDocument(), articleId, isFeed), this);
        }
    }

    public void onSuccess(WSBase result, int operationId) {
        if (!(result instanceof ArticlesMetadata)) {
            return;
        }
        List<ArticleData> articles = ((ArticlesMetadata) result).getArticles();
        if (articles == null || articles.isEmpty()) {
            return;
        }
        // Only the first article of the answer is used.
        ArticleData article = articles.get(0);
        // An answer for an article left behind by previous or next is dropped.
        if (article.getArticleId() != null && !article.getArticleId().equals(articleId)) {
            return;
        }
        titleView.setText(article.getTitle());
        // A null body shows an empty page rather than failing.
        articleView.loadDataWithBaseURL(null, article.getArticleBody() != null ? article.getArticleBody() : "",
            "text/html", "utf-8", null);
        markVisited(article.getCmsId());
        AnalyticsTracker.trackArticleView(article.getTitle(), isFeed);
    }

    public void onFailure(WSBase result, int operationId) {
        Log.w(TAG, "article " + articleId + " not loaded");
    }

    private void markVisited(String cmsId) {
        if (cmsId == null) {
            return;
        }
        // The database is opened and closed around each single mark; close runs even if open or
        // the update throws.
        VisitedDatabase db = getVisitedDatabase();
        try {
            db.open();
            db.setVisited(cmsId);
        } catch (SQLException e) {
            Log.e(TAG, "could not mark " + cmsId + " visited");
        } finally {
            db.close();
        }
    }

    /** Previous and next are items of the options menu (the action bar). */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.article_previous) {
            showPreviousArticle();
        } else if (item.getItemId() == R.id.article_next) {
            showNextArticle();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void showPreviousArticle() {
        move(-1);
    }

    public void showNextArticle() {
        move(1);
    }

    /**
     * Shows the article step places away in the filters; nothing at either end.
     */
    private void move(int step) {
        if (filters == null) {
            return;
        }
        // Finds the current id by equals. For example, with filters [a, b, c] and b shown, step 1
        // gives c; from c, next is 3, equal to the length, so nothing happens.
        int index = Arrays.asList(filters).indexOf(articleId);
        int next = index + step;
        // Also stops when the current id isn't in the filters (index is -1).
        if (index < 0 || next < 0 || next >= filters.length) {
            return;
        }
        // articleId changes before the request, so a late answer for the old article fails the id
        // check in onSuccess.
        articleId = filters[next];
        loadArticle();
    }
}
