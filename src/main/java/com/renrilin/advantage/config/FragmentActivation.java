package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.DealerPhoneNumbers;
import com.renrilin.advantage.data.SystemData;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;

/**
 * Where the expired-activation gate leads (tag FragmentActivation): says the unit is locked and
 * shows the dealer's logo and phone number, which dials when tapped. It unlocks nothing.
 */
public class FragmentActivation extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activation, container, false);
        setupViews(view);
        return view;
    }

    /** The system's dealer phone, else the one its logo PIN is known by. */
    @NonNull
    @Override
    public String getDealerPhoneNumber() {
        synchronized (MasterStore.class) {
            SystemData system = MasterStore.getMasterStore().masterData.system;
            if (system.dealerPhoneNumber != null && !system.dealerPhoneNumber.isEmpty()) return system.dealerPhoneNumber;
            return DealerPhoneNumbers.getShared().getPhoneNumber(system.logoPIN);
        }
    }

    @NonNull
    @Override
    public String getDealerLogoPin() {
        synchronized (MasterStore.class) {
            String pin = MasterStore.getMasterStore().masterData.system.logoPIN;
            return pin != null ? pin : "";
        }
    }
}
