/*
 * Walks the installer through choosing constant zones one slot at a time, using slots 1 to 3 of
 * constantZones in the shared commissioning data. constantZoneStep names the slot being edited; it
 * starts at slot 1 or at slot numConstantZonesWanted, depending on constantZonesLowestFirst. Each
 * zone button press stores that zone in the current slot. Next and Back move between slots, and
 * refreshButtons redraws which zone buttons show and which one is selected. After the last slot
 * the data goes to the sender, grouping or dealer PIN screen, depending on product and feature
 * checks.
 */
package com.renrilin.advantage.config;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.aircon.AirconFunctions;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

public class ActivityTSConstantZones extends BaseConfigActivity {

	private static final String TAG = "com.renrilin.advantage.config.ActivityTSConstantZones";

	/**
	 * Index into constantZones of the slot being edited. Like zoneData it is static, so it is
	 * shared by every instance of this screen.
	 */
	private static Integer constantZoneStep;
	private static CommissioningData zoneData;
	/**
	 * Indexed by zone number 1 to 10; index 0 is never filled.
	 */
	private final Button[] zoneButtons = new Button[11];
	private Button nextButton;

	/**
	 * On VAMS, hides zone buttons 1 and 2, which cannot be chosen there; an exception from a
	 * button lookup is printed and otherwise ignored. It runs after every redraw so that
	 * visibility changes made by refreshButtons or selectZone cannot bring those buttons back.
	 */
	private void hideRestrictedButtons() {
		for (int i = 1; i < 10; i++)
		{
			if(AppUtils.isVams() && i <= 2) {
				try {
					zoneButtons[i].setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows the VAMS constant-zone error message and description in a centred dialog. Touches
	 * outside the dialog do not close it; the OK button dismisses it.
	 */
	private void showClashDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.program_clash_dialog_layout);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		View buttonOK = dialog.findViewById(R.id.buttonOK);

		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
		TextView t = dialog.findViewById(R.id.Message);
		t.setText(getResources().getString(R.string.vams_error_constant));
		TextView t1 = dialog.findViewById(R.id.renameDescription);
		t1.setText(getResources().getString(R.string.vams_error_constant_desc));
		//Keep the activity's system UI visibility while the dialog is shown
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.getWindow().getDecorView().setSystemUiVisibility(
				getWindow().getDecorView().getSystemUiVisibility());
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	/**
	 * Sets the title to the instruction text followed by a space and the slot number, for example
	 * ending in " 2" while slot 2 is chosen.
	 */
	private void showInstruction(Integer thisConstantZone) {
		TextView title = findViewById(R.id.txtTSTitleString);

		title.setText(getString(R.string.tsConstantZonesInstructionString) + " "
				+ thisConstantZone.toString());
	}

	/**
	 * First shows the buttons for zones 1 to numZonesWanted and hides the rest. If the current
	 * slot is empty (0) or points past numZonesWanted, it is filled with the lowest zone that no
	 * slot holds; otherwise the slot's existing zone button is shown and selected. Each other
	 * slot's zone button is then hidden, so one zone cannot fill two slots.
	 */
	void refreshButtons() {
		Integer i, firstPossible;
		Boolean clash;

		for (i = 10; i >= 1; i--) {
			if (i > zoneData.numZonesWanted) {
				zoneButtons[i].setVisibility(View.INVISIBLE);
			} else {
				zoneButtons[i].setVisibility(View.VISIBLE);
			}
		}
		if (constantZoneStep == 1) {
			if ((zoneData.constantZones[1] == 0)
					|| (zoneData.constantZones[1] > zoneData.numZonesWanted)) {
				firstPossible = AppUtils.isVams() ? 3 : 1;
				clash = false;
				// clash becomes true once a free zone is assigned, which ends the search; if every
				// zone up to numZonesWanted is already held, the slot keeps its value. Example,
				// not on VAMS: slots 1 and 2 hold 1 and 3 and slot 3 is 0, so zone 1 is skipped
				// and zone 2 is picked.
				while ((!clash) && (firstPossible <= zoneData.numZonesWanted)) {
					if (!zoneData.constantZones[1].equals(firstPossible)
							&& !zoneData.constantZones[2].equals(firstPossible)
							&& !zoneData.constantZones[3].equals(firstPossible)) {
						clash = true;
						zoneData.constantZones[1] = firstPossible;
						zoneButtons[firstPossible].setSelected(true);
					}
					firstPossible++;
				}
			} else {
				zoneButtons[zoneData.constantZones[1]].setVisibility(View.VISIBLE);
				zoneButtons[zoneData.constantZones[1]].setSelected(true);
			}
		} else if (constantZoneStep == 2) {
			if ((zoneData.constantZones[2] == 0)
					|| (zoneData.constantZones[2] > zoneData.numZonesWanted)) {
				firstPossible = AppUtils.isVams() ? 3 : 1;
				clash = false;
				while ((!clash) && (firstPossible <= zoneData.numZonesWanted)) {
					if (!zoneData.constantZones[1].equals(firstPossible)
							&& !zoneData.constantZones[2].equals(firstPossible)
							&& !zoneData.constantZones[3].equals(firstPossible)) {
						clash = true;
						zoneData.constantZones[2] = firstPossible;
						zoneButtons[firstPossible].setSelected(true);
					}
					firstPossible++;
				}
			} else {
				zoneButtons[zoneData.constantZones[2]].setVisibility(View.VISIBLE);
				zoneButtons[zoneData.constantZones[2]].setSelected(true);
			}
		} else if (constantZoneStep == 3) {
			if ((zoneData.constantZones[3] == 0)
					|| (zoneData.constantZones[3] > zoneData.numZonesWanted)) {
				firstPossible = AppUtils.isVams() ? 3 : 1;
				clash = false;
				while ((!clash) && (firstPossible <= zoneData.numZonesWanted)) {
					if (!zoneData.constantZones[1].equals(firstPossible)
							&& !zoneData.constantZones[2].equals(firstPossible)
							&& !zoneData.constantZones[3].equals(firstPossible)) {
						clash = true;
						zoneData.constantZones[3] = firstPossible;
						zoneButtons[firstPossible].setSelected(true);
					}
					firstPossible++;
				}
			} else {
				zoneButtons[zoneData.constantZones[3]].setVisibility(View.VISIBLE);
				zoneButtons[zoneData.constantZones[3]].setSelected(true);
			}
		}
		for (i = 1; i <= 3; i++) {
			// A slot holding 0 is skipped, so only real zone buttons are hidden.
			if (!constantZoneStep.equals(i) && zoneData.constantZones[i] != 0) {
				zoneButtons[zoneData.constantZones[i]].setVisibility(View.INVISIBLE);
			}
		}
		hideRestrictedButtons();
			// On Anywair, Next reads SAVE on the final slot, because pressing it there sends the
			// data straight to the sender.
			if (AppUtils.isAnywair()){
				if (constantZoneStep >= zoneData.numConstantZonesWanted) {
					nextButton.setText("SAVE");
				} else {
					nextButton.setText("NEXT");
				}
			}
	}

	/**
	 * Clears the selection on all ten buttons and marks the pressed one. If the slot's previous
	 * zone differs from the new choice and is within numZonesWanted, its button is made visible
	 * again. onClick writes the slot value itself after this returns.
	 */
	void selectZone(Integer oldZone, Integer buttonPressed) {
		int i;
		for (i = 1; i <= 10; i++) {
			zoneButtons[i].setSelected(false);
		}
		if ((oldZone != 0) && !oldZone.equals(buttonPressed)) {
			if (oldZone <= zoneData.numZonesWanted) {
				zoneButtons[oldZone].setVisibility(View.VISIBLE);
			}
		}
		zoneButtons[buttonPressed].setSelected(true);
		hideRestrictedButtons();
	}

	@Override
	public void onClick(View view) {
		// Read before the switch so that selectZone sees the slot's value from before this press.
		Integer oldZone = zoneData.constantZones[constantZoneStep];

		switch (view.getId()) {
			case R.id.button1Zone:
				selectZone(oldZone, 1);
				zoneData.constantZones[constantZoneStep] = 1;
				break;
			case R.id.button2Zones:
				selectZone(oldZone, 2);
				zoneData.constantZones[constantZoneStep] = 2;
				break;
			case R.id.button3Zones:
				selectZone(oldZone, 3);
				zoneData.constantZones[constantZoneStep] = 3;
				break;
			case R.id.button4Zones:
				selectZone(oldZone, 4);
				zoneData.constantZones[constantZoneStep] = 4;
				break;
			case R.id.button5Zones:
				selectZone(oldZone, 5);
				zoneData.constantZones[constantZoneStep] = 5;
				break;
			case R.id.button6Zones:
				selectZone(oldZone, 6);
				zoneData.constantZones[constantZoneStep] = 6;
				break;
			case R.id.button7Zones:
				selectZone(oldZone, 7);
				zoneData.constantZones[constantZoneStep] = 7;
				break;
			case R.id.button8Zones:
				selectZone(oldZone, 8);
				zoneData.constantZones[constantZoneStep] = 8;
				break;
			case R.id.button9Zones:
				selectZone(oldZone, 9);
				zoneData.constantZones[constantZoneStep] = 9;
				break;
			case R.id.button10Zones:
				selectZone(oldZone, 10);
				zoneData.constantZones[constantZoneStep] = 10;
				break;
			case R.id.buttonBack:
				// From the first slot, Back leaves for ActivityTSNumConstants with the data; from
				// any later slot it steps back one slot and redraws.
				if (constantZoneStep == 1) {
					navigateTo(ActivityTSNumConstants.class, zoneData);
				} else {
					constantZoneStep--;
					showInstruction(constantZoneStep);
					refreshButtons();
				}
				break;
			case R.id.buttonDoneNext:
				if (AppUtils.isVams()) {
					// On VAMS, zones 1 and 2 cannot be constant, and a slot left empty has no other
					// zone free. The dialog is shown and the step does not advance.
					if (zoneButtons[1].isSelected() || zoneButtons[2].isSelected()
							|| zoneData.constantZones[constantZoneStep] == 0) {
						showClashDialog();
						return;
					}
				}
				// At or past the last wanted slot the wizard moves on. Anywair tags the data as a
				// wizard operation and sends it. Other builds go to zone grouping when that
				// feature and the sales demo flag are both on, and to the dealer PIN screen
				// otherwise.
				if (constantZoneStep >= zoneData.numConstantZonesWanted) {

					if (AppUtils.isAnywair()){
						zoneData.operationType = CommissioningData.OperationType.TS_WIZARD;
						navigateTo(ActivityTSSender.class, zoneData);
					}else {
						if (AppUtils.isFeatureEnabled(AppUtils.Feature.ZONE_GROUPING) && AirconFunctions.isSalesDemoFlag()) {
							navigateTo(ActivityTSGroupingZonesMain.class, zoneData);
						} else {
							navigateTo(ActivityTSDealerPIN.class, zoneData);
						}
					}
				} else {
					// The chosen zone's button is hidden before advancing so the next slot cannot
					// pick it; refreshButtons then auto-fills the next slot if it is empty.
					zoneButtons[zoneData.constantZones[constantZoneStep]].setVisibility(View.INVISIBLE);
					constantZoneStep++;
					showInstruction(constantZoneStep);
					refreshButtons();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Integer i;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tsconstant_zones);

		zoneData = getIntent().getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

		zoneButtons[1] = findViewById(R.id.button1Zone);
		zoneButtons[2] = findViewById(R.id.button2Zones);
		zoneButtons[3] = findViewById(R.id.button3Zones);
		zoneButtons[4] = findViewById(R.id.button4Zones);
		zoneButtons[5] = findViewById(R.id.button5Zones);
		zoneButtons[6] = findViewById(R.id.button6Zones);
		zoneButtons[7] = findViewById(R.id.button7Zones);
		zoneButtons[8] = findViewById(R.id.button8Zones);
		zoneButtons[9] = findViewById(R.id.button9Zones);
		zoneButtons[10] = findViewById(R.id.button10Zones);

		for (i = 1; i <= 10; i++) {
			zoneButtons[i].setOnClickListener(this);
		}

		final Button backButton = findViewById(R.id.buttonBack);
		backButton.setOnClickListener(this);
		nextButton = findViewById(R.id.buttonDoneNext);
		nextButton.setOnClickListener(this);

		if (zoneData.constantZonesLowestFirst)
			constantZoneStep = 1;
		else
			constantZoneStep = zoneData.numConstantZonesWanted;

		// Labels each wanted zone's button with its number, a full stop, a line break and the zone
		// name.
		for (i = 1; i <= zoneData.numZonesWanted; i++) {
			zoneButtons[i].setText(i + ".\n" + zoneData.zoneNames[i]);
		}

		showInstruction(constantZoneStep);
		refreshButtons();
	}
}
