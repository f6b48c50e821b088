/*
 * Shows the collection's documents as issue cards and a details panel for one document. Every
 * connection requests the collection, and the answer sets an IssueAdapter built with this activity
 * and the service. The public helpers label the two issue buttons by authorization, open a
 * document in the reader, or fill and show the details panel. The panel lies over the list, and a
 * tap on it or the back key hides it.
 */
package com.lorsavia.android.EasyEats.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.adapters.FeaturedArticleAdapter;
import com.lorsavia.android.EasyEats.adapters.IssueAdapter;
import com.lorsavia.android.EasyEats.auth.AuthHelper;
import com.lorsavia.android.EasyEats.service.operations.CollectionOperation;
import com.lorsavia.android.EasyEats.util.AnalyticsTracker;
import com.lorsavia.android.EasyEats.widgets.ImageListView;
import com.lorsavia.android.EasyEats.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The library: the collection's issues as cards (IssueAdapter), and the details of a tapped cover.
 */
public class LibraryActivity extends LorsaviaActivity {

    private static final String TAG = "LibraryActivity";

    private ImageListView issueList;
    /**
     * The details panel; visible only between showIssueDetails and a tap or back.
     */
    private View details;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library);
        issueList = (ImageListView) findViewById(R.id.issue_list);
        details = findViewById(R.id.issue_details);
        // A tap on the details closes them.
        details.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                details.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onConnected() {
        // Requested on every connection, so the list is refreshed each time the screen starts.
        service.execute(CollectionOperation.create(this, service, this), this);
    }

    public void onSuccess(WSBase result, int operationId) {
        if (result instanceof CollectionMetadata) {
            List<DocumentDetails> documents = ((CollectionMetadata) result).getDocuments();
            issueList.setAdapter(new IssueAdapter(documents, this, service));
            AnalyticsTracker.trackIssuesView();
        }
    }

    public void onFailure(WSBase result, int operationId) {
        Log.w(TAG, "collection not loaded");
    }

    @Override
    public void onBackPressed() {
        // While the details panel is showing, back only hides it; a second back leaves the screen.
        if (details.getVisibility() == View.VISIBLE) {
            details.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    public ImageListView getIssueList() {
        return issueList;
    }

    /**
     * Labels the first button: read when the reader may open the document, else preview.
     */
    public static void setupFirstButton(Context context, Button button, DocumentDetails document) {
        // The same AuthHelper check drives both buttons, so their labels always agree.
        button.setText(context.getString(AuthHelper.isAuthorized(document)
            ? R.string.issue_read : R.string.issue_preview));
    }

    /**
     * Labels the second button: open when the reader may open the document, else subscribe.
     */
    public static void setupSecondButton(Context context, Button button, DocumentDetails document) {
        button.setText(context.getString(AuthHelper.isAuthorized(document)
            ? R.string.issue_open : R.string.issue_subscribe));
    }

    /**
     * Makes the document the current one and opens the reader on it.
     */
    public void openIssue(DocumentDetails document) {
        ((LorsaviaApplication) getApplication()).setCurrentDocument(document);
        // setCurrentDocument has just set the page to 0, so the reader resumes from the page
        // stored for this document.
        startActivity(new Intent(this, ReplicaActivity.class));
    }

    /**
     * Shows the document's title, cover and featured articles over the list.
     */
    public void showIssueDetails(DocumentDetails document) {
        ((TextView) findViewById(R.id.issue_details_title)).setText(document.getTitle());
        WSImageView cover = (WSImageView) findViewById(R.id.issue_details_image);
        cover.attachService(service);
        // The details show the document's large image.
        cover.fetchImage(this, document.getLgImage());
        List<ArticleData> featured = document.getFeaturedArticles();
        ((ListView) findViewById(R.id.issue_details_articles)).setAdapter(new FeaturedArticleAdapter(this,
            R.layout.featured_article_item, featured != null ? featured : new ArrayList<ArticleData>()));
        details.setVisibility(View.VISIBLE);
        // The view is recorded under the document's short title.
        AnalyticsTracker.trackIssueDetailsView(document.getShortTitle());
    }
}
