/*
 * Lets a technician key a four-character dealer PIN, shows the matching dealer logo as soon as
 * four characters are in the field, and saves the PIN in MasterStore's systemStore. The field that
 * receives it depends on the fragment tag from SharedPreferencesStore: the lights PIN when the tag
 * contains "FragmentLights", the place PIN when it contains "FragmentThings", and neither
 * otherwise. onResume resets the view and passes any stored PIN to applyDealerPin so its logo
 * shows again, and the text watcher calls the same method on each four-character entry. Done/Next
 * checks the stored PIN, then opens the dealer phone screen. All store access is inside a lock on
 * MasterStore.class.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseControlFragment;
import com.renrilin.advantage.SharedPreferencesStore;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger;

public class DealerPinFragment extends BaseControlFragment implements View.OnClickListener {

    private static final String TAG = "DealerPinFragment";

    private EditText pinEditText;
    private ImageView logoImageView;

    /**
     * Puts the window back to ADJUST_RESIZE, undoing the ADJUST_NOTHING set in onResume, so later
     * screens resize for the keyboard again.
     */
    @Override
    public void onPause() {
        super.onPause();
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the layout from shifting while the soft keyboard covers part of the screen.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Clears the previous logo and text first. Setting "" on an empty field reaches the
        // watcher with start 0 and before equal to count, so it returns early without a lookup.
        logoImageView.setImageResource(android.R.color.transparent);
        pinEditText.setText("");

        // read the dealer pin from store.
        synchronized (MasterStore.class) {
            MasterStore store = com.renrilin.advantage.jsondata.MasterStore.getMasterStore();
            String fragmentTag = SharedPreferencesStore.getAirconFragment();

            // With a tag that matches neither branch, nothing is replayed and the field stays
            // empty.
            if (fragmentTag.contains("FragmentLights")) {
                if (store != null && store.systemStore.myLightsLogoPIN != null) {
                    // A stored value of "MyPlace" goes through the mapping in applyDealerPin, is
                    // written back as null and is not echoed into the field.
                    applyDealerPin(store.systemStore.myLightsLogoPIN);
                }
            } else if (fragmentTag.contains("FragmentThings")) {
                if (store != null && store.systemStore.myPlaceLogoPIN != null) {
                    applyDealerPin(store.systemStore.myPlaceLogoPIN);
                }
            }
        }
        // Focus and the keyboard request are repeated on every resume, not only at creation, so
        // the field is ready each time the screen returns.
        pinEditText.setFocusable(true);
        pinEditText.setFocusableInTouchMode(true);
        pinEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onClick(View v) {
        // A null activity skips navigation, but Clear and the store updates still run.
        ActivityMain activity = ActivityMain.getInstance();
        int id = v.getId();
        if (id == R.id.buttonBack) {
            if (activity != null) {
                AppUtils.dispatchActivityAction(activity, "FragmentTechSetupLaunch", 0);
            }
        } else if (id == R.id.buttonClear) {
            pinEditText.setText("");
        } else if (id == R.id.buttonDoneNext) {
            synchronized (MasterStore.class) {
                MasterStore store = com.renrilin.advantage.jsondata.MasterStore.getMasterStore();
                String fragmentTag = SharedPreferencesStore.getAirconFragment();

                // Any stored PIN of at least four characters is kept, for example "MyPlace" with
                // seven. A null or shorter value such as "12" is replaced by "1234".
                if (fragmentTag.contains("FragmentLights")) {
                    if (store.systemStore.myLightsLogoPIN != null && store.systemStore.myLightsLogoPIN.length() >= 4) {
                        // A PIN that differs from the one in masterData.system empties the
                        // matching dealer phone number.
                        if (!store.systemStore.myLightsLogoPIN.equals(store.masterData.system.myLightsLogoPIN)) {
                            store.systemStore.myLightsDealerPhoneNumber = "";
                        }
                    } else {
                        store.systemStore.myLightsLogoPIN = "1234";
                    }
                } else if (fragmentTag.contains("FragmentThings")) {
                    if (store.systemStore.myPlaceLogoPIN != null && store.systemStore.myPlaceLogoPIN.length() >= 4) {
                        if (!store.systemStore.myPlaceLogoPIN.equals(store.masterData.system.myPlaceLogoPIN)) {
                            store.systemStore.myPlaceDealerPhoneNumber = "";
                        }
                    } else {
                        store.systemStore.myPlaceLogoPIN = "1234";
                    }
                }
            }

            // Navigation runs after the lock is released.
            if (activity != null) {
                AppUtils.dispatchActivityAction(activity, "FragmentTechSetupDealerPhone", 0);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tsdealerpin, container, false);
        pinEditText = view.findViewById(R.id.dealerPIN);
        pinEditText.setFocusable(true);
        pinEditText.setText("");
        pinEditText.setFocusableInTouchMode(true);
        pinEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinEditText, InputMethodManager.SHOW_IMPLICIT);

        // Calls applyDealerPin each time the field holds exactly four characters.
        pinEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Wait till user key in 4 characters before we check dealer pin and display logo.
                if (start == 0 && before == count) {
                    // Stops re-entry from this code's own setText calls. Rewriting four characters
                    // with the same four gives start 0, before 4, count 4.
                    return;
                }
                Editable inputText = pinEditText.getText();
                String pinString = "";
                if (inputText != null) {
                    pinString = inputText.toString();
                }
                // Only exactly four characters trigger a lookup. Shorter input and a fifth
                // keystroke are ignored.
                if (pinString.length() == 4) {
                    // move cursor to end of the text input.
                    pinEditText.setText(pinString);
                    pinEditText.requestFocus();
                    pinEditText.setSelection(4);

                    // apply the correct logo for the PIN.
                    applyDealerPin(pinString);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing to do.
            }
        });

        Button back = view.findViewById(R.id.buttonBack);
        back.setOnClickListener(this);

        Button done = view.findViewById(R.id.buttonDoneNext);
        done.setOnClickListener(this);

        Button clear = view.findViewById(R.id.buttonClear);
        clear.setOnClickListener(this);

        logoImageView = view.findViewById(R.id.logoImageView);

        return view;
    }

    /**
     * Maps the keyed PIN to the value used for the logo lookup and for storage, shows the logo or
     * a transparent image, saves the mapped value in the store, and echoes the keyed PIN back into
     * the field.
     */
    private void applyDealerPin(String keyedPIN) {
        // find the logo by validating the PIN.
        ErrorLogger errorLogger = new ErrorLogger();

        // "0971" is stored and looked up as "MyPlace", and a literal "MyPlace" becomes null. Any
        // other value, including null, passes through unchanged.
        String validPIN = keyedPIN;
        if (keyedPIN != null) {
            if (keyedPIN.equals("0971")) {
                validPIN = "MyPlace";
            } else if (keyedPIN.equals("MyPlace")) {
                validPIN = null;
            }
        }

        // A result of zero takes the else branch and makes the logo transparent.
        Integer drawableIndex = errorLogger.getDealerLogoResId(requireContext(), validPIN);
        if (drawableIndex != 0) {
            try {
                Resources res = getResources();
                Drawable drawable = ResourcesCompat.getDrawable(res, drawableIndex, null);
                if (drawable != null) {
                    // mutate() gives this image its own drawable state, so the alpha change does
                    // not affect other users of the same resource.
                    drawable.mutate().setAlpha(255); // reset transparency to 100%
                    logoImageView.setImageDrawable(drawable);
                }
            } catch (android.content.res.Resources.NotFoundException e) {
                // When the resource is missing, the error is logged and the previous image stays.
                Log.d(TAG, "Cannot find the requested dealer logo.");
                ErrorLogger.logError(e);
            }
        } else {
            // make the default logo invisible.
            logoImageView.setImageResource(android.R.color.transparent);
        }

        // Store the respective PIN in store.
        synchronized (MasterStore.class) {
            MasterStore store = com.renrilin.advantage.jsondata.MasterStore.getMasterStore();
            String fragmentTag = SharedPreferencesStore.getAirconFragment();

            // The mapped validPIN is stored, not keyedPIN, so keying "0971" saves "MyPlace".
            if (fragmentTag.contains("FragmentLights")) {
                store.systemStore.myLightsLogoPIN = validPIN;
            } else if (fragmentTag.contains("FragmentThings")) {
                store.systemStore.myPlaceLogoPIN = validPIN;
            }
        }

        // Selecting all lets the next keystroke replace the PIN. When the field was empty, as
        // after onResume, this setText fires the watcher once more and the lookup repeats once.
        // When it already holds the same four characters, the early return stops it.
        if (keyedPIN != null && (!keyedPIN.isEmpty()) && (!keyedPIN.equals("MyPlace"))) {
            pinEditText.setText(keyedPIN);
            pinEditText.selectAll();
        }
    }
}
