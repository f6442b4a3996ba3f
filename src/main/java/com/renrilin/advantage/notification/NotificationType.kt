package com.renrilin.advantage.notification

import com.google.gson.annotations.SerializedName

/** What a notification is about; string is its name in pushes and extras, and picks its channel. */
enum class NotificationType(val string: String) {
    @SerializedName("garageDoor") GARAGE_DOOR("garageDoor"),
    @SerializedName("monitor") MONITOR("monitor"),
    @SerializedName("lockDoor") LOCK_DOOR("lockDoor"),
    @SerializedName("doorBell") DOOR_BELL("doorBell"),
    @SerializedName("cameraMotion") CAMERA_MOTION("cameraMotion");
}

/** NotificationVersion's other name (PollingThread). */
typealias NotificationSettings = NotificationVersion
