/*
 * Lets the installer set the date and time held in the commissioning data during the wizard.
 * onCreate fills the date and time pickers from the data passed in the intent. Next reads the
 * pickers back, works out the weekday, stores everything in that data and launches the sender with
 * a wizard operation type. Back returns to ActivityTSDealerPhone. The data object sits in a static
 * field shared by every instance.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.renrilin.advantage.AdvantageActivity;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

import org.koin.java.KoinJavaComponent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityTSDate extends AdvantageActivity implements View.OnClickListener {

	private DatePicker datePicker;
	private TimePicker timePicker;
	private Boolean ready;
	private static CommissioningData wizardData;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonBack:
			BaseConfigActivity.launchActivity(this, ActivityTSDealerPhone.class, wizardData);
			break;
		case R.id.buttonDoneNext:
			Integer year = datePicker.getYear();
			Integer month = datePicker.getMonth();
			Integer day = datePicker.getDayOfMonth();
			Integer hours = timePicker.getCurrentHour();
			Integer minutes = timePicker.getCurrentMinute();
			// The Calendar keeps the current time of day, but only the date part matters for the
			// weekday lookup.
			Calendar cal = Calendar.getInstance();
			cal.set(year, month, day);
			Date date = cal.getTime();
			// The English locale gives fixed three-letter names, so the switch below matches
			// whatever the device language. A Saturday gives "Sat" and dateDOW 6, and "Sun" falls
			// through to the default 7.
			String dayOfWeek = new SimpleDateFormat("EEE", Locale.ENGLISH).format(date);
			// Monday is 1, Sunday is 7
			switch (dayOfWeek) {
			case "Mon":
				wizardData.dateDOW = 1;
				break;
			case "Tue":
				wizardData.dateDOW = 2;
				break;
			case "Wed":
				wizardData.dateDOW = 3;
				break;
			case "Thu":
				wizardData.dateDOW = 4;
				break;
			case "Fri":
				wizardData.dateDOW = 5;
				break;
			case "Sat":
				wizardData.dateDOW = 6;
				break;
			default:
				wizardData.dateDOW = 7;
				break;
			}
			wizardData.dateYear = year;
			// DatePicker months run from 0 to 11, so January is stored as 1.
			wizardData.dateMonth = month + 1;
			wizardData.dateDay = day;
			wizardData.hours = hours;
			wizardData.minutes = minutes;
			wizardData.operationType = CommissioningData.OperationType.TS_WIZARD;
			BaseConfigActivity.launchActivity(this, ActivityTSSender.class, wizardData);

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tsdate);

		wizardData = getIntent().getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

		datePicker = findViewById(R.id.tsDatePicker);
		// Keeps the picker's child fields from taking focus.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		// The stored month is 1-based and the picker's is 0-based, so one is subtracted.
		datePicker.updateDate(wizardData.dateYear, wizardData.dateMonth - 1, wizardData.dateDay);

		timePicker = findViewById(R.id.tsTimePicker);
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setCurrentHour(wizardData.hours);
		timePicker.setCurrentMinute(wizardData.minutes);

		findViewById(R.id.buttonBack).setOnClickListener(this);
		findViewById(R.id.buttonDoneNext).setOnClickListener(this);

		updateDisplay();

		// Asks the Koin-provided HardwareDetector whether the service is running and calls
		// handleMissingService when it is not.
		if (!KoinJavaComponent.<HardwareDetector>get(HardwareDetector.class).isServiceRunning())
			handleMissingService();
		ready = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		releasePickers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resetState();
		updateDisplay();
	}

	public void resetState() {
		
	}
}
