/*
 * Shows each featured article's title as a row, reusing ArrayAdapter's row inflation.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorsavia.cms.data.ArticleData;

import java.util.List;

/**
 * The featured articles of an issue, one title a row. The row layout is a TextView
 * (featured_article_item).
 */
public class FeaturedArticleAdapter extends ArrayAdapter<ArticleData> {

    public FeaturedArticleAdapter(Context context, int layoutResId, List<ArticleData> articles) {
        super(context, layoutResId, articles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row, which must be a TextView for this cast to
        // hold.
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The title replaces the text ArrayAdapter would set from the item's toString.
        view.setText(getItem(position).getTitle());
        return view;
    }
}
