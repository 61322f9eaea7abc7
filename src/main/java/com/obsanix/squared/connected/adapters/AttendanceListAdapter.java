/*
 * Lists attendance records as rows that expand to show the period and, for unauthorised absences,
 * two contact actions; each record is a HashMap with the keys date, stat, name, period and full.
 * One action pushes a ShowMessageFragment, prefilled with an absence message, into the parent
 * fragment's container. The other opens a bottom dialog that dials the school's absence telephone.
 * Both read the current ID and the school contacts from the DataBaseManager singleton, so that
 * store must hold a current ID before a row's action is tapped.
 */
package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.messages.ShowMessageFragment;
import com.obsanix.squared.connected.utils.DataBaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class AttendanceListAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<HashMap<String, String>> data;
    /**
     * This field is static, so every AttendanceListAdapter shares it: constructing a new adapter
     * replaces the fragment that the message action uses in all existing ones.
     */
    private static Fragment fragment;
    private LayoutInflater inflater = null;

  public AttendanceListAdapter(Activity a, ArrayList<HashMap<String, String>> d,Fragment fragment1) {
    activity = a;
    data = d;
    inflater = (LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      fragment=fragment1;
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

  public View getView(final int position, View convertView, ViewGroup parent)
      {
        View vi = convertView;

        if (vi == null)
        {
          vi = inflater.inflate(R.layout.att_row, null);
          vi.setMinimumHeight(100);
        }

          final DataBaseManager dataBase = DataBaseManager.getInstance(activity);
          final ImageView hide = vi.findViewById(R.id.imageView9);
          final TextView date = vi.findViewById(R.id.textView_date);
          final TextView stat  = vi.findViewById(R.id.textView_stat);
          final TextView period = vi.findViewById(R.id.textView11);
          final TextView mobile = vi.findViewById(R.id.textView10);
          final ImageView msgIcon = vi.findViewById(R.id.imageView10);
          final ImageView canIcon = vi.findViewById(R.id.imageView11);

        HashMap<String, String> val ;
        val = data.get(position);

          // A row whose stat key is missing throws a NullPointerException here. Stat text
          // containing "Unauthorised" is coloured red, and anything else green.
          if (Objects.requireNonNull(val.get("stat")).contains("Unauthorised") )
          {
              stat.setTextColor(ContextCompat.getColor(activity, R.color.red));
          } else {
              stat.setTextColor(ContextCompat.getColor(activity, R.color.green));
          }

          date.setText( val.get("date") );
          stat.setText( val.get("stat") );
          final String name = val.get("name");
          // The detail line repeats the status after the period; for example, period "P3" and stat
          // "Unauthorised" give "P3 - Unauthorised".
          period.setText(String.format("%s - %s", val.get("period"), val.get("stat")));

          hide.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  try {

                      // The period line's visibility acts as the expanded flag. Expanding shows
                      // the period on every row, but shows the two action icons and the mobile
                      // text only when stat contains "Unauth"; collapsing hides all four.
                      if ( period.getVisibility() == View.VISIBLE) {
                          hide.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_chevron_down, null));
                          period.setVisibility(View.GONE);
                          canIcon.setVisibility(View.GONE);
                          mobile.setVisibility(View.GONE);
                          msgIcon.setVisibility(View.GONE);
                      } else {
                          hide.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_chevron_up, null));
                          period.setVisibility(View.VISIBLE);
                          // Check if unauthorised
                          if (Objects.requireNonNull(val.get("stat")).contains("Unauth")) {
                              mobile.setVisibility(View.VISIBLE);
                              canIcon.setVisibility(View.VISIBLE);
                              msgIcon.setVisibility(View.VISIBLE);
                          }
                      }

                  } catch (Exception ignored) {}
              }
          });

          canIcon.setOnClickListener( new View.OnClickListener(){
              @Override
              public void onClick(View v) {

                 String currentID = dataBase.getCurrentID();
				  FragmentTransaction fragmentTransaction;
				  Fragment fr = new ShowMessageFragment();

                 // The list is a child of AttendanceFragment, so the message replaces that screen.
                 // getFragmentManager returns null when the fragment is detached, and
                 // requireNonNull then throws.
                 FragmentManager fm = Objects.requireNonNull(fragment.requireParentFragment().getFragmentManager());
                 fragmentTransaction = fm.beginTransaction();
                 // Replaces whatever is in tab2_baseFragment under the tag "ABSENCE"; adding it to
                 // the back stack lets Back return to the attendance list.
                 fragmentTransaction.replace(R.id.tab2_baseFragment, fr, "ABSENCE");
                 fragmentTransaction.addToBackStack("ShowMessageFragment");
                 fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                 Bundle bundle = new Bundle();

                 // fromNumber is the school's absence mobile for the current ID, and the message
                 // is the row's name, then " - ", then its full text. The arguments must be set
                 // before the fragment is added, which is why setArguments comes before commit.
                 bundle.putString("fromNumber", dataBase.getSchoolAbsenceMobile(currentID));
                 bundle.putString("fromName",  "Absence Hotline");
                 bundle.putString("message", name+" - "+val.get("full"));
                 fr.setArguments(bundle);

                 fragmentTransaction.commit();
              } } );


          msgIcon.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // getMajorColour must return a string that Color.parseColor accepts, such as
                  // "#1A73E8"; any other string throws IllegalArgumentException.
                  String majorColour = dataBase.getMajorColour();
                  final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                 View viewInflated = activity.getLayoutInflater().inflate(R.layout.call_layout, null);

                  builder.setView(viewInflated);

                  // mutate() gives this button its own drawable state, so the colour filter does
                  // not tint other users of the call_button resource.
                  Drawable ButtonShape = Objects.requireNonNull(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.call_button, null)).mutate();
                  ButtonShape.setColorFilter(Color.parseColor(majorColour), PorterDuff.Mode.SRC_ATOP);

                  final Button call =  viewInflated.findViewById(R.id.button_call);
                  call.setBackground(ButtonShape);

                  final Button can =  viewInflated.findViewById(R.id.button_cancel);

                  String currentID = dataBase.getCurrentID();

                  final String tel = dataBase.getSchoolAbsenceTele(currentID);
                  // The number is inserted into HTML so that it renders larger on a second line
                  // beneath "Call".
                  call.setText(Html.fromHtml("Call<br/><big>"+tel+"</big>"));

                  final AlertDialog dialog = builder.create();
                  dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                  dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                  // requestFeature is called before show, because a window feature can only be
                  // requested before the window gets its content.
                  dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                  // With both cancel paths turned off, only the Call and Cancel buttons close the
                  // dialog.
                  dialog.setCancelable(false);
                  dialog.setCanceledOnTouchOutside(false);

                  dialog.show();

                  call.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          try
                          {
                              // ACTION_DIAL opens the dialer with the number filled in but does
                              // not place the call. Any failure to start the dialer is ignored,
                              // and the dialog still closes.
                              Intent intent = new Intent(Intent.ACTION_DIAL);
                              intent.setData(Uri.parse("tel:" + tel));
                              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                              activity.startActivity(intent);
                          } catch (Exception e)
                          {
                          }
                          dialog.cancel();
                      }} );

                  can.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          dialog.cancel();
                      }} );

                  // Applied after show: the dialog sits at the bottom of the screen, and the area
                  // behind it is not dimmed.
                  Window window = dialog.getWindow();
                  WindowManager.LayoutParams wlp = window.getAttributes();
                  wlp.gravity = Gravity.BOTTOM;
                  wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                  window.setAttributes(wlp);
              }
          });
        return vi;
      }
}
