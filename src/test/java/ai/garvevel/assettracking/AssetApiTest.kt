/*
 * Drives the AssetTracking singleton's asset and trip calls through TestSupport's helpers,
 * checking callback results, the stub's records, broadcasts and registered callbacks. Each test
 * calls connect first. call returns the callback's result or error. Order matters within each
 * test: an asset is created and bound before any trip call, and a trip is started before it is
 * updated, ended, summarised or deleted. Local refusals are told apart from server ones by
 * exception type or message, and server ones by HTTP status.
 */
package ai.garvevel.assettracking

import ai.garvevel.assettracking.entity.AssetTrackingApiExceptionType
import ai.garvevel.assettracking.entity.Constant
import ai.garvevel.network.AssetProfile
import ai.garvevel.network.EmptyAssetIdException
import ai.garvevel.network.ServiceRunningDataException
import ai.garvevel.network.get.GetAssetResponse
import ai.garvevel.network.trip.TripProfile
import ai.garvevel.network.trip.TripUpdateProfile
import ai.garvevel.network.trip.entity.Trip
import ai.garvevel.network.trip.entity.TripSummary
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssetApiTest : TestSupport() {

    @Test
    fun initializeSendsKeyUserIdAndPlatformAndAWrongKeyIsRefused() {
        connect()
        // The user id and platform info set here must show up in the next request's headers.
        tracking.setKeyOfRequestHeader("x-api-key").setUserId("user-9").setCrossPlatformInfo("flutter-3")
        assertNotNull(createAsset())
        assertEquals("user-9", stub.lastUserId)
        // userAgent appends the cross-platform info last, so the agent string ends with it.
        assertTrue(stub.lastUserAgent!!.endsWith("flutter-3"))

        // Re-initialising with another key makes the server refuse with 401, which arrives
        // unchanged as errorCode.
        tracking.initialize(app, "wrong")
        val refused = call { tracking.createNewAsset(AssetProfile(name = "x"), it) }
        assertEquals(401, refused.error!!.errorCode)
    }

    @Test
    fun assetInfoNeedsABoundAssetAndFollowsUpdates() {
        connect()
        // Before any bind, the call is refused locally with EmptyAssetIdException, so no request
        // is sent.
        assertTrue(call<GetAssetResponse> { tracking.getAssetInfo(it) }.error is EmptyAssetIdException)
        val id = createAsset("Truck")
        // An unknown asset id comes back as the server's 404.
        assertEquals(404, bind("no-such-asset").error!!.errorCode)

        bind(id)
        assertEquals(id, tracking.getAssetId(app))
        // The device bound on the server must be the device id the SDK keeps in its shared
        // preferences.
        assertEquals(app.getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE)
            .getString(Constant.DEVICE_ID_KEY, null), stub.boundDevice(id))
        assertEquals("Truck", call<GetAssetResponse> { tracking.getAssetInfo(it) }.result!!.name)
        call { tracking.updateAssetInfo(AssetProfile(customId = "c", name = "Van"), it) }
        assertEquals("Van", call<GetAssetResponse> { tracking.getAssetInfo(it) }.result!!.name)
    }

    @Test
    fun bindingAnotherAssetIsRefusedWhileTrackingRuns() {
        connect()
        grantLocation()
        bind(createAsset("A"))
        // startTracking only requests the service, and startRequestedService then starts it, so
        // tracking counts as running.
        tracking.startTracking(app)
        startRequestedService()
        val other = createAsset("B")
        val refused = bind(other).error
        assertTrue(refused is ServiceRunningDataException)
        assertEquals(AssetTrackingApiExceptionType.ASSET_TRACKING_ON.exceptionString, refused!!.message)
        // A forced bind is refused in the same way while tracking runs.
        assertTrue(forceBind(other).error is ServiceRunningDataException)
    }

    private fun forceBind(assetId: String) = call<Unit> { tracking.forceBindAsset(app, assetId, it) }

    @Test
    fun trackingResumesAfterABindWhenItWasOn() {
        connect()
        grantLocation()
        // The stored tracking flag is set before binding, so the bind itself must bring tracking
        // back once the service starts.
        app.getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(Constant.CURRENT_TRACKING_STATUS_KEY, true).commit()
        bind(createAsset())
        startRequestedService()
        idle()
        assertTrue(tracking.isRunning(app))
    }

    @Test
    fun tripRunsFromStartToSummary() {
        // A batch size of 2 lets the two simulated fixes be uploaded together.
        connect(batchSize = 2)
        grantLocation()
        val recorder = Recorder()
        tracking.addCallback(app, recorder)
        val seen = listen(AssetTracking.TRIP_STARTED, AssetTracking.TRIP_UPDATED, AssetTracking.TRIP_ENDED)
        // Starting a trip before any asset is bound fails locally.
        assertTrue(call<String> { tracking.startTrip(app, TripProfile("t1"), true, it) }.error is EmptyAssetIdException)
        val assetId = createAsset()
        bind(assetId)

        val tripId = call<String> { tracking.startTrip(app, TripProfile("t1", "Morning"), true, it) }.result!!
        startRequestedService()
        assertTrue(tracking.isRunning(app))
        assertTrue(tracking.isTripInProgress(app))
        // A second start while a trip runs is refused with the TRIP_RUNNING message.
        assertEquals(AssetTrackingApiExceptionType.TRIP_RUNNING.exceptionString,
            call<String> { tracking.startTrip(app, TripProfile("t2"), true, it) }.error!!.message)
        // The fixes are 0.001° of latitude apart, about 111.2 m, and 60 000 ms apart (1 000 to 61
        // 000), which is what the summary checks later.
        simulate(fix(52.0, 13.0).apply { time = 1_000 })
        simulate(fix(52.001, 13.0).apply { time = 61_000 })
        await("upload") { stub.fixes(assetId).size == 2 }

        assertEquals(tripId, call<String> { tracking.updateTrip(app, TripUpdateProfile("Evening"), it) }.result)
        // A null trip id asks for the trip currently in progress.
        assertEquals("Evening", call<Trip> { tracking.getTripInfo(app, null, it) }.result!!.name)
        assertEquals(tripId, call<String> { tracking.endTrip(app, it) }.result)
        assertFalse(tracking.isTripInProgress(app))
        // Ending again, with no trip running, gives TRIP_NOT_RUNNING.
        assertEquals(AssetTrackingApiExceptionType.TRIP_NOT_RUNNING.exceptionString,
            call<String> { tracking.endTrip(app, it) }.error!!.message)
        assertEquals("ended", call<Trip> { tracking.getTripInfo(app, tripId, it) }.result!!.state)

        val summary = call<TripSummary> { tracking.tripSummary(app, tripId, it) }.result!!
        assertEquals(2, summary.locationCount)
        assertEquals(111.2, summary.distance, 0.1)
        assertEquals(60.0, summary.duration, 0.001)
        // idle lets posted callbacks and broadcasts finish before their order is checked.
        idle()
        assertEquals(listOf("STARTED", "UPDATED", "ENDED").map { "trip:$tripId:$it" },
            recorder.events.filter { it.startsWith("trip:") })
        assertEquals(listOf(AssetTracking.TRIP_STARTED, AssetTracking.TRIP_UPDATED, AssetTracking.TRIP_ENDED),
            seen.map { it.action })
        assertEquals(tripId, seen.first().getStringExtra(AssetTracking.TRIP_ID))
    }

    @Test
    fun deletingTheRunningTripEndsItLocally() {
        connect()
        bind(createAsset())
        val recorder = Recorder()
        tracking.addCallback(app, recorder)
        val deleted = listen(AssetTracking.TRIP_DELETED)
        // With false as the third argument the trip starts without tracking, as the isRunning
        // check confirms.
        val tripId = call<String> { tracking.startTrip(app, TripProfile("t1"), false, it) }.result!!
        assertFalse(tracking.isRunning(app))
        // Deleting the current trip also clears it locally, so asking for the current trip now
        // gives TRIP_ID_NOT_FOUND.
        assertEquals(AssetTrackingApiExceptionType.TRIP_ID_NOT_FOUND.exceptionString, run {
            call<String> { tracking.deleteTrip(app, tripId, it) }
            call<Trip> { tracking.getTripInfo(app, null, it) }.error!!.message
        })
        assertFalse(tracking.isTripInProgress(app))
        assertEquals(tripId, deleted.single().getStringExtra(AssetTracking.TRIP_ID))
        assertEquals("trip:$tripId:DELETED", recorder.events.last())
        // The server no longer knows the trip either, so the lookup returns 404.
        assertEquals(404, call<Trip> { tracking.getTripInfo(app, tripId, it) }.error!!.errorCode)

        val saved = call<String> { tracking.startTrip(app, TripProfile("t2"), false, it) }.result!!
        // After the SDK's in-memory state is reset, deleting the saved trip must still clear the
        // trip in progress and broadcast its id.
        freshSdkState()
        connect()
        call<String> { tracking.deleteTrip(app, saved, it) }
        assertFalse(tracking.isTripInProgress(app))
        assertEquals(saved, deleted.last().getStringExtra(AssetTracking.TRIP_ID))
    }
}
