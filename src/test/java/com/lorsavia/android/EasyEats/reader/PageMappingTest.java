/*
 * Checks the two-way mapping between gallery positions and page numbers kept by the portrait and
 * landscape page adapters, using metadata lists built by pages. spreads renders every position's
 * pages as one string, so a whole layout can be compared at once. The tests then check
 * positionForPage and pageForPosition against that layout, including the blank positions at each
 * end.
 */
package com.lorsavia.android.EasyEats.reader;

import static org.junit.Assert.assertEquals;

import com.lorsavia.android.EasyEats.adapters.MobilePageAdapter;
import com.lorsavia.android.EasyEats.adapters.PageAdapter;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the reader's gallery rests on: which pages each position shows, both ways. */
@RunWith(RobolectricTestRunner.class)
public class PageMappingTest {

    /**
     * Builds metadata for pages numbered 1 to count in order, so each page's number is its list
     * index plus one; a count of 0 gives an empty list.
     */
    static PagesMetadata pages(int count) {
        List<PageMetadata> list = new ArrayList<PageMetadata>();
        for (int n = 1; n <= count; n++) {
            PageMetadata page = new PageMetadata();
            page.setPageNumber(n);
            list.add(page);
        }
        PagesMetadata metadata = new PagesMetadata();
        metadata.setPages(list);
        return metadata;
    }

    /** Each position's pages, e.g. "|1|2|3|4|" with the blank ends. */
    static String spreads(MobilePageAdapter adapter) {
        // Starts with a bar so that every position, even one showing no pages, is framed by bars;
        // a blank position therefore shows as an empty pair "||".
        StringBuilder s = new StringBuilder("|");
        for (int position = 0; position < adapter.getCount(); position++) {
            for (PageMetadata page : adapter.pagesAt(position)) {
                s.append(page.getPageNumber());
            }
            s.append('|');
        }
        return s.toString();
    }

    @Test
    public void portraitShowsOnePageAPositionBetweenBlankEnds() {
        // Width 320 below height 470 makes this the portrait adapter; the four nulls are left out
        // because only the mappings are exercised.
        MobilePageAdapter adapter = new MobilePageAdapter(pages(4), null, null, null, null, 320, 470);
        // Six positions for four pages: blank position 0, pages 1 to 4 at positions 1 to 4, then
        // blank position 5.
        assertEquals("||1|2|3|4||", spreads(adapter));
        for (int page = 1; page <= 4; page++) {
            assertEquals(page, adapter.positionForPage(page));
            assertEquals(page, adapter.pageForPosition(page));
        }
        // The blank ends map to the nearest real page: position 0 to page 1 and position 5 to page
        // 4.
        assertEquals(1, adapter.pageForPosition(0));
        assertEquals(4, adapter.pageForPosition(5));
    }

    @Test
    public void landscapeShowsTheCoverAloneThenSpreads() {
        // The same sizes swapped, 470 wide by 320 high, give the landscape layout.
        PageAdapter even = new PageAdapter(pages(4), null, null, null, null, 470, 320);
        // The cover stands alone and the pages after it pair as 2-3; with four pages the odd last
        // page 4 stands alone, while with five it pairs as 4-5.
        assertEquals("||1|23|4||", spreads(even));
        assertEquals("||1|23|45||", spreads(new PageAdapter(pages(5), null, null, null, null, 470, 320)));
        // Expected position of pages 1 to 4: page 1 at position 1, pages 2 and 3 both on spread 2,
        // and page 4 at position 3.
        int[] positions = { 1, 2, 2, 3 };
        for (int page = 1; page <= 4; page++) {
            assertEquals(positions[page - 1], even.positionForPage(page));
        }
        // Going back, a spread reports its first page, so position 2 gives page 2, not 3, and
        // position 3 gives page 4.
        assertEquals(1, even.pageForPosition(1));
        assertEquals(2, even.pageForPosition(2));
        assertEquals(4, even.pageForPosition(3));
    }
}
