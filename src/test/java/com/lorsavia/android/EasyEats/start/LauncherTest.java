/*
 * Starts the launcher activity under Robolectric and checks what it shows. The cases are the
 * not-licensed status when the licence server refuses, a refusal for a stored licence the helper
 * did not write, the four tabs once licensed, the message dialog and the advertisement banner.
 * Licensed launchers come from TestSupport.licensedLauncher. Each test first clears the recorded
 * analytics events and afterwards lets pending work settle.
 */
package com.lorsavia.android.EasyEats.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.TestSupport;
import com.lorsavia.android.EasyEats.activities.FeedsActivity;
import com.lorsavia.android.EasyEats.activities.LibraryActivity;
import com.lorsavia.android.EasyEats.activities.LorsaviaTabActivity;
import com.lorsavia.android.EasyEats.activities.ReplicaActivity;
import com.lorsavia.android.EasyEats.activities.SavedArticlesActivity;
import com.lorsavia.android.EasyEats.util.LicenseHelper;
import com.lorsavia.android.EasyEats.widgets.AdvertisementView;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.MessageMetadata;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

/** The launcher: its licence check, its tabs, its messages and its banner. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @After
    public void settle() throws Exception {
        TestSupport.settle();
    }

    @Before
    public void clearEvents() {
        // The banner test reads the last recorded event, so events left by an earlier test must
        // not remain.
        FlurryAgent.clear();
    }

    /** The README's start: the licence server stand-in refuses, so the screen says so and opens nothing. */
    @Test
    public void refusedCheckSaysNotLicensed() throws Exception {
        TestSupport.bindService();
        LorsaviaTabActivity launcher = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        TextView status = launcher.findViewById(R.id.main_status);
        // The check answers asynchronously, so the test polls the status text.
        TestSupport.waitFor("the refusal", () -> status.getText().toString().equals(launcher.getString(R.string.not_licensed)));
        assertEquals(View.GONE, launcher.getTabHost().getVisibility());
        // No reader tab spec exists, so no tabs were added.
        assertNull(((ShadowTabHost) Shadow.extract(launcher.getTabHost())).getSpecByTag("reader"));
        // Nor did the launcher register itself as the main activity.
        assertNull(((LorsaviaApplication) launcher.getApplication()).getMainActivity());
    }

    /** A stored licence that the obfuscator did not make counts for nothing. */
    @Test
    public void tamperedStoredLicenceIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A collection name and an identifier that the helper never wrote are stored, so the check
        // starts with a stored licence present.
        activity.getSharedPreferences(LicenseHelper.PREFS_NAME, 0).edit()
            .putString(LicenseHelper.KEY_COLLECTION_NAME, "collection")
            .putString(LicenseHelper.KEY_ISSUE_IDENTIFIER, Base64.getEncoder().encodeToString(new byte[64])).commit();
        List<String> answers = new ArrayList<String>();
        LicenseHelper helper = new LicenseHelper(activity, new LicenseHelper.LicenseCallback() {
            public void onLicensed() {
                answers.add("licensed");
            }

            public void onNotLicensed() {
                answers.add("not licensed");
            }
        });
        helper.startLicenseCheck();
        // Straight after the start the stored values alone do not make it licensed.
        assertFalse(helper.isLicensed());
        TestSupport.waitFor("the answer", () -> !answers.isEmpty());
        // Exactly one answer arrives, and it is the refusal.
        assertEquals("[not licensed]", answers.toString());
    }

    /** Behind the check: the four tabs, tab 0 the reader and current, and the launcher the main activity. */
    @Test
    public void licensedShowsTheTabs() throws Exception {
        LorsaviaTabActivity launcher = TestSupport.licensedLauncher().get();
        assertSame(launcher, ((LorsaviaApplication) launcher.getApplication()).getMainActivity());
        assertEquals(View.VISIBLE, launcher.getTabHost().getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.main_status).getVisibility());
        ShadowTabHost host = Shadow.extract(launcher.getTabHost());
        String[] tags = {"reader", "library", "feeds", "saved"};
        // Tags and activity classes line up by index: spec i must open screens[i].
        Class<?>[] screens = {ReplicaActivity.class, LibraryActivity.class, FeedsActivity.class, SavedArticlesActivity.class};
        for (int i = 0; i < tags.length; i++) {
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag(tags[i]));
            assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
        }
        // The reader tab is the one selected at start.
        assertEquals("reader", launcher.getTabHost().getCurrentTabTag());
    }

    /** After the check the stand-in's messages for this device show; an answer with none shows nothing. */
    @Test
    public void messagesForThisDeviceShow() throws Exception {
        // This device is the stand-in's linked phone.
        Settings.Secure.putString(Robolectric.setupActivity(Activity.class).getContentResolver(),
            Settings.Secure.ANDROID_ID, "phone-linked-1");
        LorsaviaTabActivity launcher = TestSupport.licensedLauncher().get();
        // The dialog joins the two messages and the linked-phone note with blank lines between
        // them.
        TestSupport.waitFor("the messages", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Welcome to EasyEats on Android!\n\nThe summer issue is out now.\n\n"
            + "Your subscription is linked to this phone.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        // After the dialogs are reset, an empty MessageMetadata delivered as operation 9 must not
        // open a new one.
        launcher.onSuccess(new MessageMetadata(), 9);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The banner shows the stand-in's ads in turn; a tap tracks the ad and opens it; with no ads it hides. */
    @Test
    public void bannerShowsAdsInTurnAndOpensATappedOne() throws Exception {
        LorsaviaTabActivity launcher = TestSupport.licensedLauncher().get();
        AdvertisementView banner = launcher.findViewById(R.id.main_banner);
        // The banner counts as ready only once it is both loaded and visible.
        TestSupport.waitFor("the first ad", () -> banner.isLoaded() && banner.getVisibility() == View.VISIBLE);
        assertEquals("http://www.easyeats.example/offers/knives", banner.getAdvertisement().getUrl());
        // The image is stretched to the screen width, within one pixel.
        assertEquals(launcher.getResources().getDisplayMetrics().widthPixels,
            banner.getImageView().getLayoutParams().width, 1);
        // Each load moves on to the next ad in turn.
        banner.loadNewAdvertisement();
        String next = banner.getAdvertisement().getUrl();
        assertEquals("http://www.easyeats.example/offers/olive-oil", next);

        // A tap starts an ACTION_VIEW intent for the current ad's URL and records an Opened Ad
        // event carrying it.
        banner.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(next, opened.getDataString());
        // Only the last event is read, so events from loading and showing ads do not matter.
        FlurryAgent.Event event = FlurryAgent.getEvents().get(FlurryAgent.getEvents().size() - 1);
        assertEquals("Opened Ad {ad=" + next + "}", event.toString());

        ((LorsaviaApplication) launcher.getApplication()).setAdvertisements(new ArrayList<AdvertisementMetadata>());
        // With an empty ad list set on the application, the next load hides the banner.
        banner.loadNewAdvertisement();
        assertEquals(View.GONE, banner.getVisibility());

        // One built in code with the service asks for the ads itself.
        AdvertisementView built = new AdvertisementView(launcher, TestSupport.bindService());
        // The ad arrives through the service callback, so the test polls until the banner holds
        // one.
        TestSupport.waitFor("its own ad", () -> built.getAdvertisement() != null);
    }
}
