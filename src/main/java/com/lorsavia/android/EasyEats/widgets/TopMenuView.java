/*
 * Draws a black bar with one centred white line of text. Each time the bar is made visible, the
 * line is filled with the short title of the document the application currently holds. Refreshing
 * in `setVisibility` means the title is current whenever the bar appears, and nothing has to push
 * updates to it.
 */
package com.lorsavia.android.EasyEats.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.webreader.view.data.DocumentDetails;

/**
 * The reader's top bar: the short title of the document being read, refreshed each time the bar
 * is shown.
 */
public class TopMenuView extends LinearLayout {

    private final TextView titleView;

    public TopMenuView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        // Converts 8 dp to pixels; a screen density of 2.0 gives 16 px on each side.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        // Long titles stay on one line and end in an ellipsis.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView);
    }

    @Override
    public void setVisibility(int visibility) {
        // The null check skips any call made before the constructor has assigned `titleView`, such
        // as one from the superclass constructor.
        if (visibility == VISIBLE && titleView != null) {
            LorsaviaApplication app = LorsaviaApplication.getInstance();
            DocumentDetails document = app != null ? app.getDocument() : null;
            // With no application instance or no document, the text is set to null and shows as
            // empty.
            titleView.setText(document != null ? document.getShortTitle() : null);
        }
        // The title is set before the bar becomes visible, so it never appears with stale text.
        super.setVisibility(visibility);
    }
}
