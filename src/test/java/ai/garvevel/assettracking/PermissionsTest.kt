/*
 * Tests LocationPermissionsManager: how a permission result is reported, what a foreground request
 * asks for, a background request when the manifest lacks the background entry, and the static
 * check that needs both a permission and GPS. Results reach the listener, which records them in
 * order for comparison.
 */
package ai.garvevel.assettracking

import ai.garvevel.assettracking.location.permissions.LocationPermissionsListener
import ai.garvevel.assettracking.location.permissions.LocationPermissionsManager
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest : TestSupport() {
    private val results = mutableListOf<Boolean>()
    /**
     * Each reported result is appended, so a test can check both the count and the order of
     * reports.
     */
    private val manager = LocationPermissionsManager(object : LocationPermissionsListener {
        override fun onExplanationNeeded(permissionsToExplain: MutableList<String>) {}
        override fun onPermissionResult(granted: Boolean) { results.add(granted) }
    })

    @Test
    fun resultReportsWhetherTheFirstPermissionWasGranted() {
        val g = PackageManager.PERMISSION_GRANTED
        val d = PackageManager.PERMISSION_DENIED
        // Only request code 0 is reported, and its first entry decides: [granted, denied] gives
        // true, an empty array gives false, [denied, granted] gives false, and code 1 adds
        // nothing.
        manager.onRequestPermissionsResult(0, intArrayOf(g, d))
        manager.onRequestPermissionsResult(0, intArrayOf())
        manager.onRequestPermissionsResult(0, intArrayOf(d, g))
        manager.onRequestPermissionsResult(1, intArrayOf(g))
        assertEquals(listOf(true, false, false), results)
    }

    @Test
    fun requestAsksForFineThenCoarse() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.requestLocationPermissions(activity)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(0, request.requestCode)
        // Fine location comes first, then coarse, both under request code 0.
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions)
    }

    @Test
    fun backgroundRequestWithoutTheManifestEntryAsksNothingAndReportsGranted() {
        // The manifest here lists only fine and coarse location, so a background request asks
        // nothing and reports true at once.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.requestBackgroundLocationPermissions(activity)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(listOf(true), results)
    }

    @Test
    fun allGrantedNeedsAPermissionAndGps() {
        // GPS is on but no permission is granted, so the check first fails. Granting location
        // makes it pass, and turning GPS off makes it fail again.
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertFalse(LocationPermissionsManager.areAllLocationPermissionGranted(app))
        grantLocation()
        assertTrue(LocationPermissionsManager.areAllLocationPermissionGranted(app))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertFalse(LocationPermissionsManager.areAllLocationPermissionGranted(app))
    }
}
