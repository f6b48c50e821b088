/*
 * Lists the articles of one FeedData as title rows from the feed_item layout, using the row
 * position as the item id. Every accessor handles a null feed or a null article list by reporting
 * zero items or returning null. getView reuses a recycled row by keeping its TextView directly in
 * the tag.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.cms.data.FeedData;

public class FeedArticlesAdapter extends BaseAdapter {
  Context context;
  FeedData feed;

  public FeedArticlesAdapter(final Context context, final FeedData feed) {
    this.context = context;
    this.feed = feed;
  }

  @Override
  public int getCount() {
    return ((this.feed != null) && (this.feed.getArticles() != null))
        ? this.feed.getArticles().size()
        : 0;
  }

  @Override
  public Object getItem(final int position) {
    // A position at or past the article count yields null instead of an exception.
    return ((this.feed != null) && (this.feed.getArticles() != null) && (this.feed.getArticles().size() > position))
        ? this.feed.getArticles().get(position)
        : null;
  }

  @Override
  public long getItemId(final int position) {
    return position;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    if ((this.feed == null) || (this.feed.getArticles() == null)
        || (this.feed.getArticles().size() <= position)) {
      return null;
    }

    TextView titleView;
    View v;
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = inflater.inflate(R.layout.feed_item, null);

      titleView = (TextView) v.findViewById(R.id.feed_item_view);
      // The tag holds the TextView itself rather than a holder object, so reuse only casts the tag
      // back.
      v.setTag(titleView);
    }
    else {
      titleView = (TextView) convertView.getTag();
      v = convertView;
    }

    ArticleData articleData = this.feed.getArticles().get(position);
    titleView.setText(articleData.getTitle());

    return v;
  }
}
