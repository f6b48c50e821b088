/*
 * Runs each operation end to end through the bound service against the local test server and
 * checks that the parsed results reach the caller. One test covers ads, feeds, messages,
 * subscriber, collection and a bug report, another covers pages, links, articles and search, and a
 * third covers the refusals. The first argument of each run call is the number that operation's
 * parser must report, so it also checks that the right parser answered.
 */
package com.lorsavia.android.EasyEats.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.TestSupport;
import com.lorsavia.android.EasyEats.adapters.MobilePageAdapter;
import com.lorsavia.android.EasyEats.service.operations.AdvertisementOperation;
import com.lorsavia.android.EasyEats.service.operations.ArticleOperation;
import com.lorsavia.android.EasyEats.service.operations.BugReportOperation;
import com.lorsavia.android.EasyEats.service.operations.CollectionOperation;
import com.lorsavia.android.EasyEats.service.operations.FeedOperation;
import com.lorsavia.android.EasyEats.service.operations.MessagesOperation;
import com.lorsavia.android.EasyEats.service.operations.PageLinksOperation;
import com.lorsavia.android.EasyEats.service.operations.PagesOperation;
import com.lorsavia.android.EasyEats.service.operations.SearchOperation;
import com.lorsavia.android.EasyEats.service.operations.SubscriberOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.MessageMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;
import com.lorsavia.webreader.view.data.response.SearchMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each operation, run by the bound service against the stand-in, answers with what it computed. */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest extends BoundService {

    @Test
    public void adsFeedsMessagesSubscriberCollectionAndBugReportReachTheirCallers() throws Exception {
        // All three advertisement variants report number 1, so the number alone cannot tell them
        // apart; the list sizes do.
        AdvertisementMetadata sponsored = run(1, a -> AdvertisementOperation.createSponsored(app, service, a));
        assertEquals("http://www.easyeats.example/offers/olive-oil", sponsored.getAdvertisements().get(0).getUrl());
        assertEquals(1, sponsored.getAdvertisements().size());
        AdvertisementMetadata one = run(1, a -> AdvertisementOperation.createDefault(app, service, a));
        assertTrue(one.getImageLink().startsWith("http://localhost:8765/ads/ad-"));
        AdvertisementMetadata all = run(1, a -> AdvertisementOperation.createAll(app, service, a));
        assertEquals(3, all.getAdvertisements().size());

        FeedMetadata feeds = run(3, a -> FeedOperation.create(app, service, a));
        assertEquals("Kitchen News", feeds.getFeeds().get(0).getTitle());
        assertEquals(3, feeds.getFeeds().get(0).getArticles().size());
        // A batch size of 1 caps every feed at one article, where the full request gave the first
        // feed three.
        FeedMetadata batch = run(3, a -> FeedOperation.createBatch(app, service, a, 1));
        assertEquals(1, batch.getFeeds().get(0).getArticles().size());
        assertEquals(1, batch.getFeeds().get(1).getArticles().size());

        MessageMetadata messages = run(9, a -> MessagesOperation.create(app, service, a));
        assertEquals(Arrays.asList("Welcome to EasyEats on Android!", "The summer issue is out now."),
            messages.getMessages());

        // With no email given, no subscriber is linked, so the id comes back null.
        SubscriberMetadata unlinked = run(8, a -> SubscriberOperation.create(app, service, a));
        assertNull(unlinked.getSubscriberId());
        // The email goes out with a capital letter and comes back lower-cased.
        SubscriberMetadata linked = run(8, a -> SubscriberOperation.createForEmail(app, service, a, "Reader@easyeats.example"));
        assertEquals("SUB-1001", linked.getSubscriberId());
        assertEquals("reader@easyeats.example", linked.getEmailAddress());

        // getCollection is called on an operation that is never executed through the service, with
        // a null callback. It depends on the subscriber linked just above. The asserts show that
        // the application keeps the same collection and saves the subscriber id in its
        // preferences.
        CollectionMetadata stored = CollectionOperation.create(app, service, null).getCollection();
        assertEquals("SUB-1001", stored.getSubscriberId());
        assertEquals(stored, app.getCollectionMetadata());
        assertEquals("SUB-1001", app.getSharedPreferences("LorsaviaApplication", 0).getString("subscriberId", null));
        // Executed through the service, the same operation reports number 2 and carries the
        // document list.
        CollectionMetadata collection = run(2, a -> CollectionOperation.create(app, service, a));
        assertEquals("SUB-1001", collection.getSubscriberId());
        assertEquals("/issues/summer", collection.getDocuments().get(0).getUrl());
        assertEquals(5, collection.getDocuments().get(1).getNumPages());

        // nanoTime makes the report text unique, so the file check cannot match a report left by
        // an earlier run.
        String report = "crash " + System.nanoTime();
        // submit takes no callback, so the test waits on the server's report file instead.
        BugReportOperation.submit(app, "EasyEats", "1.0", "15", "Spring", report,
            BugReportOperation.BugReportType.EXCEPTION);
        File reports = TestSupport.server().getBugReportFile();
        // read turns any error into an empty string, so polling keeps going while the file is
        // missing or still being written.
        TestSupport.waitFor("the stored report", () -> read(reports).contains("\"bugReport\":\"" + report + "\""));
    }

    @Test
    public void pagesLinksArticlesAndSearchReachTheirCallers() throws Exception {
        DocumentDetails spring = document("/issues/spring");
        PagesMetadata pages = run(4, a -> PagesOperation.create(app, service, a, spring, activity));
        assertEquals(5, pages.getPages().size());
        PageMetadata second = pages.getPages().get(1);
        assertTrue(second.getImage().startsWith("http://localhost:8765/issues/spring/mobile/p2.png?size="));
        // The pages answer only flags that page 2 has links; the links themselves come from the
        // links operation below.
        assertTrue(second.getHasLinks() && second.getLinks().isEmpty());
        assertEquals("Growing herbs on a windowsill", second.getMedia().get(0).getTitle());

        // Reports number 7, as createFromAdapter does below.
        PagesMetadata links = run(7, a -> PageLinksOperation.create(app, service, a, spring, 2, 4, activity));
        assertEquals(1, links.getPages().size());
        assertEquals(202, links.getPages().get(0).getLinks().get(1).getLinkId());
        // The last two arguments, 300 and 400, are the displayed page size that the links are
        // fitted to.
        MobilePageAdapter adapter = new MobilePageAdapter(pages, activity, service,
            LorsaviaApplication.getImageCache(activity), null, 300, 400);
        PagesMetadata scaled = run(7, a -> PageLinksOperation.createFromAdapter(app, service, a, spring, 3, adapter));
        // Both sides halve from 600x800 to 300x400, so x 20 becomes 10, y 20 becomes 10, x2 120
        // becomes 60 and y2 60 becomes 30.
        LinkData back = scaled.getPages().get(0).getLinks().get(0);
        // page 3's link at (20,20)-(120,60) of a 600x800 page, on a 300x400 one
        assertEquals(Arrays.asList(3, 10, 10, 60, 30), Arrays.asList(scaled.getPages().get(0).getPageNumber(),
            back.getX(), back.getY(), back.getX2(), back.getY2()));

        // The list comes without bodies; only a single-article request carries one.
        ArticlesMetadata list = run(5, a -> ArticleOperation.create(app, service, a, spring));
        assertEquals(3, list.getArticles().size());
        assertNull(list.getArticles().get(0).getArticleBody());
        // List and single article both report number 5; only the arguments differ: an issue and
        // false here, no document and true for the news article below.
        ArticlesMetadata article = run(5, a -> ArticleOperation.createForArticle(app, service, a, spring, "spring-2", false));
        assertTrue(article.getArticles().get(0).getArticleBody().contains("torn mint"));
        ArticlesMetadata story = run(5, a -> ArticleOperation.createForArticle(app, service, a, null, "news-2", true));
        assertEquals("Readers' recipe contest", story.getArticles().get(0).getTitle());

        SearchMetadata found = run(6, a -> SearchOperation.create(app, service, a, spring, "Mint"));
        assertEquals(1, found.getArticles().size());
        // The teaser is compared exactly, trailing space included, so any change in how teasers
        // are cut shows up here.
        assertEquals("Five minutes, one bowl: sweet ", found.getArticles().get(0).getTeaser());
    }

    @Test
    public void theStandInRefusesABadSignatureAndAnUnknownAddress() throws Exception {
        // Built only to read its signed URL; it is never executed.
        String signed = SubscriberOperation.create(app, service, null).getUrl();
        // An anonymous subclass whose instance initializer overwrites the protected url before the
        // service runs it. Putting a 0 after cdfdi= changes the signed value, so the server
        // refuses it and run returns null.
        assertNull(run(8, a -> new SubscriberOperation(app, service, a) {
            {
                url = signed.replace("cdfdi=", "cdfdi=0");
            }
        }));
        // An email the server does not know fails as well, so run returns null rather than giving
        // an unlinked subscriber.
        assertNull(run(8, a -> SubscriberOperation.createForEmail(app, service, a, "nobody@easyeats.example")));
    }

    /**
     * Any read error, including a file not yet created, yields an empty string so the caller can
     * keep polling.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
