/*
 * Turns a page's media item into a tappable icon and opens the matching popup when it is used. The
 * constructor classifies the item as video, module or unknown and builds the icon. The icon is a
 * downloaded close-button image when the item names one, and otherwise a video icon for videos.
 * show and openPopup then classify the item again and call the activity to play the video or open
 * the module.
 */
package com.lorsavia.android.EasyEats.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.activities.LorsaviaActivity;
import com.lorsavia.android.EasyEats.widgets.WSImageView;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.MediaData;

public class PopupHelper {

    public static final String TAG = "PopupHelper";

    public enum PopupType {
        UNKNOWN,
        VIDEO,
        MODULE
    }

    // close button bitmap
    public static final int CLOSE_BUTTON_WIDTH = 35;

    public static final int CLOSE_BUTTON_HEIGHT = 31;

    /**
     * One blank bitmap, shared by every instance and set on each container before the close-button
     * image loads.
     */
    private static Bitmap closeButtonBitmap = null;

    // member data
    private LorsaviaActivity activity;

    private MediaData data;

    private PopupType popupType;

    private View view;

    private int width;

    private int height;

    public PopupHelper(LorsaviaActivity activity, MediaData data) {

        this.activity = activity;
        this.data = data;

        popupType = popupTypeOf(data.getPopupType(), data.getModuleType());

        if (data.getCloseButtonImage() != null) {

            // create close button bitmap if necessary
            if (PopupHelper.closeButtonBitmap == null) {

                PopupHelper.closeButtonBitmap = Bitmap
                        .createBitmap(CLOSE_BUTTON_WIDTH, CLOSE_BUTTON_HEIGHT, Bitmap.Config.ARGB_4444);
            }
            // The icon size is fixed at the constant size, whatever size the loaded image turns
            // out to be.
            width = CLOSE_BUTTON_WIDTH;
            height = CLOSE_BUTTON_HEIGHT;

            ImageView closeButtonContainer = new ImageView(activity);
            closeButtonContainer.setImageBitmap(closeButtonBitmap);

            WSImageView closeButtonImageView = new WSImageView(activity, closeButtonContainer, data
                    .getCloseButtonImage(), activity.getService());
            closeButtonImageView.loadImage(data.getCloseButtonImage(), false);

            view = closeButtonImageView;
        } else {

            // Module items without a close-button image get no view, which leaves getView
            // returning null and the size at 0 by 0.
            if (popupType == PopupType.VIDEO) {

                ImageView videoIcon = new ImageView(activity);
                Drawable videoIconDrawable = activity.getResources().getDrawable(
                        R.drawable.video_small);
                videoIcon.setImageDrawable(videoIconDrawable);
                view = videoIcon;

                width = videoIconDrawable.getMinimumWidth();
                height = videoIconDrawable.getMinimumHeight();

            }
        }
    }

    public static PopupType popupTypeOf(String popupType, String moduleType) {

        // Matching ignores case, so "H264" and "video" both give VIDEO, and unrecognised values
        // give UNKNOWN. popupType must not be null.
        if (popupType.equalsIgnoreCase("video")
                || popupType.equalsIgnoreCase("h264")) {

            return PopupType.VIDEO;

        } else if (popupType.equalsIgnoreCase("module")) {

            return PopupType.MODULE;
        }

        return PopupType.UNKNOWN;
    }

    public View getView() {
        return view;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void show() {
        openPopup(activity, data);
    }

    public static void openPopup(LorsaviaActivity currentActivity, MediaData data) {

        String popupUrl = data.getUrl();
        String popupTitle = data.getTitle();
        String popupFolioPage = data.getFolioPage();

        // The type is worked out again from the data, so static callers need no PopupHelper
        // instance.
        PopupType popupType = popupTypeOf(data.getPopupType(), data.getModuleType());

        switch (popupType) {
        case VIDEO:

            // media playing stuff
            currentActivity.playVideo(popupUrl, popupTitle, popupFolioPage);

            break;
        case MODULE:

            DocumentDetails details = currentActivity.getDocumentManager().getCurrentDocument();
            // Modules are opened with the current document's URL alongside their own URL, module
            // type and folio page.
            currentActivity.openModule(popupUrl, data.getModuleType(), details.getUrl(), popupFolioPage);

            break;
        default:

            // Unknown types only log a warning and open nothing.
            Log.w(TAG, "Clicked on an icon that doesn't know how to popup");

        }
    }
}
