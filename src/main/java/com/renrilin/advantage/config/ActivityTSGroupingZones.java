/*
 * Edits which zones follow the selected primary zone, using ten zone buttons indexed 1 to 10.
 * onCreate copies commissioningData.zoneFollowing into a local array. Each zone tap toggles that
 * zone between following selectedZone and following nothing, then calls refreshButtons.
 * refreshButtons rebuilds every label and decides which buttons stay pressable, based on constant
 * zones, sensors, other groups and the follower limit. Only Clear copies the local array back into
 * commissioningData; both Clear and Back then navigate to ActivityTSGroupingZonesMain.
 */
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

public class ActivityTSGroupingZones extends BaseConfigActivity {

    /**
     * zoneFollowing[z] is the primary that zone z follows, with 0 for none; index 0 is unused in
     * both arrays.
     */
    private final Integer[] zoneFollowing = new Integer[11];
    private final Button[] zoneButtons = new Button[11];
    /**
     * Follower count at which refreshButtons locks every zone not already in the selected group.
     */
    public static final Integer MAX_FOLLOWERS = 2;
    /**
     * The primary zone whose followers are being edited. It is static and read by onCreate,
     * refreshButtons and every zone tap, but this class never assigns it.
     */
    public static Integer selectedZone;
    private static final String TAG = ActivityTSGroupingZones.class.getName();
    private static CommissioningData commissioningData;
    private Button clearButton;

    private void setTitleForZone(Integer thisZoneNumber) {
        String title = "Z" + thisZoneNumber + " Grouping (choose follower, 2 MAX)";
        TextView textView = findViewById(R.id.txtTSTitleString);
        textView.setText(title);
    }

    void refreshButtons() {
        // Buttons above numZonesWanted are hidden but keep their listeners; hidden buttons receive
        // no taps.
        for (Integer zone = 10; zone >= 1; zone--) {
            if (zone > commissioningData.numZonesWanted) {
                zoneButtons[zone].setVisibility(View.INVISIBLE);
            } else {
                zoneButtons[zone].setVisibility(View.VISIBLE);
            }
        }
        Integer followers = 0;
        // Each wanted zone starts pressable and is then narrowed by the checks below. A later
        // setButtonState call overrides an earlier one for the same zone.
        for (Integer zone = 1; zone <= commissioningData.numZonesWanted; zone++) {
            setButtonState(zone, BUTTON_PRESSED);
            String name = zone + ". " + commissioningData.zoneNames[zone];
            // Constant zones are greyed out so they cannot be picked as followers, unless one is
            // the selected primary itself.
            if (((commissioningData.constantZones[1] != 0) && commissioningData.constantZones[1].equals(zone)) ||
                    ((commissioningData.constantZones[2] != 0) && (commissioningData.constantZones[2]).equals(zone)) ||
                    ((commissioningData.constantZones[3] != 0) && (commissioningData.constantZones[3]).equals(zone))
            ) {
                name = name + " (c)";
                if (!zone.equals(selectedZone)) {
                    setButtonState(zone, BUTTON_UNPRESSED);
                }
            }

            // Zones with a non-zero sensor type are greyed out the same way unless selected.
            if (commissioningData.zoneSensorType[zone] != 0) // Sensor
            {
                name = name + " (s)";
                if (!zone.equals(selectedZone)) {
                    setButtonState(zone, BUTTON_UNPRESSED);
                }

            }

            name = name + "\n";
            // Looks for zones that follow this one. For a non-selected zone, one follower marks it
            // as another group's primary and locks it, and the loop stops. For the selected zone,
            // each follower is counted instead.
            for (Integer otherZone = 1; otherZone <= commissioningData.numZonesWanted; otherZone++) {
                if (zoneFollowing[otherZone].equals(zone)) {
                    if (!zone.equals(selectedZone)) {
                        name = name + "Z" + zone + " Group Primary";
                        setButtonState(zone, BUTTON_UNPRESSED);
                        break;
                    } else {
                        followers++;
                    }
                }
            }

            if (zone.equals(selectedZone)) // This is the selected zone
            {
                name = name + "Z" + zone + " Group Primary";
                // The selected primary is shown in the fan colour and stays pressable, though its
                // own tap handler ignores it.
                setButtonState(zone, BUTTON_CONSTANT_PRESSED);
            }

            // A follower of the selected zone stays pressable in the fan colour so a tap can
            // remove it; a follower of another primary is locked.
            if (zoneFollowing[zone] != 0) {
                if (zoneFollowing[zone].equals(selectedZone)) {
                    setButtonState(zone, BUTTON_CONSTANT_PRESSED);  // This is a Follower zone - of the selected zone
                } else {
                    setButtonState(zone, BUTTON_UNPRESSED);
                }
                name = name + "Z" + zoneFollowing[zone] + " Group Follower";
            }
            zoneButtons[zone].setText(name);
        }
        // Example: with selected zone 3 and zones 5 and 7 following it, followers is 2. Every
        // other zone is greyed, so only 5 and 7 can be tapped to drop out. Dropping one lowers the
        // count to 1 on the next refresh, and the rest become pressable again.
        if (followers >= MAX_FOLLOWERS) // The selected zone already has the maximum number of followers
        {
            for (Integer zone = 1; zone <= commissioningData.numZonesWanted; zone++) {
                if (!zone.equals(selectedZone) && !zoneFollowing[zone].equals(selectedZone)) {
                    setButtonState(zone, BUTTON_UNPRESSED);
                }
            }
        }
    }

