/*
 * Shows home screen rows, each a TreeMap with a label key and an icon key. The icon value is a
 * drawable resource name that is looked up at runtime and tinted black.
 */
package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.obsanix.squared.connected.R;

import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeMap;

public class HomeFragmentAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<TreeMap<String,String>> data;
    private LayoutInflater inflater = null;

    public HomeFragmentAdapter(Activity a, ArrayList<TreeMap<String,String>> d) {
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
        return position;
    }

    @Override
    public int getItemViewType(int pos) {
        // return the views type
        return IGNORE_ITEM_VIEW_TYPE;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.homefragment_row, null);


        final TextView  label = vi.findViewById(R.id.tv_homeText);
        final ImageView icon  = vi.findViewById(R.id.iv_homeIcon);

        TreeMap<String, String> val;
        val = data.get(position);
        String lbl = val.get("label");
        String ico = val.get("icon");

        label.setText( lbl );

        // getIdentifier returns 0 when no drawable has that name, for example a misspelled icon
        // value, and the row then keeps its layout's default icon.
        int id = activity.getResources().getIdentifier( ico, "drawable" , activity.getPackageName());
        if (id>0) {
            Drawable drawable = AppCompatResources.getDrawable(activity, id);

            Objects.requireNonNull(drawable);
            // Wrapping lets DrawableCompat apply the tint on older Android versions as well.
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
    // set the color using DrawableCompat.setTint():
            DrawableCompat.setTint(wrappedDrawable, Color.BLACK);
            icon.setImageDrawable(wrappedDrawable);
        }
        return vi;
    }

    public void clear() {
        // Empties the caller's own list, since data is the same reference passed to the
        // constructor. No notifyDataSetChanged call is made here, so the caller must notify the
        // list.
        data.clear();
    }
}
