/*
 * Builder collects a device id and a copy of the fix list, and build makes the batch, which cannot
 * change afterwards. AssetApiService sends toJson as the upload body, and toString gives a compact
 * form for logs. Unset builder fields leave an empty device id and no fixes.
 */
package ai.garvevel.network.dataupload

import android.location.Location
import org.json.JSONArray
import org.json.JSONObject

/**
 * One upload batch: the fixes of this device, sent as the body of POST /assets/{id}/track.
 */
class AssetTrackingInfo private constructor(
    val deviceId: String,
    val locations: List<Location>
) {
    class Builder {
        private var deviceId = ""
        private var locations: List<Location> = emptyList()

        fun setDeviceId(deviceId: String): Builder {
            this.deviceId = deviceId
            return this
        }

        fun setLocationData(locations: List<Location>): Builder {
            // toList copies the list, so later changes to the caller's list do not alter a built
            // batch.
            this.locations = locations.toList()
            return this
        }

        fun build() = AssetTrackingInfo(deviceId, locations)
    }

    internal fun toJson(): JSONObject {
        val array = JSONArray()
        for (location in locations) {
            // Float fields are widened to Double before being put into the JSON. timestamp is the
            // fix time in epoch milliseconds.
            array.put(
                JSONObject()
                    .put("latitude", location.latitude)
                    .put("longitude", location.longitude)
                    .put("accuracy", location.accuracy.toDouble())
                    .put("altitude", location.altitude)
                    .put("speed", location.speed.toDouble())
                    .put("bearing", location.bearing.toDouble())
                    .put("timestamp", location.time)
            )
        }
        // An empty batch still sends "locations": [].
        return JSONObject().put("device_id", deviceId).put("locations", array)
    }

    override fun toString(): String {
        val fixes = locations.joinToString { "(${it.latitude}, ${it.longitude} @${it.time})" }
        return "AssetTrackingInfo(deviceId=$deviceId, ${locations.size} locations: [$fixes])"
    }
}
