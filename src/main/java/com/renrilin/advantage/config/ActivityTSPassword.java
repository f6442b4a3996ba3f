package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

/**
 * Activity to prompt for the password entered by the dealer.
 */
public class ActivityTSPassword extends BaseConfigActivity implements
		TextView.OnEditorActionListener, TextWatcher {
	private static CommissioningData tsData; // data passed on via
	 // intent data

	private EditText passwordField;

	private void goToLaunch() {
		navigateTo(ActivityTSLaunch.class, tsData);
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
		
	}

	@Override
	public void onClick(View c) {
		switch (c.getId()) {
		case R.id.buttonBack:
			passwordField.setText("");
			Intent intent = new Intent(this, ActivityMain.class);
			if (AppUtils.isDemo()) {
				intent.putExtra("DEMO_MODE", "true");
			} else if (tsData.devMode) {
				intent.putExtra("DEVELOPER_MODE", "true");
			}
			startActivity(intent);
			finish();
			break;
		case R.id.buttonClear:
			passwordField.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tspassword);

		// look at the intent bundle and see if there are any incoming parameters
		Intent intent = getIntent();
		tsData = intent
				.getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

		// setup fields
		passwordField = (EditText) findViewById(R.id.dealerPassword);
		if (passwordField != null) {
			passwordField.setFocusable(true);
			passwordField.setFocusableInTouchMode(true);
			passwordField.requestFocus();
			
			passwordField.setOnEditorActionListener(this);
			passwordField.addTextChangedListener(this);

			Button backButton = (Button) findViewById(R.id.buttonBack);
			backButton.setOnClickListener(this);

			Button clearButton = (Button) findViewById(R.id.buttonClear);
			clearButton.setOnClickListener(this);
		}
		Button btnBack = (Button) findViewById(R.id.btnBack);
		if (btnBack != null){
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			passwordField.setText("");
			handled = true;
		}
		return handled;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if ((start == 0) && (before == count)) {
			return;
		}

		Editable etext = passwordField.getText();
		String current = null;
		if (etext != null) {
			current = etext.toString();
		} else {
			current = "";
		}

		if (AppUtils.isAnywair()) {
			if (current.length() == 6) {
				// make sure the cursor remains at the end of the field
				passwordField.setText(current);
				passwordField.requestFocus();
				passwordField.setSelection(6);

				// check if password is correct
				if (current.equals(getResources().getString(R.string.dealer_password))) {
					AppUtils.updateReminderTime(this);
					goToLaunch();
				} else {
					passwordField.setText("");
				}
			}
		} else {
			if (current.length() == 5) {
				// make sure the cursor remains at the end of the field
				passwordField.setText(current);
				passwordField.requestFocus();
				passwordField.setSelection(5);

				// check if password is correct
				if (current.equals(getResources().getString(R.string.dealer_password))) {
					AppUtils.updateReminderTime(this);
					goToLaunch();
				} else {
					passwordField.setText("");
				}
			}
		}
	}
}
