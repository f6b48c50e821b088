package com.lorsavia.android.EasyEats.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PriorityPicker, MovingAverage and UrlRewriter on made-up input. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /** The best rank among entries offered their minimum count wins; an expired rank starts over. */
    @Test
    public void pickerTakesTheBestEligibleRank() throws Exception {
        RankedEntry low = new RankedEntry("low", 1, 1);
        RankedEntry high = new RankedEntry("high", 9, 2, 300);
        PriorityPicker picker = new PriorityPicker(new RankedEntry[] {low, high});
        assertNull(picker.findBest());
        assertSame(low, picker.selectBest());
        assertSame(high, picker.selectBest());
        Thread.sleep(400);
        assertSame(low, picker.findBest());
        assertSame(low, picker.selectBest());
        assertSame(high, picker.selectBest());
    }

    /** Of equal ranks the earlier entry wins; a rank of 0 never does. */
    @Test
    public void pickerBreaksTiesByOrder() {
        RankedEntry none = new RankedEntry("none", 0, 1);
        RankedEntry first = new RankedEntry("first", 4, 1);
        RankedEntry second = new RankedEntry("second", 4, 1);
        PriorityPicker picker = new PriorityPicker(new RankedEntry[] {none, first, second});
        assertSame(first, picker.selectBest());
        assertNull(new PriorityPicker(new RankedEntry[] {none}).selectBest());
    }

    /** The average is over the whole ring, unpushed slots as zero, the oldest value replaced once full. */
    @Test
    public void movingAverageIsARing() {
        MovingAverage average = new MovingAverage(3);
        assertEquals(1f, average.addAndAverage(3), 0f);
        average.push(6);
        assertEquals(6f, average.addAndAverage(9), 0f);
        assertEquals(9f, average.addAndAverage(12), 0f);
        average.fill(2);
        assertEquals(4f, average.addAndAverage(8), 0f);
        average.clear();
        assertEquals(0f, average.average(), 0f);
    }

    @Test
    public void replaceChangesTheFirstOccurrences() {
        assertEquals("/mobile2/p/mobile/x", UrlRewriter.replace("/mobile/p/mobile/x", "/mobile/", "/mobile2/", 1));
        assertEquals("a-b-c", UrlRewriter.replace("a/b/c", "/", "-", 5));
        assertEquals("abc", UrlRewriter.replace("abc", "", "-", 1));
        assertNull(UrlRewriter.replace(null, "/", "-", 1));
    }

    /** Only root-relative src and href values get the service domain. */
    @Test
    public void rewriteMakesRootRelativeUrlsAbsolute() {
        assertEquals("<img src=\"http://localhost:8765/images/a.png\"><a HREF='http://localhost:8765/p?x=1'>"
            + "<a href=\"//cdn/b\"><a href=\"http://x/c\"><img data-src=\"/d\">",
            UrlRewriter.rewrite("<img src=\"/images/a.png\"><a HREF='/p?x=1'>"
            + "<a href=\"//cdn/b\"><a href=\"http://x/c\"><img data-src=\"/d\">"));
    }

    /** Tags go, block tags part words, entities are decoded once, whitespace collapses. */
    @Test
    public void cleanHtmlGivesPlainText() {
        assertEquals("Peas and mint: &lt; 5 min \u00e9 \u00e9",
            UrlRewriter.cleanHtml("  <p>Peas <b>and</b>\n mint:</p><!-- <p>x</p> -->&amp;lt;&nbsp;5<br/>min"
            + " &#233; &#xE9;"));
    }
}
