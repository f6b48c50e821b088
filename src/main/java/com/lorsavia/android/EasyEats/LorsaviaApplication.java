/*
 * Keeps app-wide state in the one Application instance, which getInstance returns once onCreate
 * has run. onCreate reloads the subscriber id from private preferences and installs a crash
 * handler that sends a bug report and then hands the crash to the handler that was there before.
 * persist writes the subscriber id and the current document's page under a key built from the
 * document's URL. getRestoredPage reads that page back while the in-memory page is still 0, and
 * setCurrentDocument sets it to 0, so a newly opened document resumes at its stored page. The
 * image cache is created lazily and shared, and the advertisements are handed out in turn.
 */
package com.lorsavia.android.EasyEats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.lorsavia.android.EasyEats.activities.LorsaviaTabActivity;
import com.lorsavia.android.EasyEats.service.operations.BugReportOperation;
import com.lorsavia.android.EasyEats.util.StackTraceUtils;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.List;

/**
 * Application state shared by the screens: the current document and page, the subscriber, the
 * collection, the advertisements, and the page metadata of the actives list.
 */
public class LorsaviaApplication extends Application {

    private static final String PREFS_NAME = "LorsaviaApplication";
    private static final String KEY_SUBSCRIBER_ID = "subscriberId";
    /**
     * Prefix of the per-document page key: each document's page is stored under this prefix
     * followed by its URL, so every document keeps its own page.
     */
    private static final String KEY_PAGE = "page:";

    /**
     * Set in onCreate and never cleared; getInstance returns null before the application has been
     * created.
     */
    private static LorsaviaApplication instance;
    private static LruCache<String, Bitmap> imageCache;

    private DocumentDetails document;
    private int selectedDocumentIndex;
    private int currentPage;
    private String subscriberId;
    private CollectionMetadata collectionMetadata;
    private LorsaviaTabActivity mainActivity;
    private List<PageMetadata> pageMetadata;
    private boolean searchEnabled = true;

    private List<AdvertisementMetadata> advertisements;
    /**
     * Position in the advertisement cycle. getNextAdvertisement adds one to it on each call, and
     * setAdvertisements sets it back to 0.
     */
    private int advertisementIndex;
    private boolean advertisementsLoaded;
    private float advertisementScale;

    public static LorsaviaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Null until a subscriber id has been persisted at least once.
        subscriberId = getPrefs().getString(KEY_SUBSCRIBER_ID, null);
        // The handler already installed is kept so the usual crash handling still runs after the
        // report.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                // The report is submitted first, before the previous handler gets the crash.
                reportException(e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    /**
     * Sends an uncaught exception to the service as a bug report.
     */
    void reportException(Throwable e) {
        // Stays empty when the package info can't be found, so the report is still sent.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // With no document open, the title sent is the empty string.
        BugReportOperation.submit(this, getString(R.string.app_name), version, Build.VERSION.RELEASE,
            document != null ? document.getShortTitle() : "", StackTraceUtils.getStackTraceString(e),
            BugReportOperation.BugReportType.EXCEPTION);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Stores the subscriber and the current document's page, so both survive a restart.
     */
    public void persist() {
        // The subscriber id is written on every call; the page is written only when a document is
        // open.
        SharedPreferences.Editor editor = getPrefs().edit().putString(KEY_SUBSCRIBER_ID, subscriberId);
        if (document != null) {
            editor.putInt(KEY_PAGE + document.getUrl(), currentPage);
        }
        // commit writes on the calling thread. setCurrentPage reaches this on every page change.
        editor.commit();
    }

    public static Rect getScreenRect(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /**
     * The part of the screen the activity's window may draw in; the whole screen before the
     * window is laid out.
     */
    public static Rect getDisplayRect(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Before the window is laid out the visible frame is empty, so the full screen size is
        // returned instead.
        return rect.isEmpty() ? getScreenRect(activity) : rect;
    }

    /**
     * Decoded images shared by the screens, an eighth of the heap.
     */
    public static synchronized LruCache<String, Bitmap> getImageCache(Context context) {
        if (imageCache == null) {
            // The cache's maximum is in bytes, an eighth of the heap limit. For example, a
            // maxMemory of 64 MB gives an 8 MB cache.
            imageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Entries are measured in bytes so the sizes match the byte limit above, and
                    // large bitmaps push out more entries.
                    return value.getByteCount();
                }
            };
        }
        return imageCache;
    }

    public DocumentDetails getDocument() {
        return document;
    }

    public DocumentDetails getCurrentDocument() {
        return document;
    }

    public void setCurrentDocument(DocumentDetails aDocument) {
        document = aDocument;
        // Setting the page to 0 makes getRestoredPage fall back to the page stored for the new
        // document.
        currentPage = 0;
    }

    public void setSelectedDocument(DocumentDetails aDocument) {
        // Same effect as setCurrentDocument, including the page reset.
        setCurrentDocument(aDocument);
    }

    public void setSelectedDocumentIndex(int index) {
        selectedDocumentIndex = index;
    }

    public int getSelectedDocumentIndex() {
        return selectedDocumentIndex;
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        // Each page change is saved at once, so the page survives the process being killed.
        persist();
    }

    /**
     * The page last shown of the current document, also from before a restart; 0 when none.
     */
    public int getRestoredPage() {
        // A nonzero page in memory wins. Page 0 counts as not yet known, so it is looked up in
        // preferences, with 0 again as the default.
        if (currentPage > 0 || document == null) {
            return currentPage;
        }
        return getPrefs().getInt(KEY_PAGE + document.getUrl(), 0);
    }

    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
    }

    public LorsaviaTabActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(LorsaviaTabActivity activity) {
        mainActivity = activity;
    }

    public List<PageMetadata> getPageMetadata() {
        return pageMetadata;
    }

    public void setPageMetadata(List<PageMetadata> pages) {
        pageMetadata = pages;
    }

    public CollectionMetadata getCollectionMetadata() {
        return collectionMetadata;
    }

    public void setCollectionMetadata(CollectionMetadata metadata) {
        collectionMetadata = metadata;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String aSubscriberId) {
        subscriberId = aSubscriberId;
    }

    public void setAdvertisements(List<AdvertisementMetadata> ads) {
        advertisements = ads;
        // A new list starts from its first advertisement.
        advertisementIndex = 0;
    }

    /**
     * Each call gives the next advertisement, round the list; null when there are none.
     */
    public AdvertisementMetadata getNextAdvertisement() {
        if (advertisements == null || advertisements.isEmpty()) {
            return null;
        }
        // Cycles through the list by remainder. With three advertisements, successive calls return
        // items 0, 1, 2, 0, 1, and so on.
        return advertisements.get(advertisementIndex++ % advertisements.size());
    }

    public boolean isAdvertisementsLoaded() {
        return advertisementsLoaded;
    }

    public void setAdvertisementsLoaded(boolean loaded) {
        advertisementsLoaded = loaded;
    }

    public float getAdvertisementScale() {
        return advertisementScale;
    }

    public void setAdvertisementScale(float scale) {
        advertisementScale = scale;
    }
}
