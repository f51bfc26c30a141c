/*
 * Carries one flag that allows virtual locations. The flag passes through a Parcel as an int, 1
 * for true and 0 for false, and CREATOR rebuilds the config from that int.
 */
package ai.garvevel.assettracking.entity

import android.os.Parcel
import android.os.Parcelable

data class FakeGpsConfig(val allowUseVirtualLocation: Boolean = false) : Parcelable {
    /**
     * Any int other than 1, including 0, gives false.
     */
    constructor(source: Parcel) : this(
        1 == source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) =
        with(dest) { writeInt((if (allowUseVirtualLocation) 1 else 0)) }

    /**
     * True only when both configs carry the same flag.
     */
    fun canUpdate(config: FakeGpsConfig): Boolean {
        return allowUseVirtualLocation == config.allowUseVirtualLocation
    }

    override fun toString(): String {
        return ("FakeGpsConfig(allowUseVirtualLocation=" + allowUseVirtualLocation
                + ")")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FakeGpsConfig> = object : Parcelable.Creator<FakeGpsConfig> {
            override fun createFromParcel(source: Parcel): FakeGpsConfig {
                return FakeGpsConfig(source)
            }

            override fun newArray(size: Int): Array<FakeGpsConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
