/*
 * Test base class for the tracking SDK under Robolectric. Construction wipes the SDK singleton
 * back to a new object's fields and clears the global callback list. The API stub starts only when
 * `stub` is first read, and @After stops any running tracking and the stub if it was started.
 * Asynchronous work is handled by polling: `call` hands an Answer to an API method and waits for
 * it in `await`, which idles the main looper between checks. The rest fakes the platform:
 * permissions, location fixes, broadcasts, the started service and a bound asset stored in
 * preferences.
 */
package ai.garvevel.assettracking

import ai.garvevel.assettracking.callback.AssetTrackingCallBack
import ai.garvevel.assettracking.entity.Constant
import ai.garvevel.assettracking.entity.TrackingDisableType
import ai.garvevel.assettracking.entity.TripStatus
import ai.garvevel.assettracking.service.AssetTrackingJobService
import ai.garvevel.assettracking.tracking.AssetTrackingImpl
import ai.garvevel.assettracking.extension.isTrackingRunning
import ai.garvevel.datacollection.NBAssetData
import ai.garvevel.assettracking.entity.DataTrackingConfig
import ai.garvevel.network.AssetApiCallback
import ai.garvevel.network.AssetProfile
import ai.garvevel.network.create.AssetCreationResponse
import apistub.AssetApiStub
import ai.garvevel.network.AssetException
import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Shared set-up: a fresh SDK state per test, main-looper waits, the service as Android starts it. */
abstract class TestSupport {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The same singleton that the SDK uses internally, so the tests observe what production code
     * changed.
     */
    val tracking: AssetTracking = AssetTracking.getInstance()

    /**
     * JUnit creates a new instance for each test method, so this reset runs before every test.
     */
    init {
        freshSdkState()
    }

    /** The SDK's in-memory state as a new process has it. */
    fun freshSdkState() {
        val fresh = AssetTrackingImpl()
        // The singleton object cannot be replaced, so its instance fields are overwritten in place
        // with those of a new instance by reflection; static fields are left as they are.
        AssetTrackingImpl::class.java.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
            .forEach { it.isAccessible = true; it.set(AssetTrackingImpl.instance, it.get(fresh)) }
        // Registered callbacks live in a shared list outside the instance, so they are cleared
        // here separately.
        Constant.CALLBACKS.clear()
        NBAssetData.onDataReportFailed()
        NBAssetData.stopTracking()
    }

    private val stubStarted = lazy { AssetApiStub(keys = setOf("key")).also { it.start() } }
    val stub by stubStarted

    @After
    fun stopRunningTracking() {
        // Idling after stopTracking lets the stop run on the main looper before the next test
        // resets state.
        if (isTrackingRunning(app)) tracking.stopTracking(app).also { idle() }
        if (stubStarted.isInitialized()) stub.stop()
    }

    /** Initializes the SDK against the API stand-in. */
    fun connect(batchSize: Int = 30, storageSize: Int = 5000) {
        // The key must be in the stub's key set ("key") or every request is answered with 401.
        tracking.initialize(app, "key").setDataTrackingConfig(
            DataTrackingConfig(stub.baseUrl, dataStorageSize = storageSize, dataUploadingBatchSize = batchSize)
        )
    }

    /**
     * The custom id comes from the name, for example "Truck" gives "c-Truck"; the !! fails the
     * test if the call reported an error.
     */
    fun createAsset(name: String = "Truck"): String =
        call<AssetCreationResponse> { tracking.createNewAsset(AssetProfile(customId = "c-$name", name = name), it) }
            .result!!.id

    fun bind(assetId: String) = call<Unit> { tracking.bindAsset(app, assetId, it) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks every 10 ms for up to 10 s and idles the main looper on each pass, so callbacks
     * posted there can run. When the deadline passes, the test fails with the given description.
     */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
            idle()
        }
    }

    /** Answers of one API call. */
    class Answer<T> : AssetApiCallback<T> {
        var result: T? = null
        var error: AssetException? = null
        /**
         * Set as soon as either callback has fired.
         */
        val done get() = result != null || error != null
        override fun onSuccess(result: T) { this.result = result }
        override fun onFailure(exception: AssetException) { error = exception }
    }

    /**
     * The block runs synchronously with the new Answer, then the calling thread waits until a
     * callback fills it.
     */
    fun <T> call(block: (Answer<T>) -> Unit): Answer<T> = Answer<T>().also { answer ->
        block(answer)
        await("API answer") { answer.done }
    }

    /** Records what the SDK tells a callback. */
    class Recorder : AssetTrackingCallBack {
        val events = mutableListOf<String>()
        val locations = mutableListOf<Location>()
        override fun onLocationSuccess(location: Location) { locations.add(location) }
        override fun onLocationFailure(exception: Exception) { events.add("failure:${exception.message}") }
        override fun onTrackingStart(assetId: String) { events.add("start:$assetId") }
        override fun onTrackingStop(assetId: String, trackingDisableType: TrackingDisableType) {
            events.add("stop:$assetId:$trackingDisableType")
        }
        override fun onTripStatusChanged(tripId: String, status: TripStatus) { events.add("trip:$tripId:$status") }
    }

    /** Collects the broadcasts of the given actions. */
    fun listen(vararg actions: String): MutableList<Intent> {
        val seen = mutableListOf<Intent>()
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { seen.add(intent) }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
        return seen
    }

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /** Starts the service the SDK asked Android to start, as Android would. */
    internal fun startRequestedService(): ServiceController<AssetTrackingJobService> {
        // The shadow application records each startService intent; taking the next one consumes
        // it, and null means the SDK requested no service.
        val intent = shadowOf(app).nextStartedService
        requireNotNull(intent) { "no service was started" }
        // create and then startCommand (flags 0, start id 1), in the order Android uses for a
        // started service.
        return Robolectric.buildService(AssetTrackingJobService::class.java, intent).create().startCommand(0, 1)
    }

    /** Binds [assetId] as a bind would have left it, without a server. */
    fun bindLocally(assetId: String) {
        // commit writes synchronously, so the id is stored before the SDK reads it back.
        app.getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
            .putString(Constant.ASSET_ID_KEY, assetId).commit()
        tracking.getAssetId(app)
    }

    /**
     * Accuracy is fixed at 5, and both the wall-clock and elapsed-realtime stamps are set to now.
     */
    fun fix(latitude: Double, longitude: Double, mock: Boolean = false) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        isMock = mock
    }

    fun simulate(location: Location) {
        // The shadow hands the fix to registered listeners; idling runs any work they post to the
        // main looper.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }
}
