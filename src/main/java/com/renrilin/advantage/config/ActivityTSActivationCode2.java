/*
 * Confirmation screen for the activation code: the user retypes four characters, which are
 * compared with the activationCode1 left on the shared CommissioningData by the first screen. A
 * match stores activationCode2, hides the keyboard, input and clear button, and shows a panel.
 * That panel's button marks the code enabled, sets the TS_ACTIVATION operation and moves to the
 * sender screen. A mismatch shows a fail panel whose button wipes both codes and restarts at the
 * first screen, while back clears only the second code.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.Aircon;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

public class ActivityTSActivationCode2 extends BaseConfigActivity {

    private static CommissioningData sharedRequest;
    private EditText codeInput;
    private Button clearButton;
    private LinearLayout codesMatchLayout;
    private LinearLayout codeFailLayout;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.buttonBack): {
                // activationCode1 stays on the request, so only the second entry is discarded.
                sharedRequest.activationCode2 = "";
                navigateTo(ActivityTSActivationCode1.class, sharedRequest);
                break;
            }
            case R.id.buttonClear: {
                codeInput.setText("");
                break;
            }
            case R.id.buttonCodeFail: {
                codeInput.setText("");
                // Both codes are cleared so the first screen starts a fresh entry.
                sharedRequest.activationCode1 = "";
                sharedRequest.activationCode2 = "";
                navigateTo(ActivityTSActivationCode1.class, sharedRequest);
                break;
            }
            case R.id.buttonCodesMatch: {
                // This panel only appears after a match, so the request reaching the sender
                // already holds equal codes.
                sharedRequest.activationCodeStatus = Aircon.ActivationCodeStatus.codeEnabled;
                sharedRequest.operationType = CommissioningData.OperationType.TS_ACTIVATION;
                navigateTo(ActivityTSSender.class, sharedRequest);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsactivation2);

        sharedRequest = getIntent().getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

        //Initialise the back button
        Button backButton = findViewById(R.id.buttonBack);
        backButton.setOnClickListener(this);
        clearButton = findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(this);

        //Initialise the activation code input
        codeInput = findViewById(R.id.activationCode);
        codeInput.setFocusable(true);
        codeInput.setFocusableInTouchMode(true);
        codeInput.setTypeface(Typeface.MONOSPACE);
        codeInput.requestFocus();

        //Initialise the layout for code fail notification
        codeFailLayout = findViewById(R.id.llCodeFail);
        // Both panels start GONE and take no space; later edits switch them to INVISIBLE, which
        // keeps their space reserved.
        codeFailLayout.setVisibility(View.GONE);

        Button codeFailButton = findViewById(R.id.buttonCodeFail);
        codeFailButton.setOnClickListener(this);

        //Initialise the layout for codes match notification
        codesMatchLayout = findViewById(R.id.llCodesMatch);
        codesMatchLayout.setVisibility(View.GONE);

        Button goodButton = findViewById(R.id.buttonCodesMatch);
        goodButton.setOnClickListener(this);

        //Request the software keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);

        codeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same guard as the first screen: the echo from re-setting identical text (start
                // 0, before equal to count) is skipped, so matching runs once.
                if (start != 0 || before != count) {

                    // Hides any previous result first, so a stale fail message clears as soon as
                    // the user edits the entry.
                    codeFailLayout.setVisibility(View.INVISIBLE);
                    codesMatchLayout.setVisibility(View.INVISIBLE);
                    Editable X = codeInput.getText();
                    if (X != null) {
                        String stringChars = X.toString();
                        if (stringChars.length() == 4) {
                            // Exact, case-sensitive comparison of the whole text; for example, a
                            // first entry AB12 and a second entry ab12 show the fail panel.
                            if (sharedRequest.activationCode1.equals(codeInput.getText().toString())) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                                sharedRequest.activationCode2 = stringChars;
                                codeInput.setText(codeInput.getText());
                                clearButton.setVisibility(View.INVISIBLE);
                                codesMatchLayout.setVisibility(View.VISIBLE);
                                // Freezing the input and clear button means the matched code can
                                // no longer be edited on this screen.
                                codeInput.setFocusable(false);
                                codeInput.setVisibility(View.INVISIBLE);
                                clearButton.setEnabled(false);
                            } else
                                //Negative match
                                codeFailLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }


}
