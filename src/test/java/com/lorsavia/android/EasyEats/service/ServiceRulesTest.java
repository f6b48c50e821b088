/*
 * Checks the service's scheduling and caching rules using operations that wait on a latch. Each
 * pool runs two operations at a time and queues the rest in order, executeFirst jumps the queue,
 * and operations can be cancelled by requester or by URL. Further tests cover the encrypted
 * on-disk cache and its offline use, the article download queue, unbinding early, and how buildUrl
 * assembles a request address. held builds a waiting operation for either pool, hold frees the
 * slot by cancelling the operation once released, and started uses thread state to tell a started
 * operation from a queued one.
 */
package com.lorsavia.android.EasyEats.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lorsavia.android.EasyEats.TestSupport;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.operations.ArticleOperation;
import com.lorsavia.android.EasyEats.service.operations.FeedOperation;
import com.lorsavia.android.EasyEats.service.operations.PageLinksOperation;
import com.lorsavia.android.EasyEats.service.operations.PagesOperation;
import com.lorsavia.android.EasyEats.service.operations.ServiceOperation;
import com.lorsavia.android.EasyEats.service.tasks.DownloadTask;
import com.lorsavia.android.EasyEats.service.tasks.ReplicaDownloader;
import com.lorsavia.android.EasyEats.util.DownloadQueue;
import com.lorsavia.android.EasyEats.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the operations rest on: the pools, cancelling, the cache, buildUrl, the download queue, unbinding. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest extends BoundService {

    /** An operation of either pool that runs until go opens, then frees its slot. */
    private ServiceOperation held(boolean json, CountDownLatch go) {
        // json picks a JsonServiceOperation, which the service runs in a separate pool from plain
        // ServiceOperations; the first test relies on the two pools not sharing slots.
        if (json) {
            // 0 is passed as the operation number; run is overridden, so no request is made.
            return new JsonServiceOperation(service, 0) {
                public void run() {
                    hold(this, go);
                }
            };
        }
        return new ServiceOperation(service) {
            public void run() {
                hold(this, go);
            }
        };
    }

    private void hold(ServiceOperation op, CountDownLatch go) {
        try {
            // The wait is capped at ten seconds, so a latch that never opens still lets the thread
            // end; an interrupt also falls through to the cancel.
            go.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        // Cancelling itself through the service is how the slot is freed so the next queued
        // operation can start.
        service.cancelRequest(op);
    }

    private static boolean[] started(ServiceOperation... ops) {
        boolean[] started = new boolean[ops.length];
        for (int i = 0; i < ops.length; i++) {
            // Only a thread never started is in NEW; any other state, TERMINATED included, counts
            // as started.
            started[i] = ops[i].getState() != Thread.State.NEW;
        }
        return started;
    }

    @Test
    public void eachPoolRunsTwoThenStartsTheQueuedInOrderWithExecuteFirstAhead() throws Exception {
        for (boolean json : new boolean[] { false, true }) {
            CountDownLatch[] go = new CountDownLatch[5];
            ServiceOperation[] op = new ServiceOperation[5];
            for (int i = 0; i < 5; i++) {
                go[i] = new CountDownLatch(1);
                op[i] = held(json, go[i]);
            }
            for (int i = 0; i < 4; i++) {
                // Operations 0 and 1 take both slots; 2 and 3 wait in that order.
                service.execute(op[i], this);
            }
            // executeFirst puts operation 4 at the head of the queue, ahead of 2 and 3.
            service.executeFirst(op[4], this);
            assertArrayEquals(new boolean[] { true, true, false, false, false }, started(op));
            // the other pool still has room
            CountDownLatch other = new CountDownLatch(1);
            ServiceOperation beside = held(!json, other);
            // Started at once although its own kind is full, which shows the pools keep separate
            // slots.
            service.execute(beside, this);
            assertTrue(started(beside)[0]);
            other.countDown();

            // Freeing operation 0's slot starts 4, not 2, because executeFirst put 4 at the head.
            go[0].countDown();
            TestSupport.waitFor("the first one queued", () -> started(op[4])[0]);
            assertArrayEquals(new boolean[] { false, false }, started(op[2], op[3]));
            // Freeing operation 1 then starts 2, the oldest still queued, while 3 keeps waiting.
            go[1].countDown();
            TestSupport.waitFor("the next in order", () -> started(op[2])[0]);
            assertFalse(started(op[3])[0]);
            // Operation 3 gets a slot only once 4 frees one.
            go[4].countDown();
            TestSupport.waitFor("the last", () -> started(op[3])[0]);
            go[2].countDown();
            go[3].countDown();
            // Joining every thread ends this pool's operations before the second pass uses the
            // same pool.
            for (ServiceOperation o : op) {
                o.join();
            }
        }
    }

    @Test
    public void cancelByRequesterDropsItsQueuedAndFlagsItsRunningOperations() throws Exception {
        for (boolean json : new boolean[] { false, true }) {
            CountDownLatch go = new CountDownLatch(1);
            ServiceOperation mineRunning = held(json, go);
            ServiceOperation othersRunning = held(json, go);
            ServiceOperation mineQueued = held(json, go);
            ServiceOperation othersQueued = held(json, go);
            // The first two fill both slots; the last two are queued.
            service.execute(mineRunning, "mine");
            service.execute(othersRunning, "other");
            service.execute(mineQueued, "mine");
            service.execute(othersQueued, "other");
            // Both of this requester's operations are flagged, the running one included, and the
            // other requester's are left alone.
            service.cancelByRequester("mine");
            assertArrayEquals(new boolean[] { true, false, true, false }, new boolean[] { mineRunning.isCancelled(),
                othersRunning.isCancelled(), mineQueued.isCancelled(), othersQueued.isCancelled() });
            // Once the slots free up, the other requester's queued operation starts, while the
            // cancelled queued one was dropped and never starts.
            go.countDown();
            TestSupport.waitFor("the other's queued one", () -> started(othersQueued)[0]);
            assertFalse(started(mineQueued)[0]);
        }
    }

    @Test
    public void cancelByUrlDropsOnlyADownloadForAView() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        // Two plain operations fill the pool, so both downloads are still queued when cancelByUrl
        // runs.
        service.execute(held(false, go), this);
        service.execute(held(false, go), this);
        String url = "http://localhost:8765/issues/spring/mobile/p1.png";
        String[] loaded = new String[1];
        ImageListener listener = new ImageListener() {
            public void onImageLoaded(String aUrl, WSImageView view) {
                loaded[0] = aUrl;
            }

            public void onImageFailed(String aUrl, WSImageView view) {
            }
        };
        // The same URL with and without a view; cancelByUrl drops only the one that has a view.
        ReplicaDownloader forView = ReplicaDownloader.createDownload(new WSImageView(app), service, url, listener);
        ReplicaDownloader forIssue = ReplicaDownloader.createDownload(null, service, url, listener);
        service.execute(forView, this);
        service.execute(forIssue, this);
        service.cancelByUrl(url);
        assertTrue(forView.isCancelled());
        assertFalse(forIssue.isCancelled());
        go.countDown();
        // The listener records the URL once the remaining download has loaded it; the image file
        // then exists on disk.
        TestSupport.waitFor("the issue's download", () -> url.equals(loaded[0]));
        assertFalse(started(forView)[0]);
        assertTrue(new File(ReplicaDownloader.getLocalImagePath(url)).length() > 0);
    }

    @Test
    public void pagesAreCachedEncryptedAndComeBackOffline() throws Exception {
        // Fetching online also writes the answer to the cache file whose path is derived from the
        // request URL.
        PagesMetadata online = run(4, a -> PagesOperation.create(app, service, a, document("/issues/spring"), activity));
        // A second operation with no callback is built only to get that same URL, which names the
        // cache file.
        String pagesUrl = PagesOperation.create(app, service, null, document("/issues/spring"), activity).getUrl();
        // The pages file does not contain the class name in readable form, while the links file
        // below starts with plain JSON, so only pages are stored encrypted.
        assertFalse(cached(pagesUrl).contains("PagesMetadata"));
        assertNotNull(run(7, a -> PageLinksOperation.create(app, service, a, document("/issues/spring"), 1, 4, activity)));
        String linksUrl = PageLinksOperation.create(app, service, null, document("/issues/spring"), 1, 4, activity).getUrl();
        assertTrue(cached(linksUrl).startsWith("{\"PagesMetadata\""));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service answers from the cached copy.
        shadowOf(cm).setActiveNetworkInfo(null);
        PagesMetadata offline = run(4, a -> PagesOperation.create(app, service, a, document("/issues/spring"), activity));
        assertEquals(online.getPages().get(3).getImage(), offline.getPages().get(3).getImage());
        // The summer pages were never fetched, so with no network and no cache the operation fails
        // and run returns null.
        assertNull(run(4, a -> PagesOperation.create(app, service, a, document("/issues/summer"), activity)));
    }

    /** Items found stored are passed over and the queue reports empty at once; once drained it takes new items. */
    @Test
    public void queueSkipsStoredItemsAndTakesNewOnesOnceDrained() throws Exception {
        // A one-element array lets the anonymous callback count how many times the queue reported
        // empty.
        int[] empty = new int[1];
        DownloadQueue.QueueCallback callback = new DownloadQueue.QueueCallback() {
            public void onQueueEmpty() {
                empty[0]++;
            }

            public void onItemDone() {
            }

            public void onItemFailed() {
            }
        };
        // Empty files at the cache paths of spring-1 and spring-2 make the queue treat both
        // articles as already stored.
        for (String id : new String[] { "spring-1", "spring-2" }) {
            new File(DownloadTask.getLocalPath(ArticleOperation.createForArticle(app, service, null,
                document("/issues/spring"), id, false).getUrl())).createNewFile();
        }
        DownloadQueue queue = DownloadQueue.createForArticles(app, Arrays.asList("spring-1", "spring-2"),
            document("/issues/spring"), callback);
        // true means nothing was left to download: both items were passed over and onQueueEmpty
        // fired once.
        assertTrue(queue.downloadNext(service));
        assertEquals(1, empty[0]);
        // After draining, the queue takes new items: spring-3 has no stored file, so downloadNext
        // starts it, returns false and does not report empty again.
        queue.enqueueArticles(Arrays.asList("spring-3"), document("/issues/spring"));
        assertFalse(queue.downloadNext(service));
        assertEquals(1, empty[0]);
    }

    /** Unbinding before the connection has come releases the binding. */
    @Test
    public void unbindBeforeTheConnectionReleasesTheBinding() throws Exception {
        ServiceConnector connector = new ServiceConnector(activity, new Answer());
        connector.bind();
        // Polls up to 500 times at 10 ms, about five seconds; the loop ends without failing, so
        // unbind runs either way.
        for (int i = 0; i < 500 && !connector.isBound(); i++) {
            Thread.sleep(10);
        }
        connector.unbind();
        // Robolectric records connections passed to unbindService, so finding the connector's own
        // connection there shows that unbind released it.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connector.connection));
    }

    private static String cached(String url) throws Exception {
        // ISO-8859-1 maps every byte to one character, so encrypted bytes read without decoding
        // errors and prefixes can still be compared.
        return new String(Files.readAllBytes(new File(DownloadTask.getLocalPath(url)).toPath()), "ISO-8859-1");
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port-mdpi")
    public void buildUrlJoinsDomainPathScreenVersionSubscriberAndParameters() throws Exception {
        // With no path the ws folder is used, and the extra parameters "?batchSize=1" are appended
        // as "&batchSize=1" after version.
        assertEquals("http://localhost:8765/ws/WSFeed.json?platform=android&resolution=480x800&version=1.0&batchSize=1",
            JsonServiceOperation.buildUrl(app, "WSFeed.json", null, "?batchSize=1"));
        app.setSubscriberId("SUB-1");
        // After switching to landscape the feed URL below still reports 480x800.
        RuntimeEnvironment.setQualifiers("+land");
        JsonServiceOperation.setStaging(true);
        try {
            // Staging adds /staging before the path, and both issues/spring and /ws/ come out with
            // single slashes. When the parameters already name a resolution, no screen resolution
            // is added, and "resolution=2x1" follows subscriberId with an & in front.
            assertEquals("http://localhost:8765/staging/issues/spring/WSPages.json?platform=android&version=1.0"
                + "&subscriberId=SUB-1&resolution=2x1", JsonServiceOperation.buildUrl(app, "WSPages.json",
                "issues/spring", "resolution=2x1"));
            assertEquals("http://localhost:8765/staging/ws/WSFeed.json?platform=android&resolution=480x800"
                + "&version=1.0&subscriberId=SUB-1&batchSize=1", JsonServiceOperation.buildUrl(app, "WSFeed.json",
                "/ws/", "&batchSize=1"));
            // A real request under the staging prefix still gets an answer.
            assertNotNull(run(3, a -> FeedOperation.createBatch(app, service, a, 1)));
        } finally {
            // Staging is static state, so it is switched off in finally to keep it out of later
            // tests.
            JsonServiceOperation.setStaging(false);
        }
    }
}
