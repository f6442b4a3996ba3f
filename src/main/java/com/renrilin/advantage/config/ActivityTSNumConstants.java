package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.aircon.AirconFunctions;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

/**
 * Scene - Question screen
 * how many constant zones do you have?
 * back / next is an option here
 * 0../1../2../3
 */
public class ActivityTSNumConstants extends BaseConfigActivity {

    /**
     * Static, so it is replaced with the intent's copy on each onCreate.
     */
    private static CommissioningData wizardSettings;
    private Button nextSaveButton;
    private Button zeroConstantsButton;
    private Button oneConstantButton;
    private Button twoConstantsButton;
    private Button threeConstantsButton;

    /**
     * Highlight only the button for the chosen number of constant zones
     */
    void selectConstantCount(Integer zoneCountWanted) {
        zeroConstantsButton.setSelected(false);
        oneConstantButton.setSelected(false);
        twoConstantsButton.setSelected(false);
        threeConstantsButton.setSelected(false);

        // Only counts 0 to 3 highlight a button. Any other value leaves all four unselected.
        switch (zoneCountWanted) {
            case 0:
                zeroConstantsButton.setSelected(true);
                break;
            case 1:
                oneConstantButton.setSelected(true);
                break;
            case 2:
                twoConstantsButton.setSelected(true);
                break;
            case 3:
                threeConstantsButton.setSelected(true);
                break;
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Going back clears zoneNamesLowestFirst. ActivityTSNumZones sets it to true on the
            // way forward.
            case R.id.buttonBack:
                // go back
                wizardSettings.zoneNamesLowestFirst = false;
                navigateTo(ActivityTSNumZones.class,wizardSettings);
                break;
            case R.id.buttonDoneNext:

                // if there are any constants the next screen allows selection of them
                // otherwise force empty and move on
                if (wizardSettings.numConstantZonesWanted >= 1) {
                    // constants beyond the wanted count need forcing to zero
                    if (wizardSettings.numConstantZonesWanted == 1) {
                        // Slots above the wanted count are zeroed, and the lower slots are kept
                        // for the selection screen. For example, wanting 1 zeroes slots 2 and 3
                        // and keeps slot 1.
                        wizardSettings.constantZones[2] = 0;
                        wizardSettings.constantZones[3] = 0;
                    } else if (wizardSettings.numConstantZonesWanted == 2) {
                        wizardSettings.constantZones[3] = 0;
                    }
                    // we are going forward so constant zones are chosen lowest first
                    wizardSettings.constantZonesLowestFirst = true;
                    navigateTo(ActivityTSConstantZones.class,wizardSettings);
                } else {
                    // force constants to zero if there are none
                    wizardSettings.constantZones[1] = 0;
                    wizardSettings.constantZones[2] = 0;
                    wizardSettings.constantZones[3] = 0;

                    // anywAiR skips grouping and the dealer PIN and saves straight away.
                    // operationType must be set before ActivityTSSender starts.
                    if (AppUtils.isAnywair()) {
                        wizardSettings.operationType = CommissioningData.OperationType.TS_WIZARD;
                        navigateTo(ActivityTSSender.class, wizardSettings);
                    } else {
                        // check for disable of zone grouping if flag not set
                        if (AppUtils.isFeatureEnabled(AppUtils.Feature.ZONE_GROUPING) && AirconFunctions.isSalesDemoFlag()) {
                            navigateTo(ActivityTSGroupingZonesMain.class, wizardSettings);
                        } else {
                            navigateTo(ActivityTSDealerPIN.class, wizardSettings);
                        }
                    }
                }
                break;
            case R.id.button0Constants:
                wizardSettings.numConstantZonesWanted = 0;
                selectConstantCount(wizardSettings.numConstantZonesWanted);
                break;
            case R.id.button1Constants:
                wizardSettings.numConstantZonesWanted = 1;
                selectConstantCount(wizardSettings.numConstantZonesWanted);
                break;
            case R.id.button2Constants:
                wizardSettings.numConstantZonesWanted = 2;
                selectConstantCount(wizardSettings.numConstantZonesWanted);
                break;
            case R.id.button3Constants:
                wizardSettings.numConstantZonesWanted = 3;
                selectConstantCount(wizardSettings.numConstantZonesWanted);
                break;
        }


        // This runs after every click, not only count changes. NEXT means a constant selection
        // screen follows, and SAVE means the next screen is ActivityTSSender.
        if (AppUtils.isAnywair()) {
            //Manipulate button's name based on 0 or 1 constant zones scenario
            if (wizardSettings.numConstantZonesWanted >= 1) {
                nextSaveButton.setText("NEXT");
            } else {
                nextSaveButton.setText("SAVE");
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsnum_constants);
        final Intent intent = getIntent();
        wizardSettings = intent.getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

        // set up the buttons for the user to choose from and highlight the zones 'icons'
        zeroConstantsButton = (Button) findViewById(R.id.button0Constants);
        zeroConstantsButton.setOnClickListener(this);

        oneConstantButton = (Button) findViewById(R.id.button1Constants);
        oneConstantButton.setOnClickListener(this);
        twoConstantsButton = (Button) findViewById(R.id.button2Constants);
        twoConstantsButton.setOnClickListener(this);
        threeConstantsButton = (Button) findViewById(R.id.button3Constants);
        threeConstantsButton.setOnClickListener(this);

        // Set up the back button
        final Button buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
        // Set up the doneNext button
        nextSaveButton = (Button) findViewById(R.id.buttonDoneNext);
        nextSaveButton.setOnClickListener(this);

        // hide some of the options based on the number of zones!
        if (wizardSettings.numZonesWanted < wizardSettings.numConstantZonesWanted) {
            wizardSettings.numConstantZonesWanted = wizardSettings.numZonesWanted;
        }

        // The 0 and 1 buttons always stay visible. With 1 zone, the 2 and 3 buttons are both
        // hidden.
        if (wizardSettings.numZonesWanted < 2) {
            twoConstantsButton.setVisibility(View.INVISIBLE);
        }

        if (wizardSettings.numZonesWanted < 3) {
            threeConstantsButton.setVisibility(View.INVISIBLE);
        }

        if (AppUtils.isAnywair()) {
            if (wizardSettings.numConstantZonesWanted >= 1) {
                nextSaveButton.setText("NEXT");
            } else {
                nextSaveButton.setText("SAVE");
            }
        }

        // select the initial value
        selectConstantCount(wizardSettings.numConstantZonesWanted);

    }

}
