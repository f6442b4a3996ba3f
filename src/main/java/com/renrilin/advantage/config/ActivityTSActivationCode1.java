/*
 * First activation-code screen of the commissioning flow: the user types a four-character code,
 * which is stored on the shared CommissioningData before moving on to the confirmation screen.
 * onCreate reads the request from the launching intent, wires the back and clear buttons, focuses
 * the monospace input and asks for the soft keyboard. A text watcher calls saveActivationCode as
 * soon as the text is exactly four characters long. Back returns to the advanced menu without
 * touching the request.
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

import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

public class ActivityTSActivationCode1 extends BaseConfigActivity {

    /**
     * Static, so it outlives this instance and is replaced each time onCreate reads a new intent;
     * the watcher and saveActivationCode write into this same object.
     */
    private static CommissioningData sharedRequest;
    private EditText codeInput;

    /**
     * This is called to process a pressed button
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.buttonBack): {
                navigateTo(ActivityTSAdvancedMenu.class, sharedRequest);
                break;
            }
            case R.id.buttonClear: {
                codeInput.setText("");
                break;
            }
        }
    }

    /**
     * Initialises activity
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsactivation1);

        sharedRequest = getIntent().getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

        //Initialise the back button
        Button backButton = findViewById(R.id.buttonBack);
        backButton.setOnClickListener(this);

        //Initialise the activation code input
        codeInput = findViewById(R.id.activationCode);
        codeInput.setFocusable(true);
        codeInput.setTypeface(Typeface.MONOSPACE);
        codeInput.setFocusableInTouchMode(true);
        codeInput.requestFocus();

        //Request the software keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);

        //Add a listener to the activationCodeInput text change event
        codeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Drops callbacks where start is 0 and before equals count. Typing the fourth
                // character gives start 3, so it passes. Re-setting the same four characters gives
                // start 0, before 4 and count 4, so that echo is ignored and no second save
                // happens.
                if (start != 0 || before != count) {
                    Editable X = codeInput.getText();
                    if (X != null) {
                        String stringChars = X.toString();
                        // Exactly four characters trigger the save; a fifth character makes the
                        // length 5, so nothing happens.
                        if (stringChars.length() == 4) {
                            codeInput.setText(codeInput.getText());
                            saveActivationCode(stringChars);
                        }
                    }
                }
            }
        });
        Button clearButton = findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(this);
    }

    /**
     * Will initiate a navigation to next activity when activation code is fully entered
     */
    private void saveActivationCode(String activationCode1) {
        // Written before navigateTo so the request handed to the confirmation screen already
        // carries the first code.
        sharedRequest.activationCode1 = activationCode1;
        navigateTo(ActivityTSActivationCode2.class, sharedRequest);
    }


}
