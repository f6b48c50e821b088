/*
 * End-to-end tests of the article screens that run the real launcher and LorsaviaService against
 * the ContentServer's data. Each test opens a screen, waits for rows or titles, clicks, and checks
 * the activity started next. launcher stores a spring-issue document and a subscriber on the
 * application before the licensed launcher starts, and reader opens its reader tab. started builds
 * whatever activity was last asked for, while list, title and answer run the looper until the
 * expected state appears.
 */
package com.lorsavia.android.EasyEats.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.TestSupport;
import com.lorsavia.android.EasyEats.activities.ActivesActivity;
import com.lorsavia.android.EasyEats.activities.ArticleActivity;
import com.lorsavia.android.EasyEats.activities.FeedsActivity;
import com.lorsavia.android.EasyEats.activities.LorsaviaActivity;
import com.lorsavia.android.EasyEats.activities.LorsaviaTabActivity;
import com.lorsavia.android.EasyEats.activities.ReplicaActivity;
import com.lorsavia.android.EasyEats.activities.SavedArticlesActivity;
import com.lorsavia.android.EasyEats.activities.SearchActivity;
import com.lorsavia.android.EasyEats.service.operations.ArticleOperation;
import com.lorsavia.android.EasyEats.service.tasks.DownloadTask;
import com.lorsavia.android.EasyEats.widgets.TextActivesButton;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The article screens as a reader meets them, behind the licence check, against the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    /**
     * JUnit runs this after each test whether it passed or failed, so even a failing test waits
     * for its operations.
     */
    @After
    public void settle() throws Exception {
        TestSupport.settle();
    }

    static LorsaviaApplication app() {
        return (LorsaviaApplication) RuntimeEnvironment.getApplication();
    }

    /** The launcher with the spring issue current, open on page 2, for that subscriber. */
    static LorsaviaTabActivity launcher(String subscriberId) throws Exception {
        // Set before the launcher is built, so it starts with this document and subscriber already
        // on the application.
        DocumentDetails doc = new DocumentDetails();
        doc.setUrl("/issues/spring");
        doc.setInitialPage(2);
        app().setCurrentDocument(doc);
        app().setSubscriberId(subscriberId);
        return TestSupport.licensedLauncher().get();
    }

    static ActivityController<ReplicaActivity> reader(String subscriberId) throws Exception {
        return TestSupport.openTab(launcher(subscriberId), "reader", ReplicaActivity.class);
    }

    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // Takes the next intent the activity asked to start and asserts its target class; when
        // none was started the intent is null and getComponent throws instead.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent gives the new screen the extras and data its caller
        // put on it.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static TextView title(Activity article, String expected) throws Exception {
        TextView title = article.findViewById(R.id.article_title);
        // Waits rather than reading once, since the title may be set only after background work
        // posts to the looper.
        TestSupport.waitFor(expected, () -> title.getText().toString().equals(expected));
        return title;
    }

    static ListView list(Activity screen, int count) throws Exception {
        ListView list = screen.findViewById(R.id.screen_list);
        // Needs both an adapter and the exact count, so a list that settles at more or fewer rows
        // keeps waiting until the thirty-second failure.
        TestSupport.waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    static View row(ListView list, int position) {
        // Builds a fresh view from the adapter rather than taking the one the ListView shows, so
        // it reflects the adapter's current state, visited colour included.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean visited(View row) {
        // Only the exact visited colour counts; any other colour reads as not visited.
        return ((TextView) row.findViewById(R.id.article_item_view)).getCurrentTextColor()
            == row.getResources().getColor(R.color.visitedTitle);
    }

    static LinkData link(String alt, String url) {
        LinkData link = new LinkData();
        link.setAlt(alt);
        link.setLink(url);
        return link;
    }

    /** Answers the nth question asked with a text field (the launcher's messages may show meanwhile). */
    static void answer(int nth, String text) throws Exception {
        List<AlertDialog> asked = new ArrayList<AlertDialog>();
        TestSupport.waitFor("question " + nth, () -> {
            // Rebuilt on each try, because ShadowDialog's list keeps every dialog shown so far and
            // grows as new ones appear.
            asked.clear();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Counting only alert dialogs whose view is an EditText keeps nth fixed whatever
                // other dialogs appear.
                if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getView() instanceof EditText) {
                    asked.add((AlertDialog) d);
                }
            }
            return asked.size() >= nth;
        });
        ((EditText) shadowOf(asked.get(nth - 1)).getView()).setText(text);
        asked.get(nth - 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the caller checks its effect.
        TestSupport.idle();
    }

    @Test
    public void articleOpensFromTheReaderAndMovesThroughItsFilters() throws Exception {
        ReplicaActivity reader = reader("SUB-1001").get();
        TextActivesButton text = reader.findViewById(R.id.replica_text_actives);
        // The button is clicked only once it reports itself available.
        TestSupport.waitFor("the page's articles", text::isAvailable);
        text.performClick();
        ArticleActivity article = started(reader, ArticleActivity.class).get();
        title(article, "Herbs on the windowsill");
        assertTrue(shadowOf((android.webkit.WebView) article.findViewById(R.id.article_view)).getLastLoadDataWithBaseURL().data.contains("Basil"));
        // Through the options menu's items. At the first, previous stays; at the last, next stays.
        choose(article, R.id.article_previous);
        choose(article, R.id.article_next);
        title(article, "Pea and mint salad");
        choose(article, R.id.article_previous);
        title(article, "Herbs on the windowsill");
        choose(article, R.id.article_next);
        // Herbs, Pea and Asparagus are the three articles in order: from Herbs the first two nexts
        // reach Asparagus and the third stays there, as does the next one, so previous lands on
        // Pea.
        choose(article, R.id.article_next);
        choose(article, R.id.article_next);
        title(article, "Asparagus three ways");
        choose(article, R.id.article_next);
        choose(article, R.id.article_previous);
        title(article, "Pea and mint salad");
    }

    static void choose(Activity screen, int item) {
        // performPanelIdentifierAction returns whether the item was performed, so a menu item the
        // screen does not handle fails the test here.
        assertTrue(screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0));
    }

    @Test
    public void activesListShowsTheSpreadsArticlesAndLinksAndOpensThem() throws Exception {
        ReplicaActivity reader = reader("SUB-1001").get();
        // A spread as the reader hands it on: page 2 of the spring issue with its links.
        PageMetadata page = new PageMetadata();
        page.setArticleIds(new String[] { "spring-1" });
        page.setLinks(Arrays.asList(link("Subscribe online", "http://www.easyeats.example/subscribe"),
            link("Write to the editor", "mailto://letters@easyeats.example")));
        // The page carries only the article's id and two links; the ActivesActivity it starts must
        // get the article's title from the service.
        reader.showPages(Arrays.asList(page));
        ActivityController<ActivesActivity> controller = started(reader, ActivesActivity.class);
        ActivesActivity actives = controller.get();
        // Five rows: the Articles header, spring-1, the Links header and the two links, which puts
        // the mail link at position 4.
        ListView list = list(actives, 5);
        assertEquals("Articles", text(row(list, 0), R.id.feed_section_view));
        assertEquals("Links", text(row(list, 2), R.id.feed_section_view));
        assertEquals("Write to the editor", text(row(list, 4), R.id.actives_item_view));
        row(list, 4).performClick();
        assertEquals("mailto://letters@easyeats.example", shadowOf(actives).getNextStartedActivity().getDataString());

        View article = row(list, 1);
        assertEquals("Herbs on the windowsill", text(article, R.id.article_item_view));
        assertTrue(!visited(article));
        article.performClick();
        title(started(actives, ArticleActivity.class).get(), "Herbs on the windowsill");
        // Read once, it shows as visited.
        assertTrue(visited(row(list, 1)));
    }

    @Test
    public void feedsListShowsEachFeedWithItsStoriesAndOpensOne() throws Exception {
        FeedsActivity feeds = TestSupport.openTab(TestSupport.licensedLauncher().get(), "feeds", FeedsActivity.class).get();
        // Seven rows: Kitchen News at 0 with three stories at 1 to 3, then Seasonal Tips at 4 with
        // its stories at 5 and 6.
        ListView list = list(feeds, 7);
        assertEquals("Kitchen News", text(row(list, 0), R.id.feed_section_view));
        assertEquals("Seasonal Tips", text(row(list, 4), R.id.feed_section_view));
        assertEquals("Keeping herbs fresh", text(row(list, 5), R.id.feed_item_view));
        // Goes through the list's item click rather than the row's own click, so the screen's item
        // listener starts the story; position and id are both 5.
        list.performItemClick(row(list, 5), 5, 5);
        ActivityController<ArticleActivity> story = started(feeds, ArticleActivity.class);
        // getBooleanExtra falls back to false when the extra is missing, so the assertion fails
        // unless the feeds screen set it.
        assertTrue(story.getIntent().getBooleanExtra(LorsaviaActivity.EXTRA_IS_FEED, false));
        title(story.get(), "Keeping herbs fresh");
    }

    @Test
    public void savedListShowsTheStoredArticlesAndOpensOne() throws Exception {
        LorsaviaTabActivity launcher = launcher("SUB-1001");
        // The summer issue, which no other test reads (their background work may still store spring articles).
        app().getDocument().setUrl("/issues/summer");
        // The URL was changed after the launcher started but before the tab opens, so the saved
        // screen works with the summer issue.
        ActivityController<SavedArticlesActivity> controller = TestSupport.openTab(launcher, "saved", SavedArticlesActivity.class);
        SavedArticlesActivity saved = controller.get();
        // Waiting for zero rows first proves the list is empty before anything is stored.
        list(saved, 0);
        // Stored as the reader's download queue stores it.
        ArticleOperation op = ArticleOperation.createForArticle(saved, saved.getService(), null,
            app().getDocument(), "summer-2", false);
        saved.getService().execute(op, saved);
        // The file at the operation's local path is the sign that the article is stored; waiting
        // for it avoids racing the background write.
        TestSupport.waitFor("stored", () -> new File(DownloadTask.getLocalPath(op.getUrl())).exists());
        // Pausing and resuming before waiting for one row gives the screen its chance to read the
        // store again.
        controller.pause().resume();
        ListView list = list(saved, 1);
        assertEquals("Picnic salads that travel", text(row(list, 0), R.id.article_item_view));
        row(list, 0).performClick();
        ActivityController<ArticleActivity> article = started(saved, ArticleActivity.class);
        // The article screen is limited to the saved article's id alone.
        assertEquals(Arrays.asList("summer-2"),
            Arrays.asList(article.getIntent().getStringArrayExtra(LorsaviaActivity.EXTRA_FILTERS)));
        title(article.get(), "Picnic salads that travel");
        assertTrue(visited(row(list, 0)));
    }

    @Test
    public void searchFindsTheArticlesHoldingTheQueryAndOpensOne() throws Exception {
        ReplicaActivity reader = reader("SUB-1001").get();
        // The search query is the first text question asked, so answer(1, ...) fills it.
        reader.onSearchRequested();
        answer(1, "mint");
        SearchActivity search = started(reader, SearchActivity.class).get();
        // Exactly one article holds mint, so the list has one row.
        ListView list = list(search, 1);
        assertEquals("Pea and mint salad", text(row(list, 0), R.id.article_item_view));
        row(list, 0).performClick();
        title(started(search, ArticleActivity.class).get(), "Pea and mint salad");
    }

    @Test
    public void withoutSubscriberTheReaderAsksToSignInAndRefusesAnUnknownAddress() throws Exception {
        // With no subscriber, opening the reader asks for an email address in a text dialog.
        ActivityController<ReplicaActivity> controller = reader(null);
        answer(1, "nobody@easyeats.example");
        // Waits for any toast, then checks that it carries the refusal text.
        TestSupport.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.sign_in_refused), ShadowToast.getTextOfLatestToast());
        assertEquals(null, app().getSubscriberId());
        // Back to the reader: asked again, and a known address signs in and the pages load.
        controller.pause().resume();
        // The first question stays in ShadowDialog's list, so the one asked after resuming is the
        // second.
        answer(2, "reader@easyeats.example");
        AdapterView<?> gallery = controller.get().findViewById(R.id.pages_gallery);
        TestSupport.waitFor("pages", () -> gallery.getAdapter() != null);
        assertEquals("SUB-1001", app().getSubscriberId());
        // The id must also be stored in the private LorsaviaApplication preferences under
        // subscriberId, not only held on the application.
        assertEquals("SUB-1001", app().getSharedPreferences("LorsaviaApplication", 0).getString("subscriberId", null));
    }
}
