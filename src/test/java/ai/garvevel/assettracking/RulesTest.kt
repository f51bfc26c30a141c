/*
 * Unit tests for self-contained value rules: how RingBuffer evicts once full from either end, the
 * defaults and equality of LocationEngineRequest, the LocationConfig presets and canUpdate, and
 * whether configs survive parceling. Every parcel check goes through roundTrip, which writes a
 * value and reads it back with the type's CREATOR. Robolectric runs the tests because Parcel needs
 * an Android runtime.
 */
package ai.garvevel.assettracking

import ai.garvevel.assettracking.entity.*
import ai.garvevel.assettracking.location.engine.DesiredAccuracy
import ai.garvevel.assettracking.location.engine.LocationEngineRequest
import ai.garvevel.assettracking.location.engine.TrackingMode
import ai.garvevel.assettracking.utils.RingBuffer
import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Writes into a pooled Parcel and reads back through the given creator. The Parcel is recycled
     * in finally, so it is returned even when reading throws.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val p = Parcel.obtain()
        try {
            value.writeToParcel(p, 0)
            // Writing leaves the position at the end, so it is rewound to 0 before the creator
            // reads.
            p.setDataPosition(0)
            return creator.createFromParcel(p)
        } finally { p.recycle() }
    }

    @Test
    fun ringBufferKeepsTheNewestMaxSize() {
        // Capacity 3: adding 1 through 4 pushes 1 out, which leaves [2, 3, 4]; each later step
        // again keeps three items.
        val b = RingBuffer<Int>(3)
        (1..4).forEach { b.add(it) }
        assertEquals(listOf(2, 3, 4), b.toList())
        b.addLast(5); assertEquals(listOf(3, 4, 5), b.toList())
        b.addAll(listOf(6, 7)); assertEquals(listOf(5, 6, 7), b.toList())
        b.push(8) // push goes to the head, so the tail is dropped
        assertEquals(listOf(8, 5, 6), b.toList())
        // addFirst works like push: 9 goes to the head and the tail item 6 is dropped.
        b.addFirst(9); assertEquals(listOf(9, 8, 5), b.toList())
        // With capacity 0, every add variant must discard its item, at the head or at the tail.
        val none = RingBuffer<Int>(0)
        none.add(1); none.addLast(2); none.push(3); none.addAll(listOf(4, 5))
        assertTrue(none.isEmpty())
    }

    @Test
    fun locationEngineRequestDefaultsAndEquality() {
        // Expected defaults, in list order: interval 1000, displacement 50, HIGH accuracy, and 0
        // for both max wait time and fastest interval.
        val d = LocationEngineRequest.Builder().build()
        assertEquals(listOf(1000L, 50f, DesiredAccuracy.HIGH, 0L, 0L),
            listOf(d.interval, d.smallestDisplacement, d.desiredAccuracy, d.maxWaitTime, d.fastestInterval))
        // Each call builds an equal request; each field is then varied alone, so equality has to
        // cover all four fields.
        fun req(i: Long = 5, s: Float = 2f, m: Long = 7, f: Long = 3) = LocationEngineRequest.Builder()
            .setInterval(i).setSmallestDisplacement(s).setMaxWaitTime(m).setFastestInterval(f).build()
        assertEquals(req(), req())
        assertEquals(req().hashCode(), req().hashCode())
        listOf(req(i = 6), req(s = 3f), req(m = 8), req(f = 4)).forEach { assertNotEquals(req(), it) }
        // The two zeros must compare unequal, as Float.equals treats them and primitive == does
        // not.
        assertNotEquals(req(s = 0.0f), req(s = -0.0f))
    }

    @Test
    fun locationConfigPresetCanUpdateAndParcel() {
        val b = LocationConfig(TrackingMode.BALANCED)
        // The BALANCED preset is expected to resolve to interval 400, max wait 400 and
        // displacement 20.
        assertEquals(listOf(400L, 400L, 20f), listOf(b.interval, b.maxWaitTime, b.smallestDisplacement))
        val c = LocationConfig(interval = 9, smallestDisplacement = 4f, maxWaitTime = 8, fastestInterval = 2,
            enableStationaryCheck = false)
        assertTrue(c.canUpdate(c.copy()))
        // A preset and explicit values that match it are accepted, so canUpdate compares the field
        // values, not whether a preset was used.
        assertTrue(b.canUpdate(LocationConfig(interval = 400, smallestDisplacement = 20f, maxWaitTime = 400)))
        // Changing any one of the five fields alone must make canUpdate refuse.
        listOf(c.copy(interval = 1), c.copy(smallestDisplacement = 1f), c.copy(maxWaitTime = 1),
            c.copy(fastestInterval = 1), c.copy(enableStationaryCheck = true)).forEach { assertFalse(c.canUpdate(it)) }
        assertEquals(b, roundTrip(b, LocationConfig.CREATOR))
        val back = roundTrip(c, LocationConfig.CREATOR)
        // A config built from explicit values has no tracking mode, and after parceling it still
        // reads back as null and not as some default mode.
        assertNull(back.trackingMode)
        assertEquals(c, back)
    }

    @Test
    fun assetConfigParcelKeepsAllFiveConfigs() {
        // Each of the five sections holds a value that differs from its default, so a section that
        // is dropped or mixed up in the parcel breaks equality.
        val config = AssetConfig(
            NotificationConfig(title = "t", lowBatteryNotificationConfig = LowBatteryNotificationConfig(threshold = 30f)),
            DefaultConfig(workOnMainThread = false),
            LocationConfig(interval = 7, smallestDisplacement = 3f, maxWaitTime = 6, enableStationaryCheck = false),
            DataTrackingConfig(baseUrl = "http://h", dataUploadingBatchSize = 3),
            FakeGpsConfig(allowUseVirtualLocation = true)
        )
        assertEquals(config, roundTrip(config, AssetConfig.CREATOR))
    }
}
