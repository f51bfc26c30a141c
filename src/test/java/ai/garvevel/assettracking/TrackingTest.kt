/*
 * Lifecycle tests for tracking that need no server: the asset is bound through preferences instead
 * of the API. `start` sets up the SDK with a Recorder and runs the service that startTracking
 * asked Android to start. The tests then check the effects through platform shadows: broadcasts,
 * callback events, notifications, scheduled jobs, location requests, toasts and started
 * activities. Each test gets its own Recorder and a fresh SDK state from TestSupport.
 */
package ai.garvevel.assettracking

import ai.garvevel.assettracking.activity.OnePixActivity
import ai.garvevel.assettracking.entity.DefaultConfig
import ai.garvevel.assettracking.entity.FakeGpsConfig
import ai.garvevel.assettracking.entity.LocationConfig
import ai.garvevel.assettracking.entity.NotificationConfig
import ai.garvevel.assettracking.entity.TrackingDisableType
import ai.garvevel.assettracking.extension.getConfig
import ai.garvevel.assettracking.extension.getJobId
import ai.garvevel.assettracking.location.engine.TrackingMode
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.location.LocationManager
import android.os.BatteryManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrackingTest : TestSupport() {
    private val recorder = Recorder()

    /**
     * Order matters: the callback is added before startTracking so the start event is recorded.
     * startTracking only leaves a start intent, which startRequestedService then runs, and idling
     * lets start-up work finish.
     */
    private fun start(): org.robolectric.android.controller.ServiceController<*> {
        tracking.initialize(app, "key")
        bindLocally("asset-1")
        tracking.addCallback(app, recorder)
        tracking.startTracking(app)
        return startRequestedService().also { idle() }
    }

    /**
     * A getter, so the shadow of the notification manager is looked up again on every access.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun startAndStopTracking() {
        grantLocation()
        // Registered before start, so the start broadcast is captured.
        val announced = listen(AssetTracking.ASSET_START, AssetTracking.ASSET_STOP)
        val service = start()

        assertTrue(tracking.isRunning(app))
        assertEquals("asset-1", announced.single().getStringExtra(AssetTracking.ASSET_ID))
        assertEquals(listOf("start:asset-1"), recorder.events)
        assertEquals("GarveVel.AI", shadowOf(shadowOf(service.get() as android.app.Service).lastForegroundNotification).contentTitle)
        // Exactly one job must be pending, and its id must match getJobId.
        val jobs = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        assertEquals(getJobId(app), jobs.single().id)

        tracking.stopTracking(app)
        idle()
        assertFalse(tracking.isRunning(app))
        assertEquals("stop:asset-1:NORMAL", recorder.events.last())
        // The disable type travels as a Serializable extra.
        assertEquals(TrackingDisableType.NORMAL, announced.last().getSerializableExtra(AssetTracking.DISABLE_TYPE_KEY))
        // The service is expected to stop itself, remove its GPS requests and leave no
        // notification once destroyed.
        assertTrue(shadowOf(service.get() as android.app.Service).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(LocationManager::class.java))
            .getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        service.destroy()
        assertEquals(0, notifications.size())
    }

    @Test
    fun startTrackingWithoutAssetOnlyShowsAToast() {
        tracking.initialize(app, "key")
        tracking.startTracking(app)
        assertEquals("You must bind asset before start tracking!", ShadowToast.getTextOfLatestToast())
        // No start intent is recorded, so the SDK never asked for the service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun fixesReachCallbacksAndBroadcastsAndMockFixesOnlyWhenAllowed() {
        grantLocation()
        val seen = listen(AssetTracking.ASSET_LOCATION_SUCCESS, AssetTracking.ASSET_LOCATION_FAILURE)
        start()

        // Trace: the real fix at 52.0 reaches the callback and the success broadcast; the mock fix
        // at 52.1 produces only the failure broadcast and a failure event.
        simulate(fix(52.0, 13.0))
        simulate(fix(52.1, 13.0, mock = true))
        assertEquals(listOf(52.0), recorder.locations.map { it.latitude })
        assertEquals(listOf(AssetTracking.ASSET_LOCATION_SUCCESS, AssetTracking.ASSET_LOCATION_FAILURE), seen.map { it.action })
        assertEquals("failure:Mock location is not allowed", recorder.events.last())

        // After virtual locations are allowed, the mock fix at 52.2 is delivered like a real one.
        tracking.updateFakeGpsConfig(app, FakeGpsConfig(allowUseVirtualLocation = true))
        simulate(fix(52.2, 13.0, mock = true))
        assertEquals(listOf(52.0, 52.2), recorder.locations.map { it.latitude })
    }

    @Test
    fun missingPermissionIsALocationFailureThatTheRestartJobRecovers() {
        // Location permission is not granted yet, so the start ends in a failure event and
        // tracking is not running, although the service exists.
        val service = start()
        assertFalse(tracking.isRunning(app))
        assertTrue(recorder.events.single().startsWith("failure:"))

        grantLocation()
        // JobParameters has no public constructor, so an instance is allocated through Unsafe
        // without running any constructor, and its fields stay at their zero values.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val params = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, JobParameters::class.java)
        // Read before onStartJob, so the job that ran can be cancelled by this id afterwards.
        val ranJob = getJobId(app)
        (service.get() as android.app.job.JobService).onStartJob(params as JobParameters)
        idle()
        assertTrue(tracking.isRunning(app))
        assertEquals("start:asset-1", recorder.events.last())
        // The one-shot job that ran is gone; the check stays scheduled.
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        scheduler.cancel(ranJob)
        assertEquals(getJobId(app), scheduler.allPendingJobs.single().id)
    }

    @Test
    fun updatesReachTheRunningServiceAndAreSaved() {
        grantLocation()
        start()
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))

        // The PASSIVE preset is expected to set the GPS request interval to 600.
        tracking.updateLocationConfig(app, LocationConfig(TrackingMode.PASSIVE))
        idle()
        assertEquals(600L, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        tracking.updateNotification(app, NotificationConfig(title = "Fleet"))
        // No idle before this check: updateNotification must change the shown notification
        // straight away.
        assertEquals("Fleet", shadowOf(notifications.allNotifications.single()).contentTitle)
        // Both updates must be stored and visible through getLocationConfig, not only applied to
        // the running service.
        val saved = getConfig(app)
        assertEquals(LocationConfig(TrackingMode.PASSIVE), saved.locationConfig)
        assertEquals("Fleet", saved.notificationConfig.title)
        assertEquals(LocationConfig(TrackingMode.PASSIVE), tracking.getLocationConfig())
    }

    @Test
    fun callbacksAddedLateHearTheStartAndRemovedOnesHearNothing() {
        grantLocation()
        tracking.setDefaultConfig(DefaultConfig(workOnMainThread = false))
        start()
        val late = Recorder()
        // A callback added after the start gets the start event once the looper is idled.
        tracking.addCallback(app, late)
        idle()
        assertEquals(listOf("start:asset-1"), late.events)

        // After removal, the fix reaches only the original recorder, which gets the location but
        // no new event.
        tracking.removeCallback(late)
        simulate(fix(52.0, 13.0))
        assertEquals(0, late.locations.size)
        assertEquals(1, recorder.locations.size)
        assertEquals(listOf("start:asset-1"), recorder.events)
    }

    @Test
    fun lowBatteryShowsItsNotificationAndBroadcastsTheLevel() {
        grantLocation()
        start()
        val low = listen(AssetTracking.ASSET_LOW_BATTERY)
        // The sticky intent is reused; each putExtra overwrites EXTRA_LEVEL, so the levels read 50
        // and then 5 out of 100.
        val battery = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100)
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 50))
        idle()
        // A level of 50 of 100 must produce no low-battery broadcast.
        assertTrue(low.isEmpty())

        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 5))
        idle()
        // The level is broadcast as the float 5, taken directly from the extras.
        assertEquals(5f, low.single().getFloatExtra(AssetTracking.ASSET_BATTERY_LEVEL, -1f))
        assertTrue(notifications.allNotifications.any { shadowOf(it).contentText.startsWith("Your device's battery level") })
    }

    @Test
    fun screenOffOpensTheOnePixelActivityAndScreenOnClosesIt() {
        grantLocation()
        start()
        // Turning the screen off is expected to make the SDK start OnePixActivity.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(OnePixActivity::class.java.name, opened.component!!.className)

        // The device is marked non-interactive before the activity is created, so it starts in
        // screen-off conditions and does not finish by itself.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        val activity = Robolectric.buildActivity(OnePixActivity::class.java, opened).setup().get()
        assertFalse(activity.isFinishing)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertTrue(activity.isFinishing)
    }
}
