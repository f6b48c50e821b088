package com.lorsavia.android.EasyEats.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.TestSupport;
import com.lorsavia.android.EasyEats.activities.ArticleActivity;
import com.lorsavia.android.EasyEats.activities.LibraryActivity;
import com.lorsavia.android.EasyEats.activities.SearchActivity;
import com.lorsavia.webreader.view.data.DocumentDetails;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the app reports: analytics events to FlurryAgent, uncaught exceptions to the service. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    @After
    public void settle() throws Exception {
        TestSupport.settle();
    }

    private static String tracked() {
        List<String> inSession = new ArrayList<String>();
        for (FlurryAgent.Event e : FlurryAgent.getEvents()) {
            if (e.inSession) {
                inSession.add(e.name + " " + e.params);
            }
        }
        return inSession.toString();
    }

    /** Opening the library, an article and a search sends their events with parameters, in a session. */
    @Test
    public void libraryArticleAndSearchAreTracked() throws Exception {
        FlurryAgent.clear();
        LibraryActivity library = TestSupport.openTab(TestSupport.licensedLauncher().get(), "library",
            LibraryActivity.class).get();
        TestSupport.waitFor("the issues view", () -> tracked().contains("Issues View {}"));
        DocumentDetails spring = null;
        for (int i = 0; i < 2; i++) {
            DocumentDetails d = (DocumentDetails) library.getIssueList().getAdapter().getItem(i);
            spring = d.getUrl().equals("/issues/spring") ? d : spring;
        }
        ((LorsaviaApplication) library.getApplication()).setCurrentDocument(spring);

        library.openArticle("spring-1", false, null, null);
        Robolectric.buildActivity(ArticleActivity.class, shadowOf(library).getNextStartedActivity()).setup();
        TestSupport.waitFor("the article view", () -> tracked().contains("Article View {article=Herbs on the windowsill}"));

        library.onSearchRequested();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("salad");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Robolectric.buildActivity(SearchActivity.class, shadowOf(library).getNextStartedActivity()).setup();
        TestSupport.waitFor("the search", () -> tracked().contains("Search Performed {search=salad}"));
    }

    /** An uncaught exception is reported to the stand-in with its stack trace, then handed on. */
    @Test
    public void uncaughtExceptionIsReported() throws Exception {
        File reports = TestSupport.server().getBugReportFile();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            RuntimeEnvironment.getApplication().onCreate();
            RuntimeException crash = new IllegalStateException("crash " + System.nanoTime());
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
            TestSupport.waitFor("the report", () -> reports.exists() && read(reports).contains(crash.getMessage()));
            String report = null;
            for (String line : Files.readAllLines(reports.toPath())) {
                report = line.contains(crash.getMessage()) ? line : report;
            }
            assertTrue(report, report.contains("\"bugReportType\":\"EXCEPTION\""));
            assertTrue(report, report.contains("\"appName\":\"EasyEats\""));
            assertTrue(report, report.contains("java.lang.IllegalStateException: " + crash.getMessage()));
            assertTrue(report, report.contains("at " + getClass().getName() + ".uncaughtExceptionIsReported"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
