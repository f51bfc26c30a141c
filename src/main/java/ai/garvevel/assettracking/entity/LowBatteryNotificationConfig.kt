package ai.garvevel.assettracking.entity

import ai.garvevel.assettracking.R
import android.app.PendingIntent
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

/**
 * Data class representing the configuration for low battery notifications.
 *
 * This configuration holds the settings needed to display a notification when the device's battery
 * level is low. It includes information about the notification channel, appearance, and content, 
 * as well as the pending intent to handle user interaction.
 * 
 * @param threshold The battery percentage threshold for triggering a low battery notification.
 * @param channelId The ID of the notification channel.
 * @param channelName The name of the notification channel.
 * @param title The title that will appear on the notification.
 * @param content The content/message to display on the notification.
 * @param smallIcon The resource ID for the small icon used in the notification.
 * @param pendingIntent A [PendingIntent] to define the action when the user interacts with the notification.
 */
data class LowBatteryNotificationConfig (
    val threshold: Float = 10.0f,
    val channelId: String = "low_battery_channel",
    val channelName: String = "Low Battery Notification",
    val title: String = "GarveVel.AI",
    val content: String = "Your device's battery level is lower than ${threshold}. Please recharge to continue tracking assets",
    val smallIcon: Int = R.drawable.ic_notification_small,
    @Transient var pendingIntent: PendingIntent? = null
): Parcelable {
    /**
     * Naming the companion CREATOR gives the static CREATOR field that Parcelable lookup requires.
     */
    companion object CREATOR : Parcelable.Creator<LowBatteryNotificationConfig> {
        override fun createFromParcel(parcel: Parcel): LowBatteryNotificationConfig {
            return LowBatteryNotificationConfig(parcel)
        }

        override fun newArray(size: Int): Array<LowBatteryNotificationConfig?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Order must match writeToParcel. A null string falls back to the default text. The content
     * fallback always says 10%, whatever threshold was read.
     */
    constructor(source: Parcel) : this(
        source.readFloat(),
        source.readString() ?: "low_battery_channel",
        source.readString() ?: "Low Battery Notification",
        source.readString() ?: "GarveVel.AI",
        source.readString() ?: "Your device's battery level is lower than 10%. Please recharge to continue tracking assets.",
        source.readInt(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The class-typed overload exists only from API 33 (TIRAMISU); older versions must use
            // the deprecated one below.
            source.readParcelable<PendingIntent>(PendingIntent::class.java.classLoader, PendingIntent::class.java)
        } else {
            @Suppress("DEPRECATION")
            source.readParcelable<PendingIntent>(PendingIntent::class.java.classLoader)
        },
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeFloat(threshold)
        writeString(channelId)
        writeString(channelName)
        writeString(title)
        writeString(content)
        // A resource ID is only meaningful within the same app build, so the icon survives a
        // parcel only between components of one build.
        writeInt(smallIcon)
        writeParcelable(pendingIntent, 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
