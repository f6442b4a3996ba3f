/*
 * Shows a two-button menu whose buttons both return to the tech setup launch screen. The clear
 * button first sets the white-glove notice count to 3 through SharedPreferencesStore.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseControlFragment;
import com.renrilin.advantage.SharedPreferencesStore;
import com.renrilin.advantage.ezone.R;

public class WhiteGloveMenuFragment extends BaseControlFragment implements View.OnClickListener {

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        ActivityMain activity = ActivityMain.getInstance();

        int id = v.getId();
        if (id == R.id.buttonBack) {
            if (activity != null) {
                AppUtils.dispatchActivityAction(activity, "FragmentTechSetupLaunch", 0);
            }
        } else if (id == R.id.buttonClearWhiteGlove) {
            // With a null activity, neither the count reset nor the navigation happens.
            if (activity != null) {
                // reset the count here
                SharedPreferencesStore.setWhiteGloveNoticeCount(activity, 3);
                // The count is written before navigation, so it is already saved when the launch
                // screen opens.
                AppUtils.dispatchActivityAction(activity, "FragmentTechSetupLaunch", 0);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Both buttons are used without null checks, so this layout must contain buttonBack and
        // buttonClearWhiteGlove.
        View view = inflater.inflate(R.layout.tswhiteglove_menu, container, false);

        //Build back button
        Button back = view.findViewById(R.id.buttonBack);
        back.setOnClickListener(this);

        //Build Clear button
        Button clear = view.findViewById(R.id.buttonClearWhiteGlove);
        clear.setOnClickListener(this);

        return view;
    }
}
