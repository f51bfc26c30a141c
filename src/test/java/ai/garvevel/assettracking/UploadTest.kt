/*
 * Upload tests for the SDK against the in-process API stub and against one-off HTTP servers that
 * always answer with a fixed status. trackAsset runs the full server-backed start: connect, grant
 * location, register a callback, create and bind an asset, start tracking and run the service.
 * Assertions compare the count of fixes still stored in NBAssetData with the fixes that the stub
 * received for the asset. Failure cases check retrying, stopping with a disable type, and the
 * rules for binding while fixes are unsent.
 */
package ai.garvevel.assettracking

import ai.garvevel.assettracking.entity.Constant
import ai.garvevel.assettracking.entity.TrackingDisableType
import ai.garvevel.datacollection.NBAssetData
import ai.garvevel.network.AssetApiService
import ai.garvevel.network.UnreportedDataException
import android.app.NotificationManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class UploadTest : TestSupport() {
    private val recorder = Recorder()

    /**
     * connect comes first because createAsset and bind reach the stub through the configured base
     * URL; binding must come before startTracking.
     */
    private fun trackAsset(batchSize: Int, storageSize: Int = 5000): String {
        connect(batchSize, storageSize)
        grantLocation()
        tracking.addCallback(app, recorder)
        val assetId = createAsset()
        bind(assetId)
        tracking.startTracking(app)
        startRequestedService()
        return assetId
    }

    /**
     * Only the base URL changes; batch and storage sizes stay as connect set them.
     */
    private fun useBaseUrl(baseUrl: String) {
        tracking.setDataTrackingConfig(tracking.getDataTrackingConfig().copy(baseUrl = baseUrl))
    }

    /**
     * Counts requests to every failing server in a test.
     */
    private val hits = AtomicInteger()

    /**
     * Port 0 picks a free port; a length of -1 tells HttpExchange that the response has no body.
     */
    private fun failingServer(status: Int) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { hits.incrementAndGet(); it.sendResponseHeaders(status, -1); it.close() }
        start()
    }

    @Test
    fun fixesGoUpInBatchesAndAreDeletedAfterSuccess() {
        val assetId = trackAsset(batchSize = 2)
        // With batch size 2, the first fix stays stored (count 1) and nothing is uploaded; the
        // second fix fills the batch, which is uploaded in order and then deleted.
        simulate(fix(52.0, 13.0))
        assertEquals(1, NBAssetData.getRemainingLocationsCount())
        assertTrue(stub.fixes(assetId).isEmpty())
        simulate(fix(52.1, 13.0))
        await("batch") { NBAssetData.getRemainingLocationsCount() == 0 }
        assertEquals(listOf(52.0, 52.1), stub.fixes(assetId).map { it.latitude })
    }

    @Test
    fun aFailedUploadIsSentAgainInALaterWindow() {
        val assetId = trackAsset(batchSize = 2)
        val unavailable = failingServer(503)
        useBaseUrl("http://127.0.0.1:${unavailable.address.port}")
        simulate(fix(52.0, 13.0))
        simulate(fix(52.1, 13.0))
        // The single 503 answer leaves both fixes stored and tracking running.
        await("failed upload") { hits.get() == 1 }
        unavailable.stop(0)
        idle()
        assertEquals(2, NBAssetData.getRemainingLocationsCount())

        useBaseUrl(stub.baseUrl)
        // Advancing the looper 20 s lets the delayed retry run against the stub again.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS)
        await("retry") { NBAssetData.getRemainingLocationsCount() == 0 }
        assertEquals(2, stub.fixes(assetId).size)
        assertTrue(tracking.isRunning(app))
    }

    @Test
    fun refusedUploadsStopTrackingAndUnbind() {
        val failing = failingServer(500)
        // Each case makes the next upload fail in its own way: the asset is rebound to another
        // device directly through the API, the SDK is given a key the stub rejects, or uploads go
        // to a server that answers 500.
        val cases = listOf<Pair<TrackingDisableType, (String) -> Unit>>(
            TrackingDisableType.ASSET_ID_TAKEN to { id ->
                call<Unit> { AssetApiService.bindAsset(stub.baseUrl, "key", null, id, "other-device", it) }
            },
            TrackingDisableType.ASSET_TOKEN_INVALID to { _ -> tracking.initialize(app, "wrong") },
            TrackingDisableType.ASSET_SERVER_ERROR to { _ ->
                useBaseUrl("http://127.0.0.1:${failing.address.port}")
            }
        )
        try {
            for ((type, refuse) in cases) {
                // Batch size 1, so the single simulated fix triggers an upload at once.
                val assetId = trackAsset(batchSize = 1)
                refuse(assetId)
                simulate(fix(52.0, 13.0))
                await("stop") { !tracking.isRunning(app) }
                idle()
                assertEquals("stop:$assetId:$type", recorder.events.last())
                // A refused upload must unbind the asset (an empty id) and drop its stored fixes.
                assertEquals("", tracking.getAssetId(app))
                assertEquals(0, NBAssetData.getRemainingLocationsCount())
                // trackAsset registers the recorder again on each pass, so the list is cleared to
                // avoid duplicate registrations.
                Constant.CALLBACKS.clear()
            }
        } finally {
            failing.stop(0)
        }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { shadowOf(it).contentText.contains("is being tracked on another device") })
    }

    @Test
    fun bindingAnotherAssetWaitsForUnsentFixesButForceBindDoesNot() {
        trackAsset(batchSize = 5)
        simulate(fix(52.0, 13.0))
        simulate(fix(52.1, 13.0))
        tracking.stopTracking(app)
        idle()
        // ServerSocket(0) takes a free port and closes it at once, so uploads go to a port with no
        // listener, while the bind calls below name the stub explicitly. With batch size 5, the
        // two fixes stay unsent.
        useBaseUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val other = createAssetAt(stub.baseUrl)

        val refused = call<Unit> { tracking.bindAsset(app, other, it, stub.baseUrl) }.error
        assertTrue(refused is UnreportedDataException)
        // The message reports the count of unsent fixes, here 2.
        assertEquals("You still have 2 unUploaded location data.", refused!!.message)

        // A forced bind succeeds regardless, switches to the new asset and discards the two fixes.
        assertFalse(call<Unit> { tracking.forceBindAsset(app, other, it, stub.baseUrl) }.error != null)
        assertEquals(other, tracking.getAssetId(app))
        assertEquals(0, NBAssetData.getRemainingLocationsCount())
    }

    @Test
    fun storageKeepsTheNewestFixesAndARefusedBindSendsThem() {
        // Storage holds 3 and batch size is 10: of the fixes 51 to 55 only 53, 54 and 55 remain,
        // and none is uploaded yet.
        val assetId = trackAsset(batchSize = 10, storageSize = 3)
        (1..5).forEach { simulate(fix(50.0 + it, 13.0)) }
        assertEquals(3, NBAssetData.getRemainingLocationsCount())
        tracking.stopTracking(app)
        idle()

        // The refused bind is expected to also flush the stored fixes to the first asset.
        assertTrue(bind(createAsset("B")).error is UnreportedDataException)
        await("flush") { NBAssetData.getRemainingLocationsCount() == 0 }
        assertEquals(listOf(53.0, 54.0, 55.0), stub.fixes(assetId).map { it.latitude })
    }

    private fun createAssetAt(baseUrl: String) = call<ai.garvevel.network.create.AssetCreationResponse> {
        tracking.createNewAsset(ai.garvevel.network.AssetProfile(name = "B"), it, baseUrl)
    }.result!!.id
}
