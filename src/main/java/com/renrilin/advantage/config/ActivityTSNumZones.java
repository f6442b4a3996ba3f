package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.aircon.AirconFunctions;
import com.renrilin.advantage.data.Aircon;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

/**
 * QUESTION SCREEN - how many zones is your system
 */
public class ActivityTSNumZones extends BaseConfigActivity {

    private static CommissioningData wizardSettings;
    /**
     * Sized 11 so that an index equals the zone count, 1 to 10.
     */
    private final Button zoneButtons[] = new Button[11];
    Integer zonesWanted; // how many zones do you want to set up
    Integer maxZoneButtons; // how many zone buttons can be chosen from

    /**
     * zoneCountWanted must be 1 to 10, because it indexes zoneButtons directly and index 0 is
     * never filled. Buttons above maxZoneButtons are not deselected here.
     */
    void selectZoneCount(Integer zoneCountWanted) {
        // now set the zonecount requested and highlight the zone 'icons'
        for (Integer i = 1; i <= maxZoneButtons; i += 1) {
            zoneButtons[i].setSelected(false);
        }

        // for the system bypass buttons
        zoneButtons[9] = (Button) findViewById(R.id.button9Zones);
        zoneButtons[10] = (Button) findViewById(R.id.button10Zones);

        // systemType must be non-null, because equals is called on it.
        if (!wizardSettings.systemType.equals("MyAir5i") &&
                !wizardSettings.systemType.equals("MyAir5") &&
                !wizardSettings.systemType.equals("MyAir4") &&
                !wizardSettings.systemType.equals("MyAir4i") &&
                !wizardSettings.systemType.equals("e-zone") &&
                !wizardSettings.systemType.equals("e-zonei") &&
                !wizardSettings.systemType.equals("anywAiR")) {
            // other system types leave the buttons as they are

        } else {
            // check for extra ports
            if (wizardSettings.freshAirState == Aircon.FreshAirStatus.off || wizardSettings.freshAirState == Aircon.FreshAirStatus.on) {
                // set to invisible, so user can't choose 9 or 10
                zoneButtons[9].setVisibility(View.INVISIBLE);
                zoneButtons[10].setVisibility(View.INVISIBLE);
            } else {
                zoneButtons[9].setVisibility(View.VISIBLE);
                zoneButtons[10].setVisibility(View.VISIBLE);
            }
        }

        zoneButtons[zoneCountWanted].setSelected(true);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.buttonBack:
                navigateTo(ActivityTSLaunch.class, wizardSettings);
                break;
            case R.id.buttonDoneNext:
                // moving forward here.. so we always want lowest first for zone naming
                wizardSettings.zoneNamesLowestFirst = true;
                navigateTo(ActivityTSZoneNames.class, wizardSettings);
                break;
            case R.id.button1Zone:
                selectZoneCount(1);
                wizardSettings.numZonesWanted = 1;
                break;
            case R.id.button2Zones:
                selectZoneCount(2);
                wizardSettings.numZonesWanted = 2;
                break;
            case R.id.button3Zones:
                selectZoneCount(3);
                wizardSettings.numZonesWanted = 3;
                break;
            case R.id.button4Zones:
                selectZoneCount(4);
                wizardSettings.numZonesWanted = 4;
                break;
            case R.id.button5Zones:
                selectZoneCount(5);
                wizardSettings.numZonesWanted = 5;
                break;
            case R.id.button6Zones:
                selectZoneCount(6);
                wizardSettings.numZonesWanted = 6;
                break;
            case R.id.button7Zones:
                selectZoneCount(7);
                wizardSettings.numZonesWanted = 7;
                break;
            case R.id.button8Zones:
                selectZoneCount(8);
                wizardSettings.numZonesWanted = 8;
                break;
            case R.id.button9Zones:
                selectZoneCount(9);
                wizardSettings.numZonesWanted = 9;
                break;
            case R.id.button10Zones:
                selectZoneCount(10);
                wizardSettings.numZonesWanted = 10;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsnum_zones);
        final Intent intent = getIntent();
        wizardSettings = intent.getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

