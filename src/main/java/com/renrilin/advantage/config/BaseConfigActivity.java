package com.renrilin.advantage.config;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.data.CommissioningData;

/**
 * Base for the commissioning screens. It provides navigation that forwards the commissioning data,
 * a no-op click handler for subclasses to override, and a Back key that leaves to ActivityMain.
 */
class BaseConfigActivity extends Activity implements View.OnClickListener{
    /** Key for accessing demo data state */
    public static final String demoModeKey = "DEMO_MODE";
    /** Key for accessing the state of Developer Mode */
    public static final String developerModeKey = "DEVELOPER_MODE";


    /**
     * Centralise the lengthy code that launches an activity and assigns a new clear top and starts it and shuts this one down
     * @param source Activity - the activity source for the intent
     * @param targetActivity Class - the activity class to be launched
     * @param commissioningData  CommissioningData - containing the commissioning data to be sent to the DestinationActivity
     */
    public static void launchActivity(final Activity source, final Class targetActivity, CommissioningData commissioningData) {
        Intent intent = new Intent(source, targetActivity);
        intent.putExtra(IntentActions.COMMISSIONING_DATA_ACTION, commissioningData);
        // If the target is already in the task, the screens above it are closed instead of another
        // copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        source.startActivity(intent);
        source.finish();
    }

    /** Move to another activity, passing on the commissioning data, and close this one */
    void navigateTo(final Class targetActivity, CommissioningData commissioningData) {
        launchActivity(this, targetActivity, commissioningData);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onBackPressed() {
        Intent nextscreen;
        nextscreen = new Intent(BaseConfigActivity.this, ActivityMain.class);
        // Demo mode is passed as the string "true", not as a boolean extra.
        if (AppUtils.isDemo()) {
            nextscreen.putExtra(demoModeKey,"true");
        }
        // On screens that do not override this, the system Back key leaves the commissioning flow
        // for ActivityMain instead of returning to the previous screen.
        startActivity(nextscreen);
        finish();
    }
}
