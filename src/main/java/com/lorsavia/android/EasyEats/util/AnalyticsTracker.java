/*
 * Sends app events to Flurry. Each track method writes a debug log line and then logs one named
 * event. When the event carries data, it is sent as a map of string parameters keyed by the KEY_
 * constants. startSession and stopSession wrap FlurryAgent's session calls and take the Context
 * the agent needs, while the event methods take none. The event and key strings are the names that
 * appear in the collected data, so changing one splits that data between the old and new names.
 */
package com.lorsavia.android.EasyEats.util;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.EasyEats.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage: call a static method for each event tracked.
 */
public class AnalyticsTracker {

    private static final String TAG = "Tracker";

    /**
     * Event names are passed as-is to FlurryAgent.logEvent. Each constant is used by exactly one
     * track method, except that the two article-view names share trackArticleView.
     */
    public static final String EVENT_ARTICLE_VIEW = "Article View";

    public static final String EVENT_FEED_ARTICLE_VIEW = "Feed Article View";

    public static final String EVENT_BOOKMARKED_ARTICLE = "Bookmarked Article";

    public static final String EVENT_CLICKED_LINK = "Clicked Link";

    public static final String EVENT_ISSUE_PAGE_VIEW = "Issue Page View";

    public static final String EVENT_ISSUE_REPLICA_VIEW = "Issue Replica View";

    public static final String EVENT_ISSUE_DETAILS_VIEW = "Issue Details View";

    public static final String EVENT_ISSUES_VIEW = "Issues View";

    public static final String EVENT_SEARCH_PERFORMED = "Search Performed";

    public static final String EVENT_OPENED_MODULE = "Opened Module";

    public static final String EVENT_CLICKED_AD_FOR_MODULE = "Clicked Ad for Module";

    public static final String EVENT_OPENED_AD = "Opened Ad";

    public static final String EVENT_FEED_VIEW = "Feed View";

    public static final String EVENT_PLAYED_VIDEO = "Played Video";

    public static final String EVENT_SHARE = "Share";

    public static final String EVENT_SIGN_IN_ATTEMPTS = "Sign In Attempts";

    public static final String EVENT_SUBSCRIBE_PAGE_OPENED = "Subscribe Page Opened";

    public static final String EVENT_NO_ACCESS_TO_ISSUE = "No Access To Issue";

    /**
     * Some parameter keys are shared across events. For example, KEY_TITLE carries an issue name
     * in the issue views but an article name in trackVideoPlay. KEY_AD holds an ad title in one
     * event and an ad URL in another.
     */
    public static final String KEY_LINK = "link";

    public static final String KEY_AD = "ad";

    public static final String KEY_ARTICLE = "article";

    public static final String KEY_TITLE = "title";

    public static final String KEY_SEARCH = "search";

    public static final String KEY_DOCUMENT_AND_PAGE = "document_and_page"; /* String typically of document/page */

    public static final String KEY_URL = "url";

    public static final String KEY_PAGE = "page";

    public static final String KEY_ISSUE = "issue";

    public static final String KEY_SUCCEEDED = "succeeded";

    public static void startSession(Context context) {
        // The API key is read from the flurryAPIKey string resource and is also printed to the
        // debug log.
        String apiKey = context.getString(R.string.flurryAPIKey);
        Log.d(TAG, "Starting Tracking Session " + apiKey);
        FlurryAgent.onStartSession(context, apiKey);
    }

    public static void stopSession(Context context) {
        // Ends the session for the context handed over here, which should be the one passed to
        // startSession.
        FlurryAgent.onEndSession(context);
    }

