/*
 * A bar of three menu buttons (text, links and share) inflated from the replica_menu layout and
 * wired to a ReplicaMenuListener, which must be the view's context. Both constructors run
 * initMenu, which sets the title and icon of each button and attaches a click handler that calls
 * the listener's matching method. The three enable methods switch a button between a white title
 * with its normal icon and a grey title with its disabled icon, and enable or disable the button
 * itself.
 */
package com.lorsavia.android.EasyEats.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.R;

public class ReplicaMenuView extends LinearLayout {
    
    public interface ReplicaMenuCallback {
        
        void onMenuOpened();
        
        void onMenuClosed();
        
        void onMenuToggled();
    }
    
    /** Menu button callback */
    public interface ReplicaMenuListener {
        
        /**
         * Callback for when the Text Mode button is clicked
         */
        void onTextClicked();
        
        /**
         * Callback for when the Links button is clicked
         */
        void onLinksClicked();
        
        /**
         * Callback for when the Share button is clicked
         */
        void onShareClicked();
    }
    
    /**
     * The flags are distinct bits (1, 2, 4, 8 and 16), so any set of them can be combined with
     * bitwise OR and tested with AND.
     */
    public static final int FLAG_TEXT = 0x001;
    
    public static final int FLAG_LINKS = 0x002;
    
    public static final int FLAG_SHARE = 0x004;
    
    public static final int FLAG_MENU_8 = 0x008;
    
    public static final int FLAG_MENU_16 = 0x010;
    
    /**
     * Set once in initMenu from the context and used by all three click handlers.
     */
    protected ReplicaMenuListener listener;
    
    /**
     * Inflating into this view attaches the layout's contents to it and returns this view itself,
     * so lookups through menuView search this view's children.
     */
    protected View menuView;
    
    public ReplicaMenuView(Context c, AttributeSet attr) {
        super(c, attr);
        
        initMenu();
    }
    
    public ReplicaMenuView(Context c) {
        super(c);
        
        initMenu();
    }
    
    /**
     * Initializes the MenuView
     */
    private void initMenu() {
        Context context = getContext();
        // A context that does not implement ReplicaMenuListener makes this cast throw
        // ClassCastException, so the view cannot be built in such a context.
        listener = (ReplicaMenuListener) context;
        
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(R.layout.replica_menu, this);
        
        // Text Mode Button
        View view = menuView.findViewById(R.id.menu_text_button);
        // All three buttons go through the same steps: their title string and icon are set, then a
        // click handler is attached that calls one listener method.
        String s = context.getResources().getString(R.string.text_button);
        setupButton(view, s, R.drawable.text);
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {                                
                listener.onTextClicked();
            }
        });
        
        // Links Button
        view = menuView.findViewById(R.id.menu_links_button);
        s = context.getResources().getString(R.string.links_button);
        setupButton(view, s, R.drawable.links);
        
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                listener.onLinksClicked();
            }
        });
        
        // Share Button
        view = menuView.findViewById(R.id.menu_share_button);
        s = context.getResources().getString(R.string.share_button);
        setupButton(view, s, R.drawable.share);
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                listener.onShareClicked();
            }
        });
    }
    
    /**
     * Sets the title and icon of a menu button
     * 
     * @param v View to setup
     * @param s text for button
     * @param resId image id
     */
    private void setupButton(View v, String s, int resId) {
        // Set text
        TextView tv = (TextView) v.findViewById(R.id.title);
            // The button container must hold a TextView with id title and an ImageView with id
            // icon; without one, the lookup returns null and the call on it throws
            // NullPointerException.
            tv.setText(s);
        
        ImageView iv = (ImageView) v.findViewById(R.id.icon);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageResource(resId);

    }
    
    /**
     * setTextButtonEnabled() enables or disables the Text Button on the MenuView
     */
    public void setTextButtonEnabled(boolean enabled) {
        // The button is looked up again rather than kept in a field; enabling sets a white title
        // and the normal text icon, disabling a grey title and the disabled icon.
        View textButton = menuView.findViewById(R.id.menu_text_button);
        TextView tv = (TextView) textButton.findViewById(R.id.title);
        ImageView iv = (ImageView) textButton.findViewById(R.id.icon);
        
        if (enabled) {
            tv.setTextColor(ColorStateList.valueOf(Color.WHITE));
            iv.setImageResource(R.drawable.text);
            textButton.setEnabled(true);
        } else {
            // 0xFF999999 is an opaque grey; disabling the button also stops its click handler from
            // firing on taps.
            tv.setTextColor(ColorStateList.valueOf(0xFF999999));
            iv.setImageResource(R.drawable.text_disabled);
            textButton.setEnabled(false);
        }
    }
    
    /**
     * setLinksButtonEnabled() enables or disables the Links Button on the MenuView
     */
    public void setLinksButtonEnabled(boolean enabled) {
        // Same pattern as the text button, with the links icons.
        View linksButton = menuView.findViewById(R.id.menu_links_button);
        
        TextView tv = (TextView) linksButton.findViewById(R.id.title);
        ImageView iv = (ImageView) linksButton.findViewById(R.id.icon);
        if (enabled) {
            tv.setTextColor(ColorStateList.valueOf(Color.WHITE));
            iv.setImageResource(R.drawable.links);
            linksButton.setEnabled(true);
        } else {
            tv.setTextColor(ColorStateList.valueOf(0xFF999999));
            iv.setImageResource(R.drawable.links_disabled);
            linksButton.setEnabled(false);
        }
    }
    
    /**
     * setShareButtonEnabled() enables or disables the Share Button on the MenuView
     */
    public void setShareButtonEnabled(boolean enabled) {
        // Same pattern again, with the share icons.
        View shareButton = menuView.findViewById(R.id.menu_share_button);
        
        TextView tv = (TextView) shareButton.findViewById(R.id.title);
        ImageView iv = (ImageView) shareButton.findViewById(R.id.icon);
        if (enabled) {
            tv.setTextColor(ColorStateList.valueOf(Color.WHITE));
            iv.setImageResource(R.drawable.share);
            shareButton.setEnabled(true);
        } else {
            tv.setTextColor(ColorStateList.valueOf(0xFF999999));
            iv.setImageResource(R.drawable.share_disabled);
            shareButton.setEnabled(false);
        }
        
    }
    
}
