/*
 * Lets the installer choose whether fresh air is enabled, highlights the choice on two buttons,
 * and sends the chosen FreshAirStatus through ActivityTSSender. onCreate loads CommissioningData
 * from the Intent and seeds selectedStatus from its freshAirState. The enable and disable buttons
 * change selectedStatus and the backgrounds. Done writes selectedStatus back with operation type
 * TS_FRESHAIR_STATE.
 */
package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.Aircon.FreshAirStatus;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

public class ActivityTSFreshAir extends BaseConfigActivity {

    /**
     * Static, shared across instances, and replaced from the Intent in each onCreate.
     */
    private static CommissioningData commissioningData;
    private Button freshAirDisableButton;
    private Button freshAirEnableButton;



    /**
     * Pending choice. none means disabled, and any other value counts as enabled, both for the
     * highlight in onCreate and on Done.
     */
    private static FreshAirStatus selectedStatus;
  

    @Override
    // Process button clicks
    public void onClick(View v) {

        switch (v.getId()) {

            // Fresh Air Enable button clicked
            case R.id.buttonFreshAirEnable:

                // Enable records FreshAirStatus.off, which still counts as enabled because only
                // none is tested elsewhere.
                selectedStatus = FreshAirStatus.off;
                freshAirEnableButton.setBackgroundResource(R.drawable.as_button);
                freshAirDisableButton.setBackgroundResource(R.drawable.as_button_dark_grey);

                // Cap the number of zones wanted at 8
                if (commissioningData.numZonesWanted > 8)
                {
                    // The cap is written into commissioningData as soon as Enable is pressed. It
                    // stays even if the user then picks disable or goes Back. Example: 10 wanted
                    // zones become 8.
                    commissioningData.numZonesWanted = 8;
                }

                break;

            // Fresh Air Disable button clicked
            case R.id.buttonFreshAirDisable:

                selectedStatus = FreshAirStatus.none;
                freshAirEnableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
                freshAirDisableButton.setBackgroundResource(R.drawable.as_button);
                break;

            case R.id.buttonBack:
                navigateTo(ActivityTSAdvancedMenu.class, commissioningData);
                // Reset after navigating; commissioningData is left as it was, and the next
                // onCreate reloads selectedStatus from freshAirState.
                selectedStatus = FreshAirStatus.none;
                break;
            // Done button clicked - move to next activity

            case R.id.buttonDoneNext:

                // Runs for every status other than none, including the off value set by Enable.
                if (selectedStatus != FreshAirStatus.none) {
                    // Zones 9 and 10 follow no other zone
                    commissioningData.zoneFollowing[9] = 0;
                    commissioningData.zoneFollowing[10] = 0;
                }

                commissioningData.operationType = CommissioningData.OperationType.TS_FRESHAIR_STATE;

                // Set the fresh air state
                commissioningData.freshAirState = selectedStatus;

                navigateTo(ActivityTSSender.class, commissioningData);
                break;

            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsfreshair);

        Intent intent = getIntent();
        commissioningData = intent.getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

        freshAirEnableButton = findViewById(R.id.buttonFreshAirEnable);
        freshAirEnableButton.setOnClickListener(this);
        freshAirDisableButton = findViewById(R.id.buttonFreshAirDisable);
        freshAirDisableButton.setOnClickListener(this);

        Button button = findViewById(R.id.buttonBack);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonDoneNext);
        button.setOnClickListener(this);

        // Because selectedStatus is seeded from freshAirState, leaving by Back without Done keeps
        // the stored state unchanged.
        selectedStatus = commissioningData.freshAirState;

        // Show button selection on screen
        if (selectedStatus == FreshAirStatus.none) {
            freshAirDisableButton.setBackgroundResource(R.drawable.as_button);
            freshAirEnableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
        } else {
            freshAirDisableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
            freshAirEnableButton.setBackgroundResource(R.drawable.as_button);
        }
    }
}
