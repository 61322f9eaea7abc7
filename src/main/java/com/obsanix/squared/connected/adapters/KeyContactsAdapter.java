/*
 * Shows a list of key contacts, each a map of strings keyed "name", "job", "tele", "email" and
 * "icon", as rows with a name, job, cleaned phone number, email and avatar. Tapping the phone line
 * opens a dialog at the bottom of the screen, tinted with the colour read from DataBaseManager,
 * whose call button opens the dialer. Tapping the email line starts a mailto send intent, but only
 * if some app can handle it. The avatar is loaded with Picasso when "icon" holds a web address;
 * otherwise it is a round black silhouette made from a bundled drawable.
 */
package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import androidx.core.content.res.ResourcesCompat;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.RoundImage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class KeyContactsAdapter extends BaseAdapter {

	private final Activity activity;
	private LayoutInflater inflater = null;
	private final ArrayList<HashMap<String, String>> data;

	/**
	 * The adapter keeps the caller's list itself, so getCount and getView read whatever the list
	 * holds when they are called.
	 */
	public KeyContactsAdapter(Activity a, final ArrayList<HashMap<String, String>> d) {
		this.activity = a;
		this.data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(final int position) {
		return data.get(position);
	}

	/**
	 * The ID is just the position, so an ID does not follow a contact if the list is reordered.
	 */
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public int getItemViewType(final int position) {
		// The list does not recycle these rows.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	public View getView(final int position, final View convertView, final ViewGroup parent) {

		DataBaseManager dbHelper = DataBaseManager.getInstance(activity);
		// The colour is read each time a row is bound and then captured by the call dialog, so
		// Color.parseColor must accept it or opening the dialog fails.
		String myColour = dbHelper.getMajorColour();

		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.key_contacts_row, null);

		ImageView image = vi.findViewById(R.id.contacts_img);

		TextView name = vi.findViewById(R.id.name);
		final TextView tele = vi.findViewById(R.id.Line1);
		final TextView line2 = vi.findViewById(R.id.Line2);
		final TextView line3 = vi.findViewById(R.id.Line3);

		// All three lines are blanked first so no text from an earlier bind is left behind.
		tele.setText("");
		line2.setText("");
		line3.setText("");

		final HashMap<String, String> sc = data.get(position);

		String nTele = sc.get("tele");
		assert nTele != null;
		// Strips every character but digits and "+". For example, "(01) 234-567" becomes
		// "01234567" and "+44 113 496 0100" becomes "+441134960100". The dial intent uses this
		// cleaned text.
		nTele = nTele.replaceAll("[^0-9+]", "");

		name.setText(sc.get("name"));
		// The job text goes into Line1, held in the field tele; the cleaned number goes into
		// Line2.
		tele.setText(sc.get("job"));
		line2.setText(nTele);
		line3.setText(sc.get("email"));

		// A number left empty after cleaning, such as "ext.", hides the line, which also removes
		// its tap target.
		if(nTele.equals("")){
			line2.setVisibility(View.GONE);
		}
		else{
			line2.setVisibility(View.VISIBLE);
		}

		if(sc.get("email").equals("")){
			line3.setVisibility(View.GONE);
		}
		else{
			line3.setVisibility(View.VISIBLE);
		}

		// Each tap inflates a new call_layout and builds a new dialog.
		line2.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				LayoutInflater inflater = activity.getLayoutInflater();
				final View details = inflater.inflate(R.layout.call_layout, null);
				builder.setView(details);

				final Button button_call = details.findViewById(R.id.button_call);
				Button button_cancel = details.findViewById(R.id.button_cancel);

				Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.call_button, null);
				assert drawable != null;
				// mutate gives this drawable its own state, so the tint does not spread to other
				// drawables loaded from call_button.
				drawable = drawable.mutate();
				drawable.setColorFilter(Color.parseColor(myColour), PorterDuff.Mode.SRC_ATOP);

				button_call.setBackground(drawable);
				// The button label has two lines: "Call", then the cleaned number in larger text.
				button_call.setText(Html.fromHtml("Call<br/><big>"+ line2.getText() +"</big>"));

				final AlertDialog dialog = builder.create();
				Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// requestFeature must run before show(), because it throws once content is added.
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

				// The dialog cannot be dismissed by back or outside touches, so only the two
				// buttons close it.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				button_call.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {

						try{

							// ACTION_DIAL opens the dialer with the number filled in but does not
							// place the call. Any exception is swallowed and the dialog is closed
							// either way.
							Intent i = new Intent(Intent.ACTION_DIAL);
							i.setData(Uri.parse("tel:"+ line2.getText()));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(i);


						}catch(final Exception ignored){}

						dialog.cancel();
					}
				});

				button_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});

				Window window = dialog.getWindow();
				WindowManager.LayoutParams layoutParams = window.getAttributes();
				// The dialog sits at the bottom, and clearing FLAG_DIM_BEHIND leaves the list
				// behind it undimmed.
				layoutParams.gravity = Gravity.BOTTOM;
				layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				window.setAttributes(layoutParams);


			}
		});

		line3.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				try{

					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:")); // only email apps should handle this
					// EXTRA_EMAIL takes an array of addresses; here it holds the one address from
					// the row.
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{line3.getText().toString()});

					// The intent starts only when an activity resolves, so a device with no mail
					// app simply ignores the tap.
					if (intent.resolveActivity(activity.getPackageManager()) != null) {
						activity.startActivity(intent);
					}

				}catch (final Exception ignored) {
				}
			}
		});


		String icon = sc.get("icon");
		assert icon != null;
		// Any icon text containing "http", including "https" addresses, is loaded by Picasso. Any
		// other value falls through to the bundled contact_icon.
		if(icon.contains("http")){
			try{
				Picasso.get().load(icon).into(image);
			}catch(Exception e){}
		}
		else{

			// Color.BLACK is 0xFF000000. Multiplying RGB by 0 and adding 0 turns every pixel black
			// while LightingColorFilter keeps alpha, which gives a black silhouette.
			LightingColorFilter filter = new LightingColorFilter(Color.BLACK, Color.BLACK);

			// The bundled bitmap is wrapped in RoundImage, and the black filter is applied to that
			// wrapper.
			Bitmap imageBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.contact_icon);
			RoundImage imageBitmap_round = new RoundImage(imageBitmap);
			imageBitmap_round.setColorFilter(filter);
			image.setImageDrawable(imageBitmap_round);
		}

		return vi;
	}

}
