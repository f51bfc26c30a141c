/*
 * Declares the listener contract for tracking events: location results or errors, start and stop
 * per asset id with a disable type, and trip status changes by trip id.
 */
package ai.garvevel.assettracking.callback

import ai.garvevel.assettracking.entity.TrackingDisableType
import ai.garvevel.assettracking.entity.TripStatus
import android.location.Location

interface AssetTrackingCallBack {
    fun onLocationSuccess(location: Location)
    fun onLocationFailure(exception: Exception)
    fun onTrackingStart(assetId:String)
    fun onTrackingStop(assetId:String,trackingDisableType:TrackingDisableType)
    fun onTripStatusChanged(tripId: String, status: TripStatus)
}
