/*
 * Lets the user choose whether the measured temperature is shown, using two buttons that act as a
 * toggle over the shared CommissioningData. onCreate copies showMeasuredTemp into
 * measuredTempSelected and highlights the matching button. Each toggle press updates the pending
 * choice and swaps the two backgrounds. Done writes the choice back with the
 * TS_ACTUAL_TEMPERATURE_STATE operation and opens the sender screen, while back returns to the
 * advanced menu without writing it.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

public class ActivityTSActualTemperature extends BaseConfigActivity {

    private static CommissioningData sharedRequest;
    /**
     * Static pending choice; it reaches the request only on Done, so toggling alone leaves the
     * request unchanged.
     */
    private static Boolean measuredTempSelected;
    private Button enableButton, disableButton;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonBack:
                navigateTo(ActivityTSAdvancedMenu.class, sharedRequest);
                break;
            case R.id.buttonDoneNext:
                // Both the operation and the chosen value are written to the request just before
                // it is passed on.
                sharedRequest.operationType = CommissioningData.OperationType.TS_ACTUAL_TEMPERATURE_STATE;
                sharedRequest.showMeasuredTemp = measuredTempSelected;
                navigateTo(ActivityTSSender.class, sharedRequest);
                break;
            case R.id.buttonActualTemperatureEnable:
                measuredTempSelected = true;
                // as_button marks the chosen option and as_button_dark_grey the other; onCreate
                // applies the same pairing.
                enableButton.setBackgroundResource(R.drawable.as_button);
                disableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
                break;
            case R.id.buttonActualTemperatureDisable:
                measuredTempSelected = false;
                enableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
                disableButton.setBackgroundResource(R.drawable.as_button);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsactualtemperature);

        sharedRequest = getIntent().getParcelableExtra(com.renrilin.advantage.IntentActions.COMMISSIONING_DATA_ACTION);

        enableButton = findViewById(R.id.buttonActualTemperatureEnable);
        enableButton.setOnClickListener(this);
        disableButton = findViewById(R.id.buttonActualTemperatureDisable);
        disableButton.setOnClickListener(this);

        //Initialise the back button
        Button backButton = findViewById(R.id.buttonBack);
        backButton.setOnClickListener(this);

        Button doneButton = findViewById(R.id.buttonDoneNext);
        doneButton.setOnClickListener(this);

        // Seeded from the request, so pressing Done without any toggle writes back the existing
        // value.
        measuredTempSelected = sharedRequest.showMeasuredTemp;
        if (sharedRequest.showMeasuredTemp) {
            disableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
            enableButton.setBackgroundResource(R.drawable.as_button);
        } else {
            disableButton.setBackgroundResource(R.drawable.as_button);
            enableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
        }
    }
}
