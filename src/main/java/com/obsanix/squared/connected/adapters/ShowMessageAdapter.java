/*
 * Shows a message thread from a list of string maps, one row per message. A row whose "inout"
 * value is "in" uses the incoming layout; any other value uses the outgoing layout. Both layouts
 * show the "ts" value, in seconds, as a formatted date. Outgoing rows also show a pending or sent
 * icon, plus an optional image thumbnail that opens ViewImage with the file path.
 */
package com.obsanix.squared.connected.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.messages.ViewImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ShowMessageAdapter extends BaseAdapter {

	private final Activity activity;
	private LayoutInflater inflater = null;
	private final ArrayList<HashMap<String, String>> data;

	public ShowMessageAdapter(Activity a, final ArrayList<HashMap<String, String>> d) {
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

	public long getItemId(final int position) {
		return position;
	}

	/**
	 * convertView is never used, so every call inflates a new row.
	 */
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		final HashMap<String, String> sc = data.get(position);

		String inOut = sc.get("inout");
		assert inOut != null;

		View vi = null;
		if(inOut.equals("in")) {

			vi = inflater.inflate(R.layout.message_row_in, null);

			TextView date = vi.findViewById(R.id.message_date);
			TextView inOutMessage = vi.findViewById(R.id.messageTextLeft);

			String ts = sc.get("ts");
			assert ts != null;
			// The timestamp is stored in seconds and multiplied by 1000 for Date's milliseconds.
			// For example, "60" becomes 60000.
			long timestamp = Long.parseLong(ts) * 1000;
			Date timeStone = new Date(timestamp);
			// Locale.UK gives English day and month abbreviations. HH gives a 24-hour clock in the
			// device's default time zone.
			@SuppressLint("SimpleDateFormat") SimpleDateFormat formatFirst = new SimpleDateFormat("EE dd MMM, HH:mm", Locale.UK);
			String formattedDate = formatFirst.format(timeStone);

			final String messageContents = sc.get("messageContents");

			date.setText(formattedDate);
			inOutMessage.setText(messageContents);

		}
		else{

			vi = inflater.inflate(R.layout.message_row_out, null);

			TextView date = vi.findViewById(R.id.message_date);
			TextView inOutMessage = vi.findViewById(R.id.messageTextRight);
			ImageView status = vi.findViewById(R.id.imageView6);

			String msgStatus = sc.get("status");
			assert msgStatus != null;

			// Only the status "new" shows the pending icon; any other status shows sent.
			if(msgStatus.equals("new")){
				status.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.pending, null));
			}
			else{
				status.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.sent, null));
			}

			String ts = sc.get("ts");
			assert ts != null;
			long timestamp = Long.parseLong(ts) * 1000;
			Date timeStone = new Date(timestamp);
			@SuppressLint("SimpleDateFormat") SimpleDateFormat formatFirst = new SimpleDateFormat("EE dd MMM, HH:mm", Locale.UK);
			final String formattedDate = formatFirst.format(timeStone);

			final String messageContents = sc.get("messageContents");

			date.setText(formattedDate);
			
			try {

				final String imagePath = sc.get("messageImage");
				// Both null and the marker "EMPTY" mean the message has no image.
				if (imagePath != null && !imagePath.equals("EMPTY")) {
					
					Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
					Resources resource = activity.getResources();
					// The image is forced to 250 by 250 pixels, ignoring its aspect ratio. If the
					// file cannot be decoded, the exception is caught and the row shows without a
					// thumbnail.
					BitmapDrawable image = new BitmapDrawable(resource, Bitmap.createScaledBitmap(bitmap, 250, 250, true));
					// The thumbnail is drawn to the left of the message text.
					inOutMessage.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
					inOutMessage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(activity, ViewImage.class);
							// ViewImage receives the file path and loads the image itself.
							i.putExtra("image", imagePath);
							activity.startActivity(i);
						}
					});
				}
			} catch (Exception e) {
			}
			// The text is set outside the try block, so the message still shows when the image
			// fails.
			inOutMessage.setText(messageContents);

		}

		return vi;
	}
}
