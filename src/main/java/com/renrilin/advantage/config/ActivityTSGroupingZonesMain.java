package com.renrilin.advantage.config;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

/**
 * Zone grouping menu which lists the zones so the user can choose a group primary
 */
public class ActivityTSGroupingZonesMain extends BaseConfigActivity {


    private final static String TAG = "com.renrilin.advantage.config.ActivityTSGroupingZonesMain";
    /**
     * Static, so every method reads the copy taken from the intent in the latest onCreate, not a
     * per-instance one.
     */
    private static CommissioningData wizardSettings;
    /**
     * Sized 11 so that an index equals its zone number, 1 to 10; onCreate never fills index 0.
     */
    private final Button zoneButtons[] = new Button[11];

    private Button doneNextButton;

    /**
     * Check for any zone following attributes that point to non-existent zone
     */
    private void clearInvalidFollowers() {
        // check that any followers with a number greater than the number of zones are set to zero
        for (int i = 1; i <= 10; i++) {
            // The follower arrays are indexed by zone number 1..10. Zones above the current count
            // are cleared so that lowering the zone count leaves no stale followers. For example,
            // with numZonesWanted = 6, zones 7 to 10 end up following nothing.
            if (i > wizardSettings.numZonesWanted) {
                wizardSettings.zoneFollowing[i] = 0;
            }
        }

        // check that any followers pointing to a number greater than the number of zones are set to zero
        for (int i = 1; i <= 10; i++) {
            // Second pass: a zone that is still in range but points at a primary that is out of
            // range. For example, with 6 zones, zoneFollowing[3] = 8 becomes 0.
            if (wizardSettings.zoneFollowing[i] > wizardSettings.numZonesWanted) {
                wizardSettings.zoneFollowing[i] = 0;
            }
        }

        // check that any constant zones are not following anything
        for (int i = 1; i <= 10; i++) {
            // constantZones uses slots 1..3, and 0 marks an empty slot, so an empty slot never
            // matches a zone. Only the constant zone's own following value is cleared. Other zones
            // may still name it as their primary.
            if (((wizardSettings.constantZones[1] != 0) && (wizardSettings.constantZones[1] == i))
                    || ((wizardSettings.constantZones[2] != 0) && (wizardSettings.constantZones[2] == i))
                    || ((wizardSettings.constantZones[3] != 0) && (wizardSettings.constantZones[3] == i))
                    ) {
                wizardSettings.zoneFollowing[i] = 0;
            }
        }

    }

    /**
     * Enable / disable a button and gray out the text if disabled
     *
     * @param thisButtonNumber the zone number of the button
     * @param enabled          whether to enable or disable
     */
    private void setZoneButtonEnabled(int thisButtonNumber, boolean enabled) {

        // Enabled means selected, white text and clickable. Disabled is the reverse of all three.
        if (enabled) {
            zoneButtons[thisButtonNumber].setSelected(true);
            zoneButtons[thisButtonNumber].setTextColor(getResources().getColor(R.color.whiteplus));
            zoneButtons[thisButtonNumber].setEnabled(true);

        } else {
            zoneButtons[thisButtonNumber].setSelected(false);
            zoneButtons[thisButtonNumber].setTextColor(getResources().getColor(R.color.grey));
            zoneButtons[thisButtonNumber].setEnabled(false);
        }
    }

    private void hideUnusedButtons() {
        // hide the first buttons when zone numbering is offset
        for (int i=1;i<10;i++) {
            if (AppUtils.isOffsetZoneNumbering() && (i <= 2)) {
                try {
                    zoneButtons[i].setVisibility(View.INVISIBLE);
                } catch (Exception E) {
                    E.printStackTrace();
                }
            }
        }
    }

