/*
 * Shows a single label whose meaning depends on what the current pages hold, and sends each tap or
 * long press to one listener. `setActive` stores two flags, sets the label and the visibility, and
 * the click handlers read those flags. Until `setActive` is called, the button stays hidden and
 * taps do nothing.
 */
package com.lorsavia.android.EasyEats.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lorsavia.android.EasyEats.R;

/**
 * The reader's button over the page: "Text" when the pages shown have articles, else "Links"
 * when they have links; hidden when they have neither. A long press asks for the actives list.
 */
public class TextActivesButton extends Button {

    /**
     * Both callbacks are made from this view's click handlers, so they run on the UI thread.
     */
    public interface TextActivesListener {
        /** The pages' links are asked for (a long press, or a tap when there are only links). */
        void onArticlesRequested();

        /** The pages' first article is asked for. */
        void onArticleClicked();
    }

    /**
     * Set through `setListener`; while it is null, taps and long presses do nothing.
     */
    private TextActivesListener listener;
    /**
     * These flags are written only by `setActive` and read by the tap handler and `isAvailable`.
     */
    private boolean hasArticles;
    private boolean hasLinks;

    public TextActivesButton(Context context) {
        super(context);
        init();
    }

    public TextActivesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Hidden until setActive finds something to show.
        setVisibility(View.GONE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // Articles take precedence, so with both articles and links a tap opens the
                // article.
                if (hasArticles) {
                    listener.onArticleClicked();
                } else if (hasLinks) {
                    listener.onArticlesRequested();
                }
            }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    // A long press asks for the links whatever the flags say.
                    listener.onArticlesRequested();
                }
                // Returning `true` consumes the press, so the tap handler does not also fire when
                // the finger lifts.
                return true;
            }
        });
    }

    public void setListener(TextActivesListener listener) {
        this.listener = listener;
    }

    /** Whether the pages shown have articles or links to open. */
    public boolean isAvailable() {
        return hasArticles || hasLinks;
    }

    /**
     * Sets what the pages shown have, then labels the button and shows it only if available.
     */
    public void setActive(boolean hasArticles, boolean hasLinks) {
        this.hasArticles = hasArticles;
        this.hasLinks = hasLinks;
        // The label reads Links even when neither flag is set; the button is then hidden by the
        // next line.
        setText(hasArticles ? R.string.text_button : R.string.links_button);
        setVisibility(isAvailable() ? View.VISIBLE : View.GONE);
    }
}
