/*
 * Lets the user pick a dimmable light or thing and step its dim offset between 1 and 10, applying
 * each step immediately. Items come from the MasterStore dim-offset setting list and are shown in
 * a one-column RecyclerView through DimOffsetAdapter, which calls back with the chosen item.
 * onResume also selects the first item. The plus, minus and on/off buttons act on that
 * currentItem, routing item type 2 through ThingFunctions and any other type through
 * LightFunctions on a Light built from the item. Store access happens under the MasterStore class
 * lock.
 */
package com.renrilin.advantage.config;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseControlFragment;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.ThingItem;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;
import com.renrilin.advantage.lights.DimOffsetAdapter;
import com.renrilin.advantage.lights.LightFunctions;
import com.renrilin.advantage.things.ThingFunctions;

public class DimOffsetFragment extends BaseControlFragment implements View.OnClickListener,
        DimOffsetAdapter.OnDimOffsetSelectedListener {

    private static final String TAG = "DimOffsetFragment";
    private ThingItem currentItem; // this is really the dim offset  setting item, not the light or thing item

    private TextView dimOffsetText;
    /**
     * Created in onCreateView and used by onPause and onResume to unregister and register its
     * light listener, so it must exist before the first resume.
     */
    private DimOffsetAdapter lightsAdapter;
    private TextView nameText;
    private Button plusButton;
    private Button minusButton;
    private Button onOffButton;

    /**
     * Adapter callback when a row is chosen. It changes the item the buttons act on and updates
     * the labels. If the item has no dim offset, the offset label keeps the previous item's value.
     */
    @Override
    public void onDimOffsetSelected(ThingItem dataStoreItem) {

        Log.d(TAG, "onItemClick:" + dataStoreItem.name);

        currentItem = dataStoreItem;

        nameText.setText(dataStoreItem.name);
        if (currentItem.dimOffset != null) {
            dimOffsetText.setText(currentItem.dimOffset.toString());
        }
   }

    /**
     * Pauses light updates in the store before dropping the adapter's listener. onResume undoes both in
     * the reverse order.
     */
    @Override
    public void onPause() {
        super.onPause();
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getMasterStore();
            masterStore.stores.lightStore.setLightsPaused(true);
        }
        lightsAdapter.unregisterLightListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        lightsAdapter.registerLightListener();
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getMasterStore();
            // Light updates are unblocked and unpaused only after the listener is registered
            // again, the reverse of the order in onPause.
            masterStore.stores.lightStore.setBlockLightUpdates(getContext(), false);
            masterStore.stores.lightStore.setLightsPaused(false);

            // Rebuilds the dimmable list before its first entry is read below.
            masterStore.stores.dimOffsetSettingStore.initList();

            // An empty list or a null first entry leaves no item selected and the labels unchanged.
            if (!masterStore.stores.dimOffsetSettingStore.dataStoreItemsDimmableList.isEmpty()
                    && masterStore.stores.dimOffsetSettingStore.dataStoreItemsDimmableList.get(0) != null) {
                currentItem = masterStore.stores.dimOffsetSettingStore.dataStoreItemsDimmableList.get(0);

                // Marks the first row as selected in the adapter so it agrees with currentItem.
                lightsAdapter.selectedPosition = 0;

                nameText.setText(currentItem.name);
                if (currentItem.dimOffset != null) {
                    dimOffsetText.setText(currentItem.dimOffset.toString());
                }
            }
        }

    }

    @Override
    public void onClick(View v) {

        ActivityMain activityMain = ActivityMain.getInstance();

        switch (v.getId()) {
            case R.id.button_plus:
                // Nothing happens without a selected item or with a null offset. The offset only
                // rises while below 10, so 9 becomes 10 and a tap at 10 is ignored.
                if (currentItem != null) {
                    if (currentItem.dimOffset != null) {
                        if (currentItem.dimOffset < 10) {
                            currentItem.dimOffset = currentItem.dimOffset + 1;

                            dimOffsetText.setText(currentItem.dimOffset.toString());

                            synchronized (MasterStore.class) {
                                MasterStore masterStore = MasterStore.getMasterStore();
                                // Type 2 is dimmed as a thing from the item itself. Other types
                                // are copied into a Light and turned on, and the Light's resulting
                                // value is written back into the item.
                                if (currentItem.itemType == 2) {
                                    ThingFunctions thingFunctions = ThingFunctions.get();
                                    thingFunctions.dimThing(v.getContext(), masterStore, currentItem);
                                } else {

                                    Light newLight = currentItem.getItemAsDataLight();
                                    LightFunctions.getSharedInstance().turnOnLight(v.getContext(), masterStore, newLight);
                                    currentItem.setItemValue(newLight.value);
                                }

                                masterStore.stores.lightStore.getLight(currentItem.id);
                            }
                        }
                    }
                }
                break;
            case R.id.button_minus:
                if (currentItem != null) {
                    if (currentItem.dimOffset != null) {
                        // Mirrors the plus bound: the offset only falls while above 1, so 2
                        // becomes 1 and a tap at 1 is ignored. The new offset is then applied with
                        // the same type routing as the plus branch.
                        if (currentItem.dimOffset > 1) {
                            currentItem.dimOffset = currentItem.dimOffset - 1;

                            dimOffsetText.setText(currentItem.dimOffset.toString());


                            synchronized (MasterStore.class) {
                                MasterStore masterStore = MasterStore.getMasterStore();
                                if (currentItem.itemType == 2) {
                                    ThingFunctions thingFunctions = ThingFunctions.get();
                                    thingFunctions.dimThing(v.getContext(), masterStore, currentItem);
                                } else {
                                    Light newLight = currentItem.getItemAsDataLight();

                                    LightFunctions.getSharedInstance().turnOnLight(v.getContext(), masterStore, newLight);
                                    currentItem.setItemValue(newLight.value);

                                }

                                masterStore.stores.lightStore.getLight(currentItem.id);

                            }
                        }
                    }
                }
                break;
            case R.id.button_on_off:
                // Without a selection the toggle is skipped entirely.
                if (currentItem == null) {
                    break;
                }
                synchronized (MasterStore.class) {

                    MasterStore masterStore = MasterStore.getMasterStore();

                    // Things toggle through ThingFunctions using the item itself. Lights toggle on
                    // a Light copy whose new state is then copied back into the item so both
                    // agree.
                    if(currentItem.itemType == 2){
                        ThingFunctions thingFunctions = ThingFunctions.get();
                        thingFunctions.toggleThing(v.getContext(), masterStore, currentItem);
                    } else {
                        Light newLight = currentItem.getItemAsDataLight();

                        Log.d(TAG, "currentDataStoreItem before state:" + newLight.state);

                        LightFunctions.getSharedInstance().toggleLight(v.getContext(), masterStore, newLight);
                        currentItem.state = newLight.state;

                        Log.d(TAG, "currentDataStoreItem after state:" + newLight.state);

                        // Reads the light back from the store to log its state after the toggle.
                        Log.d(TAG, "lightstore after state:" + masterStore.stores.lightStore.getLight(currentItem.id).state);

                    }
                }

                break;
            case R.id.buttonBack:
                // Returns to the setup launch screen only when an activity instance exists.
                if (activityMain != null) {
                    AppUtils.dispatchActivityAction(activityMain,
                            "FragmentTechSetupLaunch",
                            0);
                }

                break;
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.tsdim_offset, container, false);

        nameText = view.findViewById(R.id.txt_light_name);

        plusButton = view.findViewById(R.id.button_plus);
        plusButton.setOnClickListener(this);

        minusButton = view.findViewById(R.id.button_minus);
        minusButton.setOnClickListener(this);

        onOffButton = view.findViewById(R.id.button_on_off);
        onOffButton.setOnClickListener(this);

        dimOffsetText = view.findViewById(R.id.txt_dim_offset_value);


        // Lights List in Recycler View
        RecyclerView mRecyclerView = view.findViewById(R.id.recycler_view_lights_dim_offset);
        // Lets the RecyclerView skip re-measuring itself when item contents change.
        mRecyclerView.setHasFixedSize(true);

        GridLayoutManager mLayoutManager;
        // Both orientations build a single-column grid.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = new GridLayoutManager(container.getContext(), 1);
        } else {
            mLayoutManager = new GridLayoutManager(container.getContext(), 1);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getMasterStore();
            // Built under the store lock from the store's dimmable list, with this fragment as the
            // listener that receives onDimOffsetSelected.
            lightsAdapter = new DimOffsetAdapter(mLayoutManager, masterStore.stores.dimOffsetSettingStore.dataStoreItemsDimmableList, this);
            mRecyclerView.setAdapter(lightsAdapter);
        }

        Button back = view.findViewById(R.id.buttonBack);
        back.setOnClickListener(this);


        return view;
    }

}
