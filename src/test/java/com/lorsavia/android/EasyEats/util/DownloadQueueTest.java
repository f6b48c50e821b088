package com.lorsavia.android.EasyEats.util;

import static org.junit.Assert.assertEquals;

import com.lorsavia.android.EasyEats.service.tasks.ReplicaDownloader;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * createForReplicas keeps its useAltThumbnails argument: the small (/mobile_tn/) thumbnails are
 * then the ones that count as stored.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

    private static final DownloadQueue.QueueCallback NONE = null;

    @Test
    public void altThumbnailsChooseWhichThumbnailsAreQueued() throws Exception {
        List<PageMetadata> pages = Arrays.asList(page(1), page(2));
        for (PageMetadata page : pages) {
            store(page.getImage().replace("/mobile/", "/mobile2/"));
            store(page.getTnImage().replace("/mobile_tn2/", "/mobile_tn/"));
        }
        assertEquals(0, DownloadQueue.createForReplicas(null, RuntimeEnvironment.getApplication(), pages, NONE, true)
            .getPendingCount());
        assertEquals(2, DownloadQueue.createForReplicas(null, RuntimeEnvironment.getApplication(), pages, NONE, false)
            .getPendingCount());
    }

    private static PageMetadata page(int n) {
        PageMetadata page = new PageMetadata();
        page.setPageNumber(n);
        page.setImage("http://localhost:8765/issues/x/mobile/p" + n + ".png");
        page.setTnImage("http://localhost:8765/issues/x/mobile_tn2/p" + n + ".png");
        return page;
    }

    private static void store(String url) throws Exception {
        new File(ReplicaDownloader.getLocalImagePath(url)).createNewFile();
    }
}
