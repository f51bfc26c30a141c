/*
 * Carries one flag through a Parcel as an Int of 1 or 0; the Parcel constructor and CREATOR read
 * back the single slot that writeToParcel writes.
 */
package ai.garvevel.assettracking.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * @param workOnMainThread Whether callbacks are posted to the main thread.
 */
data class DefaultConfig(val workOnMainThread: Boolean = true) : Parcelable {
    /**
     * Any stored value other than 1 reads back as false.
     */
    constructor(source: Parcel) : this(1 == source.readInt())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) =
        with(dest) { writeInt(if (workOnMainThread) 1 else 0) }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DefaultConfig> = object : Parcelable.Creator<DefaultConfig> {
            override fun createFromParcel(source: Parcel): DefaultConfig = DefaultConfig(source)

            override fun newArray(size: Int): Array<DefaultConfig?> = arrayOfNulls(size)
        }
    }
}
