/*
 * Offers two buttons. One sets the white glove notice count to 3 through SharedPreferencesStore
 * and then returns to ActivityTSLaunch; the other returns there without changing the count.
 * onCreate keeps the commissioning parcel from the launching intent so both paths can hand it on
 * through navigateTo, which finishes this screen.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.ezone.R;

public class ActivityTSWhiteGloveSetup extends BaseConfigActivity {
    /* Commissioning data, a class which stores data allowed the user to access the zone name data
     * and add or change names.
     */
    private static CommissioningData commissioningData  = null;

    /**  Override to handle button clicks */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonClearWhiteGlove) {
            // The preference is written before navigateTo, so it is already set when this screen
            // finishes; the parcel is passed back unchanged.
            com.renrilin.advantage.SharedPreferencesStore.setWhiteGloveNoticeCount(this, 3);
            navigateTo(com.renrilin.advantage.config.ActivityTSLaunch.class, commissioningData);
        } else if (id == R.id.buttonBack) {
            navigateTo(com.renrilin.advantage.config.ActivityTSLaunch.class, commissioningData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tswhiteglove_menu);
        commissioningData = this.getIntent().getParcelableExtra(com.renrilin.advantage.IntentActions.COMMISSIONING_DATA_ACTION);
        Button nextB = findViewById(R.id.buttonClearWhiteGlove);
        nextB.setOnClickListener(this);
        Button backB = findViewById(R.id.buttonBack);
        backB.setOnClickListener(this);
    }
}
