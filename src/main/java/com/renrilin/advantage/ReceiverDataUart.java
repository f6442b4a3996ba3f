/*
 * Handles broadcast intents that carry air-conditioner data. After the gate checks, it either
 * launches the app's main activity when it is not running, or passes the intent to one background
 * executor. The background task reads a request type and a message extra, picking the message key
 * by AppUtils.isAnywair(). It routes service info and backup messages to JsonMessageHandler and
 * raw CAN data to AirconNotifier.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrilin.advantage.uart.AirconNotifier;
import com.renrilin.advantage.uart.JsonMessageHandler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

// Receive broadcast intents from aaService for data from air conditioner

public class ReceiverDataUart extends BroadcastReceiver {

    private static final String tag = ReceiverDataUart.class.getSimpleName();

    // A single background thread, so we don't tie up the main thread
    private static final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive( Context context, final Intent intent) {

        // ignore if locked or disabled
        if (DeviceGate.isLocked(context) || DeviceGate.isDisabled(context))
            return;

        // launch the app instead of handling the data if it is not running
        AtomicBoolean isRunning = ActivityMain.isRunning;
        // The flag object's monitor is held across both the check and the launch, so code that
        // locks the same object sees them as one step.
        synchronized (isRunning) {
            if (!isRunning.get()) {
                Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (i != null) {
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Clearing the package restriction lets the launch intent resolve without
                    // being tied to a package name.
                    i.setPackage(null);
                    context.startActivity(i);
                }
                // The incoming data is dropped here; it is neither queued nor handled after the
                // launch.
                return;
            }
        }

        // deliver the data to the handler in background
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The final intent is read on the executor thread, after onReceive has already
                // returned.
                String getDataRequest = intent.getStringExtra("com.renrilin.advantage.GET_DATA_REQUEST");
                if (getDataRequest == null) {
                    Log.w(tag, "Warning empty get_data_request from aaService received");
                    return;
                }
                String message;
                if (AppUtils.isAnywair()) {
                    message = intent.getStringExtra("com.renrilin.advantage.MESSAGE_FROM_CB_SECURE_FUJITSU");
                } else {
                    message = intent.getStringExtra("com.renrilin.advantage.MESSAGE_FROM_CB_SECURE");
                }
                // An empty string is rejected the same way as a missing extra.
                if (message == null || message.isEmpty()) {
                    Log.w(tag, "Warning empty message from aaService received");
                    return;
                }

                // Any other request type matches no case and is ignored without a log entry.
                switch (getDataRequest) {
                    case "aaServiceInfo": {
                        if (AppUtils.isAnywair()) {
                            Log.v(tag, "fjServiceInfo received message " + message);
                        } else {
                            Log.v(tag, "aaServiceInfo received message " + message);
                        }
                        JsonMessageHandler.getInstance(context).handleServiceInfo(context, message);
                        break;
                    }
                    case "backupMessage": {
                        Log.v(tag, "backupMessage received message " + message);
                        JsonMessageHandler.getInstance(context).handleBackupMessage(context, message);
                        break;
                    }
                    case "rawCan": {
                        AirconNotifier.getInstance().handleRawCan(context, message);
                        break;
                    }
                }
            }
        });
    }
}
