package ai.garvevel.datacollection

import android.location.Location

/**
 * How collected fixes are kept and handed on for upload.
 *
 * @param cacheCount Fixes in one batch; a batch is reported as soon as this many wait.
 * @param interval Seconds between reports of whatever waits.
 * @param maxCacheCount Fixes kept at most; the oldest are dropped beyond it.
 * @param shouldReportCallback Gets the ids and fixes of a batch to upload.
 */
class AssetCollectConfig private constructor(
    val cacheCount: Int,
    val interval: Int,
    val maxCacheCount: Int,
    val shouldReportCallback: (dataIds: List<Long>, locationDatas: List<Location>) -> Unit
) {
    class Builder {
        private var cacheCount = 30
        private var interval = 20
        private var maxCacheCount = 5000
        private var shouldReportCallback: (List<Long>, List<Location>) -> Unit = { _, _ -> }

        fun cacheCount(cacheCount: Int) = apply { this.cacheCount = cacheCount }

        fun interval(interval: Int) = apply { this.interval = interval }

        fun maxCacheCount(maxCacheCount: Int) = apply { this.maxCacheCount = maxCacheCount }

        fun shouldReportCallback(callback: (dataIds: List<Long>, locationDatas: List<Location>) -> Unit) =
            apply { this.shouldReportCallback = callback }

        fun build() = AssetCollectConfig(cacheCount, interval, maxCacheCount, shouldReportCallback)
    }
}
