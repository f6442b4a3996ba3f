/*
 * Hub of the advanced commissioning settings: each button opens one sub-screen and hands on the
 * same CommissioningData, while back returns to the launch screen. onCreate decides which buttons
 * appear. Temperature sensors is hidden for the zone10 app variant or when the selected aircon's
 * cbType is 2. Fresh air is hidden for zone10 or VAMS, and VAMS detection mode shows only for
 * VAMS. When the request already carries an activation code status other than noCode, the
 * activation code button is disabled and relabelled.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.Aircon;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;

public class ActivityTSAdvancedMenu extends BaseConfigActivity {

    /**
     * Static, so it is replaced by each onCreate and shared by all instances of this screen.
     */
    private static CommissioningData sharedRequest;

    /**
     * This is called to process a pressed button
     */
    @Override
    public void onClick(View view) {
        // Buttons hidden in onCreate get no listener, so their cases run only when the button was
        // shown.
        switch (view.getId()) {
            case (R.id.buttonActivationCode): {
                navigateTo(ActivityTSActivationCode1.class, sharedRequest);
                break;
            }
            case (R.id.buttonTemperatureSensors): {
                navigateTo(ActivityTSTemperatureSensors.class, sharedRequest);
                break;
            }
            case (R.id.buttonFreshAir): {
                navigateTo(ActivityTSFreshAir.class, sharedRequest);
                break;
            }
            case (R.id.buttonVamsDetectionMode): {
                navigateTo(ActivityTSVamsDetectionMode.class, sharedRequest);
                break;
            }
            case R.id.buttonBack: {
                navigateTo(ActivityTSLaunch.class, sharedRequest);
                break;
            }
            case R.id.buttonBalanceZones: {
                navigateTo(ActivityTSBalanceZones.class, sharedRequest);
                break;
            }
        }
    }

    /**
     * Initialises activity
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsadvanced_menu);

        sharedRequest = getIntent().getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

        Button activationCodeButton = findViewById(R.id.buttonActivationCode);
        activationCodeButton.setOnClickListener(this);

        //Initialise the balance zones button
        Button balanceZonesButton = findViewById(R.id.buttonBalanceZones);
        balanceZonesButton.setOnClickListener(this);

        //Initialise the temperatures button
        Button buttonTemperatureSensors = findViewById(R.id.buttonTemperatureSensors);
        Integer cbType;
        // Reads the selected aircon under the MasterStore class lock; with no selected aircon,
        // cbType stays null.
        synchronized (MasterStore.class) {
            Aircon aircon = MasterStore.getMasterStore().getSelectedAircon();
            cbType = aircon != null ? aircon.info.cbType : null;
        }
        // Hide Temperature Sensors button for the zone10 variant or CB type 2
        if (ActivityMain.getAppIdentifier().contains("zone10") || (cbType != null && cbType == 2)) {
            buttonTemperatureSensors.setVisibility(View.GONE);
        } else {
            buttonTemperatureSensors.setVisibility(View.VISIBLE);
            buttonTemperatureSensors.setOnClickListener(this);
        }

        //Add the back button action
        Button backButton = findViewById(R.id.buttonBack);
        backButton.setOnClickListener(this);

        //Initialise the fresh air button
        Button freshAirButton = findViewById(R.id.buttonFreshAir);
        //Hide "Fresh Air selection" for the zone10 variant or VAMS
        if (ActivityMain.getAppIdentifier().contains("zone10") || AppUtils.isVams()) {
            freshAirButton.setVisibility(View.GONE);
        } else {
            freshAirButton.setVisibility(View.VISIBLE);
            freshAirButton.setOnClickListener(this);
        }

        // VAMS detection mode button - only show for VAMS
        Button vamsDetectionButton = findViewById(R.id.buttonVamsDetectionMode);
        if (AppUtils.isVams()) {
            vamsDetectionButton.setVisibility(View.VISIBLE);
            vamsDetectionButton.setOnClickListener(this);
        } else {
            vamsDetectionButton.setVisibility(View.GONE);
        }

        //Handle cosmetic disabling of the activation code screen if a code is already stored
        if (sharedRequest != null) {
            // Any status but noCode counts, such as the codeEnabled status set by the confirmation
            // screen.
            if (sharedRequest.activationCodeStatus != Aircon.ActivationCodeStatus.noCode) {
                activationCodeButton.setEnabled(false);
                // Selected as well as disabled, so the button can show an already-set state while
                // no longer opening the code screens.
                activationCodeButton.setSelected(true);
                activationCodeButton.setText(getString(R.string.tsActivationAlreadySet));
            }
        }
    }

}
