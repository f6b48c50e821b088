/*
 * Supplies each section's view from a list of FeedData, showing the title of the feed whose index
 * equals the section number. The caption argument is not used.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.cms.data.FeedData;

import java.util.List;

public class FeedSectionAdapter extends SectionedAdapter {
  List<FeedData> feeds;
  Context context;

  public FeedSectionAdapter(final Context context, final List<FeedData> feeds) {
    this.feeds = feeds;
    this.context = context;
  }

  @Override
  protected View getSectionView(final String caption, final int section, final View convertView,
      final ViewGroup parent) {
    // A null feed list, or a section number at or past its size, yields no view.
    if ((this.feeds != null) && (this.feeds.size() > section)) {
      FeedData feedData = this.feeds.get(section);

      // A fresh feed_section view is inflated on every call. convertView is not reused.
      LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.feed_section, null);

      TextView titleView = (TextView) v.findViewById(R.id.feed_section_view);
      titleView.setText(feedData.getTitle());
      return v;
    }
    return null;
  }

  public List<FeedData> getFeeds() {
    return this.feeds;
  }

  public void setFeeds(final List<FeedData> value) {
    this.feeds = value;
  }
}