    /**
     * Gives the same look and enabled state as the pressed and unpressed cases of setButtonState.
     */
    private void setButtonEnabledState(int zone, boolean enabled) {
        if (enabled) {
            zoneButtons[zone].setSelected(true);
            zoneButtons[zone].setTextColor(getResources().getColor(R.color.whiteplus));
            zoneButtons[zone].setEnabled(true);
        } else {
            zoneButtons[zone].setSelected(false);
            zoneButtons[zone].setTextColor(getResources().getColor(R.color.grey));
            zoneButtons[zone].setEnabled(false);
        }
    }

    /**
     * Builds a one-button dialog from program_clash_dialog_layout with the constant-zone error
     * texts; OK only dismisses it.
     */
    private void showVamsConstantErrorDialog() {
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
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
        ((TextView) dialog.findViewById(R.id.Message)).setText(getResources().getString(R.string.vams_error_constant));
        ((TextView) dialog.findViewById(R.id.renameDescription))
                .setText(getResources().getString(R.string.vams_error_constant_desc));
        // Copy the system UI visibility while the dialog window is not focusable
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Cleared only after show, so the dialog first appears with the copied system UI flags and
        // then becomes focusable.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Deselects all ten buttons and selects the new one. It makes the previous zone's button
     * visible again when that zone is non-zero, different and within numZonesWanted, then
     * reapplies the first-zone hiding.
     */
    void onConstantZoneSelected(Integer oldZone, Integer buttonNumber) {
        for (Integer zone = 1; zone <= 10; zone++) {
            zoneButtons[zone].setSelected(false);
        }
        if ((oldZone != 0) && !oldZone.equals(buttonNumber) && (oldZone <= commissioningData.numZonesWanted)) {
            zoneButtons[oldZone].setVisibility(View.VISIBLE);
        }
        zoneButtons[buttonNumber].setSelected(true);
        hideVamsButtons();
    }

    /**
     * Hides buttons 1 and 2 only when AppUtils.isVams() is true; the other indices in the loop are
     * left alone. Any exception is printed rather than thrown.
     */
    private void hideVamsButtons() {
        for (int i = 1; i < 10; i++) {
            // In VAMS mode hide the first zone buttons
            if (AppUtils.isVams() && i <= 2) {
                try {

                    // Hide
                    zoneButtons[i].setVisibility(View.INVISIBLE);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Clear has no break, so after saving it falls through into the Back case and
            // navigates the same way. Back alone leaves commissioningData.zoneFollowing untouched,
            // so edits made here are dropped.
            case R.id.buttonClear:
            {
                // Store the followers chosen on this screen, then go back
                for (Integer follower = 1; follower <= 10; follower++)
                {
                    commissioningData.zoneFollowing[follower] = zoneFollowing[follower];
                }
            }
            case R.id.buttonBack: {
                navigateTo(ActivityTSGroupingZonesMain.class, commissioningData);
                break;
            }
            // Each zone case toggles its zone: a zone following selectedZone is reset to 0, and
            // any other value becomes selectedZone. The limits are enforced only by
            // refreshButtons, because a disabled button gets no clicks. Example: with selectedZone
            // 2, tapping zone 4 at 0 sets it to 2, and tapping again resets it to 0.
            case R.id.button1Zone:{
                if (selectedZone != 1) // ignore the selected zone
                {
                    if (!zoneFollowing[1].equals(selectedZone)) // Set
                    {
                        zoneFollowing[1] = selectedZone;
                    } else // Reset
                    {
                        zoneFollowing[1] = 0;
                    }
                    refreshButtons();
                }
                break;
            }
            case R.id.button2Zones:{
                if (selectedZone != 2) // ignore the selected zone
                {
                    if (!zoneFollowing[2].equals(selectedZone)) // Set
                    {
                        zoneFollowing[2] = selectedZone;
                    } else // Reset
                    {
                        zoneFollowing[2] = 0;
                    }
                    refreshButtons();
                }
                break;
            }
            case R.id.button3Zones:{
                if (selectedZone != 3) // ignore the selected zone
                {
                    if (!zoneFollowing[3].equals(selectedZone)) // Set
                    {
                        zoneFollowing[3] = selectedZone;
                    } else // Reset
                    {
                        zoneFollowing[3] = 0;
                    }
                    refreshButtons();
                }
                break;
            }
            case R.id.button4Zones:{
                if (selectedZone != 4) // ignore the selected zone
                {
                    if (!zoneFollowing[4].equals(selectedZone)) // Set
                    {
                        zoneFollowing[4] = selectedZone;
                    } else // Reset
                    {
                        zoneFollowing[4] = 0;
                    }
                    refreshButtons();
                }
                break;
            }
            case R.id.button5Zones:{
                if (selectedZone != 5) // ignore the selected zone
                {
                    if (!zoneFollowing[5].equals(selectedZone)) // Set
                    {
                        zoneFollowing[5] = selectedZone;
                    } else // Reset
                    {
                        zoneFollowing[5] = 0;
                    }
                    refreshButtons();
                }
                break;
            }
            case R.id.button6Zones:{
                if (selectedZone != 6) // ignore the selected zone
                {
                    if (!zoneFollowing[6].equals(selectedZone)) // Set
                    {
                        zoneFollowing[6] = selectedZone;
                    } else // Reset
                    {
                        zoneFollowing[6] = 0;
                    }
                    refreshButtons();
                }
                break;
            }
            case R.id.button7Zones:{
                if (selectedZone != 7) // ignore the selected zone
                {
                    if (!zoneFollowing[7].equals(selectedZone)) // Set
                    {
                        zoneFollowing[7] = selectedZone;
                    } else // Reset
                    {
                        zoneFollowing[7] = 0;
                    }
                    refreshButtons();
                }
                break;
            }
            case R.id.button8Zones:{
                if (selectedZone != 8) // ignore the selected zone
                {
                    if (!zoneFollowing[8].equals(selectedZone)) // Set
                    {
                        zoneFollowing[8] = selectedZone;
                    } else // Reset
                    {
                        zoneFollowing[8] = 0;
                    }
                    refreshButtons();
                }
                break;
            }
            case R.id.button9Zones:{
                if (selectedZone != 9) // ignore the selected zone
                {
                    if (!zoneFollowing[9].equals(selectedZone)) // Set
                    {
                        zoneFollowing[9] = selectedZone;
                    } else // Reset
                    {
                        zoneFollowing[9] = 0;
                    }
                    refreshButtons();
                }
                break;
            }
            case R.id.button10Zones:{
                if (selectedZone != 10) // ignore the selected zone
                {
                    if (!zoneFollowing[10].equals(selectedZone)) // Set
                    {
                        zoneFollowing[10] = selectedZone;
                    } else // Reset
                    {
                        zoneFollowing[10] = 0;
                    }
                    refreshButtons();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsgrouping_zones);

        Intent intent = getIntent();
        commissioningData = intent.getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);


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

        // Every button gets the listener, including those hidden beyond numZonesWanted.
        for (Integer zone = 1; zone <= 10; zone++)
        {
            zoneButtons[zone].setOnClickListener(this);
        }

        Button button = (Button) findViewById(R.id.buttonBack);
        button.setOnClickListener(this);
        clearButton = (Button) findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(this);


        // Setup previous values
        for (Integer zone = 1; zone <= 10; zone++)
        {
            // Filled before refreshButtons, which reads every entry from 1 up to numZonesWanted.
            zoneFollowing[zone] = commissioningData.zoneFollowing[zone];
        }

        // selectedZone must already hold a zone here; it feeds the title and the primary and
        // follower rules in refreshButtons.
        setTitleForZone(selectedZone);
        refreshButtons();
    }
    private static final int BUTTON_UNPRESSED = 0;         // Shows up as Dark grey and unpressable
    private static final int BUTTON_PRESSED = 1;           // Shows up as White and pressable
    private static final int BUTTON_CONSTANT_PRESSED = 2;  // Shows up in the fan colour and pressable

    /**
     * Any state other than 0 or 1 falls to the fan-colour case. Each branch sets selected, text
     * colour and enabled together, so a later call fully replaces an earlier one.
     */
    private void setButtonState(int zone, int buttonState)
    {
        // Show button in dark grey and don't allow button to be pressed
        if(buttonState == BUTTON_UNPRESSED) {
            zoneButtons[zone].setSelected(false);
            zoneButtons[zone].setTextColor(getResources().getColor(R.color.grey));
            zoneButtons[zone].setEnabled(false);
        }

        // Show button in white and enable button to be pressed
        else if(buttonState == BUTTON_PRESSED)
        {
            zoneButtons[zone].setSelected(true);
            zoneButtons[zone].setTextColor(getResources().getColor(R.color.whiteplus));
            zoneButtons[zone].setEnabled(true);
        }
        else {
            zoneButtons[zone].setSelected(true);
            zoneButtons[zone].setTextColor(getResources().getColor(R.color.fan));
            zoneButtons[zone].setEnabled(true);
            // Show the button in the fan colour and allow pressing
        }
    }
}
