package ai.garvevel.assettracking.location.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Manager to deal with Location permissions inside the SDK.
 * You can use this helper during your application to prompt the user for adequate runtime
 * permissions.<br></br><br></br>
 * To auto check whether permissions have been granted or not, add a
 * [LocationPermissionsListener]
 */
class LocationPermissionsManager(listener: LocationPermissionsListener?) {

    private val backgroundLocationPermission: String = BACKGROUND_LOCATION_PERMISSION
    var listener //  Uses this to respond from callback results
            : LocationPermissionsListener? = null
    /**
     * Never reassigned, so both request methods use 0 and onRequestPermissionsResult cannot tell
     * their results apart.
     */
    private var requestPermissionsCode = 0

    /**
     * Requests the needed permissions if they have not already been granted. Once the function
     * completes you will receive a callback to the Activity onRequestPermissionsResult method. You
     * can override this method in your activity and pass the result to
     * [.onRequestPermissionsResult]
     *
     *
     * In order to auto check whether permissions have been granted or not, add a
     * [LocationPermissionsListener]
     *
     * @param permissions Provide the permissions you are requesting
     */
    private fun requestPermissions(activity: Activity, permissions: Array<String>) {
        // Check and see if the user should see rationale text before requesting permissions
        val missingPermissions: MutableList<String> = ArrayList()
        // Only permissions the system flags for a rationale, typically ones the user denied
        // before, are passed to onExplanationNeeded.
        for (permission in permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                missingPermissions.add(permission)
            }
        }
        // The listener hears about the rationale before the request is made, but the request goes
        // ahead either way.
        if (listener != null && missingPermissions.size > 0) {
            listener!!.onExplanationNeeded(missingPermissions)
        }
        // Requests for given permissions
        ActivityCompat.requestPermissions(activity, permissions, requestPermissionsCode)
    }

    /**
     * Request fine and coarse location permissions
     *
     * @param activity the activity requesting the permissions
     */
    fun requestLocationPermissions(activity: Activity) {
        val requestList: MutableList<String> = ArrayList()
        // Fine is added first on purpose: onRequestPermissionsResult reads only grantResults[0],
        // so the reported result reflects fine location.
        requestList.add(FINE_LOCATION_PERMISSION)
        requestList.add(COARSE_LOCATION_PERMISSION)
        requestPermissions(activity, requestList.toTypedArray())
    }

    /**
     * Request background location permission if needed for background updates
     * Only works >= API 29
     *
     * @param activity the activity requesting the permission
     */
    fun requestBackgroundLocationPermissions(activity: Activity) {
        val requestList: MutableList<String> = ArrayList()
        if (needBackgroundPermission(activity)) {
            requestList.add(backgroundLocationPermission)
        } else {
            // Below API 29, or without the manifest entry, there is nothing to ask for.
            listener?.onPermissionResult(true)
            return
        }
        requestPermissions(activity, requestList.toTypedArray())
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == requestPermissionsCode && listener != null) {
            // Empty results, as when the dialog is interrupted, count as not granted; for the
            // fine-plus-coarse request, coarse alone reports false.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            listener!!.onPermissionResult(granted)
        }
    }

    companion object {
        private const val FINE_LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION"
        private const val COARSE_LOCATION_PERMISSION = "android.permission.ACCESS_COARSE_LOCATION"
        private const val BACKGROUND_LOCATION_PERMISSION = "android.permission.ACCESS_BACKGROUND_LOCATION"

        /**
         * Returns a boolean with whether the user has granted the passed in permission.
         *
         * @param context the context used for the check.
         */
        private fun isPermissionGranted(context: Context, permission: String): Boolean {
            val res = ContextCompat.checkSelfPermission(context, permission)
            return res == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Returns a boolean with whether the user has granted Manifest.permission.ACCESS_COARSE_LOCATION
         * permission.
         *
         * @param context the context used for the check.
         */
        private fun isCoarseLocationPermissionGranted(context: Context): Boolean {
            return isPermissionGranted(context, COARSE_LOCATION_PERMISSION)
        }

        /**
         * Returns a boolean with whether the user has granted Manifest.permission.ACCESS_FINE_LOCATION
         * permission.
         *
         * @param context the context used for the check.
         */
        private fun isFineLocationPermissionGranted(context: Context): Boolean {
            return isPermissionGranted(context, FINE_LOCATION_PERMISSION)
        }

        /**
         * Background permission counts as needed only on API 29+ and only when the app's manifest
         * declares it.
         */
        private fun needBackgroundPermission(context: Context): Boolean {
            val manager: PackageManager = context.packageManager
            val info: PackageInfo = manager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            )
            val permissions: List<String> = listOf(*info.requestedPermissions!!)
            return (permissions.contains(BACKGROUND_LOCATION_PERMISSION)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        }

        /**
         * Returns whether either the coarse or the fine location permission has been granted.
         *
         * @param context the context used for the check.
         */
        private fun areLocationPermissionsGranted(context: Context): Boolean {
            // Either permission is enough here, unlike the result check, which looks at fine only.
            return (isCoarseLocationPermissionGranted(context)
                    || isFineLocationPermissionGranted(context))
        }

        @JvmStatic
        fun areAllLocationPermissionGranted(context: Context): Boolean {
            // Also requires the GPS provider to be enabled, so granted permissions with GPS off
            // still return false.
            return isLocationServiceEnabled(context) && areLocationPermissionsGranted(context)
        }

        fun isBackgroundLocationPermissionGranted(context: Context): Boolean {
            // Below API 29, or when the manifest does not declare it, this reports true without
            // asking the system.
            return if (!needBackgroundPermission(context)) {
                true
            } else {
                isPermissionGranted(context, BACKGROUND_LOCATION_PERMISSION)
            }
        }

        @JvmStatic
        fun isLocationServiceEnabled(context: Context): Boolean {
            // A missing location service is treated as disabled.
            val manager: LocationManager? =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            return manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        }

        /**
         * Checks whether runtime permissions need to be requested for location.
         * Runtime permissions are required on API 23+.
         *
         * @return true if permissions need to be checked, false otherwise.
         */
        fun areRuntimePermissionsRequired(): Boolean {
            // Runtime permission prompts exist from API 23 (M); earlier, install-time grants
            // apply.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        }
    }

    /**
     * Runs after the property initializers, so the constructor's listener replaces the null
     * default.
     */
    init {
        this.listener = listener
    }
}