    /**
     * Show a dialog explaining that constant zones cannot be used here
     */
    private void showConstantZoneErrorDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.program_clash_dialog_layout);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The gravity is written into the window attributes before show(), so it is in place on
        // first display.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;

        ((TextView) dialog.findViewById(R.id.Message)).setText(getResources().getString(R.string.vams_error_constant));
        ((TextView) dialog.findViewById(R.id.renameDescription))
                .setText(getResources().getString(R.string.vams_error_constant_desc));

        // copy the activity's system UI visibility while the dialog is not focusable
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The flag is cleared again after show(), so the shown dialog can take focus and input
        // for its OK button.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void setZoneTitle(Integer thisZoneNumber) {
        final TextView txtTSTitle = (TextView) findViewById(R.id.txtTSTitleString);
        txtTSTitle.setText("Z" + thisZoneNumber + ": Select zone to follow");
    }

    void onZoneSelected(Integer zonePressed) {
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Where Back goes depends on earlier answers. A one-zone install skips both constant
            // screens. Otherwise Back returns to constant selection only when at least one
            // constant was wanted.
            case R.id.buttonBack:
                // go back
                if (wizardSettings.numZonesWanted == 1) {
                    // if it's a one zone install we don't want 'zone names lowest numbered first'
                    wizardSettings.zoneNamesLowestFirst = false;
                    navigateTo(ActivityTSZoneNames.class, wizardSettings);
                } else {
                    // otherwise go to the constants page, but only if there are constants in the first place.
                    if (wizardSettings.numConstantZonesWanted >= 1) {
                        // Set to false when going backwards. ActivityTSNumConstants sets it to
                        // true on the way forward.
                        wizardSettings.constantZonesLowestFirst = false;
                        navigateTo(ActivityTSConstantZones.class, wizardSettings);
                    } else {
                        navigateTo(ActivityTSNumConstants.class, wizardSettings);
                    }
                }
                break;
            case R.id.buttonDoneNext:
                // skip grouping and go to the PIN screen
                navigateTo(ActivityTSDealerPIN.class, wizardSettings);
                break;
            // The static field is read by ActivityTSGroupingZones, so it must be set before
            // navigateTo. The button number equals the zone number (1 to 10).
            case R.id.button1Zone:
                // do a class level variable rather than pass it around
                ActivityTSGroupingZones.selectedZone = 1;
                navigateTo(ActivityTSGroupingZones.class, wizardSettings);
                break;

            case R.id.button2Zones:
                // do a class level variable rather than pass it around
                ActivityTSGroupingZones.selectedZone = 2;
                navigateTo(ActivityTSGroupingZones.class, wizardSettings);
                break;
            case R.id.button3Zones:
                // do a class level variable rather than pass it around
                ActivityTSGroupingZones.selectedZone = 3;
                navigateTo(ActivityTSGroupingZones.class, wizardSettings);
                break;
            case R.id.button4Zones:
                // do a class level variable rather than pass it around
                ActivityTSGroupingZones.selectedZone = 4;
                navigateTo(ActivityTSGroupingZones.class, wizardSettings);
                break;
            case R.id.button5Zones:
                // do a class level variable rather than pass it around
                ActivityTSGroupingZones.selectedZone = 5;
                navigateTo(ActivityTSGroupingZones.class, wizardSettings);
                break;
            case R.id.button6Zones:
                // do a class level variable rather than pass it around
                ActivityTSGroupingZones.selectedZone = 6;
                navigateTo(ActivityTSGroupingZones.class, wizardSettings);
                break;
            case R.id.button7Zones:
                // do a class level variable rather than pass it around
                ActivityTSGroupingZones.selectedZone = 7;
                navigateTo(ActivityTSGroupingZones.class, wizardSettings);
                break;
            case R.id.button8Zones:
                // do a class level variable rather than pass it around
                ActivityTSGroupingZones.selectedZone = 8;
                navigateTo(ActivityTSGroupingZones.class, wizardSettings);
                break;
            case R.id.button9Zones:
                // do a class level variable rather than pass it around
                ActivityTSGroupingZones.selectedZone = 9;
                navigateTo(ActivityTSGroupingZones.class, wizardSettings);
                break;
            case R.id.button10Zones:
                // do a class level variable rather than pass it around
                ActivityTSGroupingZones.selectedZone = 10;
                navigateTo(ActivityTSGroupingZones.class, wizardSettings);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsmaingrouping_zones);
        final Intent intent = getIntent();
        // Every method dereferences wizardSettings, so this extra must be present. It is cleaned
        // by clearInvalidFollowers before any button text is built from it.
        wizardSettings = intent.getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

        // check for invalid zone follower configurations
        clearInvalidFollowers();

        // Set up buttons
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

        // All ten buttons get listeners. refreshZoneButtons then makes those above the zone count
        // INVISIBLE, which stops them receiving clicks.
        for (Integer i = 1; i <= 10; i++) {
            zoneButtons[i].setOnClickListener(this);
        }

        // Set up the action buttons
        final Button buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
        doneNextButton = (Button) findViewById(R.id.buttonDoneNext);
        doneNextButton.setOnClickListener(this);


        // make some of the buttons invisible if not needed due to zone count
        refreshZoneButtons();

        // update the title
        final TextView txtTSTitle = (TextView) findViewById(R.id.txtTSTitleString);
        txtTSTitle.setText("Zone Grouping (Choose primary)\nOr Next to skip");
    }

    /**
     * Update all zone buttons to display appropriate name, status and info
     */
    void refreshZoneButtons() {
        Integer zoneNumber;

        // make some of the buttons invisible if not needed due to zone count
        for (zoneNumber = 10; zoneNumber >= 1; zoneNumber--) {
            // INVISIBLE rather than GONE keeps the layout slots, so the remaining buttons stay in
            // place.
            if (zoneNumber > wizardSettings.numZonesWanted) {
                zoneButtons[zoneNumber].setVisibility(View.INVISIBLE);
            } else {
                zoneButtons[zoneNumber].setVisibility(View.VISIBLE);
            }
        }

        // Grouping only makes sense if at least one zone is neither a constant zone nor a sensor
        // zone. Without such a zone, every button is disabled below.
        boolean nonConstantZoneExists = false;
        for (zoneNumber = 1; zoneNumber <= wizardSettings.numZonesWanted; zoneNumber += 1) {
            // enable all zones by default
            setZoneButtonEnabled(zoneNumber, true);

            // define this zone as 'name' and see if it should be overwritten
            String zoneSuffix = zoneNumber + ". " + wizardSettings.zoneNames[zoneNumber];

            // stays true unless the zone is a constant zone or has a sensor
            boolean thisNonConstantZone = true;

            // mark constant zones
            if (((wizardSettings.constantZones[1] != 0) && (wizardSettings.constantZones[1].equals(zoneNumber)))
                    || ((wizardSettings.constantZones[2] != 0) && (wizardSettings.constantZones[2].equals(zoneNumber)))
                    || ((wizardSettings.constantZones[3] != 0) && (wizardSettings.constantZones[3].equals(zoneNumber)))
                    ) {
                // Label example: zone 3 named "Bed", constant and with a sensor, gives "3. Bed (c)
                // (s)" followed by a newline.
                zoneSuffix += " (c)";
                thisNonConstantZone = false;
            }

            if (wizardSettings.zoneSensorType[zoneNumber] != 0) {
                zoneSuffix += " (s)";
                thisNonConstantZone = false;
            }

            zoneSuffix += "\n";

            // Followers are disabled so they cannot be picked as a primary. A zone that others
            // follow stays enabled so its group can be edited.
            if (wizardSettings.zoneFollowing[zoneNumber] != 0) {
                // this zone follows another zone
                zoneSuffix += "Z" + wizardSettings.zoneFollowing[zoneNumber] + " Group Follower";
                // we can disable this 'follower' button
                setZoneButtonEnabled(zoneNumber, false);
            }

            // is any other zone following this zone ?
            boolean followingExists = false;
            // The scan stops at numZonesWanted, matching the range that clearInvalidFollowers
            // keeps valid. One follower is enough to label this zone a primary.
            for (int i = 1; i <= wizardSettings.numZonesWanted; i++) {
                if (wizardSettings.zoneFollowing[i].equals(zoneNumber)) {
                    followingExists = true;
                    break;
                }
            }
            if (followingExists) {
                zoneSuffix += "Z" + zoneNumber + " Group Primary";
            }

            // show name, blank line, group primary / group follower.
            zoneButtons[zoneNumber].setText(zoneSuffix);

            // mark that we have encountered a non-constant zone
            if (thisNonConstantZone) {
                nonConstantZoneExists = true;
            }
        }

        // if there were NO non constant zones then  turn them all off !
        if (!nonConstantZoneExists) {
            // Only Back and Next stay usable in this case.
            for (zoneNumber = 1; zoneNumber <= wizardSettings.numZonesWanted; zoneNumber += 1) {
                setZoneButtonEnabled(zoneNumber, false);
            }
        }
    }
}
