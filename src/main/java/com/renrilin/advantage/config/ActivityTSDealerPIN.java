/*
 * Lets the installer enter a four-digit dealer PIN in the setup wizard, shows the matching dealer
 * logo once four characters are present, and records the logo number in the shared
 * CommissioningData. onCreate reads CommissioningData from the launching Intent, remembers its
 * starting dealerLogoNumber, attaches a TextWatcher that calls applyDealerPin on each
 * four-character entry, and then applies the stored number once. Done normalises dealerLogoNumber
 * and blanks the dealer phone number when the logo number differs from the starting one, then
 * moves to ActivityTSDealerPhone.
 */
package com.renrilin.advantage.config;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.aircon.AirconFunctions;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger;

public class ActivityTSDealerPIN extends BaseConfigActivity implements TextView.OnEditorActionListener {

    private ImageView logoImageView;
    private EditText pinEditText;
    private Button doneNextButton;
    /**
     * Static, so every instance of this activity shares it; onCreate replaces it with the copy
     * carried by each launching Intent.
     */
    private static CommissioningData commissioningData;

    private static final String TAG = "ActivityTSDealerPIN";

    /**
     * Holds dealerLogoNumber as it arrived; Done compares against it to decide whether to blank
     * the dealer phone number.
     */
    private String initialDealerPin;

    /**
     * Maps the entered text to a logo name, shows that logo or a transparent image, and stores the
     * mapped name (not the raw text) in dealerLogoNumber. Example: "0971" is stored as the special
     * logo name, while that name itself is stored as null and leaves the logo blank.
     */
    private void applyDealerPin(String dealerPinString) {
        ErrorLogger errorLogger = new ErrorLogger();

        String logoFileName = dealerPinString;
        if (logoFileName != null) {
            if (logoFileName.equals("0971")) {
                // Dealer PIN 0971 selects the MyPlace logo
                logoFileName = "MyPlace";
            } else if (logoFileName.equals("MyPlace")) {
                // MyPlace itself means no dealer logo
                logoFileName = null;
            }

        }

        Integer logId = errorLogger.getDealerLogoResId(getBaseContext(), logoFileName);
        // Zero means no logo. getDrawable can still throw NotFoundException for a non-zero id;
        // that case is logged and the previous image stays.
        if (logId != 0) {
            try {
                Drawable dealerDrawable = ResourcesCompat.getDrawable(getResources(), logId, null);
                if (dealerDrawable != null) {
                    // mutate() gives this drawable its own state, so forcing it fully opaque does
                    // not alter other drawables loaded from the same resource.
                    dealerDrawable.mutate().setAlpha(255);
                    logoImageView.setImageDrawable(dealerDrawable);
                }
            } catch (Resources.NotFoundException e) {
                Log.d(TAG, "Cannot find the requested dealer logo.");
                ErrorLogger.logException(e);
            }
        } else {
            logoImageView.setImageResource(android.R.color.transparent);
        }
        // Written even when no logo was found, so any four-character entry becomes the pending
        // dealer logo number.
        commissioningData.dealerLogoNumber = logoFileName;
        // The raw PIN is echoed only for a real PIN, not for the special name. The resulting
        // setText re-enters the TextWatcher, whose same-length guard stops the loop.
        if ((dealerPinString != null) && (!dealerPinString.isEmpty()) && (!dealerPinString.equals("MyPlace"))) {
            pinEditText.setText(dealerPinString);
            pinEditText.selectAll();
        }
    }

    // Process button clicks
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Back picks the previous step from the grouping feature and sales demo flags, then
            // from the zone counts. One zone goes to zone names, any constant zones go to the
            // constant zone screen, and otherwise it goes to the constant count screen.
            case R.id.buttonBack:

