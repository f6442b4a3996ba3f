package com.renrilin.advantage.config;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AdvantageActivity;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.IntentActions;
import com.renrilin.advantage.aircon.AirconFunctions;
import com.renrilin.advantage.data.Aircon;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.data.Zone;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;

import org.koin.java.KoinJavaComponent;

import java.util.ArrayList;

/**
 * Activity displayed while the commissioning data is sent to the aircon system.
 * A progress bar shows the progress; once the data has been sent the user is
 * moved on to the next page.
 */
public class ActivityTSSender extends AdvantageActivity implements
		View.OnClickListener {

	private CommissioningData data;
	private Button failedButton;
	private ProgressBar progressBar;

	private Activity getSenderActivity() {
		return this;
	}

	private class UpdateTask extends AsyncTask<CommissioningData, Integer, Boolean> {

		/**
		 * Update the zone following data. The zone that is following
		 * and any zones that are being followed need to be updated.
		 *
		 * @param airconToBeUpdated The aircon where the first level zone following is to be
		 *                   updated.
		 */
		private void updateZones(Aircon airconToBeUpdated) {
			Zone youngerZone;
			Zone olderZone;
			int youngerZoneNumber;
			int olderZoneNumber;

			// make sure all zones exist in the aircon node and have an empty
			// follower list.
			for (int i = 1; i <= data.numZonesWanted; i++) {
				youngerZone = airconToBeUpdated.zones.get(Zone
						.getZoneKey(i));
				if (youngerZone == null) {
					youngerZone = new Zone(i);
					airconToBeUpdated.zones.put(
							Zone.getZoneKey(i), youngerZone);
				}
				youngerZone.followers = new ArrayList<>();
				youngerZone.following = 0;
			}

			// now update all followers lists and also the
			// 'following' zone numbers
			for (int i = 1; i <= data.numZonesWanted; i++) {
				if (data.zoneFollowing[i] != 0) {
					youngerZoneNumber = i;
					olderZoneNumber = data.zoneFollowing[i];

					// get the older and younger zone objects
					youngerZone = airconToBeUpdated.zones.get(Zone
							.getZoneKey(youngerZoneNumber));
					if (youngerZone == null) {
						youngerZone = new Zone(youngerZoneNumber);
						airconToBeUpdated.zones.put(Zone.getZoneKey(youngerZoneNumber), youngerZone);
					}
					olderZone = airconToBeUpdated.zones.get(Zone
							.getZoneKey(olderZoneNumber));
					if (olderZone == null) {
						olderZone = new Zone(olderZoneNumber);
						airconToBeUpdated.zones.put(Zone.getZoneKey(olderZoneNumber), olderZone);
					}

					// make sure the older zone has a followers list
					if (olderZone.followers == null) {
						olderZone.followers = new ArrayList<>();
					}
					// the younger zone follows the older zone, which gets the
					// younger zone key in its followers list
					youngerZone.following = olderZoneNumber;
					olderZone.followers.add(Zone.getZoneKey(youngerZoneNumber));
				}
			}
		}

		protected Boolean doInBackground(CommissioningData... info) {
			String uid;
			Aircon zoneAircon;
			Zone zone;

			Boolean stop = false;
			data = info[0];
			publishProgress(1);

			// request system data 2 times in quick succession
			requestSystemData();
			requestSystemData();
			HardwareDetector detector = KoinJavaComponent.get(HardwareDetector.class);
			if (!detector.isAaServiceFound()) {
				startAaService();
			}
			publishProgress(5);
			
			MasterStore masterStore;
			synchronized (MasterStore.class) {
				masterStore = MasterStore
						.getMasterStore();
				Aircon a = masterStore.getSelectedAircon();
				if (a == null){
					return false;
				}
				uid = a.info.uid;
				switch (data.operationType) {
				case TS_WIZARD:
				case TS_ZONE_BALANCING:
					if (uid == null) {
						return false;
					}
					// send the number of zones with no configuration data
					zoneAircon = new Aircon(uid);

					// send the number of zones and constants
					zoneAircon.info.noOfZones = data.numZonesWanted;
					zoneAircon.info.noOfConstants = data.numConstantZonesWanted;

					// send the constant zone numbers.
					if (data.numConstantZonesWanted >= 1) {
						zoneAircon.info.constant1 = data.constantZones[1];
					} else {
						zoneAircon.info.constant1 = 0;
					}
					if (data.numConstantZonesWanted >= 2) {
						zoneAircon.info.constant2 = data.constantZones[2];
					} else {
						zoneAircon.info.constant2 = 0;
					}
					if (data.numConstantZonesWanted >= 3) {
						zoneAircon.info.constant3 = data.constantZones[3];
					} else {
						zoneAircon.info.constant3 = 0;
					}

					if (ActivityMain.getAppVariant().contains("myair5")
							&& data.dealerLogoNumber != null) {
						if (data.dealerLogoNumber.equals("MyPlace")) {
							masterStore.setMyLightsPin(data.dealerLogoNumber, data.dealerPhoneNumber);
							masterStore.setMyPlacePin(data.dealerLogoNumber, data.dealerPhoneNumber);
						} else {
							String logoPin = masterStore.masterData.system.logoPIN;
							if (logoPin != null) {
									if (logoPin.equals("MyPlace")) {
										masterStore.setMyLightsPin("", "");
										masterStore.setMyPlacePin("", "");
									}
							}
						}
					}
					// Set the system logo name and phone number
					masterStore.setLogoPin(data.dealerLogoNumber, data.dealerPhoneNumber);


					// Set the zone number corresponding to 'my_zone' only if the
					// user needs to change it.
					if (data.numZonesWanted < data.myZoneNumber) {
						zoneAircon.info.myZone = 0;
					}
					if (isCancelled()) {
						return false;
					}

					masterStore.sendAircon(zoneAircon);
					
					masterStore.pushSystem();
					
					// tell listeners that the system data has been updated
					Intent actionIntent = new Intent("com.renrilin.advantage.systemDataUpdate");
					LocalBroadcastManager.getInstance(getSenderActivity())
							.sendBroadcast(actionIntent);

					publishProgress(10);
					if (isCancelled()) {
						return false;
					}

					publishProgress(25);
					if (isCancelled()) {
						return false;
					}

					// loop around and update individual zones....
					for (int i = 1; i <= data.numZonesWanted; i++) {
						zoneAircon = new Aircon(uid);
						zone = new Zone(i);

						// update the fields that were entered by the user
						zone.maxDamper = data.zoneMaxDamper[i];
						zone.minDamper = data.zoneMinDamper[i];
						zone.name = data.zoneNames[i];
						zoneAircon.zones.put(zone.getZoneKey(), zone);
						masterStore.sendAircon(zoneAircon);

						publishProgress(40 + i);
						if (isCancelled()) {
							return false;
						}
					}
					zoneAircon = new Aircon(uid);
					updateZones(zoneAircon);
					masterStore.sendAircon(zoneAircon);
					break;

				case TS_ACTIVATION:
					if (isCancelled()) {
						return false;
					}
					if (ActivityMain.getAppVariant().contains("myair5")) {
						String logoPin = masterStore.masterData.system.logoPIN;
						if (logoPin != null) {
							if (logoPin.equals("MyPlace")) {
								AirconFunctions.sendActivationCodeWithTime(getSenderActivity(), data.activationCode1,
										 Aircon.ActivationCodeType.setNewCode, 90);
								break;
							}
						}
						logoPin = masterStore.masterData.system.myLightsLogoPIN;
						if (logoPin != null) {
							if (logoPin.equals("MyPlace")) {
								AirconFunctions.sendActivationCodeWithTime(getSenderActivity(), data.activationCode1,
										 Aircon.ActivationCodeType.setNewCode, 90);
								break;
							}
						}
						logoPin = masterStore.masterData.system.myPlaceLogoPIN;
						if (logoPin != null) {
							if (logoPin.equals("MyPlace")) {
								AirconFunctions.sendActivationCodeWithTime(getSenderActivity(), data.activationCode1,
										 Aircon.ActivationCodeType.setNewCode, 90);
								break;
							}
						}
					}
					AirconFunctions.sendActivationCode(getSenderActivity(), data.activationCode1,
							 Aircon.ActivationCodeType.setNewCode);
					break;

				case TS_FRESHAIR_STATE:
					if (uid != null) {
						zoneAircon = new Aircon(uid);

						switch (data.freshAirState) {
						case none:
							masterStore.setFreshAirStatusByUid(uid,
									zoneAircon.info.freshAirStatus = Aircon.FreshAirStatus.none);
							break;
						case off:
							masterStore.setFreshAirStatusByUid(uid,
									zoneAircon.info.freshAirStatus = Aircon.FreshAirStatus.off);
							break;
						case on:
						default:
							masterStore.setFreshAirStatusByUid(uid,
									zoneAircon.info.freshAirStatus = Aircon.FreshAirStatus.on);
							break;
						}
						if (data.freshAirState != Aircon.FreshAirStatus.none){
							updateZones(zoneAircon);
						}
						masterStore.sendAircon(zoneAircon);
					} else {
						return false;
					}
					break;
				case TS_ACTUAL_TEMPERATURE_STATE:
					masterStore.masterData.system.showMeasuredTemp = data.showMeasuredTemp;
					masterStore.pushSystem();
					break;
                default:
                    break;
				}
			}

			// wait until the service has been found before advancing to
			// the next activity, requesting system data meanwhile
			publishProgress(50);
			int counter = 0;
			stop = data.demoMode;
			while (counter < 50) {
				if (!stop) {
					detector = KoinJavaComponent.get(HardwareDetector.class);
					if (!detector.isAaServiceFound()) {
						if (isCancelled()) {
							return false;
						}
						SystemClock.sleep(500);
						publishProgress(counter + 50);
						AppUtils.sendRequest(
								ActivityTSSender.this.getBaseContext(),
								"getSystemData", "");
						counter++;
						continue;
					}
				}
				if (isCancelled()) {
					return false;
				}
				publishProgress(100);
				SystemClock.sleep(500);
				return true;
			}
			publishProgress(100);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// reset the state of the device
			resetState();
			
			if (success) {
				switch (data.operationType) {
				case TS_WIZARD:
					// launch the next activity in the dealer wizard sequence
					BaseConfigActivity.launchActivity(getSenderActivity(), ActivityTSLaunch.class,
							data);
					break;
				case TS_ZONE_BALANCING:
				case TS_ACTIVATION:
				case TS_FRESHAIR_STATE:
				case TS_ACTUAL_TEMPERATURE_STATE:
					// return to the advanced menu
					BaseConfigActivity.launchActivity(getSenderActivity(),
							ActivityTSAdvancedMenu.class, data);
					break;
				default:
					break;
				}
			} else {
				progressBar.setVisibility(View.GONE);
				failedButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressBar.setProgress(progress[0]);
		}

	}

	@Override
	public void onBackPressed() {
		// disabled
	}

	@Override
	public void onClick(View c) {
		switch (c.getId()) {
		case R.id.buttonFailed:
			BaseConfigActivity.launchActivity(this, ActivityMain.class, data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tssender);

		// look at the intent bundle and see if there are any incoming
		// parameters.
		Intent intent = getIntent();
		data = intent
				.getParcelableExtra(IntentActions.COMMISSIONING_DATA_ACTION);

		failedButton = (Button) findViewById(R.id.buttonFailed);
		failedButton.setOnClickListener(this);
		failedButton.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Update the ac configuration data asynchronously.
		UpdateTask task = new UpdateTask();
		task.execute(data);

	}
}
