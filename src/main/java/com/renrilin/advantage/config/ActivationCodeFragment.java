/*
 * Collects a four-character activation code twice, compares the two entries and, once they match
 * and the user confirms, sends the code and opens advanced setup. A TextWatcher on the input
 * drives a two-stage state kept in savedCode and codeEntered. The first four characters are stored
 * and the field cleared, and the next four are compared against them. A match hides the keyboard,
 * locks the field and shows the confirm panel, while a mismatch shows the fail panel, whose button
 * returns to the first stage. onResume resets the stage whenever the screen comes back.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseControlFragment;
import com.renrilin.advantage.aircon.AirconFunctions;
import com.renrilin.advantage.data.Aircon;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;

public class ActivationCodeFragment extends BaseControlFragment implements View.OnClickListener {


    private EditText codeEditText;
    private Button clearButton;
    private LinearLayout codeFailLayout;
    private LinearLayout codesMatchLayout;
    private TextView titleText;
    /**
     * First four-character entry, kept until it is sent or the retry button resets it; empty means
     * no first entry has been taken yet.
     */
    private String savedCode;
    /**
     * False while waiting for the first entry, true while waiting for the repeat; this decides
     * which branch of the watcher runs on a four-character entry.
     */
    private boolean codeEntered;


    /**
     * Resets to the first stage on every resume, so a half-entered or matched code from an earlier
     * visit is discarded, and the field becomes focusable again after a match locked it.
     */
    @Override
    public void onResume() {
        super.onResume();
        savedCode = "";
        codeEntered = false;
        codeEditText.setText("");
        codeEditText.setFocusable(true);
        codeEditText.setFocusableInTouchMode(true);
        codeEditText.requestFocus();
        // The keyboard request is skipped when the service lookup returns null.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.showSoftInput(codeEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onClick(View v) {
        // May be null; each navigation branch checks it and does nothing without an activity.
        ActivityMain activityMain = ActivityMain.getInstance();
        switch (v.getId()) {
            case R.id.buttonBack:
                if (activityMain != null) {
                    AppUtils.dispatchActivityAction(activityMain,
                            "FragmentTechSetupLaunch",
                            0);
                }
                break;
            case R.id.buttonClear:
                codeEditText.setText("");
                break;
            case R.id.buttonCodeFail:
                // remove failure message and reset layout
                savedCode = "";
                codeEntered = false;
                titleText.setText(R.string.tsActivationCodeInstructionString1);
                codeEditText.setText("");
                codeFailLayout.setVisibility(View.GONE);
                break;
            case R.id.buttonCodesMatch:
                // send the new code; MyPlace logo PINs use the timed variant
                synchronized (MasterStore.class) {
                    // The three logo PIN fields are read under the MasterStore class lock and
                    // tested in order. The first one equal to the compared literal selects the
                    // timed send with 90. If none matches, including when all three are null, the
                    // untimed send is used. savedCode here is the value both entries agreed on.
                    MasterStore masterStore = MasterStore.getMasterStore();
                    if((masterStore.masterData.system.logoPIN != null) && (masterStore.masterData.system.logoPIN.equals("MyPlace"))) {
                        AirconFunctions.sendActivationCodeWithTime(requireActivity(), savedCode, Aircon.ActivationCodeType.setNewCode, 90);

                    } else if ((masterStore.masterData.system.myLightsLogoPIN != null) && (masterStore.masterData.system.myLightsLogoPIN.equals("MyPlace"))) {
                        AirconFunctions.sendActivationCodeWithTime(requireActivity(), savedCode, Aircon.ActivationCodeType.setNewCode, 90);

                    } else if ((masterStore.masterData.system.myPlaceLogoPIN != null) && (masterStore.masterData.system.myPlaceLogoPIN.equals("MyPlace"))) {
                        AirconFunctions.sendActivationCodeWithTime(requireActivity(), savedCode, Aircon.ActivationCodeType.setNewCode, 90);

                    } else {
                        AirconFunctions.sendActivationCode(requireActivity(), savedCode, Aircon.ActivationCodeType.setNewCode);
                    }
                }

                // Now navigate to Advanced Setup Screen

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


        // Both result panels start GONE; the watcher later hides them with INVISIBLE, so once
        // shown they keep their space in the layout.
        View view = inflater.inflate(R.layout.tsactivation2, container, false);

        Button back = view.findViewById(R.id.buttonBack);
        back.setOnClickListener(this);

        clearButton = view.findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(this);

        titleText = view.findViewById(R.id.txtTSTitleString);
        titleText.setText(R.string.tsActivationCodeInstructionString1);

        codeEditText = view.findViewById(R.id.activationCode);
        // Monospaced so each code character takes the same width.
        codeEditText.setTypeface(Typeface.MONOSPACE);
        codeEditText.setFocusable(true);
        codeEditText.setFocusableInTouchMode(true);

        codeFailLayout = view.findViewById(R.id.llCodeFail);
        codeFailLayout.setVisibility(View.GONE);
        Button codeFailButton = view.findViewById(R.id.buttonCodeFail);
        codeFailButton.setOnClickListener(this);


        codesMatchLayout = view.findViewById(R.id.llCodesMatch);
        codesMatchLayout.setVisibility(View.GONE);
        Button codesMatchButton = view.findViewById(R.id.buttonCodesMatch);
        codesMatchButton.setOnClickListener(this);

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skips callbacks where text starting at index 0 is replaced by the same number of
                // characters. For example, re-setting the matched four characters below gives
                // start 0, before 4, count 4, so the match is not checked a second time. Typing
                // one character (before 0, count 1) or clearing four (before 4, count 0) passes
                // the guard.
                if (start != 0 || before != count) {
                    codeFailLayout.setVisibility(View.INVISIBLE); // Hide fail if changed
                    codesMatchLayout.setVisibility(View.INVISIBLE); // Hide matches if changed
                    Editable eText = codeEditText.getText();
                    if (eText != null) {
                        String textEntered = eText.toString();
                        // Only exactly four characters moves the state on; any other length just
                        // leaves both panels hidden.
                        if (textEntered.length() == 4) {
                            // check if entered code is the same as saved code. If so display verify message and button
                            if (!codeEntered) {
                                // store code and ask for it again
                                savedCode = textEntered;
                                codeEntered = true;
                                // Clearing fires this watcher again with an empty field, which
                                // passes the guard but stops at the length test.
                                codeEditText.setText("");
                                titleText.setText(R.string.tsActivationCodeInstructionString2);
                            } else {
                                // if codes match
                                if (textEntered.equals(savedCode)) {
                                    // display message and Go button
                                    // Hide keyboard
                                    InputMethodManager keyboard =
                                            (InputMethodManager) getContext().
                                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                                    // The keyboard is hidden only on a match. After a mismatch it
                                    // stays up, codeEntered stays true and savedCode is kept, so
                                    // the repeat can be retyped and the first change hides the
                                    // fail panel again.
                                    keyboard.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
                                    // Move cursor to beginning of input field
                                    codeEditText.setText(codeEditText.getText());
                                    // The clear button is hidden and disabled along with locking
                                    // the field, so the matched code cannot be cleared from this
                                    // screen.
                                    clearButton.setVisibility(View.INVISIBLE);
                                    codesMatchLayout.setVisibility(View.VISIBLE);
                                    // Locks the field after a match so the code cannot change
                                    // before it is sent. onResume makes it focusable again.
                                    codeEditText.setFocusable(false);
                                    clearButton.setEnabled(false);

                                } else {
                                    // display fail message
                                    codeFailLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return view;
    }


}
