/*
 * Shows one conversation, sends new messages and attaches a picked image to the next one. onResume
 * reads fromNumber, fromName and an optional prefilled message from the arguments. ShowMessages
 * then reloads every active message to or from that number into the static messages_list, marks
 * incoming new ones as read, refreshes the unread badge and scrolls to the end. The send button,
 * guarded by the static sending flag, calls SendMSG, which stores the text and fullpath and calls
 * ShowMessages; that call re-enables the button and clears the flag. dataBase is assigned only in
 * ShowMessages, so sending relies on onResume having run first.
 */
package com.obsanix.squared.connected.messages;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.ShowMessageAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.ImagePicker;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import net.sqlcipher.Cursor;

public class ShowMessageFragment extends Fragment {

	/**
	 * Static, so it is shared by every instance; set true when a send starts and reset to false
	 * only in ShowMessages.
	 */
	public static boolean sending = false;
	/**
	 * The adapter keeps a reference to this one list, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private static final ArrayList<HashMap<String, String>> messages_list = new ArrayList<>();
	private final int  PERMISSION_ALL = 1;
	private ShowMessageAdapter adapter;
	private final String[] PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA
	};
	private DataBaseManager dataBase;
	private UpdateActionBar appBar;
	private ListView list;
	/**
	 * Text taken from the "message" argument to prefill the input; it is shadowed in onCreateView
	 * by the local EditText of the same name.
	 */
	private String message = "";
	/**
	 * Path of the attached PNG, or "" when nothing is attached; SendMSG passes it to
	 * dataBase.sendMessage.
	 */
	private String fullpath = "";
	/**
	 * Request code matched in onActivityResult to recognise the picker's result.
	 */
	private final static int PICK_IMAGE_ID = 234;
	/**
	 * Captured in onCreate and used by the permission callback and onActivityResult to build the
	 * picker intent and the file path.
	 */
	private Context mContext;
	private String fromName,fromNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.viewmessages, container, false);

		setHasOptionsMenu(true);

		list = view.findViewById(R.id.messages_listview);
		adapter = new ShowMessageAdapter(getActivity(), messages_list);
		// Clearing after the adapter is built leaves the adapter on the same list object, now
		// empty until ShowMessages fills it.
		messages_list.clear();
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// A long press shares the message text through a chooser; returning true stops it from
		// also counting as a click.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				HashMap<String,String> data;
				data = (HashMap)adapter.getItemAtPosition(position);
				String text = data.get("messageContents");

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT,text);
				startActivity(Intent.createChooser(share, "Share"));
				return true;
			}
		});



		final EditText  message = view.findViewById(R.id.editText1);
		final TextView send = view.findViewById(R.id.imageView);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// An empty field does nothing, even with an image attached, and taps are ignored
				// while a send is in progress.
				if (message.length() > 0 &&  !sending) {
					if (isOnline()){

						// The button stays disabled with the sending background until ShowMessages
						// restores it.
						send.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.sending_textview));
						send.setEnabled(false);
						sending = true;
						InputMethodManager imm = (InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						Objects.requireNonNull(imm).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
						SendMSG();

					} else {

						// Offline, the flag is set now but SendMSG runs only when OK is pressed;
						// if the dialog is left some other way, sends stay blocked until
						// ShowMessages next runs.
						sending = true;

						InputMethodManager imm = (InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						Objects.requireNonNull(imm).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

						ContextThemeWrapper alert_error_theme = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
						AlertDialog.Builder adb = new AlertDialog.Builder(alert_error_theme);
						adb.setTitle("Connection Error");
						adb.setMessage("Unable to connect to the internet.  \nThe message will queued and sent once a connection is re-established.");
						adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {
								SendMSG();
								dialog.dismiss();
							}
						});
						adb.show();
					}
				}
			}
		});


		TextView attach = view.findViewById(R.id.imageView5);
		attach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Without storage and camera permission it asks for them, and
				// onRequestPermissionsResult starts the picker once the first permission is
				// granted.
				if (!hasPermissions(getActivity(),PERMISSIONS)){
					requestPermissions(PERMISSIONS,PERMISSION_ALL);
				} else {

					// Resets the VM policy so file URIs can be handed to the picker
					StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

					Intent intent = ImagePicker.getPickImageIntent(getActivity());
					startActivityForResult(intent,PICK_IMAGE_ID);
				}
			}
		});


		// Tapping the attached thumbnail opens the full image
		message.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only with an image attached and on ACTION_UP: a tap whose screen X is within the
				// thumbnail's width opens ViewImage on fullpath. Returning false lets the field
				// still handle the touch.
				if (!fullpath.equals("")) {
					if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
						if (motionEvent.getRawX() <= message.getCompoundDrawables()[0].getBounds().width()) {
							Intent intent = new Intent(getActivity(), ViewImage.class);
							intent.putExtra("image", fullpath);
							startActivity(intent);
						}
					}
				}
				return false;
			}
		});

		// Deleting at the start of the text removes the attached image
		message.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {

				if (i == KeyEvent.KEYCODE_DEL) {
					// With the cursor at the start or the field empty, the thumbnail is removed
					// and the file deleted; fullpath is reset only if the delete succeeds.
					int cursorPosition = message.getSelectionStart();
					if (message.getText().toString().equals("") || cursorPosition == 0) {
						message.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						File fdelete = new File(fullpath);
						if (fdelete.delete()) { fullpath = ""; }
					}
				}
				// Returning false lets the delete key still edit the text.
				return false;
			}
		});

		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;}});

		return view;
	}
	
	
	
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears every item so no menu entries show while this fragment is displayed.
		menu.clear();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		if (requestCode == PERMISSION_ALL && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

			// Same steps as the attach button's granted branch, run once the permission result
			// arrives.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

			Intent intent = ImagePicker.getPickImageIntent(mContext);
			startActivityForResult(intent,PICK_IMAGE_ID);
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    mContext = this.getActivity();
	    
	}

	/**
	 * Runs on the UI thread, reads the text straight from the activity's view, stores it with
	 * fullpath, clears the field if it has text, then reloads the conversation.
	 */
	private void SendMSG(){


		requireActivity().runOnUiThread(new Runnable() {
			public void run() {


				EditText current_msg =  requireActivity().findViewById(R.id.editText1);
        		String cont = current_msg.getText().toString();
				// dataBase is the instance ShowMessages assigned; fullpath is "" when no image is
				// attached.
				dataBase.sendMessage(fromNumber, cont, fullpath);

				if (current_msg.length() > 0) {
					fullpath = "";
					current_msg.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					current_msg.setText(null);
				}

				ShowMessages();

			}
		});


	}

	@Override
	public void onDestroy() { super.onDestroy(); }

	/**
	 * Also ends every send: it restores the send button and clears sending before reloading.
	 */
	private void  ShowMessages() {

		TextView send = requireActivity().findViewById(R.id.imageView);
		send.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.send_textview));
		send.setEnabled(true);
		sending = false;

		// Clearing first means each call shows exactly the rows returned by the query below.
		messages_list.clear();

		dataBase = DataBaseManager.getInstance(getActivity());

		// Binding fromNumber twice matches messages in both directions; ascending ts puts the
		// newest last.
		String sql = "select fromName, schoolID, messageContents, messageImage, ts, messageID, fromNumber, MessageStatus, inout from Messages WHERE active > '0' and (fromNumber = ? or ToNumber = ?) order by ts ASC";
		final Cursor res = dataBase.select(sql, new String [] {fromNumber, fromNumber});

		if (res.moveToFirst()) {
			do {

				HashMap<String, String> newMessage = new HashMap<>();

				String messageImage = res.getString(res.getColumnIndex("messageImage"));

				// A null or empty image column is stored as the marker "EMPTY", so the map never
				// holds null for messageImage.
				if (messageImage == null || "".equals(messageImage) || messageImage.isEmpty()) {
					messageImage = "EMPTY";
				}


				newMessage.put("fromName", res.getString(res.getColumnIndex("fromName")));
				newMessage.put("schoolID", res.getString(res.getColumnIndex("schoolID")));
				newMessage.put("messageContents", res.getString(res.getColumnIndex("messageContents")));
				newMessage.put("messageImage", messageImage);
				newMessage.put("ts", res.getString(res.getColumnIndex("ts")));
				newMessage.put("messageID", res.getString(res.getColumnIndex("messageID")));
				newMessage.put("fromNumber", res.getString(res.getColumnIndex("fromNumber")));
				newMessage.put("inout", res.getString(res.getColumnIndex("inout")));


				// The map is added before status is put, but it is the same object, so the adapter
				// still sees status.
				messages_list.add(newMessage); //Add the individual message to the chain

				String status = res.getString(res.getColumnIndex("MessageStatus"));
				newMessage.put("status", status);

				String inout = res.getString(res.getColumnIndex("inout"));

				// Only incoming rows with status "new" are marked read in the database; the loaded
				// map still holds "new" until the next reload.
				if (status.equals("new") && !inout.equals("out")) {

					dataBase.markMessageAsRead(res.getString(res.getColumnIndex("messageID")));
				}
			} while (res.moveToNext());
		}

		res.close();

		adapter.notifyDataSetChanged();

	    // Read after the marking above, so the badge already excludes the messages just shown.
	    Integer unreadMessages = dataBase.unreadMessages();
	    appBar.updateBadge(unreadMessages);

		// Scrolls to the last row, which is the newest message.
		list.setSelection(adapter.getCount() -1);



	}

	@Override
	public void onResume() {
		super.onResume();

		// Arguments are read on every resume. The message argument fills the field once; it is
		// then taken out, so a later resume (back from the image picker) keeps the typed text.
		Bundle extra = getArguments();
		// Arguments are read on every resume; the message argument is removed after reading, so
		// the typed text survives a return from the image picker.
		if (extra != null) {
			fromNumber  = extra.getString("fromNumber", "");
			fromName  = extra.getString("fromName", "");
			message  = extra.getString("message", "");
			extra.remove("message");
		}

		appBar = new UpdateActionBar(getActivity());
		appBar.hideMenu();
		appBar.setTitle(fromName);

		ShowMessages();
		// Runs after ShowMessages and only when a prefilled message was given.
		if (!message.isEmpty()) ((EditText) requireActivity().findViewById(R.id.editText1)).setText(message);

	}

	/**
	 * Returns false when there is no active network or it is not connected.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent intent)
	    {

        // Cancelled results are ignored entirely, including for other request codes.
        if(resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == PICK_IMAGE_ID) {



                // Named from the current time in milliseconds so each attachment gets its own file
                // in app storage.
                String photoFileName = System.currentTimeMillis() + ".png";

                // The picked bitmap is written as a PNG below and also shown, scaled to 250 by
                // 250, as a left-hand thumbnail in the input field.
                Bitmap bitmap = ImagePicker.getImageFromResult(mContext, resultCode, intent);


                // fullpath is set before the write, so it stays set even if the IOException branch
                // runs.
                fullpath = mContext.getFilesDir().toString() + "/" + photoFileName;
                try {
                    FileOutputStream out = new FileOutputStream(fullpath);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ((EditText) requireActivity().findViewById(R.id.editText1)).setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 250, 250, true)), null, null, null);
            } else {
                // Other request codes are passed to the superclass.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }

}
	 
	 

	/**
	 * Returns false at the first permission not granted, and true when all are granted or when
	 * context or permissions is null.
	 */
	private static boolean hasPermissions(Context context, String... permissions){
		if (context != null && permissions != null){
			for (String permission : permissions){
				if (ActivityCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED){
					return false;
				}
			}
		}
		return true;
	}
}
