/*
 * Steps through the zones one at a time so the installer can name each, storing the names in the
 * zoneNames array of the commissioning parcel. onCreate starts at zone 1 or at the highest zone,
 * depending on zoneNamesLowestFirst, and showZone loads that zone's name into the edit box. Next,
 * or the keyboard Done action, calls saveAndAdvance, which stores a non-empty entry and moves up
 * one zone. After the last zone it opens the constant zone count screen, or the dealer PIN screen
 * when no zones are wanted. Back moves down one zone, or from zone 1 returns to the zone count
 * screen.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

/** ActivityTSZoneNames display a page that allows the user to set zone names for each zones.
 */
public class ActivityTSZoneNames extends BaseConfigActivity {
    /* Commissioning data, a class which stores data allowed the user to access the zone name data
     * and add or change names.
     */
    private static CommissioningData commissioningData  = null;
    /* The zone number currently being assigned a name   */
    private Integer currentZone;
    /* The instructions heading  */
    private TextView instructionText;
    /* The entered zone name */
    private EditText zoneNameEdit;

    /**
     * An empty entry keeps the stored name, so clearing the box and pressing Next leaves the
     * zone's previous or default name in place.
     */
    private void saveAndAdvance() {
        Editable editable = zoneNameEdit.getText();
        String zoneName = null;
        if (editable != null) zoneName = editable.toString();
        if (zoneName != null && !zoneName.isEmpty()){
            commissioningData.zoneNames[currentZone] = zoneName;
        }
        // For example, with 4 zones wanted, Next on zone 2 shows zone 3, and Next on zone 4 leaves
        // this screen.
        if (currentZone < commissioningData.numZonesWanted){
            showZone(currentZone +1);
            zoneNameEdit.requestFocus();
            // The request to show the keyboard is posted 50 ms after requestFocus, so it runs
            // after the focus change is queued.
            zoneNameEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(zoneNameEdit, 0);
                }
            },50);
        } else {
            // With no zones wanted, the constant zone count is forced to 0 before moving on, and
            // the constant zone count screen is skipped.
            if (commissioningData.numZonesWanted == 0){
                commissioningData.numConstantZonesWanted = 0;
                navigateTo(ActivityTSDealerPIN.class,commissioningData);
            } else {
                navigateTo(ActivityTSNumConstants.class, commissioningData);
            }
        }
    }

    private void showZone(Integer zone) {
        currentZone = zone;
        String deafultName = "ZONE " + currentZone.toString();
        // A name equal to the default, such as "ZONE 3" for zone 3, shows as an empty box; the
        // comparison is exact and case sensitive. Any other name is shown and then fully selected,
        // so typing replaces it.
        if ((commissioningData.zoneNames[currentZone]).equals(deafultName)){
            zoneNameEdit.setText("");
        } else {
            zoneNameEdit.setText(commissioningData.zoneNames[currentZone], TextView.BufferType.EDITABLE);
        }
        Editable editable = zoneNameEdit.getText();
        if (editable != null && !editable.toString().isEmpty()) {
            zoneNameEdit.selectAll();
        }
        String basestring = getResources().getString(R.string.tsZoneNameInstructionString);
        instructionText.setText(basestring + " " + currentZone.toString());
    }

    /**  Override to handle button clicks */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonBack:
                // Back does not call saveAndAdvance, so text typed into the current box is dropped
                // when moving down a zone or leaving.
                if (currentZone > 1) showZone(currentZone - 1);
                else navigateTo(ActivityTSNumZones.class, commissioningData);
                break;
            case R.id.buttonDoneNext:
                saveAndAdvance();
                break;
            case R.id.buttonClear:
                // Clear only empties the box. The stored name changes only on Next, and an empty
                // box then keeps the old name.
                zoneNameEdit.setText("");
                break;
        }
    }

    /**
     * Sets up the zone name entry and shows the first zone to be named.
     *
     * @param savedInstanceState is the current activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Asks for the soft keyboard to stay visible on this screen, since every step needs typed
        // input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.tszone_names);
        commissioningData = this.getIntent().getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);
        Button buttonBack = this.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
        Button buttonNext = this.findViewById(R.id.buttonDoneNext);
        buttonNext.setOnClickListener(this);
        Button buttonClear = this.findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(this);
        zoneNameEdit = this.findViewById(R.id.tsZoneName);
        zoneNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveAndAdvance();
                }
                // Returning false leaves the editor's own handling of the action in place after
                // the name is saved.
                return false;
            }
        });
        instructionText = this.findViewById(R.id.txtTSTitleString);
        zoneNameEdit.setFocusable(true);
        zoneNameEdit.setFocusableInTouchMode(true);
        zoneNameEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(zoneNameEdit, InputMethodManager.SHOW_IMPLICIT);
        // ActivityTSNumConstants2's Back sets this flag to false, so returning from it resumes
        // naming at the highest zone.
        if (commissioningData.zoneNamesLowestFirst) {
            currentZone = 1;
        } else {
            currentZone = commissioningData.numZonesWanted;
        }
        showZone(currentZone);
    }
}
