package com.lorsavia.android.EasyEats.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.TestSupport;
import com.lorsavia.android.EasyEats.activities.LibraryActivity;
import com.lorsavia.android.EasyEats.activities.LorsaviaTabActivity;
import com.lorsavia.android.EasyEats.activities.ReplicaActivity;
import com.lorsavia.android.EasyEats.widgets.ImageListView;
import com.lorsavia.android.EasyEats.widgets.IssueView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The library tab. Cards carry their title, articles and buttons in landscape; portrait cards their cover and worded buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LibraryTest {

    @After
    public void settle() throws Exception {
        TestSupport.settle();
    }

    private LorsaviaTabActivity launcher;
    private LibraryActivity library;
    private ImageListView list;
    private LorsaviaApplication app;

    @Before
    public void openLibrary() throws Exception {
        FlurryAgent.clear();
        launcher = TestSupport.licensedLauncher().get();
        library = TestSupport.openTab(launcher, "library", LibraryActivity.class).get();
        list = library.getIssueList();
        app = (LorsaviaApplication) library.getApplication();
        TestSupport.waitFor("the issue cards", () -> list.getChildCount() == 2);
    }

    private IssueView card(int i) {
        return (IssueView) list.getChildAt(i);
    }

    private DocumentDetails issue(int i) {
        return (DocumentDetails) list.getAdapter().getItem(i);
    }

    /** Both issues of the stand-in, each with its cover, short title, featured articles and labelled buttons. */
    @Test
    public void listsBothIssues() throws Exception {
        TestSupport.waitFor("the covers", () -> card(0).getCoverImage().isLoaded() && card(1).getCoverImage().isLoaded());
        Set<String> titles = new HashSet<String>();
        for (int i = 0; i < 2; i++) {
            IssueView card = card(i);
            assertEquals(1, card.getChildCount()); // one copy of the card's layout
            titles.add(card.getIssueText().getText().toString());
            assertEquals(issue(i).getShortTitle(), card.getIssueText().getText().toString());
            assertTrue(card.getCoverImage().getImageView().getDrawable() != null);
            ListView featured = card.getFeaturedArticleList();
            assertEquals(2, featured.getAdapter().getCount());
            assertEquals(issue(i).getFeaturedArticles().get(1).getTitle(),
                ((TextView) featured.getAdapter().getView(1, null, featured)).getText().toString());
            assertEquals("Preview", card.getPreviewButton().getText().toString());
            assertEquals("Subscribe", card.getSubscribeButton().getText().toString());
        }
        assertEquals(Set.of("Spring 2024", "Summer 2024"), titles);
    }

    /** Portrait cards show the cover and the two buttons with their words, and no heading. */
    @Test
    @Config(qualifiers = "port")
    public void portraitCardsShowWordedButtons() throws Exception {
        TestSupport.waitFor("the cover", () -> card(0).getCoverImage().isLoaded());
        assertEquals("Preview", card(0).getPreviewButton().getText().toString());
        assertEquals("Subscribe", card(0).getSubscribeButton().getText().toString());
        assertNull(card(0).findViewById(R.id.featured_in_issue));
    }

    /** An upward swipe selects the next issue, which the reader tab then reads. */
    @Test
    public void swipeSelectsTheNextIssue() throws Exception {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 90, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 20, 0));
        assertEquals(1, list.getSelectedPosition());
        assertEquals(1, app.getSelectedDocumentIndex());
        assertSame(issue(1), app.getDocument());
    }

    /** The first button makes its issue current and shows tab 0, which reads it; the second opens the reader. */
    @Test
    public void buttonsOpenTheIssue() throws Exception {
        app.setSubscriberId("SUB-1001");
        launcher.getTabHost().setCurrentTab(1);
        card(1).getPreviewButton().performClick();
        assertSame(issue(1), app.getDocument());
        assertEquals(0, launcher.getTabHost().getCurrentTab());
        TestSupport.openTab(launcher, "reader", ReplicaActivity.class);
        String read = "Issue Replica View {title=" + issue(1).getShortTitle() + "}";
        TestSupport.waitFor("the reader", () -> FlurryAgent.getEvents().toString().contains(read));

        card(0).getSubscribeButton().performClick();
        assertSame(issue(0), app.getDocument());
        assertEquals(ReplicaActivity.class.getName(),
            shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    /** Tapping a cover clears the selection and shows that issue's details. */
    @Test
    public void coverShowsTheDetails() throws Exception {
        card(1).getCoverImage().performClick();
        assertEquals(-1, list.getSelectedPosition());
        assertEquals(View.VISIBLE, library.findViewById(R.id.issue_details).getVisibility());
        assertEquals(issue(1).getTitle(), ((TextView) library.findViewById(R.id.issue_details_title)).getText().toString());
        assertEquals(2, ((ListView) library.findViewById(R.id.issue_details_articles)).getAdapter().getCount());
        assertEquals("Issue Details View {title=" + issue(1).getShortTitle() + "}",
            FlurryAgent.getEvents().get(FlurryAgent.getEvents().size() - 1).toString());
    }

    /** A card shows at most four featured articles. */
    @Test
    public void cardShowsAtMostFourFeaturedArticles() {
        List<ArticleData> six = new ArrayList<ArticleData>();
        for (int i = 0; i < 6; i++) {
            six.add(issue(0).getFeaturedArticles().get(0));
        }
        issue(0).setFeaturedArticles(six);
        IssueView card = (IssueView) list.getAdapter().getView(0, null, list);
        assertEquals(4, card.getFeaturedArticleList().getAdapter().getCount());
    }

    /** Swipes past either end keep the end issue selected, on the list and on the application. */
    @Test
    public void selectionStopsAtBothEnds() {
        list.handleVerticalSwipe(100, 300);
        assertEquals(0, list.getSelectedPosition());
        assertSame(issue(0), app.getDocument());
        list.handleVerticalSwipe(300, 100);
        list.handleVerticalSwipe(300, 100);
        assertEquals(1, list.getSelectedPosition());
        assertEquals(1, app.getSelectedDocumentIndex());
        assertSame(issue(1), app.getDocument());
        new ImageListView(library).handleVerticalSwipe(300, 100); // an empty list stores nothing
        assertSame(issue(1), app.getDocument());
    }
}
