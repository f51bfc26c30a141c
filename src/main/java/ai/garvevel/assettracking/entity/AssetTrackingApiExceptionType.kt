/*
 * Lists the error cases for tracking API calls, each with its message text in exceptionString. The
 * cases cover tracking already on, unsent location data, an empty asset id, and trip state or trip
 * id problems.
 */
package ai.garvevel.assettracking.entity

enum class AssetTrackingApiExceptionType(val exceptionString:String){
    ASSET_TRACKING_ON("Asset Tracking in on, please turn off asset tracking before continuing"),
    UN_UPLOADED_LOCATION_DATA("You still have unsent location data"),
    EMPTY_ASSET_ID("Asset id is empty, please bind to an asset id Before continuing"),
    TRIP_RUNNING("Trip is in progress. Please end the current trip before starting a new one."),
    TRIP_NOT_RUNNING("Trip is not in progress. Please start a trip before ending it."),
    TRIP_ID_NOT_FOUND("Trip id is empty."),
    TRIP_IS_RUNNING_BEFORE_GET_SUMMARY("Trip is running,you should end the trip before get the trip summary"),
    TRIP_ID_NOT_ACTIVE("This trip id is not in the active trip list. Please start it before ending it.")
}
