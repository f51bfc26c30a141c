/*
 * Bundles five nested configuration objects (notification, default, location, data tracking and
 * fake GPS) into one Parcelable value so they can cross Android process or component boundaries
 * together. writeToParcel writes each object in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package ai.garvevel.assettracking

import ai.garvevel.assettracking.entity.DataTrackingConfig
import ai.garvevel.assettracking.entity.DefaultConfig
import ai.garvevel.assettracking.entity.FakeGpsConfig
import ai.garvevel.assettracking.entity.LocationConfig
import ai.garvevel.assettracking.entity.NotificationConfig
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

data class AssetConfig(
    var notificationConfig: NotificationConfig = NotificationConfig(),
    var defaultConfig: DefaultConfig = DefaultConfig(),
    var locationConfig: LocationConfig = LocationConfig(),
    var dataTrackingConfig: DataTrackingConfig = DataTrackingConfig(),
    var mockLocationConfig: FakeGpsConfig = FakeGpsConfig()
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping any two would make a
     * read hit the wrong class's data.
     */
    constructor(source: Parcel) : this(
        notificationConfig = readParcelableCompat(source, NotificationConfig::class.java),
        defaultConfig = readParcelableCompat(source, DefaultConfig::class.java),
        locationConfig = readParcelableCompat(source, LocationConfig::class.java),
        dataTrackingConfig = readParcelableCompat(source, DataTrackingConfig::class.java),
        mockLocationConfig = readParcelableCompat(source, FakeGpsConfig::class.java)
    )
    override fun describeContents() = 0

    /**
     * Each nested object is written with its class name, which lets readParcelable rebuild it
     * later.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(this@AssetConfig.notificationConfig, 0)
        writeParcelable(this@AssetConfig.defaultConfig, 0)
        writeParcelable(this@AssetConfig.locationConfig, 0)
        writeParcelable(this@AssetConfig.dataTrackingConfig, 0)
        writeParcelable(this@AssetConfig.mockLocationConfig, 0)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Android Parcelable machinery looks
         * up by reflection.
         */
        @JvmField
        @Suppress("UNUSED")
        val CREATOR = object : Parcelable.Creator<AssetConfig> {
            override fun createFromParcel(source: Parcel): AssetConfig = AssetConfig(source)
            override fun newArray(size: Int): Array<AssetConfig?> = arrayOfNulls(size)
        }

        /**
         * On API 33+ it uses the type-checked overload, and below that the deprecated one; the !!
         * throws if the Parcel held null.
         */
        private fun <T : Parcelable> readParcelableCompat(source: Parcel, clazz: Class<T>): T {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return source.readParcelable(clazz.classLoader, clazz)!!
            } else {
                @Suppress("DEPRECATION")
                return source.readParcelable(clazz.classLoader)!!
            }
        }
    }

}
