package ai.garvevel.assettracking.location.engine

/**
 * Immutable snapshot of a Builder's five values; equals and hashCode both cover all five fields,
 * so requests with the same settings compare equal.
 */
class LocationEngineRequest(builder: Builder) {
    val interval: Long

    val desiredAccuracy: DesiredAccuracy

    val smallestDisplacement: Float

    val maxWaitTime: Long

    val fastestInterval: Long


    init {
        interval = builder.interval
        desiredAccuracy = builder.desiredAccuracy
        smallestDisplacement = builder.smallestDisplacement
        maxWaitTime = builder.maxWaitTime
        fastestInterval = builder.fastestInterval
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val request = other as LocationEngineRequest
        if (interval != request.interval) {
            return false
        }
        if (desiredAccuracy != request.desiredAccuracy) {
            return false
        }
        // Float.compare rather than == so that NaN equals NaN and 0.0f differs from -0.0f;
        // hashCode gives both zeros 0, which keeps equal requests hashing alike.
        if (java.lang.Float.compare(
                request.smallestDisplacement,
                smallestDisplacement
            ) != 0
        ) {
            return false
        }
        if (maxWaitTime != request.maxWaitTime) {
            return false
        }
        return fastestInterval == request.fastestInterval
    }

    override fun hashCode(): Int {
        // Folds the 64-bit value into an Int the way Long.hashCode does, e.g. 1000 ms gives 1000.
        var result = (interval xor (interval ushr 32)).toInt()
        result = 31 * result + desiredAccuracy.value
        // -0.0f == 0.0f is true, so both zeros hash to 0.
        result = 31 * result + if (smallestDisplacement != 0.0f) smallestDisplacement.toBits() else 0
        result = 31 * result + (maxWaitTime xor (maxWaitTime ushr 32)).toInt()
        result = 31 * result + (fastestInterval xor (fastestInterval ushr 32)).toInt()
        return result
    }

    class Builder {
        var interval: Long
        var smallestDisplacement: Float
        var desiredAccuracy: DesiredAccuracy
        /**
         * Setters store values as given with no range checks; these two default to 0 when never
         * set.
         */
        var maxWaitTime: Long = 0
        var fastestInterval: Long = 0

        /**
         * Defaults are a 1000 ms interval, 50 m smallest displacement and HIGH accuracy.
         */
        constructor() {
            interval = DEFAULT_INTERVAL_MS
            smallestDisplacement = DEFAULT_SMALLEST_DISPLACEMENT_M
            desiredAccuracy = DesiredAccuracy.HIGH
        }

        /**
         * Set the desired interval for active location updates, in milliseconds.
         *
         * @param interval the desired interval in milliseconds.
         * @return the builder.
         */
        fun setInterval(interval: Long): Builder {
            this.interval = interval
            return this
        }

        /**
         * Set the desired [DesiredAccuracy] for location updates.
         *
         * @param desiredAccuracy the desired accuracy.
         * @return the builder.
         */
        fun setDesiredAccuracy(desiredAccuracy: DesiredAccuracy): Builder {
            this.desiredAccuracy = desiredAccuracy
            return this
        }

        /**
         * Set the minimum displacement between location updates in meters. By default this value is 50
         * meters.
         *
         * @param smallestDisplacement the desired smallest displacement in meters.
         * @return the builder.
         */
        fun setSmallestDisplacement(smallestDisplacement: Float): Builder {
            this.smallestDisplacement = smallestDisplacement
            return this
        }

        /**
         * Set the maximum time in milliseconds that the implementation can wait before it gives all the
         * accumulated locations.
         *
         * @param maxWaitTime the maximum wait time in milliseconds.
         * @return the builder.
         */
        fun setMaxWaitTime(maxWaitTime: Long): Builder {
            this.maxWaitTime = maxWaitTime
            return this
        }

        /**
         * Explicitly set the fastest interval for location updates, in milliseconds.
         *
         * @param interval the desired interval in milliseconds.
         * @return the builder.
         */
        fun setFastestInterval(interval: Long): Builder {
            fastestInterval = interval
            return this
        }

        /**
         * Build a request with the parameter defined within this [Builder].
         *
         * @return a customized location engine request.
         */
        fun build(): LocationEngineRequest {
            // The request copies the current builder values, so later setter calls do not change a
            // request already built.
            return LocationEngineRequest(this)
        }

        companion object {
            private const val DEFAULT_SMALLEST_DISPLACEMENT_M = 50f
            private const val DEFAULT_INTERVAL_MS = 1000L
        }
    }
}
