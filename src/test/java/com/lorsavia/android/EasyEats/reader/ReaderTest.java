/*
 * Drives the replica reader activity end to end under Robolectric, then swipes, pinches, taps and
 * presses keys, checking which pages, links, popups and intents result. Before the reader opens, a
 * signed-in subscriber and a recording service are set up, and the service is bound in place of
 * the real one. Recorder keeps every service operation so that tests can check requests, their
 * order, cancellation and idleness. signIn sets up the launcher, service and application document
 * only once per test, and open then creates the reader on top of them, so a test can destroy the
 * reader and open it again on the same state. waitForPages and quiet poll that shared state before
 * any assertions run.
 */
package com.lorsavia.android.EasyEats.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.TestSupport;
import com.lorsavia.android.EasyEats.activities.ActivesActivity;
import com.lorsavia.android.EasyEats.activities.ArticleActivity;
import com.lorsavia.android.EasyEats.activities.LorsaviaActivity;
import com.lorsavia.android.EasyEats.activities.LorsaviaTabActivity;
import com.lorsavia.android.EasyEats.activities.ReplicaActivity;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.operations.ArticleOperation;
import com.lorsavia.android.EasyEats.service.operations.ServiceOperation;
import com.lorsavia.android.EasyEats.service.tasks.DownloadTask;
import com.lorsavia.android.EasyEats.util.DownloadQueue;
import com.lorsavia.android.EasyEats.widgets.ImageGallery;
import com.lorsavia.android.EasyEats.widgets.LinkView;
import com.lorsavia.android.EasyEats.widgets.TopMenuView;
import com.lorsavia.android.EasyEats.widgets.WSImageView;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.LinkData;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The replica reader against the content stand-in, behind the licence check, signed in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @After
    public void settle() throws Exception {
        // Runs TestSupport's settling step after every test, whether it passed or failed.
        TestSupport.settle();
    }

    /** The service, noting each operation it is asked to run; while holdArticles, article requests wait. */
    public static class Recorder extends LorsaviaService {
        /**
         * Copy-on-write so the list can be iterated and streamed by the test while execute calls
         * are still adding to it.
         */
        final List<ServiceOperation> ops = new CopyOnWriteArrayList<ServiceOperation>();
        /**
         * Volatile so that a value set by the test is seen by whichever thread calls execute next.
         */
        volatile boolean holdArticles;

        @Override
        public void execute(ServiceOperation op, Object requester) {
            // Json operations are left to the overloads below that take them.
            if (!(op instanceof JsonServiceOperation)) ops.add(op);
            super.execute(op, requester);
        }

        @Override
        public void executeFirst(ServiceOperation op, Object requester) {
            if (!(op instanceof JsonServiceOperation)) ops.add(op);
            super.executeFirst(op, requester);
        }

        @Override
        public void execute(JsonServiceOperation op, Object requester) {
            // A held article request is dropped: it is neither recorded nor passed on, so its
            // answer never comes.
            if (holdArticles && op instanceof ArticleOperation) return;
            ops.add(op);
            super.execute(op, requester);
        }

        @Override
        public void executeFirst(JsonServiceOperation op, Object requester) {
            // executeFirst passes every Json operation on, whether held or not; only execute holds
            // articles back.
            ops.add(op);
            super.executeFirst(op, requester);
        }
    }

    /**
     * Prefix expected in the image and share URLs built for the test document.
     */
    static final String BASE = "http://localhost:8765/issues/spring";
    LorsaviaApplication app;
    ActivityController<LorsaviaTabActivity> launcher;
    ActivityController<ReplicaActivity> reader;
    Recorder service;
    ReplicaActivity a;
    ImageGallery gallery;

    /** Opens the reader on a document of the stand-in with the subscriber signed in. */
    ReplicaActivity open(String path, int numPages, int initialPage) throws Exception {
        // signIn does its work only on the first call in a test, so reopening after a destroy
        // keeps the same service, launcher and document.
        signIn(path, numPages, initialPage);
        // The reader is reached as the launcher's tab named "reader" rather than being started on
        // its own.
        reader = TestSupport.openTab(launcher.get(), "reader", ReplicaActivity.class);
        a = reader.get();
        gallery = a.findViewById(R.id.pages_gallery);
        return a;
    }

    void signIn(String path, int numPages, int initialPage) throws Exception {
        // Guarded so the service is built and bound once per test; a later call, as when a test
        // signs in before open, changes nothing, including the document's page count and initial
        // page.
        if (launcher == null) {
            launcher = TestSupport.licensedLauncher();
            app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
            service = Robolectric.buildService(Recorder.class).create().get();
            // Binding to the service's component now returns the recorder's binder, so the reader
            // talks to this recording instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LorsaviaService.class),
                service.onBind(null));
            app.setSubscriberId("SUB-1001");
            DocumentDetails d = new DocumentDetails();
            d.setUrl(path);
            d.setNumPages(numPages);
            // initialPage is where the reader starts when no stored page exists; a page stored by
            // setCurrentPage wins over it on reopening.
            d.setInitialPage(initialPage);
            d.setShortTitle(path);
            app.setCurrentDocument(d);
        }
    }

    void waitForPages() throws Exception {
        // Counts pages as shown only once the gallery has an adapter and at least one link view is
        // placed, so it suits documents whose opening page carries links.
        TestSupport.waitFor("pages", () -> gallery.getAdapter() != null && links().getChildCount() > 0);
    }

    /** Waits until no operation runs or waits and the download progress is hidden. */
    void quiet() throws Exception {
        TestSupport.waitFor("quiet", () -> {
            // The size is read before and after idling; if idling the main looper starts new
            // operations, the two sizes differ and the wait goes on.
            int n = service.ops.size();
            // An operation counts as done only when its thread state is TERMINATED; one that is
            // still NEW or running keeps the wait going.
            boolean done = service.ops.stream().allMatch(o -> o.getState() == Thread.State.TERMINATED);
            TestSupport.idle();
            return done && n == service.ops.size()
                && a.findViewById(R.id.replica_progressbar).getVisibility() == View.GONE;
        });
    }

    FrameLayout links() {
        return a.findViewById(R.id.links_layout);
    }

    FrameLayout media() {
        return a.findViewById(R.id.media_layout);
    }

    WSImageView pageView() {
        // The gallery's selected view is a group whose first child is the page image; on a
        // landscape spread, that child is the left page.
        return (WSImageView) ((ViewGroup) gallery.getSelectedView()).getChildAt(0);
    }

    void swipe(int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        // Sends a down event, three moves at a quarter, half and three quarters of the way, then
        // an up, 10 ms apart at y 200; from 250 to 50 the moves fall at 200, 150 and 100, which
        // the tests use as a swipe to the next page.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i < 4; i++) {
            gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200, 0));
        }
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        // Idles the main looper so the gallery has handled the fling and the change of selection
        // before this returns.
        TestSupport.idle();
    }

    /** A touch of one or two fingers, at x,y pairs. */
    static void touch(View v, int action, float... xy) {
        // Each finger takes two values, so n is half the array length.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 follow the order of the x,y pairs.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // All pointers share one down and event time, with x and y precision 1 and meta state,
        // buttons, device, edge flags, source and flags all zero.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void pinch(View v, float from, float to) {
        // Pointer-up for the second finger, with pointer index 1 shifted into the action's index
        // bits.
        int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The fingers sit symmetrically about x 160 at y 200, with from as half the start gap and
        // to as half the end gap; pinch(v, 50, 100) widens a 100 pixel gap to 200, a 2x zoom, and
        // pinch(v, 100, 50) narrows it back.
        touch(v, MotionEvent.ACTION_DOWN, 160 - from, 200);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            160 - from, 200, 160 + from, 200);
        for (int i = 0; i < 3; i++) {
            touch(v, MotionEvent.ACTION_MOVE, 160 - to, 200, 160 + to, 200);
        }
        // The second finger lifts first, then the first one, the reverse of the order they went
        // down in.
        touch(v, up, 160 - to, 200, 160 + to, 200);
        touch(v, MotionEvent.ACTION_UP, 160 - to, 200);
    }

    /** Presses Menu on the window; whether the top bar and the bottom menu are then shown (both or neither). */
    boolean menuKey() {
        View decor = a.getWindow().getDecorView();
        // Menu is sent as a down then an up to the decor view, so the activity gets a complete key
        // press.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        TestSupport.idle();
        ViewGroup layout = a.findViewById(R.id.replica_layout);
        boolean top = false;
        // The top bar is found by type among the layout's direct children, and it counts only if
        // it is shown.
        for (int i = 0; i < layout.getChildCount(); i++) {
            top |= layout.getChildAt(i) instanceof TopMenuView && layout.getChildAt(i).isShown();
        }
        // The bottom menu must match the top bar, so a state with one of them shown and the other
        // hidden fails here.
        assertEquals(top, a.findViewById(R.id.replica_bottom_menu).isShown());
        return top;
    }

    Intent started() {
        // Each call takes the next started intent off Robolectric's queue, so a second call
        // returns a later intent, or null if none was started.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void opensOnTheRestoredPageAndSwipesThroughPages() throws Exception {
        // Initial page 2 of four selects position 2, since in portrait each position holds the
        // page of the same number.
        open("/issues/spring", 4, 2);
        waitForPages();
        assertEquals(2, gallery.getSelectedItemPosition());
        // Stored while the reader is open, so reopening the same document lands on page 3 rather
        // than on initialPage 2.
        app.setCurrentPage(3);
        reader.pause().stop().destroy();
        open("/issues/spring", 4, 2);
        waitForPages();
        assertEquals(3, gallery.getSelectedItemPosition());
        a.openOptionsMenu();
        SeekBar seek = a.findViewById(R.id.replica_seek_bar);
        // The seek bar's progress counts from zero, so page 3 shows as 2.
        assertEquals(2, seek.getProgress());

        // A right-to-left swipe moves forward one page, and the restored page follows the page
        // shown.
        swipe(250, 50);
        TestSupport.waitFor("page 4", () -> app.getRestoredPage() == 4);
        assertEquals(4, gallery.getSelectedItemPosition());
        assertEquals(0, gallery.getSelectedView().getLeft()); // settled after the swipe
        assertEquals(3, seek.getProgress());
        swipe(50, 250);
        TestSupport.waitFor("page 3", () -> app.getRestoredPage() == 3);
        assertEquals(2, seek.getProgress());
    }

    /** Where page image v draws the area x,y-x2,y2 of its 600x800 page (fitted into the image), on the window. */
    static Rect drawn(WSImageView v, int x, int y, int x2, int y2) {
        // Fits the 600x800 page into the image while keeping its aspect: s is the smaller ratio,
        // and dx and dy centre the page. For an image 320 by 470, s is 320/600, about 0.533
        // (against 470/800, 0.5875), so the width is filled and dy is (470 - 426.7) / 2, about
        // 21.7.
        float s = Math.min(v.imageWidth / 600f, v.imageHeight / 800f);
        float dx = (v.imageWidth - 600 * s) / 2, dy = (v.imageHeight - 800 * s) / 2;
        float[] p = { x * s + dx, y * s + dy, x2 * s + dx, y2 * s + dy };
        // The image matrix then adds any zoom and pan, and the image view's window location puts
        // the rect in window coordinates.
        v.getImageMatrix().mapPoints(p);
        int[] at = new int[2];
        v.getImageView().getLocationInWindow(at);
        return new Rect(Math.round(p[0]) + at[0], Math.round(p[1]) + at[1], Math.round(p[2]) + at[0], Math.round(p[3]) + at[1]);
    }

    /** Where a link or popup view is placed on the window (a popup's size as measured). */
    static Rect placed(View v) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Measuring with an unspecified spec lets a wrap-content popup report its natural size; a
        // fixed width or height in the layout params is used instead when present.
        v.measure(0, 0);
        int w = lp.width > 0 ? lp.width : v.getMeasuredWidth(), h = lp.height > 0 ? lp.height : v.getMeasuredHeight();
        int[] at = new int[2];
        ((View) v.getParent()).getLocationInWindow(at);
        return new Rect(at[0] + lp.leftMargin, at[1] + lp.topMargin, at[0] + lp.leftMargin + w, at[1] + lp.topMargin + h);
    }

    static void assertNear(Rect expected, Rect actual) {
        String both = expected + " " + actual;
        // Each edge may differ by up to 3 pixels, which allows for rounding between the float
        // mapping and the integer margins.
        assertTrue(both, Math.abs(expected.left - actual.left) <= 3 && Math.abs(expected.top - actual.top) <= 3
            && Math.abs(expected.right - actual.right) <= 3 && Math.abs(expected.bottom - actual.bottom) <= 3);
    }

    /** Each link view lies over its area (spring's data) of its page's image: page 2's on left, page 3's on right. */
    static void assertLinksOver(FrameLayout links, WSImageView left, WSImageView right) {
        for (int i = 0; i < links.getChildCount(); i++) {
            LinkData link = ((LinkView) links.getChildAt(i)).getLink();
            // Link ids 201 and 202 are page 2's two areas, measured on the left image; any other
            // id is taken as page 3's single area, measured on the right image.
            Rect area = link.getLinkId() == 201 ? drawn(left, 40, 700, 300, 760)
                : link.getLinkId() == 202 ? drawn(left, 320, 700, 560, 760) : drawn(right, 20, 20, 120, 60);
            assertNear(area, placed(links.getChildAt(i)));
        }
    }

    /** Portrait: links lie over their areas of the drawn page, before and after a 2x pinch; a tap at one opens it. */
    @Test
    public void portraitLinksLieOverTheirAreasZoomedOrNotAndATapOpensOne() throws Exception {
        open("/issues/spring", 4, 2);
        // Page 2 carries two links; waiting for the image to load as well makes its size known
        // before drawn fits the page into it.
        TestSupport.waitFor("page 2", () -> links().getChildCount() == 2 && pageView().isLoaded());
        // The right image is null because in portrait only page 2's link ids appear, so the right
        // image is never used.
        assertLinksOver(links(), pageView(), null);
        Rect subscribe = drawn(pageView(), 40, 700, 300, 760);
        View window = a.getWindow().getDecorView();
        // The tap goes to the window, not to the link view, so the touch has to reach the link
        // through the gallery at the drawn position.
        touch(window, MotionEvent.ACTION_DOWN, subscribe.centerX(), subscribe.centerY());
        touch(window, MotionEvent.ACTION_UP, subscribe.centerX(), subscribe.centerY());
        TestSupport.idle();
        assertEquals("http://www.easyeats.example/subscribe", started().getDataString());

        // After a 2x pinch, the links must have moved and grown along with the image.
        pinch(pageView(), 50, 100);
        assertTrue(pageView().isZoomed());
        assertLinksOver(links(), pageView(), null);
        pinch(pageView(), 100, 50); // a page left zoomed keeps later tests' flings from turning pages
    }

    /** On a spread, links and popups lie over their spots on their own pages; every request describes the same screens. */
    @Test
    @Config(qualifiers = "land")
    public void landscapeOpensOnTheInitialSpreadWithLinksAndPopupsOnTheirPages() throws Exception {
        // Initial page 3 of five in landscape lands on spread 2, pages 2 and 3, following the
        // cover-then-pairs layout.
        open("/issues/spring", 5, 3);
        waitForPages();
        assertEquals(2, gallery.getSelectedItemPosition());
        ViewGroup spread = (ViewGroup) gallery.getSelectedView();
        WSImageView left = (WSImageView) spread.getChildAt(0), right = (WSImageView) spread.getChildAt(1);
        // Page images are requested at the portrait page size even in landscape.
        assertEquals(BASE + "/mobile/p3.png?size=320x470", right.getImageUrl());
        // Spread 2-3 shows three links, two on page 2 and one on page 3, and two popups, one for
        // each page.
        TestSupport.waitFor("the spread", () -> links().getChildCount() == 3 && media().getChildCount() == 2
            && left.isLoaded() && right.isLoaded());
        TestSupport.idle();
        assertLinksOver(links(), left, right);
        // Page 2's video at its spot; page 3's module with its close button at its box's top right.
        Rect video = drawn(left, 300, 300, 300, 300), module = drawn(right, 570, 500, 570, 500);
        assertEquals(video.centerX(), placed(media().getChildAt(0)).centerX(), 3);
        assertEquals(video.centerY(), placed(media().getChildAt(0)).centerY(), 3);
        assertEquals(module.centerX(), placed(media().getChildAt(1)).centerX(), 3);
        assertEquals(module.centerY(), placed(media().getChildAt(1)).centerY(), 3);
        for (ServiceOperation op : service.ops) {
            // Every request for page data carries both the portrait and the landscape page sizes,
            // so each request describes the same screens whichever way the device is held.
            if (op.getUrl().contains("WSPage")) assertTrue(op.getUrl(), op.getUrl().contains("pageSize=320x470&landscapePageSize=470x320"));
        }

        swipe(400, 100); // to spread 4-5, which settles in place with its link over page 4's area
        TestSupport.waitFor("spread 4-5", () -> gallery.getSelectedItemPosition() == 3 && links().getChildCount() == 1
            && pageView().isLoaded());
        TestSupport.idle();
        // A left edge of 0 shows the gallery has settled rather than stopped part way through a
        // scroll.
        assertEquals(0, gallery.getSelectedView().getLeft());
        assertNear(drawn(pageView(), 20, 20, 120, 60), placed(links().getChildAt(0)));
    }

    /** The cover has no articles: no text-actives button, and the menu's Text is disabled (its Links is not). */
    @Test
    public void pageWithoutArticlesOffersNoText() throws Exception {
        open("/issues/spring", 4, 1);
        waitForPages();
        // Waits for the article list and every download, so the disabled Text button reflects the
        // answer rather than a request still pending.
        quiet();
        assertFalse(a.findViewById(R.id.replica_text_actives).isShown());
        a.openOptionsMenu();
        assertFalse(a.findViewById(R.id.menu_text_button).isEnabled());
        assertTrue(a.findViewById(R.id.menu_links_button).isEnabled());
    }

    @Test
    public void linksSitOnThePageFlashAndOpen() throws Exception {
        open("/issues/spring", 4, 1);
        waitForPages();
        quiet();
        LinkView cover = (LinkView) links().getChildAt(0);
        LinkData data = cover.getLink();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cover.getLayoutParams();
        // On the unzoomed cover, a link's margins and size equal its raw coordinates and extent.
        assertEquals(Arrays.asList(data.getX(), data.getY(), data.getX2() - data.getX(), data.getY2() - data.getY()),
            Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));

        // The cover link jumps to page 3, which the selected position and page 3's links confirm
        // below.
        cover.performClick();
        // Advances the main looper clock in ten one-millisecond steps so the jump's queued work
        // runs.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        assertEquals(3, gallery.getSelectedItemPosition());
        TestSupport.waitFor("page 3 links", () -> links().getChildCount() == 1
            && ((LinkView) links().getChildAt(0)).getLink().getDestPageNumber() == 1);
        quiet(); // the jump asks for page 3's links twice; no late answer may flash page 2's again

        swipe(50, 250);
        TestSupport.waitFor("page 2 links", () -> links().getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            // Each of page 2's links carries exactly one animation once the links appear.
            assertEquals(1, shadowOf(links().getChildAt(i)).getAnimations().size());
        }
        // The second link on page 2 opens its web address in the browser through a view intent.
        links().getChildAt(1).performClick();
        Intent browse = started();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.easyeats.example/subscribe", browse.getDataString());

        // With no active network, a click starts nothing and shows the offline message as a toast.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        links().getChildAt(1).performClick();
        assertNull(started());
        assertEquals(a.getString(R.string.link_offline_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupsShowTheirIconsAndOpen() throws Exception {
        open("/issues/spring", 4, 2);
        waitForPages();
        // Page 2 has one popup, a video, whose intent carries the video MIME type.
        assertEquals(1, media().getChildCount());
        media().getChildAt(0).performClick();
        Intent video = started();
        // Media URLs are relative to the server root, so the issue path is taken out of BASE.
        assertEquals(BASE.replace("/issues/spring", "") + "/media/spring-herbs.mp4", video.getDataString());
        assertEquals("video/*", video.getType());

        swipe(250, 50);
        // Page 3's popup is shown as an image view.
        TestSupport.waitFor("page 3 popup", () -> media().getChildCount() == 1
            && media().getChildAt(0) instanceof WSImageView);
        media().getChildAt(0).performClick();
        assertEquals(BASE.replace("/issues/spring", "") + "/modules/pea-salad.html", started().getDataString());
    }

    @Test
    public void menusSeekBarAndButtonsOpenWhatTheSpreadHolds() throws Exception {
        open("/issues/spring", 4, 2);
        waitForPages();
        quiet();
        for (int i = 0; i < 3; i++) {
            // Menu toggles both bars: the first press shows them, the second hides them and the
            // third shows them again.
            assertEquals(i % 2 == 0, menuKey());
        }

        SeekBar seek = a.findViewById(R.id.replica_seek_bar);
        int left = seek.getPaddingLeft();
        int width = seek.getWidth() - left - seek.getPaddingRight();
        // Touches two thirds of the way along the track's usable width, inside the paddings; with
        // progress from 0 to 3 that is progress 2, so page 3 is previewed with its thumbnail and
        // number.
        touch(seek, MotionEvent.ACTION_DOWN, left + width * 2 / 3f, 10);
        WSImageView thumb = a.findViewById(R.id.replica_seek_thumb);
        assertEquals(View.VISIBLE, a.findViewById(R.id.replica_seek_preview).getVisibility());
        assertEquals(BASE + "/mobile_tn2/p3.png", thumb.getImageUrl());
        assertEquals("3", ((TextView) a.findViewById(R.id.replica_seek_page)).getText().toString());
        // Releasing at the track's last pixel goes to the last page, 4.
        touch(seek, MotionEvent.ACTION_UP, left + width - 1, 10);
        assertEquals(4, gallery.getSelectedItemPosition());
        TestSupport.waitFor("page 4", () -> app.getRestoredPage() == 4);
        assertTrue(menuKey()); // the page change hid them
        swipe(50, 250);
        TestSupport.waitFor("page 3", () -> app.getRestoredPage() == 3);

        // On page 3, Text opens page 3's article and passes the document's article ids as the list
        // to move through.
        a.findViewById(R.id.menu_text_button).performClick();
        Intent text = started();
        assertEquals(ArticleActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("spring-2", text.getStringExtra(LorsaviaActivity.EXTRA_ARTICLE_ID));
        assertEquals(Arrays.asList("spring-1", "spring-2", "spring-3"),
            Arrays.asList(text.getStringArrayExtra(LorsaviaActivity.EXTRA_FILTERS)));
        a.findViewById(R.id.menu_links_button).performClick();
        assertEquals(ActivesActivity.class.getName(), started().getComponent().getClassName());
        // Links leaves the shown page, 3, first in the application's page metadata.
        assertEquals(3, app.getPageMetadata().get(0).getPageNumber());
        a.findViewById(R.id.menu_share_button).performClick();
        // Share starts a chooser whose wrapped intent carries the page's URL as its text.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(BASE + "/page/3", share.getStringExtra(Intent.EXTRA_TEXT));

        View actives = a.findViewById(R.id.replica_text_actives);
        // A tap opens the page's article and a long press opens the actives screen.
        actives.performClick();
        assertEquals("spring-2", started().getStringExtra(LorsaviaActivity.EXTRA_ARTICLE_ID));
        actives.performLongClick();
        assertEquals(ActivesActivity.class.getName(), started().getComponent().getClassName());
    }

    /** Kinds of the downloads the activity's queues started: M image or thumbnail, A article, L links. */
    String queued(int from) {
        StringBuilder kinds = new StringBuilder();
        for (ServiceOperation op : service.ops.subList(from, service.ops.size())) {
            // Counts only operations whose requester's string form begins with DownloadQueue's
            // class name.
            if (String.valueOf(op.getRequester()).startsWith(DownloadQueue.class.getName())) {
                String url = op.getUrl();
                // Mobile image and thumbnail URLs count as M, URLs with an article id as A, and
                // anything else as L.
                kinds.append(url.contains("/mobile") ? "M" : url.contains("articleId=") ? "A" : "L");
            }
        }
        return kinds.toString();
    }

    @Test
    public void downloadsRunInOrderOnceWithProgress() throws Exception {
        open("/issues/spring", 4, 1);
        boolean[] progress = new boolean[1];
        // Records the bar's visibility at each poll and stops at the first poll where it is shown,
        // so progress[0] ends true.
        TestSupport.waitFor("progress", () -> progress[0] = a.findViewById(R.id.replica_progressbar).isShown());
        quiet();
        assertTrue(progress[0]);
        // Images and thumbnails, articles, then links (page 1's, shown first, stored and skipped);
        // one page's links may start early when the article list comes after the pages.
        String kinds = queued(0);
        // For example "MMMMLMMMMAAALLL" passes: all the images, possibly one early links download,
        // three articles, then at least one links download.
        assertTrue(kinds, kinds.matches("M+L?M*AAAL+"));
        int mark = service.ops.size();
        reader.pause().stop().destroy();
        open("/issues/spring", 4, 1);
        waitForPages();
        quiet();
        // The first run stored everything, so reopening queues no downloads at all.
        assertEquals("", queued(mark));
        // With only the first article to fetch again, the rest found stored, the chain goes on to the links.
        ServiceOperation first = service.ops.stream().filter(op -> op.getUrl().contains("articleId=")).findFirst().get();
        // Deleting the first article's stored file leaves exactly one article to fetch on the next
        // open.
        new File(DownloadTask.getLocalPath(first.getUrl())).delete();
        mark = service.ops.size();
        reader.pause().stop().destroy();
        open("/issues/spring", 4, 1);
        waitForPages();
        quiet();
        assertEquals("A", queued(mark));
    }

    /** Text before the article list has come opens the page's article, with nothing to move through. */
    @Test
    public void textBeforeTheArticleListOpensThePagesArticle() throws Exception {
        signIn("/issues/spring", 4, 2);
        // From here on, article requests are dropped, so the article list never arrives while the
        // reader is open.
        service.holdArticles = true;
        open("/issues/spring", 4, 2);
        waitForPages();
        a.openOptionsMenu();
        a.findViewById(R.id.menu_text_button).performClick();
        Intent text = started();
        // Without the list, the page's own article opens with no filters to page through.
        assertEquals("spring-1", text.getStringExtra(LorsaviaActivity.EXTRA_ARTICLE_ID));
        assertNull(text.getStringArrayExtra(LorsaviaActivity.EXTRA_FILTERS));
    }

    /** Links follow the page image's matrix: zoom over the fitted scale, view over image size, pan. */
    void assertLinksFollow(WSImageView page) {
        float[] m = new float[9];
        page.getImageMatrix().getValues(m);
        // Zoom is the matrix scale over the fitted base scale, times view size over image size;
        // each margin then subtracts the link's adjustment, scales, and adds the matrix
        // translation.
        float zoomX = m[Matrix.MSCALE_X] / page.baseScaleX * page.viewWidth / page.imageWidth;
        float zoomY = m[Matrix.MSCALE_Y] / page.baseScaleY * page.viewHeight / page.imageHeight;
        for (int i = 0; i < links().getChildCount(); i++) {
            LinkData link = ((LinkView) links().getChildAt(i)).getLink();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) links().getChildAt(i).getLayoutParams();
            // Expected values are truncated to int in two steps, the translation first and then
            // the whole sum, and compared exactly.
            assertEquals((int) ((link.getX() - link.getAdjW()) * zoomX + (int) m[Matrix.MTRANS_X]), lp.leftMargin);
            assertEquals((int) ((link.getY() - link.getAdjH()) * zoomY + (int) m[Matrix.MTRANS_Y]), lp.topMargin);
            assertEquals((int) ((link.getX2() - link.getX()) * zoomX), lp.width);
        }
    }

    @Test
    public void pinchZoomsPanMovesAndLinksFollow() throws Exception {
        open("/issues/spring", 4, 2);
        waitForPages();
        quiet();
        WSImageView page = pageView();
        View actives = a.findViewById(R.id.replica_text_actives);
        FrameLayout.LayoutParams before = (FrameLayout.LayoutParams) links().getChildAt(0).getLayoutParams();
        pinch(page, 50, 100);
        float[] m = new float[9];
        page.getImageMatrix().getValues(m);
        // The pinch doubled the finger gap, so the scale over the base scale should be about 2.
        assertEquals(2, m[Matrix.MSCALE_X] / page.baseScaleX, 0.05);
        // While the page is zoomed, the popups are removed and the text-actives button is hidden.
        assertEquals(0, media().getChildCount());
        assertEquals(View.INVISIBLE, actives.getVisibility());
        assertLinksFollow(page);

        float x = m[Matrix.MTRANS_X];
        // A 50 pixel drag to the left must shift the matrix translation by -50, with the links
        // following.
        touch(page, MotionEvent.ACTION_DOWN, 200, 200);
        touch(page, MotionEvent.ACTION_MOVE, 150, 200);
        touch(page, MotionEvent.ACTION_UP, 150, 200);
        page.getImageMatrix().getValues(m);
        assertEquals(x - 50, m[Matrix.MTRANS_X], 0.5);
        assertLinksFollow(page);

        // Pinching back returns the page to unzoomed, brings back the popup and the button, and
        // puts the first link exactly where it was.
        pinch(page, 100, 50);
        assertFalse(page.isZoomed());
        assertEquals(1, media().getChildCount());
        assertEquals(View.VISIBLE, actives.getVisibility());
        FrameLayout.LayoutParams after = (FrameLayout.LayoutParams) links().getChildAt(0).getLayoutParams();
        assertEquals(Arrays.asList(before.leftMargin, before.topMargin, before.width, before.height),
            Arrays.asList(after.leftMargin, after.topMargin, after.width, after.height));
    }

    @Test
    public void refusedPagesShowUnavailable() throws Exception {
        // Uses a document whose pages the server refuses; the layout's first child must then
        // become the unavailable message.
        open("/issues/none", 4, 1);
        String text = a.getString(R.string.image_unavailable_long);
        TestSupport.waitFor("message", () -> {
            ViewGroup layout = a.findViewById(R.id.replica_layout);
            return layout.getChildAt(0) instanceof TextView
                && text.equals(((TextView) layout.getChildAt(0)).getText().toString());
        });
    }

    @Test
    public void pausingCancelsPendingWork() throws Exception {
        signIn("/issues/spring", 4, 1);
        CountDownLatch release = new CountDownLatch(1);
        List<JsonServiceOperation> busy = new ArrayList<JsonServiceOperation>();
        // Two operations that block in openStream until release counts down, submitted before the
        // reader opens so they hold the service's slots.
        for (int i = 0; i < 2; i++) {
            busy.add(new JsonServiceOperation(service, 0) {
                {
                    // openStream is overridden below, so this URL is never fetched.
                    url = "http://localhost:8765/busy";
                }

                @Override
                protected InputStream openStream(String u) throws IOException {
                    try {
                        // An interruption is swallowed, and the thread goes on to return null.
                        release.await();
                    } catch (InterruptedException e) {
                    }
                    return null;
                }
            });
            service.execute(busy.get(i), "busy");
        }
        open("/issues/spring", 4, 1);
        List<ServiceOperation> mine = new ArrayList<ServiceOperation>();
        for (ServiceOperation op : service.ops) {
            // The reader's operations are those whose requester equals the activity's string form;
            // two are expected, waiting behind the busy ones.
            if (a.toString().equals(op.getRequester())) mine.add(op);
        }
        assertEquals(2, mine.size());
        // Pausing while the busy ones still block means the reader's two waiting operations are
        // cancelled before they start.
        reader.pause();
        release.countDown();
        TestSupport.waitFor("slots free", () -> busy.stream().allMatch(o -> o.getState() == Thread.State.TERMINATED));
        TestSupport.idle();
        for (ServiceOperation op : mine) {
            assertTrue(op.isCancelled());
            // NEW shows that their threads were never started.
            assertEquals(Thread.State.NEW, op.getState());
        }
        // Pausing also cleared the gallery's adapter.
        assertNull(gallery.getAdapter());
    }
}
