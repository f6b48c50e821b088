/*
 * A view with no drawing of its own that carries a LinkData value, set and read through its
 * accessors.
 */
package com.lorsavia.android.EasyEats.widgets;

import android.content.Context;
import android.view.View;

import com.lorsavia.webreader.view.data.response.LinkData;

public class LinkView extends View {
    
    LinkData link;
    
    public LinkView(Context context) {
        super(context);
    }
    
    public LinkData getLink() {
        return link;
    }
    
    public void setLink(LinkData link) {
        this.link = link;
    }
    
}
