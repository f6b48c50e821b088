/*
 * Connects an advertisement view to the service, asks it to load a new ad, and sends taps on it to
 * the hosting activity after logging an analytics event. A single click listener is created on the
 * first bind and shared by every bound view. Its code must therefore read all state from the
 * clicked view, not from the bind arguments.
 */
package com.lorsavia.android.EasyEats.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.lorsavia.android.EasyEats.activities.LorsaviaActivity;
import com.lorsavia.android.EasyEats.activities.LorsaviaTabActivity;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.widgets.AdvertisementView;

public class AdvertisementUtils {

    private static final String TAG = "AdvertisementUtils";

    /**
     * Created lazily in bindAdvertisement and only assigned while null, so a change to onClick
     * affects every view bound since startup.
     */
    private static View.OnClickListener clickListener = null;

    public static void bindAdvertisement(
            final AdvertisementView advertisementView,
            LorsaviaService service, Context context) {

        // A null view makes the call a no-op.
        if (advertisementView != null) {
            advertisementView.attachService(service);
            advertisementView.loadNewAdvertisement();

            if (clickListener == null) {

                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d(TAG, "Intercepted click " + v);

                        // Taps on a view with no loaded ad or no URL are ignored before any
                        // tracking happens. The cast holds because this listener is only attached
                        // to AdvertisementView instances here.
                        if (v == null
                                || ((AdvertisementView) v).getAdvertisement() == null
                                || ((AdvertisementView) v).getAdvertisement().getUrl() == null)
                            return;

                        String url = ((AdvertisementView) v).getAdvertisement().getUrl();

                        // Analytics for this event
                        AnalyticsTracker.trackOpenedAd(url);

                        // The view's context must be an Activity, and a non-tab one must be a
                        // LorsaviaActivity, or the cast throws ClassCastException.
                        Activity activity = (Activity) v.getContext();
                        // Tab activities open the ad themselves; any other activity shows it.
                        if (activity instanceof LorsaviaTabActivity) {
                            ((LorsaviaTabActivity) v.getContext()).openAdvertisement(url);
                        } else {
                            ((LorsaviaActivity) v.getContext()).showAdvertisement(url);
                        }

                    }
                };

            }

            // On Click Listener
            advertisementView.setOnClickListener(clickListener);

        }
    }

    public static void unbindAdvertisement(
            AdvertisementView advertisementView,
            LorsaviaService service, Context context) {

        if (advertisementView != null) {
            advertisementView.setService(service);
        }
    }
}
