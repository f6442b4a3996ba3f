/*
 * Shows one button per zone whose text gives that zone's sensor status, plus an image picked by
 * the system RF id, and keeps both current while the screen is in the foreground. onCreate fills
 * the buttons from the warning texts in the commissioning parcel, showing only zones whose warning
 * is not empty. Between onResume and onPause a local broadcast receiver listens for zone and
 * system update actions. It calls refreshZone or refreshSystemId, which rebuild the display from
 * ZoneHelper and AirconFunctions data rather than from the parcel. setZoneText is the single place
 * that formats a button's text.
 */
package com.renrilin.advantage.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AdvantageActivity;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.aircon.AirconFunctions;
import com.renrilin.advantage.aircon.ZoneHelper;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger;

import java.lang.ref.WeakReference;

/** ActivityTSTemperatureSensors This activity displays the measured temperatures (or error messages)
 * of temperature sensors. This allows the temperature sensors to be verified as operational or any
 * faults detected.
 *
 */
public class ActivityTSTemperatureSensors extends AdvantageActivity implements View.OnClickListener {
    /**
     * Tag for this screen's log lines; the receiver's update messages log under their own tag
     * instead.
     */
    private static final String logTag = "ActivityTSTemperatureSensors";
    /* Commissioning data as supplied or entered by the user   */
    private static CommissioningData commissioningData = null;
    /* System reference ID for the system sensor   */
    private Integer systemRfid;
    /**
     * Indexed by zone number, so zoneButtons[n] is zone n. The receiver only passes zone numbers 1
     * to 10 to refreshZone, matching the filled slots.
     */
    private final Button[] zoneButtons = new Button[11];              /* Index 0 unused, up to 10 Zones */
    private ImageView systemIdImage;                       /* Image of the system remote ref*/
    /** Broadcast receiver to update temp sensor information when the underlying data changes */
    private final SensorDataReceiver sensorReceiver = new SensorDataReceiver(this);

    /** Broadcast receiver to update temp sensors when the underlying data changes. */
    private static class SensorDataReceiver extends BroadcastReceiver {
        /**
         * The static receiver holds the activity only weakly, so a registered receiver does not
         * keep a destroyed activity alive; once it has been collected, onReceive returns without
         * doing anything.
         */
        private final WeakReference<ActivityTSTemperatureSensors> activityRef;

        SensorDataReceiver(ActivityTSTemperatureSensors activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityTSTemperatureSensors activity = activityRef.get();
            if (activity == null) return;
            String intentAction = intent.getAction();
            if (intentAction != null) {
                switch (intentAction) {
                    case "com.renrilin.advantage.zoneDataUpdate":
                        Log.d("zoneDataUpdate","zoneData changed - updating");
                        // A missing zoneNumber extra gives 0, which fails the 1 to 10 range test,
                        // so no zone is refreshed and no empty array slot is used.
                        int zoneId = intent.getIntExtra("zoneNumber", 0);
                        if (zoneId>0 & zoneId <= 10) activity.refreshZone(zoneId);

                        break;
                    case "com.renrilin.advantage.systemDataUpdate":
                        Log.d("zoneDataUpdate","systemData changed - updating");
                        activity.refreshSystemId();
                        break;
                }
            } else {
                Log.d(logTag,"Warning null intent.getAction");
            }
        }
    }

    /**
     * Called only when AppUtils.isVams() is true. Names equal to "zone-1" or "zone0", compared
     * trimmed and ignoring case, become the two sensor labels from string resources; any other
     * name is returned as given.
     */
    private String zoneDisplayName(String name) {
        String displayName = name;
        if (name.trim().equalsIgnoreCase("zone-1")) {
            displayName = this.getString(R.string.advanced_temp_sensor_ras_label);
        } else if (name.trim().equalsIgnoreCase("zone0")) {
            displayName = this.getString(R.string.advanced_temp_sensor_sas_label);
        }
        return displayName;
    }

