/*
 * Shows an editable dealer phone number and stores the edited value before handing off to
 * ActivityTSSender. The field is prefilled from CommissioningData, or from the DealerPhoneNumbers
 * entry for the dealer logo number when the stored value is null or empty. onCreate only loads the
 * data and wires the buttons; the prefill happens in onResume, so it is redone each time the
 * screen returns to the foreground.
 */
package com.renrilin.advantage.config;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.renrilin.advantage.DealerPhoneNumbers;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

public class ActivityTSDealerPhone extends BaseConfigActivity {

    /**
     * Static and shared across instances; replaced from each launching Intent in onCreate.
     */
    private static CommissioningData commissioningData;
    private EditText dealerPhoneEdit;



    @Override
    // Process button clicks
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.buttonBack:
                // Back passes the data on without reading the field, so an edited but unsaved
                // number is dropped.
                navigateTo(ActivityTSDealerPIN.class, commissioningData);
                break;

            // Clear
            case R.id.buttonClear:
                dealerPhoneEdit.setText("");
                break;
            // Next
            case R.id.buttonDoneNext:

                // Next is the only place that copies the field into dealerPhoneNumber. An empty
                // field stores an empty string, which onResume treats the same as a missing
                // number.
                Editable text = dealerPhoneEdit.getText();
                String dealerPhoneString =  text != null ? text.toString() : "";
                if (dealerPhoneEdit != null) {
                    commissioningData.dealerPhoneNumber = dealerPhoneString;
                }
                // Tags the data with TS_WIZARD before ActivityTSSender receives it.
                commissioningData.operationType = CommissioningData.OperationType.TS_WIZARD;
                navigateTo(ActivityTSSender.class, commissioningData);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsdealer_phone);

        Intent intent = getIntent();
        commissioningData = intent.getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

        dealerPhoneEdit = findViewById(R.id.dealerPhoneNumber);

        Button button = findViewById(R.id.buttonClear);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonBack);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonDoneNext);
        button.setOnClickListener(this);
    }

    @Override
    protected void onResume() {

        super.onResume();

        dealerPhoneEdit.setFocusable(true);
        dealerPhoneEdit.setFocusableInTouchMode(true);


        // Populate the dealer specific phone number from the logo number
        DealerPhoneNumbers dealerPhoneNumbers = DealerPhoneNumbers.getShared();
        // Null and empty both fall back to the lookup by dealerLogoNumber. ActivityTSDealerPIN
        // blanks the number when the logo changes, which leads here. Example: a change to "5678"
        // leaves an empty number, and the field shows getPhoneNumber("5678").
        if(commissioningData.dealerPhoneNumber != null) {
            if(commissioningData.dealerPhoneNumber.isEmpty()) {

                String dealerCode = commissioningData.dealerLogoNumber;
                String phoneNumber = dealerPhoneNumbers.getPhoneNumber(dealerCode);
                dealerPhoneEdit.setText(phoneNumber);
            }
            else {
                dealerPhoneEdit.setText(commissioningData.dealerPhoneNumber);
            }
        }
        else{
            String dealerCode = commissioningData.dealerLogoNumber;
            String phoneNumber = dealerPhoneNumbers.getPhoneNumber(dealerCode);
            dealerPhoneEdit.setText(phoneNumber);
        }

        dealerPhoneEdit.requestFocus();
        // Selecting all lets the first keystroke replace the whole prefilled number.
        dealerPhoneEdit.selectAll();
        final InputMethodManager keyboard = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(dealerPhoneEdit, InputMethodManager.SHOW_IMPLICIT);

    }

}
