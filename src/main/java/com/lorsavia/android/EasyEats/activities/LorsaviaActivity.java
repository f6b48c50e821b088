/*
 * Base of the app's screens. On every start it opens an analytics session and binds the service
 * through one reused connector; on stop it unbinds and closes the session, in reverse order. The
 * service field is filled through setService, and subclasses run operations only from onConnected.
 * The helpers open articles with their filter ids, and send links, advertisements, videos, modules
 * and search queries on as intents.
 */
package com.lorsavia.android.EasyEats.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.adapters.VisitedDatabase;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.ServiceConnector;
import com.lorsavia.android.EasyEats.util.AnalyticsTracker;
import com.lorsavia.webreader.view.data.DocumentDetails;

/**
 * Base of the app's screens: binds LorsaviaService while started (onConnected tells the screen
 * it may run operations), keeps an analytics session open, and opens links, articles and media.
 */
public abstract class LorsaviaActivity extends Activity implements ServiceCallback {

    public static final String EXTRA_ARTICLE_ID = "articleId";
    public static final String EXTRA_IS_FEED = "isFeed";
    public static final String EXTRA_FILTERS = "filters";
    /**
     * Intent extra keys shared with the screens that read them, such as ArticleActivity.
     */
    public static final String EXTRA_FILTER_VALUES = "filterValues";

    protected LorsaviaService service;
    private ServiceConnector connector;
    private VisitedDatabase visitedDatabase;

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
        // One connector per activity, reused across stop and start.
        if (connector == null) {
            connector = new ServiceConnector(this);
        }
        connector.bind();
    }

    @Override
    protected void onStop() {
        // Unbinds before closing the session, the reverse of onStart.
        connector.unbind();
        AnalyticsTracker.stopSession(this);
        super.onStop();
    }

    public LorsaviaService getService() {
        return service;
    }

    public void setService(LorsaviaService aService) {
        service = aService;
    }

    @Override
    public void onDisconnected() {
        Log.d(getClass().getSimpleName(), "service disconnected");
    }

    public VisitedDatabase getVisitedDatabase() {
        // Created on first use and kept for the life of the activity.
        if (visitedDatabase == null) {
            visitedDatabase = new VisitedDatabase(this);
        }
        return visitedDatabase;
    }

    public LorsaviaApplication getDocumentManager() {
        return (LorsaviaApplication) getApplication();
    }

    /**
     * Opens an article; filters are the article ids that previous and next move through.
     */
    public void openArticle(String articleId, boolean isFeed, String[] filters, int[] filterValues) {
        Intent intent = new Intent(this, ArticleActivity.class);
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        intent.putExtra(EXTRA_IS_FEED, isFeed);
        // filters may be null; ArticleActivity then disables previous and next.
        intent.putExtra(EXTRA_FILTERS, filters);
        intent.putExtra(EXTRA_FILTER_VALUES, filterValues);
        startActivity(intent);
    }

    public void openLink(String url) {
        AnalyticsTracker.trackClickedLink(url);
        view(url);
    }

    public void showAdvertisement(String url) {
        view(url);
    }

    public void playVideo(String url, String title, String folioPage) {
        DocumentDetails document = getDocumentManager().getCurrentDocument();
        AnalyticsTracker.trackVideoPlay(url, folioPage, title, document != null ? document.getShortTitle() : null);
        // The video MIME type lets apps that play video handle the URL.
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
    }

    public void openModule(String url, String moduleType, String documentUrl, String folioPage) {
        AnalyticsTracker.trackOpenedModule(documentUrl, folioPage);
        view(url);
    }

    /**
     * Asks for a query and shows the current document's articles that hold it.
     */
    @Override
    public boolean onSearchRequested() {
        // A fresh text field is made for each search dialog.
        final EditText query = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.search_title).setView(query)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The query is sent as typed, even when it is empty.
                    startActivity(new Intent(LorsaviaActivity.this, SearchActivity.class)
                        .putExtra(SearchActivity.EXTRA_QUERY, query.getText().toString()));
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        // Returning true reports the search request as handled here.
        return true;
    }

    private void view(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