    public static void trackArticleView(String title, boolean isFeed) {

        Log.d(TAG, "trackArticleView " + title);

        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_ARTICLE, title);
        // The flag picks the event name: true logs "Feed Article View" and false logs "Article
        // View". Both send the title under KEY_ARTICLE.
        FlurryAgent.logEvent(isFeed ? EVENT_FEED_ARTICLE_VIEW : EVENT_ARTICLE_VIEW, params);
    }

    public static void trackBookmarkedArticle(String title) {

        Log.d(TAG, "trackBookmarkedArticle");

        Map<String, String> params = new HashMap<String, String>();
        // Uses the same article key as trackArticleView, so bookmarks and views carry matching
        // titles.
        params.put(KEY_ARTICLE, title);

        FlurryAgent.logEvent(EVENT_BOOKMARKED_ARTICLE, params);
    }

    public static void trackClickedLink(String link) {

        Log.d(TAG, "trackClickedLink " + link);

        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_LINK, link);

        FlurryAgent.logEvent(EVENT_CLICKED_LINK, params);
    }

    /**
     * Events without parameters go through the FlurryAgent.logEvent that takes no map.
     */
    public static void trackIssuePageView() {

        Log.d(TAG, "trackIssuePageView");

        FlurryAgent.logEvent(EVENT_ISSUE_PAGE_VIEW);
    }

    public static void trackIssueReplicaView(String issue) {

        Log.d(TAG, "trackIssueReplicaView " + issue);

        Map<String, String> params = new HashMap<String, String>();
        // The issue name is stored under KEY_TITLE, not KEY_ISSUE.
        params.put(KEY_TITLE, issue);

        FlurryAgent.logEvent(EVENT_ISSUE_REPLICA_VIEW, params);
    }

    public static void trackIssueDetailsView(String issue) {

        Log.d(TAG, "trackIssueDetailsView " + issue);

        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_TITLE, issue);

        FlurryAgent.logEvent(EVENT_ISSUE_DETAILS_VIEW, params);
    }

    public static void trackIssuesView() {

        Log.d(TAG, "trackIssuesView");

        // Like the other parameterless events, the issues view is sent with no map.
        FlurryAgent.logEvent(EVENT_ISSUES_VIEW);
    }

    public static void trackSearchPerformed(String search) {

        Log.d(TAG, "trackSearchPerformed " + search);

        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_SEARCH, search);

        FlurryAgent.logEvent(EVENT_SEARCH_PERFORMED, params);
    }

    public static void trackOpenedModule(String documentTitle, String folioPage) {

        Log.d(TAG, "trackOpenedModule " + documentTitle + " " + folioPage);

        Map<String, String> params = new HashMap<String, String>();
        // Both values are joined with a slash into one parameter: "Recipes" and "12" give
        // "Recipes/12". A null part becomes the text "null".
        params.put(KEY_DOCUMENT_AND_PAGE, documentTitle + "/" + folioPage);

        FlurryAgent.logEvent(EVENT_OPENED_MODULE, params);
    }

    public static void trackClickedAdForModule(String adTitle) {

        Log.d(TAG, "trackClickedAdForModule " + adTitle);

        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_AD, adTitle);

        FlurryAgent.logEvent(EVENT_CLICKED_AD_FOR_MODULE, params);
    }

    public static void trackOpenedAd(String adUrl) {
        Log.d(TAG, "trackOpenedAd " + adUrl);

        Map<String, String> params = new HashMap<String, String>();
        // The URL is stored under KEY_AD, the same key that trackClickedAdForModule fills with an
        // ad title.
        params.put(KEY_AD, adUrl);

        FlurryAgent.logEvent(EVENT_OPENED_AD, params);
    }

    public static void trackFeedView() {

        Log.d(TAG, "trackFeedView");

        FlurryAgent.logEvent(EVENT_FEED_VIEW);
    }

    public static void trackVideoPlay(String url, String page, String articleName, String issueName) {

        Log.d(TAG, "trackVideoPlay " + url);

        Map<String, String> params = new HashMap<String, String>();
        // Four parameters go into one event: the article name under KEY_TITLE and the issue name
        // under KEY_ISSUE.
        params.put(KEY_URL, url);
        params.put(KEY_PAGE, page);
        params.put(KEY_TITLE, articleName);
        params.put(KEY_ISSUE, issueName);

        FlurryAgent.logEvent(EVENT_PLAYED_VIDEO, params);
    }

    public static void trackSharedUrl(String url) {

        Log.d(TAG, "trackSharedUrl " + url);

        Map<String, String> params = new HashMap<String, String>();
        // The shared URL is logged under KEY_URL with the generic Share event name.
        params.put(KEY_URL, url);

        FlurryAgent.logEvent(EVENT_SHARE, params);
    }

    public static void trackSignInAttempt(boolean success) {

        Map<String, String> params = new HashMap<String, String>();

        Log.d(TAG, "trackSignInAttempt " + success);

        // The boolean is sent as text: true becomes "success" and false becomes "failed".
        params.put(KEY_SUCCEEDED, success ? "success" : "failed");

        FlurryAgent.logEvent(EVENT_SIGN_IN_ATTEMPTS, params);
    }

    public static void trackSubscribePageOpened() {

        Log.d(TAG, "trackSubscribePageOpened");

        FlurryAgent.logEvent(EVENT_SUBSCRIBE_PAGE_OPENED);
    }

    public static void trackNoAccessToIssue() {

        Log.d(TAG, "trackNoAccessToIssue");

        FlurryAgent.logEvent(EVENT_NO_ACCESS_TO_ISSUE);
    }
}
