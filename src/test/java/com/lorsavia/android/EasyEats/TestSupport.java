/*
 * Static helpers shared by the tests, with one ContentServer per JVM kept in a static field and
 * started lazily. A test calls bindService or licensedLauncher first, so the binder is registered
 * before any activity asks to bind. It then calls openTab for a tab's screen and ends with settle.
 * idle runs only what is already queued on the main looper, while waitFor repeats idle with short
 * sleeps so that work posted from background threads also gets run.
 */
package com.lorsavia.android.EasyEats;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.lorsavia.android.EasyEats.activities.LorsaviaTabActivity;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.operations.ServiceOperation;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import stubs.ContentServer;

/**
 * What the tests share: the content service stand-in on the address R.string.serviceDomain names,
 * LorsaviaService bound as the system would bind it, the launcher behind its licence check, and
 * a wait that lets the main looper run while background operations finish.
 */
public final class TestSupport {

    /**
     * Shared by every test in the JVM and never stopped here; the synchronized server() makes sure
     * it is started only once.
     */
    private static ContentServer server;

    private TestSupport() {
    }

    public static synchronized ContentServer server() throws Exception {
        if (server == null) {
            server = ContentServer.start(8765, new File("stubs/data"), new File("target/bugreports.txt"));
        }
        return server;
    }

    /** Starts the stand-in and registers a created LorsaviaService's binder for bindService. */
    public static LorsaviaService bindService() throws Exception {
        server();
        LorsaviaApplication app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        // A fresh service is created on each call, and its binder is the one later bindService
        // calls receive.
        LorsaviaService service = Robolectric.buildService(LorsaviaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LorsaviaService.class),
            service.onBind(null));
        return service;
    }

    /** The launcher created as Android would, then let past the licence check by the try itself. */
    public static ActivityController<LorsaviaTabActivity> licensedLauncher() throws Exception {
        bindService();
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown before onLicensed is called on it directly.
        ActivityController<LorsaviaTabActivity> controller = Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        controller.get().onLicensed();
        // Runs what onLicensed posted before the caller looks at the launcher.
        idle();
        return controller;
    }

    /**
     * Robolectric records a TabHost's tabs but starts no child activity: play the host's part and
     * start the activity of the tab's intent.
     */
    public static <T extends Activity> ActivityController<T> openTab(LorsaviaTabActivity launcher, String tag,
            Class<T> type) {
        ShadowTabHost host = Shadow.extract(launcher.getTabHost());
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag(tag));
        // Building from the spec's own content intent keeps whatever extras and data the launcher
        // set on it.
        ActivityController<T> controller = Robolectric.buildActivity(type, spec.getContentAsIntent()).setup();
        idle();
        return controller;
    }

    /**
     * Runs the main looper until no service operation's thread is alive. A test ends with this, so
     * no download of its own outlives it and stores files in the next test's application.
     */
    public static void settle() throws InterruptedException {
        // Scans every live thread in the JVM, but only ServiceOperation threads count as pending;
        // work on any other thread is not waited for.
        waitFor("operations to end", () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t instanceof ServiceOperation));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of at least a 20 ms sleep make the thirty seconds; the condition is checked
        // right after each idle, so one that already holds returns without sleeping.
        for (int i = 0; i < 1500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws AssertionError, so no caller continues past a timeout.
        fail("timed out waiting for " + what);
    }
}
