package com.renrilin.advantage.config;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseControlFragment;
import com.renrilin.advantage.data.Aircon;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;

/**
 * Tech setup launcher. Each button dispatches a fragment tag; Run Wizard starts at the dealer PIN
 * screen.
 */
public class TechSetupLaunchFragment extends BaseControlFragment implements View.OnClickListener {
    private Button dimOffsetButton;
    private Button whiteGloveButton;
    private Button advancedButton;

    @Override
    public void onResume() {
        super.onResume();
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getMasterStore();
            Aircon ac = store.getAircon("ac1");

            // disable Advanced button once an activation code is set.
            if ((ac != null) && (ac.info.activationCodeStatus != Aircon.ActivationCodeStatus.noCode)) {
                advancedButton.setEnabled(false);
                advancedButton.setSelected(true);

                // Prepare a String Builder
                SpannableStringBuilder ssBuilder2 = new SpannableStringBuilder();

                // Create a String and apply Font size on it and add to String Builder
                SpannableString message = new SpannableString(getResources().getString(R.string.tsActivationAlreadySet));
                // The size is in dip because the flag is true, e.g. 40 dip is 80 px at density
                // 2.0. Every button label here uses the same size.
                message.setSpan(new AbsoluteSizeSpan(40, true), 0, message.length(), 0);
                ssBuilder2.append(message);
                advancedButton.setText(ssBuilder2, TextView.BufferType.SPANNABLE);
            }
        }

        // Visibility is recomputed on every resume, because onCreateView never sets it.
        if (AppUtils.shouldShowLogoPinPrompt()) {
            whiteGloveButton.setVisibility(View.VISIBLE);
        } else {
            whiteGloveButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        ActivityMain activity = ActivityMain.getInstance();

        int id = v.getId();
        if (id == R.id.buttonRunWizard) {
            if (activity != null) {
                AppUtils.dispatchActivityAction(activity, "FragmentTechSetupDealerPin", 0);
            }

        } else if (id == R.id.btnWhiteGloveSetup) {
            if (activity != null) {
                AppUtils.dispatchActivityAction(activity, "FragmentTechSetupWhiteGloveLights", 0);
            }
        } else if (id == R.id.buttonDimOffsetSetup) {
            if (activity != null) {
                AppUtils.dispatchActivityAction(activity, "FragmentTechSetupDMDimOffset", 0);
            }

        } else if (id == R.id.buttonAdvanced) {
            if (activity != null) {
                AppUtils.dispatchActivityAction(activity, "FragmentTechSetupActivationCode", 0);
            }
        } else if (id == R.id.buttonBack) {
            if (activity != null) {
                // Back leaves tech setup for the advanced setup screen.
                AppUtils.dispatchActivityAction(activity, "FragmentAdvancedSetup", 0);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tslaunch, container, false);

        //Build Run Wizard Button
        // Prepare the String and set Font Size 40 on that
        Button buttonRunWizard = view.findViewById(R.id.buttonRunWizard);
        buttonRunWizard.setOnClickListener(this);

        // Prepare a String Builder
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();

        // Create a String and apply Font size on it and add to String Builder
        SpannableString message = new SpannableString(getResources().getString(R.string.runWizardTitleStringForMyPlaceAndMyLightsTechSetup));
        message.setSpan(new AbsoluteSizeSpan(40, true), 0, message.length(), 0);
        ssBuilder.append(message);

        // set the String Builder to the Button
        buttonRunWizard.setText(ssBuilder, TextView.BufferType.SPANNABLE);

        // set Layout gravity to Center of the screen
        buttonRunWizard.setGravity(Gravity.CENTER);

        //Build Advanced Button
        // Prepare the String and set Font Size 40 on that
        advancedButton = view.findViewById(R.id.buttonAdvanced);
        advancedButton.setOnClickListener(this);

        // Prepare a String Builder
        SpannableStringBuilder ssBuilder2 = new SpannableStringBuilder();

        // Create a String and apply Font size on it and add to String Builder
        message = new SpannableString(getResources().getString(R.string.buttonAdvancedTitleStringForMyPlaceAndMyLightsTechSetup));
        message.setSpan(new AbsoluteSizeSpan(40, true), 0, message.length(), 0);
        ssBuilder2.append(message);

        // set the String Builder to the Button
        advancedButton.setText(ssBuilder2, TextView.BufferType.SPANNABLE);

        // set Layout gravity to Center of the screen
        advancedButton.setGravity(Gravity.CENTER);

        //Build Dim Offset Button
        // Prepare the String and set Font Size 40 on that

        // first check if any dimmable lights are available
        boolean foundDimmable = false;
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getMasterStore();
            // initList must run before the dimmable list is read. The dim offset button appears
            // only if at least one dimmable item exists. This is decided once per view creation,
            // not on resume.
            store.stores.dimOffsetSettingStore.initList();
            if (store.stores.dimOffsetSettingStore.dataStoreItemsDimmableList.size() > 0) {
                foundDimmable = true;
            }
        }

        dimOffsetButton = view.findViewById(R.id.buttonDimOffsetSetup);
        if (foundDimmable) {
            // show the offset button
            dimOffsetButton.setVisibility(View.VISIBLE);
            // The listener is attached only when the button is visible.
            dimOffsetButton.setOnClickListener(this);
            // Prepare a String Builder
            SpannableStringBuilder ssBuilder4 = new SpannableStringBuilder();

            // Create a String and apply Font size on it and add to String Builder
            message = new SpannableString(getResources().getString(R.string.buttonDMOffsetStringForMyPlaceAndMyLightsTechSetup));
            message.setSpan(new AbsoluteSizeSpan(40, true), 0, message.length(), 0);
            ssBuilder4.append(message);

            // set the String Builder to the Button
            dimOffsetButton.setText(ssBuilder4, TextView.BufferType.SPANNABLE);

            // set Layout gravity to Center of the screen
            dimOffsetButton.setGravity(Gravity.CENTER);
        } else {
            // hide the offset button
            dimOffsetButton.setVisibility(View.GONE);
        }

        whiteGloveButton = view.findViewById(R.id.btnWhiteGloveSetup);
        whiteGloveButton.setOnClickListener(this);

        // Prepare a String Builder
        SpannableStringBuilder ssBuilder4 = new SpannableStringBuilder();

        // Create a String and apply Font size on it and add to String Builder
        message = new SpannableString(getResources().getString(R.string.whiteGloveSetupString));
        message.setSpan(new AbsoluteSizeSpan(40, true), 0, message.length(), 0);
        ssBuilder4.append(message);

        // set the String Builder to the Button
        whiteGloveButton.setText(ssBuilder4, TextView.BufferType.SPANNABLE);

        //Build Back Button
        Button back = view.findViewById(R.id.buttonBack);
        back.setOnClickListener(this);

        // hide the Tech Setup title.
        TextView titleText = view.findViewById(R.id.txtTSTitleString);
        // INVISIBLE keeps the title's layout space, unlike GONE.
        titleText.setVisibility(View.INVISIBLE);

        return view;
    }

}