        // set up the buttons for the user to choose from and highlight the zones 'icons'
        zoneButtons[1] = (Button) findViewById(R.id.button1Zone);
        zoneButtons[2] = (Button) findViewById(R.id.button2Zones);
        zoneButtons[3] = (Button) findViewById(R.id.button3Zones);
        zoneButtons[4] = (Button) findViewById(R.id.button4Zones);
        zoneButtons[5] = (Button) findViewById(R.id.button5Zones);
        zoneButtons[6] = (Button) findViewById(R.id.button6Zones);
        zoneButtons[7] = (Button) findViewById(R.id.button7Zones);
        zoneButtons[8] = (Button) findViewById(R.id.button8Zones);
        zoneButtons[9] = (Button) findViewById(R.id.button9Zones);
        zoneButtons[10] = (Button) findViewById(R.id.button10Zones);

        // This is a local copy. The clamp to 8 below changes the highlighted button and also
        // lowers numZonesWanted to 8.
        zonesWanted = wizardSettings.numZonesWanted;

        if (!wizardSettings.systemType.equals("MyAir5i") && !wizardSettings.systemType.equals("MyAir5") &&
                !wizardSettings.systemType.equals("MyAir4") && !wizardSettings.systemType.equals("MyAir4i") &&
                !wizardSettings.systemType.equals("e-zone") && !wizardSettings.systemType.equals("e-zonei") &&
                !wizardSettings.systemType.equals("anywAiR")) {
            // always allow 10 max during setup
            maxZoneButtons = 10;

        } else {
            // check if we have extra ports
            if (wizardSettings.freshAirState == Aircon.FreshAirStatus.off || wizardSettings.freshAirState == Aircon.FreshAirStatus.on) {
                if (wizardSettings.numZonesWanted > 8) {
                    zonesWanted = 8;
                    wizardSettings.numZonesWanted = 8;
                }
                maxZoneButtons = 8;
            } else {
                maxZoneButtons = 10;
            }
        }

        // Add button listeners and set text of zone buttons if appropriate
        for (Integer i = 1; i <= maxZoneButtons; i++) {
            zoneButtons[i].setOnClickListener(this);
            // With offset numbering, each label is the button index minus 2, and buttons 1 and 2
            // are removed. For example, button 3 shows "1" and button 10 shows "8". numZonesWanted
            // still stores the button index.
            if (AppUtils.isOffsetZoneNumbering()) {
                zoneButtons[i].setText(String.valueOf(i - 2));
                if (i <= 2) {
                    zoneButtons[i].setVisibility(View.GONE);
                }
            }
        }

        // Set up the back button
        final Button buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);

        // Set up the doneNext button
        final Button doneNextButton = (Button) findViewById(R.id.buttonDoneNext);
        doneNextButton.setOnClickListener(this);

        // This must come after maxZoneButtons and the buttons are set, because selectZoneCount
        // loops up to maxZoneButtons.
        selectZoneCount(zonesWanted);

        // show the system RFID image
        LinearLayout llSystemIDLayout = (LinearLayout) findViewById(R.id.llSystemID);

        // hidden when the sales demo flag is set
        if (AirconFunctions.isSalesDemoFlag()) {
            llSystemIDLayout.setVisibility(View.INVISIBLE);
        } else {
            ImageView logo = (ImageView) findViewById(R.id.ivSystemID);

            // The drawable name is "id" followed by systemRFID. getIdentifier returns 0 when no
            // such drawable exists, which hides the whole layout.
            String imageName = "id" + wizardSettings.systemRFID;
            Integer resourceId = getResources().getIdentifier(imageName, "drawable", getBaseContext().getPackageName());

            // have a logo? show the view else hide it
            if (resourceId != 0) {
                logo.setImageResource(resourceId);
            } else {
                llSystemIDLayout.setVisibility(View.INVISIBLE);
            }
        }

    }
}
