/*
 * Gates the technician screens behind a dealer password. The screen takes its commissioning data
 * from the launching intent and watches the password field as it changes. When the text reaches
 * the required length (six characters for the Anywair variant, five otherwise), it is compared
 * with a string resource. A match records the reminder time and moves to the launch screen with
 * the same data; a mismatch clears the field. commissioningData builds that data from MasterStore
 * for ActivityMain to pass in.
 */
package com.renrilin.advantage.config;

import android.content.Context;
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
import com.renrilin.advantage.aircon.AirconFunctions;
import com.renrilin.advantage.aircon.ZoneHelper;
import com.renrilin.advantage.data.Aircon;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.data.SystemData;
import com.renrilin.advantage.data.Zone;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;

/**
 * Activity to prompt for the password entered by the dealer.
 */
public class ActivityTSPassword extends BaseConfigActivity implements
		TextView.OnEditorActionListener, TextWatcher {
	/**
	 * Static, so it is shared by every instance and holds whatever the most recent onCreate read.
	 * goToLaunch and the back button both read it.
	 */
	private static CommissioningData tsData; // data passed on via
	 // intent data

	private EditText passwordField;

	/**
	 * Treats a missing value as zero; for example, a null noOfZones becomes 0 zones wanted.
	 */
	private static int valueOf(Integer value) {
		return value != null ? value : 0;
	}

	/**
	 * The data the technician screens start from, as ActivityMain hands it to this screen: the
	 * selected aircon's zones, constants, grouping, dampers, sensors and activation state, the
	 * system's logo PIN and phone, and ActivityMain's developer and demo modes.
	 */
	public static CommissioningData commissioningData(Context context) {
		CommissioningData data = new CommissioningData();
		data.devMode = ActivityMain.developerMode.get();
		data.demoMode = ActivityMain.demoMode.get();
		// The store is read while holding the MasterStore class lock, the same lock
		// ActivityTSSender takes while it writes configuration.
		synchronized (MasterStore.class) {
			MasterStore store = MasterStore.getMasterStore();
			SystemData system = store.masterData.system;
			data.systemType = system.sysType != null ? system.sysType : "";
			data.systemRFID = AirconFunctions.getSystemRfid();
			data.dealerLogoNumber = system.logoPIN;
			data.dealerPhoneNumber = system.dealerPhoneNumber;
			data.showMeasuredTemp = Boolean.TRUE.equals(system.showMeasuredTemp);
			Aircon aircon = store.getSelectedAircon();
			// With no selected aircon, only the mode and system fields are filled, and the zone
			// arrays keep their defaults.
			if (aircon == null) return data;
			data.freshAirState = aircon.info.freshAirStatus;
			data.activationCodeStatus = aircon.info.activationCodeStatus;
			data.numZonesWanted = valueOf(aircon.info.noOfZones);
			data.numConstantZonesWanted = valueOf(aircon.info.noOfConstants);
			// Constant zone slots are indexed 1 to 3, so index 0 is never set here.
			data.constantZones[1] = valueOf(aircon.info.constant1);
			data.constantZones[2] = valueOf(aircon.info.constant2);
			data.constantZones[3] = valueOf(aircon.info.constant3);
			data.myZoneNumber = valueOf(aircon.info.myZone);
			// Zones are looked up by key for numbers 1 to 10. A missing zone map or zone leaves
			// that slot unset.
			for (int i = 1; i <= 10; i++) {
				Zone zone = aircon.zones != null ? aircon.zones.get(Zone.getZoneKey(i)) : null;
				if (zone == null) continue;
				data.zoneNames[i] = zone.name != null ? zone.name : "";
				data.zoneFollowing[i] = valueOf(zone.following);
				data.zoneSensorType[i] = valueOf(zone.type);
				data.rfStrength[i] = zone.rssi;
				data.zoneMinDamper[i] = valueOf(zone.minDamper);
				// A missing maximum damper defaults to 100, while a missing minimum defaults to 0
				// through valueOf.
				data.zoneMaxDamper[i] = zone.maxDamper != null ? zone.maxDamper : 100;
				// Only zones with a nonzero sensor type get a warning. The battery check comes
				// first, so it wins over the sensor error.
				if (valueOf(zone.type) != 0) {
					data.zoneSensorWarning[i] = context.getString(ZoneHelper.hasErrorB(i) ? R.string.tsCheckBatteryWarning
							: ZoneHelper.hasErrorA(i) ? R.string.tsSensorErrorLong : R.string.tsSensorOK);
				}
			}
		}
		return data;
	}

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
			// Demo mode is checked before developer mode, so only the demo flag is passed if both
			// apply.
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
		// The listeners and both buttons are wired only when the password field exists in the
		// layout.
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
		
		// Done only clears the field and consumes the action; the password is never checked here.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			passwordField.setText("");
			handled = true;
		}
		return handled;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Skips whole-text replacements of equal length. For example, setText on a 5-character
		// value reports start 0, before 5, count 5 and returns, so the setText below does not
		// re-enter the check.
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

		// Anywair needs six characters, every other variant five. Shorter or longer text is
		// ignored.
		if (AppUtils.isAnywair()) {
			if (current.length() == 6) {
				// make sure the cursor remains at the end of the field
				passwordField.setText(current);
				passwordField.requestFocus();
				passwordField.setSelection(6);

				// check if password is correct
				if (current.equals(getResources().getString(R.string.dealer_password))) {
					// The reminder time is updated before leaving for the launch screen.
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
					// Clearing gives a length of 0, so the check is not repeated.
					passwordField.setText("");
				}
			}
		}
	}
}
