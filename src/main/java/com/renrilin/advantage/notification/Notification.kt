package com.renrilin.advantage.notification

/**
 * A notification posted on this device (NotificationService.postNotification) or pushed to the
 * household's phones (sendToTokens). Notifications with the same tag and replace set replace each
 * other while under 5 minutes old.
 */
data class Notification(
    val type: NotificationType,
    val tag: String,
    val title: String,
    val message: String,
    val phoneNumber: String? = null,
    val appPackageNameToOpen: String? = null,
    val data: NotificationData? = null,
    val replace: Boolean? = null,
    val rid: String? = null
) {
    /** The flat form the V2 push function takes: every non-null field, data's fields inlined. */
    fun toMap(): MutableMap<String, Any> {
        val map = HashMap<String, Any>()
        map["type"] = type.string
        map["tag"] = tag
        map["title"] = title
        map["message"] = message
        phoneNumber?.let { map["phoneNumber"] = it }
        appPackageNameToOpen?.let { map["appPackageNameToOpen"] = it }
        replace?.let { map["replace"] = it }
        rid?.let { map["rid"] = it }
        data?.let {
            it.thumbnail?.let { v -> map["thumbnail"] = v }
            it.name?.let { v -> map["name"] = v }
            it.deviceId?.let { v -> map["deviceId"] = v }
            it.devicePassword?.let { v -> map["devicePassword"] = v }
            it.deviceVersion?.let { v -> map["deviceVersion"] = v }
            it.modelCode?.let { v -> map["modelCode"] = v }
            it.ownerTinyuid?.let { v -> map["ownerTinyuid"] = v }
        }
        return map
    }
}

/** A camera notification's device: its picture and what ActivityDoorBell needs to reach it. */
data class NotificationData(
    val thumbnail: String? = null,
    val name: String? = null,
    val deviceId: String? = null,
    val devicePassword: String? = null,
    val deviceVersion: String? = null,
    val modelCode: String? = null,
    val ownerTinyuid: String? = null
)

/** A pushed notification as it arrives (data["notificationData"], the V3 JSON of a Notification). */
class NotificationPayload(
    private val type: NotificationType? = null,
    private val tag: String? = null,
    private val title: String? = null,
    private val message: String? = null,
    private val phoneNumber: String? = null,
    private val appPackageNameToOpen: String? = null,
    private val data: NotificationData? = null,
    private val replace: Boolean? = null,
    private val rid: String? = null
) {
    /** Throws when the type, tag, title or message is missing. */
    fun toNotification(): Notification =
        Notification(type!!, tag!!, title!!, message!!, phoneNumber, appPackageNameToOpen, data, replace, rid)
}
