/*
 * Turns incoming push payloads into local Android notifications, and sends notifications out to
 * other devices' push tokens through cloud functions. parseNotificationData decodes a
 * RemoteMessage into a Notification. postNotification then shows it on a per-type channel, either
 * replacing a recent notification with the same tag or first trimming the oldest one. When the
 * notification carries a thumbnail, posting is deferred to NotificationImageTarget until the image
 * loads or fails. sendToTokens splits the stored tokens by version and calls one cloud function
 * per version, and invalid tokens reported by the V3 call are published on invalidTokens.
 */
package com.renrilin.advantage.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.ApiClient
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.doorbell.ActivityDoorBell
import com.renrilin.advantage.doorbell.models.CameraDetail
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.uart.AirconDataHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NotificationService(
        private val context: Context,
        private val hardwareDetector: HardwareDetector,
        private val masterData: MasterData,
        private val firebaseComms: ApiClient,
        private val gson: Gson,
        private val sharedPreferencesStore: SharedPreferencesStore
) {

    /**
     * Created once with the service and started for each door bell notification posted while
     * isAaServiceFound is true.
     */
    private val doorBellPlayer = MediaPlayer.create(context, R.raw.door_bell)
    /**
     * A PublishSubject replays nothing, so only subscribers attached before onTokensResult emits
     * receive a batch.
     */
    private val invalidTokens: PublishSubject<List<String>> = PublishSubject.create<List<String>>()
    fun getContext(): Context = context
    fun getInvalidTokens(): PublishSubject<List<String>> = invalidTokens

    /**
     * Checks every element, so a list holding one non-String gives null, while an empty list
     * passes and comes back empty.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> List<*>.asListOfType(): List<T>? =
            if (all { it is T }) this as List<T> else null

    /**
     * Returns null both when the message has no notificationData entry and when decoding fails;
     * the !! turns a null decode result into an exception that the catch also maps to null.
     */
    fun parseNotificationData(remoteMessage: RemoteMessage): Notification? {
        return if (remoteMessage.data["notificationData"] != null) {
            try {
                val notificationPayload = gson.fromJson(
                        remoteMessage.data["notificationData"],
                        NotificationPayload::class.java
                )
                notificationPayload!!.toNotification()

            } catch (e: Exception) {
                // ignore payloads that cannot be parsed
                null
            }

        } else null

    }

    /**
     * Picks the channel from the type, resolves the tag and ID, cancels the linked notification or
     * makes room, then posts either at once or after the thumbnail loads.
     */
    fun postNotification(notificationData: Notification) {
        Timber.d("postNotification - data:$notificationData")
        val channelId: String
        val channelName: String
        // Each handled type gets its own channel, so sound and importance can be set per kind; any
        // other type falls to the else branch.
        when (notificationData.type) {
            NotificationType.GARAGE_DOOR -> {
                channelId =
                        context.getString(R.string.notification_channel_firebase_cloud_messaging_garage_id)
                channelName =
                        context.getString(R.string.notification_channel_firebase_cloud_messaging_garage_name)
            }
            NotificationType.MONITOR -> {
                channelId =
                        context.getString(R.string.notification_channel_firebase_cloud_messaging_event_id)
                channelName =
                        context.getString(R.string.notification_channel_firebase_cloud_messaging_event_name)
            }
            NotificationType.LOCK_DOOR -> {
                channelId =
                        context.getString(R.string.notification_channel_firebase_cloud_messaging_locks_id)
                channelName =
                        context.getString(R.string.notification_channel_firebase_cloud_messaging_locks_name)
            }
            NotificationType.DOOR_BELL -> {
                channelId =
                        context.getString(R.string.notification_channel_firebase_cloud_messaging_doorbell_id)
                channelName =
                        context.getString(R.string.notification_channel_firebase_cloud_messaging_doorbell_name)
            }
            NotificationType.CAMERA_MOTION -> {
                channelId =
                        context.getString(R.string.notification_channel_firebase_cloud_messaging_motion_id)
                channelName =
                        context.getString(R.string.notification_channel_firebase_cloud_messaging_motion_name)
            }
            else -> {
                channelId = ""
                channelName = ""
            }
        }

        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Door bell and camera motion tags gain the type suffix, so a door bell alert and a motion
        // alert with the same tag never replace each other.
        val tag = when (notificationData.type) {
            NotificationType.DOOR_BELL, NotificationType.CAMERA_MOTION -> "${notificationData.tag}_${notificationData.type.string}"
            else -> notificationData.tag
        }

        // If a message is linked to an existing notification, find the active notification's ID so that
        // notification is replaced rather than adding a separate notification to the screen.
        val linkedExistingNotificationId =
                if (notificationData.replace == true) findActiveNotificationId(tag) else null

        // Cancelling first and then reposting under the same tag and ID refreshes the
        // notification, and a replacement skips the count check below.
        if (linkedExistingNotificationId != null) {
            notificationManager.cancel(tag, linkedExistingNotificationId)
        } else {
            val activeNotifications = notificationManager.activeNotifications

            // Force remove the oldest notification if the max count is reached
            val maxNotificationsNonAndroidBell = 24
            // The count includes every active notification, while the one removed is the oldest by
            // postTime outside notification_channel_2. With 24 active, one is cancelled before
            // this post, and if all are on that channel nothing is cancelled.
            if (activeNotifications.size >= maxNotificationsNonAndroidBell) {

                val oldestNotificationNotAndroidBell =
                        activeNotifications.filter {
                            // ignore notifications on the notification_channel_2 channel
                            it.notification.channelId != "notification_channel_2"
                        }
                                .minByOrNull { it.postTime }

                oldestNotificationNotAndroidBell?.let {
                    Timber.d("postLocalNotification - max number of notification reached, removing oldest notification, tag: ${it.tag}, id: ${it.id}")
                    notificationManager.cancel(
                            it.tag,
                            it.id
                    )
                }
            }
        }


        // With isAaServiceFound the camera list from getStoredCameraDetails is searched; otherwise
        // every set in the phone store's map is merged, e.g. {a:[c1], b:[c2]} becomes {c1, c2},
        // and the first camera with a matching id supplies the name.
        fun findCameraName(id: String): String? = when {
            hardwareDetector.isAaServiceFound() ->
                sharedPreferencesStore.getStoredCameraDetails().cameras.firstOrNull { it.id == id }?.name
            else -> sharedPreferencesStore.getPhoneStoredCameraDetails().store.values
                    .fold(mutableSetOf<CameraDetail>()){ accumulatedSet, entrySet ->
                        accumulatedSet.addAll(entrySet)
                        return@fold accumulatedSet
                    }
                    .firstOrNull { it.id == id}?.name

        }

        // For door bell and motion alerts the tag is looked up as a camera id, so the title is
        // that camera's stored name, with a fixed label when none matches.
        val title = if (notificationData.type == NotificationType.DOOR_BELL || notificationData.type == NotificationType.CAMERA_MOTION) {
            val defaultName = if (notificationData.type == NotificationType.CAMERA_MOTION) "Camera" else "Doorbell"
            findCameraName(notificationData.tag) ?: defaultName
        } else notificationData.title

        // create a unique ID if we are not replacing an existing notification
        val notificationId = linkedExistingNotificationId ?:
            SimpleDateFormat("MMddHHmmss", Locale.US).format(Date())
                .toInt()


        // The fallback ID is the time as MMddHHmmss, whose largest value 1231235959 stays under
        // Int.MAX_VALUE 2147483647. Using the ID as request code keeps each notification's intent
        // distinct, and FLAG_UPDATE_CURRENT refreshes the extras when a replacement reuses its ID.
        val pendingIntent = PendingIntent.getActivity(context,
                notificationId,
                buildIntent(notificationData.copy(title = title)),
                (PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

        val extras = Bundle()
        // The type string travels in the notification's extras, so code reading a posted
        // notification can tell its type.
        extras.putString("notificationType", notificationData.type.string)

        // Silent when the door bell player below sounds instead, or when an existing non-door-bell
        // notification is only being replaced; a replaced door bell still uses the channel sound.
        val noSound = (hardwareDetector.isAaServiceFound() && notificationData.type == NotificationType.DOOR_BELL)
                || (linkedExistingNotificationId != null && notificationData.type != NotificationType.DOOR_BELL)

        val builder =
                NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentTitle(title)
                        .setContentText(notificationData.message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setSilent(noSound)
                        .setContentIntent(pendingIntent)
                        .setGroup("MyPlaceNotification")
                        .addExtras(extras)
        // Created on every post; Android keeps the user's settings when the channel ID already
        // exists, so this only ensures the channel is present.
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)

        notificationManager.createNotificationChannel(channel)

        // With a thumbnail the post waits for Glide, and the image target posts under the same tag
        // and ID whether the load succeeds or fails; without one it posts immediately.
        val imageUri = notificationData.data?.thumbnail
        if (imageUri != null) {
            with(context.applicationContext) {
                // Loading through the application context ties the request to the app's lifetime
                // rather than to an activity.
                Glide.with(this)
                    .asBitmap()
                    .load(imageUri)
                    .transform(RoundedCorners(50))
                    .into( NotificationImageTarget(
                            notificationManager,
                            tag,
                            notificationId,
                            builder
                    ))
            }
        } else
            notificationManager.notify(tag, notificationId, builder.build())

        // Matches the silent flag above: for this case the sound comes from the bundled clip, not
        // the channel.
        if (hardwareDetector.isAaServiceFound() && notificationData.type == NotificationType.DOOR_BELL) {
            doorBellPlayer.start()
        }
    }

    /**
     * @return the first relevant notification ID (tag Id matched and notification created in last 5 minutes), or null if not found
     */
    private fun findActiveNotificationId(tag: String): Int? {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val activeNotifications = notificationManager.activeNotifications
        val notificationId = activeNotifications.filter {
            // The window is 300 * 1000 = 300000 ms; an older same-tag notification is not reused,
            // so a new one is added beside it.
            it.tag == tag &&
                    System.currentTimeMillis() - it.postTime < 300 * 1000 // 5 min in millis
        }.map { it.id }.firstOrNull()

        return notificationId
    }

    /**
     * Door bell and camera motion open ActivityDoorBell and everything else opens ActivityMain;
     * the flags reuse an existing instance at the top instead of stacking a new one.
     */
    private fun buildIntent(notification:Notification): Intent {
        var intent = Intent(context, ActivityMain::class.java)
        if(notification.type == NotificationType.DOOR_BELL || notification.type == NotificationType.CAMERA_MOTION) {
            intent = Intent(context, ActivityDoorBell::class.java)
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        with(notification) {
            intent.putExtra("notificationMessage", message)
            intent.putExtra("notificationTitle", title)
            phoneNumber?.let {
                intent.putExtra("phoneNumber", it)
            }
            appPackageNameToOpen?.let {
                intent.putExtra("appPackageNameToOpen", it)
            }
            // The device fields are flattened into top-level extras, so the receiving activity
            // reads them by key, not as a nested bundle.
            data?.let {
                val args = Bundle()
                args.putString("name", it.name)
                args.putString("deviceId", it.deviceId)
                args.putString("devicePassword", it.devicePassword)
                args.putString("deviceVersion", it.deviceVersion)
                args.putString("modelCode", it.modelCode)
                args.putString("ownerTinyuid", it.ownerTinyuid)
                intent.putExtras(args)
            }
        }
        return intent
    }

    /**
     * Does nothing unless isAaServiceFound is true; every copy sent carries the rid from
     * masterData.
     */
    fun sendToTokens(notificationData: Notification) {

        if (hardwareDetector.isAaServiceFound()) {
            val tokensV2 = mutableListOf<String>()
            val tokensV3 = mutableListOf<String>()

            // The maps of masterData.system are read while holding the AirconDataHolder class
            // monitor, and the cloud calls run after the lock is released, using the copied token
            // lists.
            synchronized(AirconDataHolder::class.java) {
                with(masterData.system) {
                    deviceIdsV2?.keys?.forEach { deviceId ->
                        val token = deviceIdsV2!![deviceId]
                        // A device whose version entry equals the V3 string goes to the V3 list;
                        // any other or missing version lands in V2, and null or empty tokens are
                        // dropped.
                        when (deviceNotificationVersion?.get(deviceId)) {
                            NotificationVersion.V3.string -> if (!token.isNullOrEmpty()) tokensV3.add(
                                    token
                            )

                            else -> if (!token.isNullOrEmpty()) tokensV2.add(token)
                        }
                    }
                }
            }


            if (tokensV3.size > 0) {
                val notificationDataMap = HashMap<String, Any>()
                // V3 receives the whole notification as one JSON string plus the token list, and
                // its result is checked for invalid tokens.
                val notificationDataJson = gson.toJson(notificationData.copy(rid = masterData.system.rid))
                notificationDataMap["notificationData"] = notificationDataJson
                notificationDataMap["tokens"] = tokensV3

                Firebase.functions.getHttpsCallable("notificationSenderV3")
                        .call(notificationDataMap).addOnCompleteListener { task ->
                            onTokensResult(task)
                        }

                firebaseComms.sendLogEntry(
                        "Sending Notification V3 - message: ${notificationData.message}, tokens: $tokensV3",
                        "T"
                )
            }

            if (tokensV2.size > 0) {
                // V2 receives the notification's fields as a map with the tokens added, and its
                // call result is not observed.
                val notificationDataMap = notificationData.copy(rid = masterData.system.rid).toMap()
                notificationDataMap["tokens"] = tokensV2

                Firebase.functions.getHttpsCallable("notificationSenderV2")
                        .call(notificationDataMap)

                firebaseComms.sendLogEntry(
                        "Sending Notification V2 - message: ${notificationData.message}, tokens: $tokensV2",
                        "T"
                )
            }

        }
    }

    private fun onTokensResult(task: Task<HttpsCallableResult>) {
        try {
            // task.result throws when the call failed, and the catch logs this instead of letting
            // it propagate.
            val taskResult = task.result
            val invalidTokensJson = taskResult?.data as? List<*>

            // Only a non-empty list made entirely of strings is published; anything else is
            // dropped without a log.
            invalidTokensJson?.asListOfType<String>()?.let { tokens ->
                if (tokens.isNotEmpty()) {
                    invalidTokens.onNext(tokens)
                    Timber.d("Invalid tokens: $tokens")
                }
            }

        } catch (e: Exception) {
            Timber.d("Notification exception: ${e.message}")
        }
    }

    /**
     * Finishes the deferred post for a thumbnail notification, using the tag, ID and builder
     * prepared in postNotification.
     */
    private class NotificationImageTarget(
        private val notificationManager: NotificationManager,
        private val tag: String,
        private val notificationId: Int,
        private val builder: NotificationCompat.Builder
    ) : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            // Limited width and height
            val scaledImage = if(resource.width == 640 && resource.height == 480)
                // Only an image of exactly 640 by 480 is scaled, to 640 by 360; any other size is
                // used unchanged.
                Bitmap.createScaledBitmap(resource ,640, 360, true)!! else resource
            builder.setLargeIcon(scaledImage)
            // Passing null to bigLargeIcon hides the large icon in the expanded view, so only the
            // big picture shows.
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(scaledImage).bigLargeIcon(null as Bitmap?))
            notificationManager.notify(tag, notificationId, builder.build())
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            // A failed load still posts the notification, only without the picture.
            notificationManager.notify(tag, notificationId, builder.build())
        }

    }

}
