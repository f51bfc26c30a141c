/*
 * Shows a window shrunk to one pixel in the top-left corner, with open and close animations turned
 * off, and closes it once the screen is on. onCreate sizes the window and passes the activity to
 * setOnePix. onResume finishes it when isScreenOn is true, and onDestroy calls finishOnePix.
 */
package ai.garvevel.assettracking.activity

import ai.garvevel.assettracking.extension.finishOnePix
import ai.garvevel.assettracking.extension.isScreenOn
import ai.garvevel.assettracking.extension.log
import ai.garvevel.assettracking.extension.setOnePix
import android.app.Activity
import android.os.Bundle
import android.view.Gravity

/**
 * @Describe 1px界面
 */
class OnePixActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("one pix is created")
        //设置为1像素Activity
        overridePendingTransition(0, 0)
        // Together with x and y set to 0, this gravity pins the 1 by 1 window to the corner.
        window.setGravity(Gravity.START or Gravity.TOP)
        val params = window.attributes
        params.x = 0
        params.y = 0
        params.height = 1
        params.width = 1
        window.attributes = params

        setOnePix(this)
    }

    override fun onResume() {
        super.onResume()

        if (isScreenOn(this)) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        finishOnePix()
        log("one pix is destroyed")
    }


    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }
}
