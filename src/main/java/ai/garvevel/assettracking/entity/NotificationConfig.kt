/*
 * Holds the channel, texts and icon of the tracking notification plus a nested low battery config,
 * and moves them through a Parcel. writeToParcel and the Parcel constructor must keep the same
 * order: four strings, the icon Int, then the nested parcelable.
 */
package ai.garvevel.assettracking.entity

import ai.garvevel.assettracking.R
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

/**
 * What the foreground notification of the tracking service shows, and the low battery notification.
 */
data class NotificationConfig(
    val channelId: String = "asset_tracking_channel",
    val channelName: String = "Asset Tracking",
    val title: String = Constant.DEFAULT_NOTIFICATION_TITLE,
    val content: String = Constant.ASSET_TRACKING_START_CONTENT,
    val smallIcon: Int = R.drawable.ic_notification_small,
    val lowBatteryNotificationConfig: LowBatteryNotificationConfig = LowBatteryNotificationConfig()
) : Parcelable {
    /**
     * Each !! throws NullPointerException if the parcel holds a null at that slot.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the typed readParcelable overload is used; older releases take the
            // deprecated class-loader form, which reads the same data.
            source.readParcelable(
                LowBatteryNotificationConfig::class.java.classLoader,
                LowBatteryNotificationConfig::class.java
            )!!
        } else {
            @Suppress("DEPRECATION")
            source.readParcelable(LowBatteryNotificationConfig::class.java.classLoader)!!
        }
    )

    override fun describeContents() = 0

    /**
     * with() returns the last call's result, here writeParcelable's Unit, so writeToParcel needs
     * no explicit Unit.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(channelId)
        writeString(channelName)
        writeString(title)
        writeString(content)
        writeInt(smallIcon)
        writeParcelable(lowBatteryNotificationConfig, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationConfig> = object : Parcelable.Creator<NotificationConfig> {
            override fun createFromParcel(source: Parcel): NotificationConfig = NotificationConfig(source)

            override fun newArray(size: Int): Array<NotificationConfig?> = arrayOfNulls(size)
        }
    }
}
