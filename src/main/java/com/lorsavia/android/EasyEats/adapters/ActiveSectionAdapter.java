/*
 * Supplies the view for each section as one text line showing the section's caption. It inflates
 * the actives_section layout once and reuses recycled views through a holder kept in the view's
 * tag.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.R;

public class ActiveSectionAdapter extends SectionedAdapter {
  Context context;

  public ActiveSectionAdapter(final Context context) {
    this.context = context;
  }

  @Override
  protected View getSectionView(final String caption, final int section, final View convertView,
      final ViewGroup parent) {
    // A null caption yields no view at all, not an empty row.
    if (caption == null) {
      return null;
    }
    ActiveSectionHolder holder;

    View v;
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = inflater.inflate(R.layout.actives_section, null);

      TextView titleView = (TextView) v.findViewById(R.id.feed_section_view);
      holder = new ActiveSectionHolder();
      holder.titleView = titleView;
      v.setTag(holder);
    }
    else {
      holder = (ActiveSectionHolder) convertView.getTag();
      v = convertView;
    }
    holder.titleView.setText(caption);
    return v;
  }

  /**
   * Stored as the view's tag so a recycled view skips the findViewById lookup.
   */
  static class ActiveSectionHolder {
    TextView titleView;
  }
}