                if (AppUtils.isFeatureEnabled(AppUtils.Feature.ZONE_GROUPING) && AirconFunctions.isSalesDemoFlag())
                {
                    navigateTo(ActivityTSGroupingZonesMain.class, commissioningData);
                } else {
                    if (commissioningData.numZonesWanted == 1) {
                        commissioningData.zoneNamesLowestFirst = false;
                        navigateTo(ActivityTSZoneNames.class, commissioningData);
                    } else if (commissioningData.numConstantZonesWanted >= 1) {
                        commissioningData.constantZonesLowestFirst = false;
                        navigateTo(ActivityTSConstantZones.class, commissioningData);
                    } else {
                        navigateTo(ActivityTSNumConstants.class, commissioningData);
                    }
                }
                break;
            // Clear
            case R.id.buttonClear:
                // Only empties the field; dealerLogoNumber keeps the last four-character value,
                // and Done still uses it.
                pinEditText.setText("");
                break;
            // Done
            case R.id.buttonDoneNext:

                // A missing or short dealer logo number is stored as the default 1234

                if ((commissioningData.dealerLogoNumber != null) || "MyPlace".equals(initialDealerPin)) {
                    // Null survives only when the activity started with the special logo name,
                    // which applyDealerPin stored as null. A stored value under 4 characters, such
                    // as "12", still becomes "1234".
                    if (commissioningData.dealerLogoNumber != null) {
                        if (commissioningData.dealerLogoNumber.length() < 4) {
                            commissioningData.dealerLogoNumber = "1234";
                        }
                    }
                } else {
                    commissioningData.dealerLogoNumber = "1234";
                }

                // Reset the dealer phone number to be blank if the logo changed.
                // This will cause the default phone for the dealer to be used.
                if (commissioningData.dealerLogoNumber != null && !commissioningData.dealerLogoNumber.equals(initialDealerPin)) {
                    // Example: arriving with "1234" and typing "5678" blanks the phone number, so
                    // ActivityTSDealerPhone looks up the default for "5678".
                    commissioningData.dealerPhoneNumber = "";
                }

                navigateTo(ActivityTSDealerPhone.class, commissioningData);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsdealerpin);

        Intent intent = getIntent();
        commissioningData = intent.getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);
        // Captured before applyDealerPin runs at the end of onCreate, because that call can
        // rewrite dealerLogoNumber.
        initialDealerPin = commissioningData.dealerLogoNumber;

        pinEditText = findViewById(R.id.dealerPIN);

        pinEditText.setOnEditorActionListener(this);
        pinEditText.setFocusable(true);
        pinEditText.setFocusableInTouchMode(true);
        pinEditText.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(pinEditText, InputMethodManager.SHOW_IMPLICIT);

        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A whole-text replacement of the same length is ignored, which is what
                // setText(pin) produces for an unchanged PIN. Without this guard, the setText
                // calls here and in applyDealerPin would retrigger this listener endlessly.
                // Example: typing the fourth digit gives start 3 and passes; the echo gives start
                // 0, before 4, count 4 and returns.
                if (start == 0 && before == count) return;
                Editable text = pinEditText.getText();
                String pin = text != null ? text.toString() : "";
                // Only an exact length of 4 applies a PIN; shorter or longer text leaves the logo
                // and dealerLogoNumber unchanged.
                if (pin.length() == 4) {
                    // Set the text again and move the cursor to the end before applying the dealer logo
                    pinEditText.setText(pin);
                    pinEditText.requestFocus();
                    pinEditText.setSelection(4);
                    applyDealerPin(pin);
                }
            }
        });




        Button button = findViewById(R.id.buttonBack);
        button.setOnClickListener(this);
        doneNextButton = findViewById(R.id.buttonDoneNext);
        doneNextButton.setOnClickListener(this);
        button = findViewById(R.id.buttonClear);
        button.setOnClickListener(this);

        logoImageView = findViewById(R.id.logoImageView);


        // Runs after the watcher is attached. For a four-character stored number, its setText also
        // passes through the watcher, which applies the same PIN a second time.
        applyDealerPin(commissioningData.dealerLogoNumber);

    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            doneNextButton.callOnClick();
        }

        // Returning false keeps the editor's default action handling after Done has been forwarded
        // to the button.
        return false;
    }
}
