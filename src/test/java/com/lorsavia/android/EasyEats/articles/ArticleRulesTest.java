/*
 * Checks the adapters and the visited-article database that the article screens build on, driving
 * them directly against an ActivesActivity with neither launcher nor service. JUnit makes a new
 * instance per test, so each method gets its own screen and its own FrameLayout, which serves only
 * as the parent argument to getView. The tests cover section headers in lists, exact-id lookup in
 * the visited store, filtering of page links, and reuse of row views between article rows of
 * different kinds.
 */
package com.lorsavia.android.EasyEats.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.activities.ActivesActivity;
import com.lorsavia.android.EasyEats.adapters.ActiveSectionAdapter;
import com.lorsavia.android.EasyEats.adapters.ArticleListAdapter;
import com.lorsavia.android.EasyEats.adapters.LinksAdapter;
import com.lorsavia.android.EasyEats.adapters.SavedArticlesAdapter;
import com.lorsavia.android.EasyEats.adapters.VisitedDatabase;
import com.lorsavia.android.EasyEats.service.tasks.ReplicaDownloader;
import com.lorsavia.android.EasyEats.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules beneath the article screens. */
@RunWith(RobolectricTestRunner.class)
public class ArticleRulesTest {

    /**
     * Only created, never started; the adapters use it as a Context and for its document manager
     * and database.
     */
    private final ActivesActivity screen = Robolectric.buildActivity(ActivesActivity.class).create().get();
    private final FrameLayout parent = new FrameLayout(screen);

    @Test
    public void sectionsFollowOneAnotherEachAfterItsHeader() {
        ActiveSectionAdapter adapter = new ActiveSectionAdapter(screen);
        adapter.addSection("A", new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, Arrays.asList("a1", "a2")));
        adapter.addSection("B", new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, Collections.<String>emptyList()));
        adapter.addSection("C", new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, Arrays.asList("c1")));
        // Three headers plus two, zero and one rows make six positions; the empty section B still
        // gets its header.
        assertEquals(6, adapter.getCount());
        assertEquals(Arrays.asList("A", "a1", "a2", "B", "C", "c1"), Arrays.asList(adapter.getItem(0), adapter.getItem(1),
            adapter.getItem(2), adapter.getItem(3), adapter.getItem(4), adapter.getItem(5)));
        assertEquals("B", ((TextView) adapter.getView(3, null, parent).findViewById(R.id.feed_section_view)).getText().toString());
        assertEquals("c1", ((TextView) adapter.getView(5, null, parent)).getText().toString());
        // Position 4 is C's header, straight after B's header because B has no rows.
        assertFalse(adapter.isEnabled(4));
        assertTrue(adapter.isEnabled(5));
        // Headers are type 0; each section's rows get types of their own.
        assertEquals(0, adapter.getItemViewType(4));
        assertEquals(1, adapter.getItemViewType(2));
        // Rows of A are type 1 and rows of C type 3, so the empty B still took type 2; the count
        // is 1 for headers plus one per section, giving 4.
        assertEquals(3, adapter.getItemViewType(5));
        assertEquals(4, adapter.getViewTypeCount());
    }

    @Test
    public void visitedQueryFindsOnlyThatId() {
        VisitedDatabase db = screen.getVisitedDatabase();
        db.open();
        db.setVisited("cms-1");
        db.setVisited("cms-1");
        // A null id gives a null cursor, not an empty one.
        assertNull(db.getVisited(null));
        // A longer id, a LIKE wildcard and a quote-breaking string must all match nothing, which
        // an exact comparison with the id passed as an argument satisfies.
        for (String other : new String[] { "cms-10", "cms-%", "x' OR '1'='1" }) {
            Cursor none = db.getVisited(other);
            assertEquals(0, none.getCount());
            none.close();
        }
        Cursor c = db.getVisited("cms-1");
        // getString(0) is read without moveToFirst, so the returned cursor must already sit on its
        // first row; setting cms-1 twice must still leave a single row.
        assertEquals("cms-1", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
        db.close();
    }

    @Test
    public void linksSectionKeepsWebAndMailLinksAndAReusedRowOpensItsOwn() {
        PageMetadata page = new PageMetadata();
        page.setLinks(Arrays.asList(ArticlesTest.link("web", "http://a.example"), ArticlesTest.link("page", null),
            ArticlesTest.link("secure", "https://b.example"), ArticlesTest.link("mail", "mailto://c@example"),
            ArticlesTest.link("script", "javascript:go()")));
        screen.getDocumentManager().setPageMetadata(Arrays.asList(new PageMetadata(), page));
        LinksAdapter links = new LinksAdapter(screen);
        assertEquals(2, links.getCount());
        // Row 1 is built by reusing row 0's view as convertView, so the click must open the link
        // bound last, not the one the view was created for.
        View row = links.getView(1, links.getView(0, null, parent), parent);
        assertEquals("mail", ((TextView) row.findViewById(R.id.actives_item_view)).getText().toString());
        row.performClick();
        assertEquals("mailto://c@example", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /** Each article adapter: a title-only row in the unvisited colours, an image at width x height, no row reused for the other kind. */
    @Test
    public void articleRowsKeepTheirKindAndTheirImageSize() throws Exception {
        ArticleData heading = new ArticleData();
        heading.setArticleId("");
        heading.setTitle("In this issue");
        ArticleData article = new ArticleData();
        article.setArticleId("spring-1");
        article.setImageUrl("http://localhost:8765/wide.png");
        // The file is copied to the path ReplicaDownloader gives for the image URL, so the adapter
        // finds it locally; REPLACE_EXISTING lets the copy overwrite one left by an earlier run.
        Files.copy(Paths.get("stubs/data/ads/ad-cookbook.png"), Paths.get(ReplicaDownloader.getLocalImagePath(article.getImageUrl())),
            StandardCopyOption.REPLACE_EXISTING);
        List<ArticleData> rows = Arrays.asList(heading, article);
        // Both adapters get identical arguments, and 48 and 5 are the width and height the row's
        // image must end up with.
        for (ArrayAdapter<ArticleData> adapter : Arrays.asList(new ArticleListAdapter(screen, R.layout.article_item, rows, null, 48, 5, 1f, null),
                new SavedArticlesAdapter(screen, R.layout.article_item, rows, null, 48, 5, 1f, null, null))) {
            View titleOnly = adapter.getView(0, null, parent);
            TextView title = titleOnly.findViewById(R.id.article_item_view);
            assertEquals("In this issue", title.getText().toString());
            assertEquals(screen.getResources().getColor(R.color.unvisitedTitle), title.getCurrentTextColor());
            // The heading's view is passed back as convertView for the image row, and the image
            // row's view for the heading below, so each kind must refuse a view of the other.
            View row = adapter.getView(1, titleOnly, parent);
            assertEquals(48, ((WSImageView) row.findViewById(R.id.article_item_view3)).imageWidth); // 96x10 sampled to 48x5
            assertFalse(adapter.getView(0, row, parent).hasOnClickListeners());
        }
    }
}
