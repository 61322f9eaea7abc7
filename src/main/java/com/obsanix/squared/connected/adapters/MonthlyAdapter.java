/*
 * Builds a sectioned list of DatesObject entries that callers fill in order with addItem and
 * addSectionHeaderItem. The positions of header entries are kept in sectionHeader, which lets
 * getItemViewType pick the header or item layout for each position. getView inflates the layout
 * once per recycled view and caches its TextViews in a ViewHolder tag. For item rows it hides the
 * add-to-calendar icon when the start time has passed.
 */
package com.obsanix.squared.connected.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.DatesObject;

import java.util.ArrayList;
import java.util.TreeSet;

public class MonthlyAdapter extends BaseAdapter {

   private final ArrayList<DatesObject> mData = new ArrayList<>();
   /**
    * Holds the positions of header rows in mData. They stay valid because entries are only
    * appended, and clear empties both collections together.
    */
   private final TreeSet<Integer> sectionHeader = new TreeSet<>();

   private final LayoutInflater mInflater;

   private static final int TYPE_ITEM = 0;
   private static final int TYPE_HEADER = 1;

   public MonthlyAdapter(final Context context) {
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   public void addItem(final DatesObject datesObject) {
      mData.add(datesObject);
      // Every add triggers a refresh, so adding many rows refreshes the list once per row.
      notifyDataSetChanged();
   }

   public void addSectionHeaderItem(final DatesObject datesObject) {
      mData.add(datesObject);
      // The header's index is the list size after adding, minus one. For example, a header added
      // as the third object is stored as position 2.
      sectionHeader.add(mData.size() - 1);
      notifyDataSetChanged();
   }

   @Override
   public int getItemViewType(final int position) {
      return sectionHeader.contains(position) ? TYPE_HEADER : TYPE_ITEM;
   }

   @Override
   public int getViewTypeCount() {
      // This must stay 2, because TYPE_ITEM and TYPE_HEADER must fall in the range 0 to count
      // minus 1.
      return 2;
   }

   @Override
   public int getCount() {
      return mData.size();
   }

   @Override
   public DatesObject getItem(final int position) {
      return mData.get(position);
   }

   @Override
   public long getItemId(final int position) {
      return position;
   }

   @Override
   public View getView(final int position, View convertView, final ViewGroup parent) {

      ViewHolder viewHolder;
      int type = getItemViewType(position);

      // The list passes back only views of the same type, so the tagged holder always matches the
      // inflated layout.
      if (convertView == null) {
         viewHolder = new ViewHolder();
         switch (type) {
            case TYPE_ITEM:
               convertView = mInflater.inflate(R.layout.monthly_row_item, null);
               viewHolder.txtTime = convertView.findViewById(R.id.textView_time);
               viewHolder.txtDesc = convertView.findViewById(R.id.textView_description);
               break;
            case TYPE_HEADER:
               convertView = mInflater.inflate(R.layout.monthly_header_item, null);
               viewHolder.textHeader = convertView.findViewById(R.id.textView_header);
               break;
         }
         convertView.setTag(viewHolder);
      }
      else
         viewHolder = (ViewHolder) convertView.getTag();

      switch (type) {
         case TYPE_ITEM:

            // Both values are in seconds. For example, a start of 1000 with a current time of 2000
            // counts as past, so the icon is hidden.
            long startTime_long = Long.parseLong(mData.get(position).getStartDate());
            long currentTime_long = System.currentTimeMillis() / 1000;
            // The icon is looked up on every bind instead of being cached in the ViewHolder.
            ImageView addToCalImage = convertView.findViewById(R.id.imageView_addtocal);

            if(startTime_long < currentTime_long){
               // INVISIBLE keeps the icon's space, so past and future rows stay aligned.
               addToCalImage.setVisibility(View.INVISIBLE);
            }else{
               addToCalImage.setVisibility(View.VISIBLE);
            }

            viewHolder.txtTime.setText(mData.get(position).getTime());
            viewHolder.txtDesc.setText(mData.get(position).getDesc());
            break;

         case TYPE_HEADER:
            viewHolder.textHeader.setText(mData.get(position).getHeader());
            break;

      }

      return convertView;
   }

   /**
    * No notifyDataSetChanged is called here; the list updates on the next add or when the caller
    * notifies it.
    */
   public void clear() {
      sectionHeader.clear();
      mData.clear();
   }

   public static class ViewHolder {
      public TextView txtTime;
      public TextView txtDesc;
      public TextView textHeader;
   }

}
