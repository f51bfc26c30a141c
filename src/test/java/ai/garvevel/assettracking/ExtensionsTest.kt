/*
 * Checks that the Context extensions read and write the same state as AssetTracking.getInstance(),
 * for the user id, the location config and the running flag, and that toAction builds an action
 * name.
 */
package ai.garvevel.assettracking

import ai.garvevel.assettracking.entity.LocationConfig
import ai.garvevel.assettracking.extension.toAction
import ai.garvevel.assettracking.location.engine.TrackingMode
// Context has a hidden member getUserId(): Int in android-all, which would win over the extension.
import ai.garvevel.assettracking.getUserId as sdkUserId
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest : TestSupport() {
    @Test
    fun contextExtensionsReachTheSingleton() {
        app.setUserId("u")
        // The alias makes this call the extension rather than Context's own getUserId.
        assertEquals("u", app.sdkUserId())
        assertEquals("u", AssetTracking.getInstance().getUserId())
        val c = LocationConfig(TrackingMode.PASSIVE)
        app.assetTrackingSetLocationConfig(c)
        assertEquals(c, AssetTracking.getInstance().getLocationConfig())
        assertEquals(c, app.assetTrackingGetLocationConfig())
        assertFalse(app.assetTrackingIsRunning)
        // toAction prefixes "ai.garvevel.assettracking." to the given name.
        assertEquals("ai.garvevel.assettracking.x", "x".toAction())
    }
}
