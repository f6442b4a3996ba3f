package com.renrilin.advantage.config;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.SharedPreferencesStore;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.uart.UartConfig;

/**
 * Lets the user choose VAMS detection mode 1 or 2. The choice is stored only on Done/Next, and
 * Back discards it.
 */
public class ActivityTSVamsDetectionMode extends BaseConfigActivity {
    /* Commissioning data, a class which stores data allowed the user to access the zone name data
     * and add or change names.
     */
    private static CommissioningData commissioningData  = null;
    /* Selected detection/operation mode  */
    private int detectionMode;
    /* Button 1 displayed on screen   */
    private Button detectionButton1;
    /* Button 2 displayed on screen   */
    private Button detectionButton2;

    /**  Override to handle button clicks */
    @Override
    public void onClick(View view) {
        // The two mode buttons act as a radio pair: the chosen one gets as_button and the other
        // goes dark grey. detectionMode changes only locally until Done/Next.
        switch (view.getId()){
            case R.id.buttonDetectionMode1:
                detectionButton1.setBackgroundResource(R.drawable.as_button);
                detectionButton2.setBackgroundResource(R.drawable.as_button_dark_grey);
                detectionMode = 1;
                break;
            case R.id.buttonDetectionMode2:
                detectionButton1.setBackgroundResource(R.drawable.as_button_dark_grey);
                detectionButton2.setBackgroundResource(R.drawable.as_button);
                detectionMode = 2;
                break;
            case R.id.buttonDoneNext:
                // Written both to preferences and to the current UartConfig value, so the stored
                // setting and the live one stay the same.
                SharedPreferencesStore.setVamsOperationMode(this, detectionMode);
                UartConfig.vamsDetectionMode.set(detectionMode);
                Log.d("TsVamsDetectionMode","OnClick - Detection mode set to : " + detectionMode);
                navigateTo(ActivityTSAdvancedMenu.class, commissioningData);
                break;
            case R.id.buttonBack:
                navigateTo(ActivityTSAdvancedMenu.class, commissioningData);
                break;
        }
    }

    /**
     * Sets up the detection mode buttons and highlights the current mode.
     *
     * @param savedInstanceState is the current activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsvamsdetectionmode);
        commissioningData = this.getIntent().getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

        detectionButton1 =  this.findViewById(R.id.buttonDetectionMode1);
        detectionButton1.setOnClickListener(this);
        detectionButton2 =  this.findViewById(R.id.buttonDetectionMode2);
        detectionButton2.setOnClickListener(this);

        Button buttonBack = this.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
        Button buttonNext = this.findViewById(R.id.buttonDoneNext);
        buttonNext.setOnClickListener(this);

        // Any value other than 2 highlights mode 1, but detectionMode keeps the value read.
        // Done/Next without a choice therefore writes it back unchanged.
        detectionMode = UartConfig.vamsDetectionMode.get();
        if (detectionMode == 2) {
            detectionButton2.setBackgroundResource(R.drawable.as_button);
            detectionButton1.setBackgroundResource(R.drawable.as_button_dark_grey);
        } else {
            detectionButton2.setBackgroundResource(R.drawable.as_button_dark_grey);
            detectionButton1.setBackgroundResource(R.drawable.as_button);
        }
    }
    /**
     * ActivityTSVamsDetectionMode This activity sets the Vams only CXA detection mode. It overwrites
     * the current setting with either detection mode 1 or detection mode 2.
     */
}
