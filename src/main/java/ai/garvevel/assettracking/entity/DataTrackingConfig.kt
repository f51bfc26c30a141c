/*
 * Holds the tracking service settings (base URL, cache limit, upload batch size and window, and
 * the collision flag) and moves them through a Parcel. writeToParcel and the Parcel constructor
 * must handle the fields in the same order. The companion CREATOR rebuilds instances through that
 * constructor.
 */
package ai.garvevel.assettracking.entity

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RequiresApi

data class DataTrackingConfig(
    // service base url
    var baseUrl: String = "https://api.garvevel.io",
    // local storage cache limit count
    var dataStorageSize: Int = Constant.DEFAULT_DATA_STORAGE_SIZE,
    // max event count per uploading batch
    var dataUploadingBatchSize: Int = Constant.DEFAULT_DATA_BATCH_SIZE,
    // uploading batch window
    var dataUploadingBatchWindow: Int = Constant.DEFAULT_BATCH_WINDOW,
    // whether to delete the local data when server data does not match
    var shouldClearLocalDataWhenCollision: Boolean = true
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null string falls back to
     * the default URL, and any flag int other than 1 reads as false.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    constructor(source: Parcel) : this(
        source.readString() ?: "https://api.garvevel.io",
        source.readInt(),
        source.readInt(),
        source.readInt(),
        1 == source.readInt()
    )

    /**
     * No file descriptors are written, so the content mask is 0.
     */
    override fun describeContents() = 0

    /**
     * The flag goes as 1 or 0: Parcel.writeBoolean and readBoolean exist only from API 29.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        // This order must match the Parcel constructor, so a new field needs its write and its
        // read at the same position.
        writeString(baseUrl)
        writeInt(dataStorageSize)
        writeInt(dataUploadingBatchSize)
        writeInt(dataUploadingBatchWindow)
        writeInt(if (shouldClearLocalDataWhenCollision) 1 else 0)
    }

    /**
     * Returns true only when all five fields equal the argument's; two configs that differ only in
     * dataUploadingBatchWindow give false.
     */
    fun canUpdate(dataTrackingConfig: DataTrackingConfig): Boolean {
        return baseUrl == dataTrackingConfig.baseUrl
                && dataStorageSize == dataTrackingConfig.dataStorageSize
                && dataUploadingBatchSize == dataTrackingConfig.dataUploadingBatchSize
                && dataUploadingBatchWindow == dataTrackingConfig.dataUploadingBatchWindow
                && shouldClearLocalDataWhenCollision == dataTrackingConfig.shouldClearLocalDataWhenCollision
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable lookup
     * expects.
     */
    companion object CREATOR : Parcelable.Creator<DataTrackingConfig> {
        @RequiresApi(Build.VERSION_CODES.Q)
        override fun createFromParcel(parcel: Parcel): DataTrackingConfig {
            return DataTrackingConfig(parcel)
        }

        /**
         * Returns an array of the given size filled with nulls.
         */
        override fun newArray(size: Int): Array<DataTrackingConfig?> {
            return arrayOfNulls(size)
        }
    }
}
