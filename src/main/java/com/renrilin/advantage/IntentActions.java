/*
 * Central set of the string keys for intent actions and extras, so senders and receivers match on
 * identical text. The configuration screens read their CommissioningData parcelable under
 * COMMISSIONING_DATA_ACTION. Every other key is private, and each static getter returns its
 * constant unchanged, with no other logic. The constructor is private, yet one INSTANCE is still
 * built; since all members are static, it holds no state.
 */
package com.renrilin.advantage;

import androidx.annotation.NonNull;

/**
 * Holds the string keys used for intents. Only COMMISSIONING_DATA_ACTION is public as a field; the
 * others are read through the static getters.
 */
public final class IntentActions {

    @NonNull
    public static final String COMMISSIONING_DATA_ACTION = "com.renrilin.advantage.COMMISSIONING_DATA";
    @NonNull
    private static final String MESSAGE_TO_CB_ACTION = "com.renrilin.advantage.MESSAGE_TO_CB";
    @NonNull
    private static final String MESSAGE_FROM_CB_SECURE_ACTION = "com.renrilin.advantage.MESSAGE_FROM_CB_SECURE";
    @NonNull
    private static final String MESSAGE_FROM_CB_SECURE_FUJITSU_ACTION = "com.renrilin.advantage.MESSAGE_FROM_CB_SECURE_FUJITSU";
    @NonNull
    private static final String CAN_TO_CB_NO_PERMISSION_ACTION = "com.renrilin.advantage.CAN_TO_CB_NO_PERMISSION";
    @NonNull
    private static final String BROADCAST_CAN_TO_CB_NO_PERMISSION_ACTION = "com.renrilin.advantage.BROADCAST_CAN_TO_CB_NO_PERMISSION";
    @NonNull
    private static final String BACKUP_MESSAGE_NO_PERMISSION_ACTION = "com.renrilin.advantage.BACKUP_MESSAGE_NO_PERMISSION";
    /**
     * Unlike the other keys, this one has an extra aawakeupscreen segment before the action name,
     * so any receiver must match the full string.
     */
    @NonNull
    private static final String WAKE_SCREEN_UP_ACTION = "com.renrilin.advantage.aawakeupscreen.WAKE_SCREEN_UP";
    /**
     * Names an extra rather than an action; it is returned by getFragmentNameExtra.
     */
    @NonNull
    private static final String FRAGMENT_NAME_EXTRA = "com.renrilin.advantage.FRAGMENT_NAME";
    @NonNull
    private static final String GET_ALL_DATA_ACTION = "com.renrilin.advantage.GET_ALL_DATA";
    @NonNull
    private static final String GET_DATA_REQUEST_ACTION = "com.renrilin.advantage.GET_DATA_REQUEST";
    @NonNull
    private static final String MESSAGE_FROM_CB_ACTION = "com.renrilin.advantage.MESSAGE_FROM_CB";
    @NonNull
    private static final String MESSAGE_TO_CB_NO_PERMISSION_BROADCAST_ACTION = "com.renrilin.advantage.MESSAGE_TO_CB_NO_PERMISSION_BROADCAST";

    /**
     * Private so no further objects can be created outside this class.
     */
    private IntentActions() {
    }
    /**
     * The sole object; callers reach the keys statically, so it adds nothing beyond a reference.
     */
    @NonNull
    public static final IntentActions INSTANCE = new IntentActions();

    @NonNull
    public static String getBackupMessageNoPermissionAction() {
        return BACKUP_MESSAGE_NO_PERMISSION_ACTION;
    }

    @NonNull
    public static String getBroadcastCanToCbNoPermissionAction() {
        return BROADCAST_CAN_TO_CB_NO_PERMISSION_ACTION;
    }

    @NonNull
    public static String getCanToCbNoPermissionAction() {
        return CAN_TO_CB_NO_PERMISSION_ACTION;
    }

    @NonNull
    public static String getGetAllDataAction() {
        return GET_ALL_DATA_ACTION;
    }

    @NonNull
    public static String getGetDataRequestAction() {
        return GET_DATA_REQUEST_ACTION;
    }

    @NonNull
    public static String getWakeScreenUpAction() {
        return WAKE_SCREEN_UP_ACTION;
    }

    @NonNull
    public static String getMessageFromCbAction() {
        return MESSAGE_FROM_CB_ACTION;
    }

    @NonNull
    public static String getMessageToCbNoPermissionBroadcastAction() {
        return MESSAGE_TO_CB_NO_PERMISSION_BROADCAST_ACTION;
    }

    @NonNull
    public static String getMessageFromCbSecureAction() {
        return MESSAGE_FROM_CB_SECURE_ACTION;
    }

    @NonNull
    public static String getMessageFromCbSecureFujitsuAction() {
        return MESSAGE_FROM_CB_SECURE_FUJITSU_ACTION;
    }

    @NonNull
    public static String getMessageToCbAction() {
        return MESSAGE_TO_CB_ACTION;
    }

    @NonNull
    public static String getFragmentNameExtra() {
        return FRAGMENT_NAME_EXTRA;
    }
}
