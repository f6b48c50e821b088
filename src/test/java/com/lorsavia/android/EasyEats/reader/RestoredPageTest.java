/*
 * Checks that the application keeps the last shown page for each document: page 3 set on one
 * document is absent after switching to another and comes back on switching back.
 * setCurrentDocument is called before setCurrentPage, so the page is stored against the document
 * that is current at the time.
 */
package com.lorsavia.android.EasyEats.reader;

import static org.junit.Assert.assertEquals;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.webreader.view.data.DocumentDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page the reader last showed is stored per document, so it comes back once the page held in
 * memory is gone (choosing the document again, as after a restart).
 */
@RunWith(RobolectricTestRunner.class)
public class RestoredPageTest {

    @Test
    public void storedPageComesBackForItsDocumentOnly() {
        LorsaviaApplication app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        DocumentDetails spring = document("/issues/spring");
        app.setCurrentDocument(spring);
        app.setCurrentPage(3);
        app.setCurrentDocument(document("/issues/summer"));
        // A document with nothing stored restores page 0.
        assertEquals(0, app.getRestoredPage());
        app.setCurrentDocument(spring);
        // Choosing the first document again brings back the 3 stored for it.
        assertEquals(3, app.getRestoredPage());
    }

    private static DocumentDetails document(String url) {
        // Only the URL is set, as it is all that tells the two documents apart here.
        DocumentDetails d = new DocumentDetails();
        d.setUrl(url);
        return d;
    }
}
