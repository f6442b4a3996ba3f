/*
 * Builds the start screen of the commissioning wizard and sends each button press to the next
 * screen. onCreate reads the CommissioningData parcel from the launching intent into a static
 * field, which every click handler then passes on through navigateTo. The wizard and advanced
 * buttons get two-part text: a title drawn at 45 dp and a subtitle at 25 dp, with the subtitle
 * picked from feature flags, the system identifier or the selected aircon's cbType. Back restarts
 * the main activity above a cleared stack and finishes this screen.
 */
package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.aircon.AirconFunctions;
import com.renrilin.advantage.data.Aircon;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;

public class ActivityTSLaunch extends BaseConfigActivity {

    /**
     * Static, so any instance of this activity shares it; it is overwritten on each onCreate and
     * is null before then, so onClick relies on onCreate having run first.
     */
    private static CommissioningData wizardSettings;
    private Button doneNextButton;
    private Button whiteGloveButton;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.buttonBack:
                final Intent intentBack = new Intent(this,
                        ActivityMain.class);

                // Demo mode wins: when it is on, DEVELOPER_MODE is never added, even if devMode is
                // true.
                if (AppUtils.isDemoMode()) {
                    intentBack.putExtra("DEMO_MODE", "true");
                } else if (wizardSettings.devMode) {
                    intentBack.putExtra("DEVELOPER_MODE", "true");
                }
                // With CLEAR_TOP, an existing main activity in the task is brought forward and the
                // wizard screens above it are removed; finish() also drops this screen.
                intentBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentBack);
                finish();
                break;
            case R.id.buttonRunWizard:
                navigateTo(ActivityTSNumZones.class, wizardSettings);
                break;
            case R.id.buttonAdvanced:
                navigateTo(ActivityTSAdvancedMenu.class, wizardSettings);
                break;
            case R.id.buttonDoneNext:
                // The label changes at once as feedback, and operationType is set on the shared
                // data before that data is handed to the sender screen.
                doneNextButton.setText("SAVE...");
                wizardSettings.operationType = CommissioningData.OperationType.TS_WIZARD;
                navigateTo(ActivityTSSender.class, wizardSettings);
                break;
            case R.id.btnWhiteGloveSetup:
                navigateTo(ActivityTSWhiteGloveSetup.class, wizardSettings);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tslaunch);
        final Intent intent = getIntent();
        wizardSettings = intent.getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

        // Set up the run wizard button
        final Button runWizardButton = (Button) findViewById(R.id.buttonRunWizard);
        runWizardButton.setOnClickListener(this);

        // refine the content of this buttons' text
        final SpannableStringBuilder sbWizard = new SpannableStringBuilder();

        // make the first part of the text big
        final SpannableString txtMain = new SpannableString(getResources().getString(
                R.string.runWizardTitleString));
        // The span covers the whole string (0 to length); the true argument makes 45 a dp size, so
        // it scales with screen density.
        txtMain.setSpan(new AbsoluteSizeSpan(45, true), 0, txtMain.length(), 0);
        sbWizard.append(txtMain);

        // and make the second half smaller and then put them into the button text
        final SpannableString txtSecond;

        // The grouping subtitle shows only when both the ZONE_GROUPING feature and the sales demo
        // flag are set, the same pair of checks that ActivityTSNumConstants uses to route to the
        // grouping screen.
        if (AppUtils.isFeatureEnabled(AppUtils.Feature.ZONE_GROUPING) && AirconFunctions.isSalesDemoFlag()) {
            txtSecond = new SpannableString(getResources().getString(
                    R.string.runWizardWithZoneGroupingString));
        } else {
            txtSecond = new SpannableString(getResources().getString(
                    R.string.runWizardString));
        }
        txtSecond.setSpan(new AbsoluteSizeSpan(25, true), 0, txtSecond.length(), 0);
        sbWizard.append(txtSecond);
        runWizardButton.setText(sbWizard, TextView.BufferType.SPANNABLE);

        final Button advancedButton = (Button) findViewById(R.id.buttonAdvanced);
        advancedButton.setOnClickListener(this);

        // refine the content of this button's text
        final SpannableStringBuilder sbAdvanced = new SpannableStringBuilder();

        // make the first part of the text big
        final SpannableString atxtMain = new SpannableString(getResources().getString(
                R.string.buttonAdvancedTitleString));
        atxtMain.setSpan(new AbsoluteSizeSpan(45, true), 0, atxtMain.length(), 0);
        sbAdvanced.append(atxtMain);

        // and make the second half smaller and then put them into the button text
        final SpannableString atxtSecond;

        // e-zone 10 systems and CB type 2 systems get their own text
        if (ActivityMain.getSystemIdentifier().contains("zone10")) {
            atxtSecond = new SpannableString(getResources().getString(
                    R.string.buttonAdvancedStringForZone10e));
        } else {
            Integer cbType;

            // The selected aircon is read while holding the MasterStore class lock, and only its
            // cbType is kept, so the later check works on a local copy.
            synchronized (MasterStore.class) {
                Aircon thisAircon = MasterStore.getMasterStore().getSelectedAircon();
                if (thisAircon != null) {
                    cbType = thisAircon.info.cbType;
                } else {
                    cbType = null;
                }
            }

            // The null check must come first because cbType is an Integer and == 2 unboxes it. For
            // example, with no aircon selected, cbType is null, so the standard advanced text is
            // used.
            if (cbType != null && cbType == 2) {
                atxtSecond = new SpannableString(getResources().getString(
                        R.string.buttonAdvancedStringForCbz));
            } else {
                atxtSecond = new SpannableString(getResources().getString(
                        R.string.buttonAdvancedString));
            }
        }

        atxtSecond.setSpan(new AbsoluteSizeSpan(25, true), 0, atxtSecond.length(), 0);
        sbAdvanced.append(atxtSecond);
        advancedButton.setText(sbAdvanced, TextView.BufferType.SPANNABLE);

        // Set up the back button
        final Button buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
        // Set up the doneNext button
        doneNextButton = (Button) findViewById(R.id.buttonDoneNext);
        doneNextButton.setOnClickListener(this);

        // Set up white glove button

        whiteGloveButton = (Button) findViewById(R.id.btnWhiteGloveSetup);
        whiteGloveButton.setOnClickListener(this);

        final SpannableStringBuilder wgAdvanced = new SpannableStringBuilder();

        final SpannableString wgTxtMain = new SpannableString(getResources().getString(
                R.string.whiteGloveSetupString));
        // This button has a single part at the smaller 25 dp size, with no large title.
        wgTxtMain.setSpan(new AbsoluteSizeSpan(25, true), 0, wgTxtMain.length(), 0);
        wgAdvanced.append(wgTxtMain);

        whiteGloveButton.setText(wgAdvanced, TextView.BufferType.SPANNABLE);

        // show the white glove button only where it is enabled

        if (AppUtils.shouldShowLogoPinPrompt()) {
            whiteGloveButton.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes up no space in the layout.
            whiteGloveButton.setVisibility(View.GONE);
        }


    }

}
