/*
 * Gathers the tracking library's shared names and defaults: preference and intent keys, action
 * strings built with toAction, the default server address, storage and batch sizes, and
 * notification texts. CALLBACKS is the one listener list that all code in the module reaches
 * through this object.
 */
package ai.garvevel.assettracking.entity

import ai.garvevel.assettracking.callback.AssetTrackingCallBack
import ai.garvevel.assettracking.extension.toAction

object Constant {
    const val SHARE_PREFERENCE_NAME = "ai.garvevel.assettracking.pre.name"
    const val ASSET_PACKAGE = "ai.garvevel.assettracking"
    const val ASSET_TAG = "assetTracking"
    const val ASSET_CONFIG = "assetConfig"
    const val ASSET_STOP_FLAG = "ai.garvevel.assettracking.flag.stop"

    const val ASSET_NOTIFICATION_CONFIG = "notificationConfig"

    //listeners
    internal val CALLBACKS = ArrayList<AssetTrackingCallBack>()
    /**
     * These actions are built by calling toAction when the object initializes, so they are
     * ordinary vals rather than compile-time constants like the other entries.
     */
    val ASSET_BACKGROUND = "background".toAction()
    val ASSET_FOREGROUND = "foreground".toAction()
    val ASSET_LOCATION_UPDATE = "location.update".toAction()
    const val ASSET_LOCATION_UPDATE_KEY = "location.update.key"
    val ASSET_DATA_TRACKING_UPDATE = "dataTracking.update".toAction()

    val ASSET_CALLBACK_ADDED = "callback.add".toAction()
    const val ASSET_REMOTE_SERVICE = "assetRemoteService"
    const val ASSET_SERVICE_ID = "serviceId"
    const val ASSET_JOB_ID = "jobId"
    const val ASSET_DATA_TRACKING_UPDATE_KEY = "dataTracking.update.key"
    const val DEFAULT_BASE_URL = "https://api.garvevel.io"

    const val DEFAULT_DATA_STORAGE_SIZE = 5000
    const val DEFAULT_DATA_BATCH_SIZE = 30
    const val DEFAULT_BATCH_WINDOW = 20

    const val ASSET_ID_KEY = "ai.garvevel.assettracking.ASSET_ID_KEY"
    const val TRIP_ID_KEY = "ai.garvevel.assettracking.TRIP_ID_KEY"
    const val DEVICE_ID_KEY = "ai.garvevel.assettracking.DEVICE_ID_KEY"
    const val CURRENT_TRACKING_STATUS_KEY = "ai.garvevel.assettracking.CURRENT_TRACKING_STATUS_KEY"


    const val DEFAULT_NOTIFICATION_TITLE = "GarveVel.AI"
    const val ASSET_TRACKING_START_CONTENT = "Asset tracking is now enabled and your device's location will be tracked."
    const val ASSET_TRACKING_STOP_CONTENT = "Asset tracking is now disabled and your device's location will no longer be tracked."
    const val LOW_BATTERY_CHANNEL_ID = "low_battery_channel"
    const val LOW_BATTERY_CHANNEL_NAME = "Low Battery Notification"
    const val LOW_BATTERY_NOTIFICATION_CONTENT = "Your device's battery level is lower than 10%. Please recharge to continue tracking assets."
    /**
     * The %s is a format placeholder, filled here with the asset id and in the next string with
     * the count of unuploaded records.
     */
    const val ASSET_ID_TAKEN_NOTIFICATION_CONTENT = "Asset %s is being tracked on another device. Tracking has been stopped on this device."
    const val UN_UPLOADED_LOCATION_DATA_CONTENT = "You still have %s unUploaded location data."




}
