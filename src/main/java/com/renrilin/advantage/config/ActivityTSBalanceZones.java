/*
 * Lets the installer step through zones and adjust each zone's minimum and maximum damper
 * percentage in steps of 5, then hands the edited commissioning data to the sender screen.
 * onCreate loads the data from the launching intent and draws the first zone. Every button press
 * goes through onClick, which acts on the zone last drawn by showZone. The data object and the
 * selected zone are held in static fields, so all instances of this screen share them, and edits
 * are made in place on that object.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

public class ActivityTSBalanceZones extends BaseConfigActivity {
	/**
	 * Amount, in percent points, that each min or max press moves a damper value. It is also the
	 * gap that max minus min must exceed before lessMax or moreMin will step.
	 */
	private final static int damperStep = 5;
	/**
	 * Ceiling for the max damper value; moreMax only steps when the max is at most 95.
	 */
	private final static int maxPercent = 100;
	
	private TextView zoneNameText;
	private TextView minText;
	private TextView maxText;
	/**
	 * Zone number currently on screen. Only showZone sets it, so every button handler relies on
	 * showZone having already run in onCreate.
	 */
	private static Integer selectedZone;
	private static CommissioningData balanceData;
	private Button doneButton;

	/**
	 * Lowers the max by 5 only while it exceeds the min by more than 5. For example, min 20 and
	 * max 30 gives a max of 25; a further press is refused because 25 - 20 = 5 is not greater than
	 * 5. The display is redrawn only when a change is made.
	 */
	private void lessMax(Integer zone) {
		if (balanceData.zoneMaxDamper[zone] - balanceData.zoneMinDamper[zone] > damperStep) {
			balanceData.zoneMaxDamper[zone] -= damperStep;
			showZone(zone);
		}			
	}
	
	/**
	 * Lowers the min by 5 only when it is at least 5, so it never goes below 0: a min of 5 becomes
	 * 0, and a min of 0 is left as is.
	 */
	private void lessMin(Integer zone) {
		if (balanceData.zoneMinDamper[zone] >= damperStep) {
			balanceData.zoneMinDamper[zone] -= damperStep;
			showZone(zone);
		}			
	}

	/**
	 * Redraws the three text views for the given zone, with each label at 20 dp and each value at
	 * 35 dp, then records the zone as selected. The name and damper arrays are indexed by zone
	 * number. On VAMS the "Zone n" header line is empty, so only the zone name shows.
	 */
	private void showZone(Integer zone) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		SpannableString ss1 = new SpannableString(AppUtils.isVams() ? "" : "Zone " + zone + "\n");
		ss1.setSpan(new android.text.style.AbsoluteSizeSpan(20, true), 0, ss1.length(), 0);
		ssb.append(ss1);
		SpannableString ss2 = new SpannableString(balanceData.zoneNames[zone]);
		ss2.setSpan(new android.text.style.AbsoluteSizeSpan(35, true), 0, ss2.length(), 0);
		ssb.append(ss2);
		zoneNameText.setText(ssb, TextView.BufferType.SPANNABLE);
		
		ssb = new SpannableStringBuilder();
		SpannableString ss3 = new SpannableString("Min ");
		ss3.setSpan(new android.text.style.AbsoluteSizeSpan(20, true), 0, ss3.length(), 0);
		ssb.append(ss3);
		SpannableString ss4 = new SpannableString(balanceData.zoneMinDamper[zone] + " %");
		ss4.setSpan(new android.text.style.AbsoluteSizeSpan(35, true), 0, ss4.length(), 0);
		ssb.append(ss4);
		minText.setText(ssb);
		
		ssb = new SpannableStringBuilder();
		SpannableString ss5 = new SpannableString("Max ");
		ss5.setSpan(new android.text.style.AbsoluteSizeSpan(20, true), 0, ss5.length(), 0);
		ssb.append(ss5);
		SpannableString ss6 = new SpannableString(balanceData.zoneMaxDamper[zone] + " %");
		ss6.setSpan(new android.text.style.AbsoluteSizeSpan(35, true), 0, ss6.length(), 0);
		ssb.append(ss6);
		maxText.setText(ssb);
		
		selectedZone = zone;
	}

	/**
	 * Raises the max by 5 only when it is at most 95, so 95 becomes 100 and 100 stays put.
	 */
	private void moreMax(Integer zone) {
		if (balanceData.zoneMaxDamper[zone] <= maxPercent - damperStep) {
			balanceData.zoneMaxDamper[zone] += damperStep;
			showZone(zone);
		}			
	}
	
	/**
	 * Raises the min under the same gap rule as lessMax, so the min stays below the max. For
	 * example, min 20 and max 30 becomes min 25, and a further press stops there.
	 */
	private void moreMin(Integer zone) {
		if (balanceData.zoneMaxDamper[zone] - balanceData.zoneMinDamper[zone] > damperStep)	{
			balanceData.zoneMinDamper[zone] += damperStep;
			showZone(zone);
		}			
	}

	/**
	 * Moves forward one zone and wraps after numZonesWanted back to the first zone, which is 3 on
	 * VAMS and 1 otherwise. With 6 zones, zone 6 goes to 1, or to 3 on VAMS.
	 */
	private void nextZone(Integer zone) {
		if (zone < balanceData.numZonesWanted)
			showZone(zone + 1);
		else if (AppUtils.isVams())
			showZone(3);
		else
			showZone(1);
	}

	/**
	 * Moves back one zone and wraps from the first zone (3 on VAMS, 1 otherwise) to
	 * numZonesWanted.
	 */
	private void previousZone(Integer zone) {
		if (AppUtils.isVams()) {
			if (zone > 3)
				showZone(zone - 1);
			else
				showZone(balanceData.numZonesWanted);
		} else {
			if (zone > 1)
				showZone(zone - 1);
			else
				showZone(balanceData.numZonesWanted);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonNextZone:
			nextZone(selectedZone);
			break;
		case R.id.buttonPreviousZone:
			previousZone(selectedZone);
			break;
		case R.id.buttonBack:
			navigateTo(ActivityTSAdvancedMenu.class, balanceData);
			break;
		case R.id.buttonMoreMin:
			moreMin(selectedZone);
			break;
		case R.id.buttonLessMin:
			lessMin(selectedZone);
			break;		
		case R.id.buttonMoreMax:
			moreMax(selectedZone);
			break;
		case R.id.buttonLessMax:
			lessMax(selectedZone);
			break;		
		// The button label changes first, and the data is tagged as a zone balancing operation
		// before it is passed to the sender screen.
		case R.id.buttonDoneNext:
			doneButton.setText("SAVING");
			balanceData.operationType = CommissioningData.OperationType.TS_ZONE_BALANCING;
			navigateTo(ActivityTSSender.class, balanceData);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		setContentView(R.layout.tsbalance_zones);

		balanceData = getIntent().getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);
		
		final Button nextButton = findViewById(R.id.buttonNextZone);
		nextButton.setOnClickListener(this);

		final Button prevButton = findViewById(R.id.buttonPreviousZone);
		prevButton.setOnClickListener(this);

		final Button moreMinButton = findViewById(R.id.buttonMoreMin);
		moreMinButton.setOnClickListener(this);

		final Button lessMinButton = findViewById(R.id.buttonLessMin);
		lessMinButton.setOnClickListener(this);

		final Button moreMaxButton = findViewById(R.id.buttonMoreMax);
		moreMaxButton.setOnClickListener(this);

		final Button lessMaxButton = findViewById(R.id.buttonLessMax);
		lessMaxButton.setOnClickListener(this);

		final Button backButton = findViewById(R.id.buttonBack);
		backButton.setOnClickListener(this);

		doneButton = findViewById(R.id.buttonDoneNext);
		doneButton.setOnClickListener(this);
		
		zoneNameText = findViewById(R.id.tvZoneName);
		minText = findViewById(R.id.tvMinDamper);
		maxText = findViewById(R.id.tvMaxDamper);
		// VAMS starts at zone 3, which matches the lower bound used by the wrap-around in nextZone
		// and previousZone.
		if (AppUtils.isVams())
			showZone(3);
		else
			showZone(1);
	}

}
