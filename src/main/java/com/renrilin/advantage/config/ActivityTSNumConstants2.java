/*
 * Lets the installer choose how many constant zones, from 0 to 3, the commissioning flow should
 * set up, and stores the choice in the CommissioningData parcel. onCreate reads the parcel from
 * the launching intent and wires the four choice buttons, Back and Next to onClick. It also
 * preselects a default that depends on numZonesWanted. Each choice click records
 * numConstantZonesWanted and calls selectConstantButton, so only one button shows as selected.
 * Next clears the unused constantZones slots and opens the constant zone screen, or the dealer PIN
 * screen when zero is chosen. Back returns to zone naming, starting from the highest zone.
 */
package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

/**
 * BaseConfigActivity supplies the click listener interface and a back key handler that opens
 * ActivityMain and finishes this screen.
 */
public class ActivityTSNumConstants2 extends BaseConfigActivity {
    /* Commissioning data, a class which stores data allowed the user to access the zone name data
     * and add or change names.
     */
    private static CommissioningData commissioningData  = null;
    /* Next button displayed on the screen   */
    private Button buttonDoneNext;
    /* Selection button named 0 displayed on the screen   */
    private Button button0Constants;
    /* Selection button named 1 displayed on the screen   */
    private Button button1Constants;
    /* Selection button named 2 displayed on the screen   */
    private Button button2Constants;
    /* Selection button named 3 displayed on the screen   */
    private Button button3Constants;

    /** Select only the button matching the chosen number of constant zones */
    void selectConstantButton(Integer buttonPressed) {
        // All four buttons are cleared first so an earlier choice never stays highlighted; a value
        // outside 0 to 3 leaves none selected.
        button0Constants.setSelected(false);
        button1Constants.setSelected(false);
        button2Constants.setSelected(false);
        button3Constants.setSelected(false);
        switch (buttonPressed) {
            case 0:
                button0Constants.setSelected(true);
                break;
            case 1:
                button1Constants.setSelected(true);
                break;
            case 2:
                button2Constants.setSelected(true);
                break;
            case 3:
                button3Constants.setSelected(true);
                break;
        }
    }

    /**  Override to handle button clicks */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonBack) {
            // Back uses a plain startActivity with no finish or FLAG_ACTIVITY_CLEAR_TOP, so this
            // screen stays on the back stack. It first sets zoneNamesLowestFirst to false so zone
            // naming opens at the highest zone.
            Intent intent = new Intent(ActivityTSNumConstants2.this,ActivityTSZoneNames.class);
            commissioningData.zoneNamesLowestFirst = false;
            intent.putExtra(com.renrilin.advantage.IntentActions.COMMISSIONING_DATA_ACTION, commissioningData);
            startActivity(intent);

        } else if (id == R.id.buttonDoneNext) {
            // A count of 1 or more leads to constant zone entry, and slots above the chosen count
            // are zeroed so earlier values are not carried forward. For example, with 2 wanted,
            // constantZones[3] becomes 0 and slots 1 and 2 keep their values; slot 0 is never
            // touched.
            if (commissioningData.numConstantZonesWanted >= 1) {
                if(commissioningData.numConstantZonesWanted == 1){
                    commissioningData.constantZones[2] = 0;
                    commissioningData.constantZones[3] = 0;
                } else if(commissioningData.numConstantZonesWanted == 2){
                    commissioningData.constantZones[3] = 0;
                }
                // The flag is set before putExtra so it goes out as part of the parcel.
                commissioningData.constantZonesLowestFirst = true;
                Intent intent = new Intent(ActivityTSNumConstants2.this, ActivityTSConstantZones.class);
                intent.putExtra(com.renrilin.advantage.IntentActions.COMMISSIONING_DATA_ACTION, commissioningData);
                startActivity(intent);
            } else {
                // With zero constant zones, slots 1 to 3 are all cleared and constant zone entry
                // is skipped, going straight to the dealer PIN screen.
                commissioningData.constantZones[1] = 0;
                commissioningData.constantZones[2] = 0;
                commissioningData.constantZones[3] = 0;
                Intent intent = new Intent(ActivityTSNumConstants2.this, ActivityTSDealerPIN.class);
                intent.putExtra(com.renrilin.advantage.IntentActions.COMMISSIONING_DATA_ACTION, commissioningData);
                startActivity(intent);
            }

        } else if (id == R.id.button0Constants) {
            // Choice buttons only record the count and move the highlight; nothing is navigated
            // until Next.
            commissioningData.numConstantZonesWanted = 0;
            selectConstantButton(0);
        } else if (id == R.id.button1Constants) {
            commissioningData.numConstantZonesWanted = 1;
            selectConstantButton(1);
        } else if (id == R.id.button2Constants) {
            commissioningData.numConstantZonesWanted = 2;
            selectConstantButton(2);
        } else if (id == R.id.button3Constants) {
            commissioningData.numConstantZonesWanted = 3;
            selectConstantButton(3);
        }
    }

    /**
     * Sets up the constant zone selection buttons according to the number of zones wanted.
     *
     * @param savedInstanceState is the current activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsnum_constants);
        // The launching intent must carry the parcel, since its numZonesWanted field is read
        // below.
        commissioningData = this.getIntent().getParcelableExtra(com.renrilin.advantage.IntentActions.COMMISSIONING_DATA_ACTION);
        button0Constants = this.findViewById(R.id.button0Constants);
        button0Constants.setOnClickListener(this);
        button1Constants = this.findViewById(R.id.button1Constants);
        button1Constants.setOnClickListener(this);
        button2Constants = this.findViewById(R.id.button2Constants);
        button2Constants.setOnClickListener(this);
        button3Constants = this.findViewById(R.id.button3Constants);
        button3Constants.setOnClickListener(this);
        Button buttonBack = this.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
        buttonDoneNext = this.findViewById(R.id.buttonDoneNext);
        buttonDoneNext.setOnClickListener(this);
        // The defaults replace any earlier choice. With 2 zones only 0 and 1 stay visible and 1 is
        // preselected. With 3 zones, 0 to 2 stay visible and 2 is preselected. INVISIBLE keeps the
        // hidden buttons' layout space.
        if (commissioningData.numZonesWanted == 2){
            button2Constants.setVisibility(View.INVISIBLE);
            button3Constants.setVisibility(View.INVISIBLE);
            button1Constants.setSelected(true);
            commissioningData.numConstantZonesWanted = 1;

        } else if (commissioningData.numZonesWanted == 3){
            button3Constants.setVisibility(View.INVISIBLE);
            commissioningData.numConstantZonesWanted = 2;
            button2Constants.setSelected(true);
        } else {
            // For any other zone count, all four choices stay visible and the stored count is
            // kept, except that 0 becomes 3. For example, a stored 0 shows the 3 button selected
            // and sets the count to 3, while 1 to 3 are shown as they are.
            switch (commissioningData.numConstantZonesWanted) {
                case 0:
                    button3Constants.setSelected(true);
                    commissioningData.numConstantZonesWanted = 3;
                    break;
                case 1:
                    button1Constants.setSelected(true);
                    break;
                case 2:
                    button2Constants.setSelected(true);
                    break;
                case 3:
                    button3Constants.setSelected(true);
                    break;
            }
        }
    }
}
