/*
 * Shows achievement records as expandable list rows, each a HashMap with the keys date, type,
 * line1, line2 and line3. getView fills the row and wires its chevron so that a tap hides or shows
 * the two detail lines. The row's own line2 visibility holds the expanded state.
 */
package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.obsanix.squared.connected.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class AchievementsListAdapter extends BaseAdapter {

            private final Activity activity;
            private final ArrayList<HashMap<String, String>> data;
            /**
             * Obtained once from the activity in the constructor and reused for every row.
             */
            private LayoutInflater inflater = null;

            public AchievementsListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
                activity = a;
                data = d;
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            public int getCount() {
                return data.size();
            }

            public Object getItem(int position) {
                return data.get(position);
            }

            public long getItemId(int position) {
                // The position is the ID, so IDs shift if the backing list changes.
                return position;
            }

    @Override
    public int getItemViewType(int pos) {
        // return the views type
        return IGNORE_ITEM_VIEW_TYPE;
    }

            public View getView(final int position, View convertView, ViewGroup parent)
      {
        View vi = convertView;

        if (vi == null)
        {
          vi = inflater.inflate(R.layout.ach_row, null);
          // The minimum height is in pixels, not dp.
          vi.setMinimumHeight(100);
        }
          final ImageView hide = vi.findViewById(R.id.imageView9);

          final TextView date = vi.findViewById(R.id.textView_date);
          final TextView line1  = vi.findViewById(R.id.textView_line1);
          final TextView line2 = vi.findViewById(R.id.textView_line2);
          final TextView line3 = vi.findViewById(R.id.textView_line3);

        HashMap<String, String> val = data.get(position);
          date.setText( val.get("date") );
          // Only a type of exactly "A" gives green; any other value, including a missing key,
          // gives red.
          if (Objects.equals(val.get("type"), "A")) {
              line1.setTextColor(activity.getResources().getColor(R.color.green));
          } else
          {
              line1.setTextColor(activity.getResources().getColor(R.color.red));
          }

          line1.setText(val.get("line1") );
          line2.setText(val.get("line2") );
          line3.setText(val.get("line3") );

          hide.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  try {

                      // line2's visibility decides the direction: if it is visible, both detail
                      // lines collapse and the down chevron shows; otherwise both are shown with
                      // the up chevron.
                      if(line2.getVisibility()==View.VISIBLE ) {
                            hide.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_chevron_down, null));
                            line2.setVisibility(View.GONE);
                            line3.setVisibility(View.GONE);
                      } else {
                          hide.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_chevron_up, null));
                          line2.setVisibility(View.VISIBLE);
                          line3.setVisibility(View.VISIBLE);
                      }

                  } catch (Exception ignored) {}
              }
          });

        return vi;
      }

       }
