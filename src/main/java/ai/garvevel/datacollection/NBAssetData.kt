package ai.garvevel.datacollection

import ai.garvevel.datacollection.utils.NBAssetLogUtil
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.os.Handler
import android.os.Looper

/**
 * Keeps the fixes collected while tracking runs in SQLite and hands them on in batches through
 * [AssetCollectConfig.shouldReportCallback]. One batch is out at a time; the uploader answers with
 * [onDataReportSuccess], [onDataReportFailed] or [onReportFailedByLogOut].
 */
object NBAssetData {
    private const val TAG = "NBAssetData"
    private const val TABLE = "locations"

    private var dbHelper: SQLiteOpenHelper? = null
    private var appContext: Context? = null
    private var config: AssetCollectConfig? = null
    private var collecting = false
    private var reporting: List<Long>? = null
    private val handler = Handler(Looper.getMainLooper())
    private val windowTask = object : Runnable {
        override fun run() {
            report()
            scheduleWindow()
        }
    }

    private class DbHelper(context: Context) : SQLiteOpenHelper(context, "nb_asset_data.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL, " +
                        "accuracy REAL, altitude REAL, speed REAL, bearing REAL, time INTEGER, provider TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    @Synchronized
    fun init(context: Context, config: AssetCollectConfig) {
        if (appContext !== context) {
            dbHelper?.close()
            dbHelper = DbHelper(context)
            appContext = context
        }
        this.config = config
        if (collecting) scheduleWindow()
    }

    private fun db(context: Context? = null): SQLiteDatabase {
        if (dbHelper == null) {
            dbHelper = DbHelper((context ?: appContext)!!.applicationContext)
        }
        return dbHelper!!.writableDatabase
    }

    @Synchronized
    fun startTracking() {
        collecting = true
        scheduleWindow()
    }

    @Synchronized
    fun stopTracking() {
        collecting = false
        handler.removeCallbacks(windowTask)
    }

    private fun scheduleWindow() {
        handler.removeCallbacks(windowTask)
        val interval = config?.interval ?: 0
        if (collecting && interval > 0) {
            handler.postDelayed(windowTask, interval * 1000L)
        }
    }

    /**
     * Keeps a fix while collection is on, drops the oldest beyond maxCacheCount and reports a batch
     * once cacheCount fixes wait.
     */
    @Synchronized
    fun addLocation(location: Location) {
        val config = config ?: return
        if (!collecting) return
        val values = ContentValues().apply {
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("accuracy", location.accuracy)
            put("altitude", location.altitude)
            put("speed", location.speed)
            put("bearing", location.bearing)
            put("time", location.time)
            put("provider", location.provider)
        }
        db().insert(TABLE, null, values)
        val count = getRemainingLocationsCount()
        if (count > config.maxCacheCount) {
            db().execSQL(
                "DELETE FROM $TABLE WHERE id IN (SELECT id FROM $TABLE ORDER BY id LIMIT ?)",
                arrayOf<Any>(count - config.maxCacheCount)
            )
        }
        if (minOf(count, config.maxCacheCount) >= config.cacheCount) report()
    }

    /**
     * Hands the oldest batch to the report callback unless one is already out.
     */
    @Synchronized
    private fun report() {
        val config = config ?: return
        if (reporting != null) return
        val ids = ArrayList<Long>()
        val locations = ArrayList<Location>()
        db().rawQuery(
            "SELECT id, latitude, longitude, accuracy, altitude, speed, bearing, time, provider " +
                    "FROM $TABLE ORDER BY id LIMIT ?",
            arrayOf(config.cacheCount.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0))
                locations.add(Location(cursor.getString(8)).apply {
                    latitude = cursor.getDouble(1)
                    longitude = cursor.getDouble(2)
                    accuracy = cursor.getFloat(3)
                    altitude = cursor.getDouble(4)
                    speed = cursor.getFloat(5)
                    bearing = cursor.getFloat(6)
                    time = cursor.getLong(7)
                })
            }
        }
        if (ids.isEmpty()) return
        reporting = ids
        NBAssetLogUtil.i(TAG, "report ${ids.size} locations")
        config.shouldReportCallback(ids, locations)
    }

    @Synchronized
    fun getRemainingLocationsCount(): Int =
        db().rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { it.moveToFirst(); it.getInt(0) }

    fun getRemainingDataSize(): Int = getRemainingLocationsCount()

    fun shouldAllowNewAssetIdBind(): Boolean = getRemainingLocationsCount() == 0

    /**
     * Reports what waits now, whether tracking runs or not.
     */
    fun startReportFailedData() {
        report()
    }

    @Synchronized
    fun cleanCacheData(context: Context) {
        db(context).delete(TABLE, null, null)
        reporting = null
    }

    /**
     * The batch reached the server: it is deleted, and the next one goes if a full batch waits.
     */
    @Synchronized
    fun onDataReportSuccess(dataIds: List<Long>) {
        dataIds.forEach { db().delete(TABLE, "id = ?", arrayOf(it.toString())) }
        reporting = null
        if (getRemainingLocationsCount() >= (config?.cacheCount ?: Int.MAX_VALUE)) report()
    }

    /**
     * The batch stays and goes again in a later window.
     */
    @Synchronized
    fun onDataReportFailed() {
        reporting = null
    }

    /**
     * The server refused this device: the batch stays, and reporting stops until tracking starts again.
     */
    @Synchronized
    fun onReportFailedByLogOut() {
        reporting = null
        stopTracking()
    }
}
