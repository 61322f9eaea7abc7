/*
 * Collects a four-character pin twice through one text field and, when both entries agree, stores
 * it for the current ID through DataBaseManager and closes the screen. pin_added marks whether the
 * first entry is held in current_pin, and a mismatch clears both and restarts from the first
 * entry. The database handle comes from onResume, which runs before any typed text can reach
 * SetPin.
 */
package com.obsanix.squared.connected.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.DataBaseManager;

public class PinCodeActivity extends AppCompatActivity {

	private DataBaseManager dataBase;
	private boolean pin_added = false;
	private String current_pin = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pincode_layout);

		EditText pincode = findViewById(R.id.editText1);
		pincode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			// The pin is entered twice; it is stored only when both entries match
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// The check fires only when the length is exactly four: typing 1, 2, 3 does
				// nothing, and the fourth key triggers it.
				if (charSequence.length() == 4) {
					if (!pin_added) {
						pin_added = true;
						current_pin = pincode.getText().toString();
						// Clearing the field calls onTextChanged again with length 0, which the
						// length check ignores, so the reset does not count as an entry.
						pincode.setText("");
						TextView addtxt = findViewById(R.id.textView1);
						addtxt.setText("Please re-enter your pincode");
					} else {
						if (pincode.getText().toString().equals(current_pin)) {
							SetPin(current_pin);
						} else {
							pin_added = false;
							TextView addtxt = findViewById(R.id.textView1);
							addtxt.setText("Pincode did not match.  Try again");
							current_pin = "";
							pincode.setText("");
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
	}

	private void SetPin(String pin) {
		String ID = dataBase.getCurrentID();
		dataBase.SetPin(ID, pin);
		// The screen closes only after the pin is stored; on a mismatch it stays open for another
		// try.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		dataBase = DataBaseManager.getInstance(getApplicationContext());
	}

}