    /**
     * Makes button i visible and gives it a two-line spanned text: a name line and a status line.
     * Sizes are in dip because the spans are built with dip set to true.
     */
    private void setZoneText(int i, String name, String message, Integer rfStrength) {
        zoneButtons[i].setVisibility(View.VISIBLE);
        final SpannableStringBuilder text = new SpannableStringBuilder();
        int italicsSize = 15;
        int zoneSize = 25;
        int messageSize = 25;
        // When AppUtils.isVams() is false the name is prefixed with the zone number, so zone 3
        // named Lounge reads "3 : Lounge".
        SpannableString zoneText = new SpannableString(AppUtils.isVams() ? zoneDisplayName(name) : i + " : " + name);
        // In developer mode the name line is drawn smaller (15 instead of 25) to leave room for
        // the RF strength that follows it.
        if (commissioningData.devMode) {
            zoneText.setSpan(new AbsoluteSizeSpan(italicsSize, true), 0, zoneText.length(), 0);
        } else  zoneText.setSpan(new AbsoluteSizeSpan(zoneSize, true), 0, zoneText.length(), 0);
        text.append(zoneText);

        if (commissioningData.devMode){
            SpannableString rfdisplay = new SpannableString(" [RF: " + rfStrength + "]");
            rfdisplay.setSpan(new AbsoluteSizeSpan(italicsSize, true), 0, rfdisplay.length(), 0);
            text.append(rfdisplay);
        }
        text.append("\n");

        SpannableString messageText = new SpannableString(message );
        // For example, "Sensor OK, Motion detected" has 26 characters, so it is drawn at 22 rather
        // than 25.
        if (message.length() > 20) {
            messageText.setSpan(new AbsoluteSizeSpan(22, true), 0, messageText.length(), 0);
        } else {
            messageText.setSpan(new AbsoluteSizeSpan(messageSize, true), 0, messageText.length(), 0);
        }
        // The colour test is a plain substring match, so any message containing "OK" anywhere is
        // green and every other message is orange.
        if (message.contains("OK")){
            messageText.setSpan(new ForegroundColorSpan(0xFF00FF00), 0, messageText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    // Green text OK
        } else {
            messageText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFff6600")), 0, messageText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  // Orange text ERROR
        }
        text.append(messageText);
        zoneButtons[i].setText(text, TextView.BufferType.SPANNABLE);
    }

    /**  Override to handle button clicks */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonBack) {
            // launchActivity reopens the advanced menu with FLAG_ACTIVITY_CLEAR_TOP, passes the
            // same parcel back and finishes this screen.
            BaseConfigActivity.launchActivity(this, ActivityTSAdvancedMenu.class, commissioningData);
        }
    }

    /**
     * Sets up the zone buttons and the system ID image from the supplied commissioning data.
     *
     * @param savedInstanceState is the current activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tstemperature_sensors);
        Button background = this.findViewById(R.id.buttonBack);
        background.setOnClickListener(this);
        zoneButtons[1] = this.findViewById(R.id.button1Zone);
        zoneButtons[2] = this.findViewById(R.id.button2Zones);
        zoneButtons[3] = this.findViewById(R.id.button3Zones);
        zoneButtons[4] = this.findViewById(R.id.button4Zones);
        zoneButtons[5] = this.findViewById(R.id.button5Zones);
        zoneButtons[6] = this.findViewById(R.id.button6Zones);
        zoneButtons[7] = this.findViewById(R.id.button7Zones);
        zoneButtons[8] = this.findViewById(R.id.button8Zones);
        zoneButtons[9] = this.findViewById(R.id.button9Zones);
        zoneButtons[10] = this.findViewById(R.id.button10Zones);
        systemIdImage = this.findViewById(R.id.ivSystemID);
        // All ten buttons are hidden before any text is set, so zones that get no text stay
        // hidden.
        commissioningData = this.getIntent().getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);
        for (int i=1;i<=10;i++) zoneButtons[i].setVisibility(View.INVISIBLE);
        if (commissioningData != null) {
            Log.d(logTag, "DBG dataTSCommissioning not null");
            // The parcel arrays are indexed by zone number, so only zones 1 to numZonesWanted are
            // considered, and of those only zones with a non-empty warning appear at start.
            for (Integer i = 1; i <= commissioningData.numZonesWanted; i++) {
                if (!commissioningData.zoneSensorWarning[i].equals(""))
                    setZoneText(i, commissioningData.zoneNames[i], commissioningData.zoneSensorWarning[i],commissioningData.rfStrength[i]);
            }

            // In sales demo mode the system id image is hidden and no drawable lookup is made.
            if (AirconFunctions.isSalesDemoFlag()) {
                systemIdImage.setVisibility(View.INVISIBLE);
            } else {
                // The drawable is looked up by the name "id" followed by the RF id, so RF id 12
                // looks for a drawable named id12. getIdentifier returns 0 when none exists, and
                // the image is then hidden.
                systemRfid = commissioningData.systemRFID;
                String resourceName = "id" + systemRfid;
                Integer resourceID = getResources().getIdentifier(resourceName, "drawable", this.getBaseContext().getPackageName());
                if (resourceID != 0) {
                    systemIdImage.setImageResource(resourceID);
                } else {
                    systemIdImage.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            Log.d(logTag, "DBG dataTSCommissioning null");
        }
    }

    /**  Override to perform onPause methods */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregister since the activity is not visible
        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The exception is logged, not rethrown, so activityPaused is still
            // reached.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorReceiver);
        } catch (IllegalArgumentException e){
            ErrorLogger.logException(e);
        }
        activityPaused();
    }

    /**  Override to perform onResume methods */
    @Override
    protected void onResume() {
        super.onResume();

        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        filter.addAction("com.renrilin.advantage.zoneDataUpdate");
        // Paired with the unregister in onPause, so updates are applied only while the screen is
        // in the foreground. Broadcasts sent while it is paused are not delivered to this
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, filter);
        activityResumed();
    }

    /** Routine to refresh the system ID image */
    void refreshSystemId() {
        // Reads the live RF id from AirconFunctions rather than the parcel. When no matching
        // drawable exists the previous image is left as it was.
        systemRfid = AirconFunctions.getSystemRfid();
        String resourceName = "id" + systemRfid;
        Integer resourceID = getResources().getIdentifier(resourceName, "drawable", this.getBaseContext().getPackageName());
        if(resourceID!=0) systemIdImage.setImageResource(resourceID);
    }

    /**
     * Routine to refresh temperature sensor related UI items on zone data update.
     * ZoneButtons that are inactive will have their visibility set to invisible to hide them from the display.
     */
    void refreshZone(final int zoneNumber) {
        // Only type 2 zones are shown, and only when they are within the zones wanted or report
        // error B. Anything else hides the button, as does missing commissioning data.
        if (commissioningData != null && ZoneHelper.getZoneType(zoneNumber) == 2 &&
                (zoneNumber <= commissioningData.numZonesWanted || ZoneHelper.hasErrorB(zoneNumber))) {
            String tmpSensor;
            // Error B is checked before error A and only one status text is chosen, so a zone
            // reporting both shows the battery check text.
            if (ZoneHelper.hasErrorB(zoneNumber)) {
                tmpSensor = getResources().getString(R.string.tsCheckBatteryWarning);
            } else if (ZoneHelper.hasErrorA(zoneNumber)) {
                tmpSensor = getResources().getString(R.string.tsSensorErrorLong);
            } else {
                tmpSensor = getResources().getString(R.string.tsSensorOK);
            }
            // Motion codes 1, 20, 21 and 22 each add their own text after a comma; any other code
            // adds nothing.
            Integer motionStatus =  ZoneHelper.getMotion(zoneNumber);
            if (motionStatus == 1){
                tmpSensor = tmpSensor + ", " + getResources().getString(R.string.zoneMotionDisabledString);
            } else if (motionStatus == 20){
                tmpSensor = tmpSensor + ", " + getResources().getString(R.string.zoneMotionDetectedString);
            } else if (motionStatus == 21){
                tmpSensor = tmpSensor + ", " + getResources().getString(R.string.zoneMotionStage1String);
            } else if (motionStatus == 22){
                tmpSensor = tmpSensor + ", " + getResources().getString(R.string.zoneMotionStage2String);
            }
            if (commissioningData.devMode){
                // Developer mode appends the measured and set temperatures, in the form ", 22.5
                // [set24]".
                tmpSensor = tmpSensor + ", " + ZoneHelper.getMeasuredTemp(zoneNumber) + " [set" + ZoneHelper.getSetTemp(zoneNumber) + "]";
            }
            // The name and RSSI come from ZoneHelper here, so an update replaces whatever onCreate
            // showed for this zone.
            setZoneText(zoneNumber,ZoneHelper.getZoneName(zoneNumber),tmpSensor,ZoneHelper.getRssi(zoneNumber));
        } else {
            // A button hidden here is shown again by setZoneText when a later update for the zone
            // qualifies.
            zoneButtons[zoneNumber].setVisibility(View.INVISIBLE);
        }
    }
}
