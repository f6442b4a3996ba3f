package com.renrilin.advantage.config;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseControlFragment;
import com.renrilin.advantage.DealerPhoneNumbers;
import com.renrilin.advantage.SharedPreferencesStore;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;

/**
 * Edits the dealer phone number for whichever system SharedPreferencesStore names. It saves the
 * number together with the logo PINs and then moves on to advanced setup.
 */
public class DealerPhoneFragment extends BaseControlFragment implements View.OnClickListener {

    private EditText dealerPhoneInput;

    private static final String TAG = "DealerPhoneFragment";

    @Override
    public void onPause() {
        super.onPause();
        // Restores ADJUST_RESIZE. onResume replaces it with ADJUST_NOTHING so the window is not resized
        // while the keyboard is up.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

     }

     @Override
    public void onResume() {
        super.onResume();
         requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dealerPhoneInput.setFocusable(true);
        dealerPhoneInput.setFocusableInTouchMode(true);

        DealerPhoneNumbers dealerPhoneNumbers = DealerPhoneNumbers.getShared();

         synchronized (MasterStore.class) {
             MasterStore masterStore = MasterStore.getMasterStore();
             // Only a fragment name containing "FragmentLights" or "FragmentThings" fills the
             // field; any other name leaves the text as it was. A null or empty stored number
             // falls back to the lookup by logo PIN.
             String fragmentName = SharedPreferencesStore.getAirconFragment();
             if (fragmentName.contains("FragmentLights")) {
                 if (masterStore.systemStore.myLightsDealerPhoneNumber != null) { // dealer phone has been set manually
                     if (masterStore.systemStore.myLightsDealerPhoneNumber.isEmpty()) {  // if phone is currently empty, do a look up
                         String dealerPhone = dealerPhoneNumbers.getPhoneNumber(masterStore.systemStore.myLightsLogoPIN);
                         dealerPhoneInput.setText(dealerPhone);
                     } else { // set the phone text to whatever is already stored.
                         dealerPhoneInput.setText(masterStore.systemStore.myLightsDealerPhoneNumber);
                     }
                 } else {
                     String dealerPhone = dealerPhoneNumbers.getPhoneNumber(masterStore.systemStore.myLightsLogoPIN);
                     dealerPhoneInput.setText(dealerPhone);
                 }
             } else if (fragmentName.contains("FragmentThings")) {
                 if (masterStore.systemStore.myPlaceDealerPhoneNumber != null) { // dealer phone has been set manually
                     if (masterStore.systemStore.myPlaceDealerPhoneNumber.isEmpty()) {  // if phone is currently empty, do a look up
                         final String dealerPhone = dealerPhoneNumbers.getPhoneNumber(masterStore.systemStore.myPlaceLogoPIN);
                         dealerPhoneInput.setText(dealerPhone);
                     } else { // set the phone text to whatever is already stored.
                         dealerPhoneInput.setText(masterStore.systemStore.myPlaceDealerPhoneNumber);
                     }
                 } else {
                     final String dealerPhone = dealerPhoneNumbers.getPhoneNumber(masterStore.systemStore.myPlaceLogoPIN);
                     dealerPhoneInput.setText(dealerPhone);
                 }

             }
         }



        dealerPhoneInput.requestFocus();
        // Selecting the prefilled number lets the first keystroke replace it.
        dealerPhoneInput.selectAll();






        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(dealerPhoneInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onClick(View v) {
        ActivityMain activityMain = ActivityMain.getInstance();
        switch (v.getId()) {
            case R.id.buttonBack:
                if (activityMain != null) {
                    AppUtils.dispatchActivityAction(activityMain,
                            "FragmentTechSetupDealerPin",
                            0);
                }
                break;
            case R.id.buttonClear:
                dealerPhoneInput.setText("");
                break;
            case R.id.buttonDoneNext:
                Editable eText = dealerPhoneInput.getText();
                // A null Editable saves an empty string.
                String dealerPhone = "";
                if(eText != null) {
                    dealerPhone = eText.toString();
                }
                // Now to save to store for current system
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getMasterStore();
                    // Uses the same fragment-name test as onResume. With neither name, nothing is stored
                    // or pushed, but the screen still moves on.
                    String fragmentName = SharedPreferencesStore.getAirconFragment();
                    if (fragmentName.contains("FragmentLights")) {

                        masterStore.systemStore.myLightsDealerPhoneNumber = dealerPhone; // update the local myLights dealer phone

                        if (masterStore.systemStore.myLightsLogoPIN != null) {
                            // A "MyPlace" PIN is also copied to the MyPlace and logo PIN fields,
                            // so all three carry the same PIN and phone number.
                            if (masterStore.systemStore.myLightsLogoPIN.equals("MyPlace")) { // It is a my place pin so only want to deal with my place version
                                masterStore.setMyPlacePin(masterStore.systemStore.myLightsLogoPIN, masterStore.systemStore.myLightsDealerPhoneNumber);

                                // set logo pin fields so they match the myplace one
                                masterStore.setLogoPin(masterStore.systemStore.myLightsLogoPIN, masterStore.systemStore.myLightsDealerPhoneNumber);
                            } else { // now have a logo pin, clear any my place ones.
                                // Reads masterData.system for the earlier PIN, while the new one
                                // comes from systemStore; this check runs before setMyLightsPin
                                // below. Moving away from "MyPlace" empties the MyPlace and logo
                                // PIN fields.
                                if (masterStore.masterData.system.myLightsLogoPIN != null) {
                                    if (masterStore.masterData.system.myLightsLogoPIN.equals("MyPlace")) { // Was previously a my place pin, so now reset them
                                        masterStore.setMyPlacePin("", "");
                                        // set logo pin fields to the empty, so they match the myplace now empty pins
                                        masterStore.setLogoPin("", "");
                                    }
                                }
                            }
                        }

                        // Runs in every case, even when the PIN is null, and the push comes after
                        // all the updates.
                        masterStore.setMyLightsPin(masterStore.systemStore.myLightsLogoPIN, masterStore.systemStore.myLightsDealerPhoneNumber);

                        masterStore.pushSystem();
                    } else if (fragmentName.contains("FragmentThings")) {



                        masterStore.systemStore.myPlaceDealerPhoneNumber = dealerPhone; // update the local myPlace dealer phone

                        // Mirrors the lights branch with the lights and MyPlace fields swapped.
                        if (masterStore.systemStore.myPlaceLogoPIN != null) {
                            if (masterStore.systemStore.myPlaceLogoPIN.equals("MyPlace")) { // It is a my place pin so only want to deal with my place version
                                masterStore.setMyLightsPin(masterStore.systemStore.myPlaceLogoPIN, masterStore.systemStore.myPlaceDealerPhoneNumber);

                                // set logo pin fields so they match the myplace one
                                masterStore.setLogoPin(masterStore.systemStore.myPlaceLogoPIN, masterStore.systemStore.myPlaceDealerPhoneNumber);
                            } else { // now have a logo pin, clear any my place ones.
                                if (masterStore.masterData.system.myPlaceLogoPIN != null) {
                                    if (masterStore.masterData.system.myPlaceLogoPIN.equals("MyPlace")) { // Was previously a my place pin, so now reset them
                                        masterStore.setMyLightsPin("", "");
                                        // set logo pin fields to the empty, so they match the myplace now empty pins
                                        masterStore.setLogoPin("", "");
                                    }
                                }
                            }
                        }

                        // Runs in every case, after any mirroring above.
                        masterStore.setMyPlacePin(masterStore.systemStore.myPlaceLogoPIN, masterStore.systemStore.myPlaceDealerPhoneNumber);



                        masterStore.pushSystem();


                    }
                }
                if (activityMain != null) {
                    AppUtils.dispatchActivityAction(activityMain,
                            "FragmentAdvancedSetup",
                            0);
                }
                break;
        }
    }


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tsdealer_phone, container, false);

        dealerPhoneInput = view.findViewById(R.id.dealerPhoneNumber);

        Button clearButton = view.findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(this);

        Button back = view.findViewById(R.id.buttonBack);
        back.setOnClickListener(this);

        Button nextButton = view.findViewById(R.id.buttonDoneNext);
        nextButton.setOnClickListener(this);

        return view;
     }

}
