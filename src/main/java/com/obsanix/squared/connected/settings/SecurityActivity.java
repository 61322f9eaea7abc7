/*
 * Lets the user choose one unlock method (a pin, a fingerprint or a face), kept as a single value
 * through DataBaseManager. CheckPin returns "finger", "face", an empty string for no lock, and any
 * other value is treated as a pin. Each card's click handler either offers to set its method,
 * replacing whatever is stored, or removes that method when it is the stored one. updateButtons
 * then relabels the three cards from the stored value and hides cards the device cannot support.
 * onResume fetches the database before any click can be handled and refreshes the labels,
 * including when PinCodeActivity returns.
 */
package com.obsanix.squared.connected.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.DataBaseManager;

public class SecurityActivity extends AppCompatActivity {

	private DataBaseManager dataBase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_layout);


		CardView pin = findViewById(R.id.pin_cardView);
		pin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPinCode();
			}
		});
		CardView finger = findViewById(R.id.finger_cardView);
		finger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFinger();
			}
		});
		CardView face = findViewById(R.id.face_cardView);
		face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFace();
			}
		});
	}

	// Enables face unlock, in place of any other lock once confirmed, or removes it when it is set
	private void doFace() {
        // Only a stored face lock leads to the removal branch. With a pin or fingerprint set, YES
        // replaces that lock, as only one is stored.
        if (!dataBase.CheckPin().equals("face")) {
            // show() returns at once, so updateButtons at the end of this method runs before the
            // user answers; the YES handler therefore sets the face label itself.
            ContextThemeWrapper cw = new ContextThemeWrapper(SecurityActivity.this, R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(cw);
            builder.setTitle("Face Recognition");
            builder.setMessage("Do you want to use a registered face to unlock?");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String ID = dataBase.getCurrentID();
                    dataBase.SetPin(ID, "face");
                    TextView off = findViewById(R.id.textView3);
                    // textView3 is the face card's label; remove_rec now offers removal because
                    // "face" is stored.
                    off.setText(R.string.remove_rec);
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        else {
            // The face lock is removed before the dialog appears; OK only resets the label, so
            // closing the dialog another way still leaves the lock removed.
            dataBase.removePinCode();
            ContextThemeWrapper cw = new ContextThemeWrapper(SecurityActivity.this, R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(cw);
            builder.setTitle("PINCODE");
            builder.setMessage("Your face recognition has been removed.");
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TextView off = findViewById(R.id.textView3);
                    off.setText(R.string.face_txt);
                }
            });
            builder.show();
        }

        // Relabels from the stored value straight away; after YES, the handler's own setText runs
        // later and sets the face label again.
        updateButtons();
    }

	// Enables fingerprint unlock, in place of any other lock once confirmed, or removes it when it
	// is set
	private void doFinger() {
		// Same rule as doFace: only a stored fingerprint lock is removed.
		if (!dataBase.CheckPin().equals("finger")) {
			// Same flow as doFace, with "finger" as the stored value and textView1 as the
			// fingerprint card's label.
			ContextThemeWrapper cw = new ContextThemeWrapper(SecurityActivity.this, R.style.AppTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(cw);
			builder.setTitle("Fingerprint");
			builder.setMessage("Do you want to use a registered fingerprint to unlock?");
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String ID = dataBase.getCurrentID();
					dataBase.SetPin(ID, "finger");
					TextView off = findViewById(R.id.textView1);
					off.setText(R.string.finger_txt_remove);
				}
			});
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else {
			// As in doFace, the fingerprint lock is removed at once and the dialog only reports
			// it.
			dataBase.removePinCode();
			ContextThemeWrapper cw = new ContextThemeWrapper(SecurityActivity.this, R.style.AppTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(cw);
			builder.setTitle("PINCODE");
			builder.setMessage("Your fingerprint has been removed.");
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					TextView off = findViewById(R.id.textView1);
					off.setText(R.string.finger_txt);
				}
			});
			builder.show();
		}

		updateButtons();
	}

	/**
	 * With no pin, the pin is set in PinCodeActivity, in place of a fingerprint or face lock. The
	 * labels catch up in onResume when this screen returns.
	 */
	private void doPinCode() {
		// CheckPin is read once here. With "finger" stored, a tap opens PinCodeActivity; with a
		// pin such as "4821" stored, the tap removes the pin.
		String lock = dataBase.CheckPin();
		if (lock.isEmpty() || lock.equals("finger") || lock.equals("face"))
		{
			// startActivity returns immediately; PinCodeActivity stores the new pin later, on its
			// own screen.
			startActivity(new Intent(this, PinCodeActivity.class));
		}
		else {
			// The pin is removed before the dialog shows; OK only resets the pin label.
			dataBase.removePinCode();
			ContextThemeWrapper cw = new ContextThemeWrapper(SecurityActivity.this, R.style.AppTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(cw);
			builder.setTitle("PINCODE");
			builder.setMessage("Your pincode has been removed.");
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					TextView off = findViewById(R.id.textView);
					off.setText(R.string.pin_txt);
				}
			});
			builder.show();
		}
		updateButtons();
	}


	// Updates the labels for the stored lock type and hides options the device does not support
	public void updateButtons() {
		// Called after every card action and from onResume. It reads the stored value once and
		// sets all three labels from it, so the labels match the database.
		String PinStatus = dataBase.CheckPin();
		TextView txt1 = findViewById(R.id.textView);
		TextView txt2 = findViewById(R.id.textView1);
		TextView txt3 = findViewById(R.id.textView3);

		// Each case sets all three labels, and at most one offers removal: the fingerprint label
		// for "finger", the face label for "face", and the pin label for any other non-empty
		// value.
		switch(PinStatus) {
			case "finger":
				txt1.setText(R.string.pin_txt);
				txt2.setText(R.string.finger_txt_remove);
				txt3.setText(R.string.face_txt);
				break;
			case "face":
				txt1.setText(R.string.pin_txt);
				txt2.setText(R.string.finger_txt);
				txt3.setText(R.string.remove_rec);
				break;
			// An empty value means no lock is stored, so every label offers setup.
			case "":
				txt1.setText(R.string.pin_txt);
				txt2.setText(R.string.finger_txt);
				txt3.setText(R.string.face_txt);
				break;
			// Any value other than "finger", "face" or "" is a stored pin.
			default:
				txt1.setText(R.string.pin_remove_txt);
				txt2.setText(R.string.finger_txt);
				txt3.setText(R.string.face_txt);
				break;
		}

		// FingerprintManager exists from API 23 (M); on older versions this check is skipped and
		// the fingerprint card stays as laid out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(
					Context.FINGERPRINT_SERVICE);
			// The card is hidden when there is no fingerprint service or sensor, or no fingerprint
			// is enrolled. Cards are only ever hidden here, never shown again.
			if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
				CardView finger = findViewById(R.id.finger_cardView);
				finger.setVisibility(View.GONE);
			} else if (!fingerprintManager.hasEnrolledFingerprints()) {
				CardView finger = findViewById(R.id.finger_cardView);
				finger.setVisibility(View.GONE);
			}
		}

		PackageManager packageManager = getPackageManager();
		// FEATURE_FACE reports whether the device declares face authentication hardware; without
		// it the face card is hidden.
		boolean faceDetection = packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
		if (!faceDetection)
		{
			CardView face = findViewById(R.id.face_cardView);
			face.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The handle is fetched here rather than in onCreate; onResume runs before any click, so
		// every do* method sees it set.
		dataBase = DataBaseManager.getInstance(this);
		updateButtons();
	}
}
