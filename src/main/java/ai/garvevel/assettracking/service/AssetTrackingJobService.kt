/*
 * A job service that keeps asset tracking running. On creation it schedules a job that targets
 * itself, and each run of that job calls registerAssetTracking when tracking is not running and no
 * stop has arrived, then schedules the next run. The current job id is saved through saveJobId, so
 * a leftover job is cancelled before a new one replaces it. onDestroy cancels the job and saves
 * -1. A stop broadcast sets mIsStop, after which the job handlers no longer call
 * registerAssetTracking.
 */
package ai.garvevel.assettracking.service

import ai.garvevel.assettracking.AssetConfig
import ai.garvevel.assettracking.extension.getConfig
import ai.garvevel.assettracking.extension.getJobId
import ai.garvevel.assettracking.extension.isTrackingRunning
import ai.garvevel.assettracking.extension.log
import ai.garvevel.assettracking.extension.newJobId
import ai.garvevel.assettracking.extension.registerAssetTracking
import ai.garvevel.assettracking.extension.registerStopReceiver
import ai.garvevel.assettracking.extension.saveJobId
import ai.garvevel.assettracking.extension.setNotification
import ai.garvevel.assettracking.extension.stopService
import ai.garvevel.assettracking.utils.LogUtils
import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

@SuppressLint("SpecifyJobSchedulerIdRange")
internal class AssetTrackingJobService : JobService() {

    /**
     * The starting value is never used, because registerJob overwrites it from onCreate.
     */
    private var mJobId = 100


    /**
     * Set only inside registerJob. onDestroy depends on onCreate having run registerJob first.
     */
    private lateinit var mJobScheduler: JobScheduler

    @SuppressLint("SpecifyJobSchedulerIdRange")
    private fun registerJob() {
        mJobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // A saved id of -1 means no job is pending, so there is nothing to cancel.
        mJobId = getJobId(this)
        if (mJobId != -1) {
            mJobScheduler.cancel(mJobId)
        }
        mJobId = newJobId()
        saveJobId(this, mJobId)
        val builder = JobInfo.Builder(
            mJobId,
            ComponentName(packageName, AssetTrackingJobService::class.java.name)
        )
        try {
            // From API 24 the job fires once: minimum latency and deadline are both 30000 ms, so
            // it becomes due about 30 s after scheduling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Set the period for min latency in milliseconds, and deadline and backoff
                builder.apply {
                    setMinimumLatency(30 * 1000)
                    setOverrideDeadline(30 * 1000)
                    setBackoffCriteria((30 * 1000).toLong(), 0)
                }
            } else {
                // Below API 24 the job instead repeats every 30000 ms and runs only while the
                // device is idle.
                builder.apply {
                    setPeriodic(30 * 1000)
                    setRequiresDeviceIdle(true)
                }
            }
            // In both cases the job also needs charging and some network connection.
            builder.apply {
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                setRequiresCharging(true)
            }
        } catch (e: Exception) {
            LogUtils.e("AssetTrackingJobService", "Exception during registerJob: ${e.message}")
        }
        mJobScheduler.schedule(builder.build())
    }

    private lateinit var mAssetConfig: AssetConfig

    /**
     * Once true, this instance never restarts tracking from the job handlers.
     */
    private var mIsStop = false

    override fun onCreate() {
        super.onCreate()
        log("AssetTrackingJobService onCreate")
        mAssetConfig = getConfig(this)
        registerJob()
        // The stop callback ignores the id and type it receives; any valid stop broadcast ends
        // this service.
        registerStopReceiver(this) { _, _ ->
            mIsStop = true
            stopService(this)
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log("AssetTrackingJobService onStartCommand")
        intent?.let {
            // A config passed in the intent replaces the one loaded in onCreate; otherwise the
            // current one is kept.
            mAssetConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("assetConfig", AssetConfig::class.java)
            } else {
                intent.getParcelableExtra("assetConfig")
            } ?: mAssetConfig
        }
        setNotification(this, mAssetConfig.notificationConfig)
        registerAssetTracking(this, mAssetConfig)
        // With START_STICKY the system may restart the service with a null intent, in which case
        // the let block is skipped and mAssetConfig keeps its value.
        return START_STICKY
    }


    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true)
        }
        log("AssetTrackingJobService onDestroy")
        // Saving -1 tells the next registerJob that no job is outstanding.
        mJobScheduler.cancel(mJobId)
        saveJobId(this, -1)
        super.onDestroy()
    }


    override fun onStartJob(jobParameters: JobParameters): Boolean {
        log("AssetTrackingJobService onStartJob")
        if (!isTrackingRunning(this) && !mIsStop) {
            registerAssetTracking(this@AssetTrackingJobService, mAssetConfig)
        }
        // The job is one-shot from API 24, so the next check is scheduled here.
        registerJob()
        // False tells the scheduler the work is already finished, so it holds no wakelock for this
        // run.
        return false
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        log("AssetTrackingJobService onStopJob")
        if (!isTrackingRunning(this) && !mIsStop) {
            registerAssetTracking(this@AssetTrackingJobService, mAssetConfig)
        }
        // False means the scheduler should not retry the interrupted run; the next run comes only
        // from registerJob.
        return false
    }
}
