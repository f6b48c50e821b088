package com.lorsavia.android.EasyEats.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.activities.LorsaviaActivity;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.List;

public class LinksAdapter extends BaseAdapter {
  private static final String TAG = "LinksAdapter";
  private View.OnClickListener clickListener = new LinkClickListener();
  private Context context;
  List<LinkData> links;
  
  public LinksAdapter(Context context) {
    super();
    this.context = context;
    
    loadLinks();
  }
  
  /**
   * Kept in each row's tag, and url and title are rewritten on every bind.
   */
  static class LinkViewHolder {
    TextView titleView;
    String url;
    String title;
  }
  
  protected void loadLinks() {
    // The context must be a LorsaviaActivity whose application is a LorsaviaApplication.
    List<PageMetadata> pageData = ((LorsaviaApplication)((LorsaviaActivity)context).getApplication()).getPageMetadata();
    
    for (PageMetadata page : pageData) {
      if (page.getLinks() != null) {
        if (links == null) {
          links = new ArrayList<LinkData>();
        }
        for (LinkData link : page.getLinks()) {           
          // This reads as (non-null and http) or (non-null and mailto), because && binds tighter
          // than ||.
          if  (link.getLink() != null && link.getLink().startsWith("http://") || link.getLink() != null && link.getLink().startsWith("mailto:")) {
            links.add(link);
          }         
        }
      }
    }
    if (links == null) {
      links = new ArrayList<LinkData>();
    }
    Log.d(TAG, "init: size of links is " + links.size());
  }

  @Override
  public int getCount() {
    return  links.size();
  }

  @Override
  public Object getItem(int position) {
    return links.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Uses the link's own id, not its position.
    return links.get(position).getLinkId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LinkViewHolder holder;
    View rowView;
    
    LinkData linkData = (LinkData) getItem(position);
    
    if (linkData == null) {
      return null;
    }
    
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.links_item, null);

      holder = new LinkViewHolder();
      
      holder.titleView = (TextView) rowView.findViewById(R.id.actives_item_view);
      rowView.setTag(holder);
      rowView.setOnClickListener(this.clickListener);
    }
    else {
      rowView = convertView;
      holder = (LinkViewHolder) rowView.getTag();
    }
    // The URL opened on click is that of the item the row shows now, also on a reused row.
    holder.url = linkData.getLink();
    holder.title = linkData.getAlt();

    holder.titleView.setText(holder.title);
    
    return rowView;
  }
  
  /**
   * Static and shared by all rows. The clicked view's context must be a LorsaviaActivity.
   */
  static class LinkClickListener implements View.OnClickListener {

    public void onClick(View view) {
      final LinkViewHolder holder = (LinkViewHolder) view.getTag();
      
      ((LorsaviaActivity) view.getContext()).openLink(holder.url);      
    }
  }

}
