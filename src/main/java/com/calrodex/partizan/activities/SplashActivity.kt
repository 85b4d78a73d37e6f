/*
 * Shows the splash layout and then replaces itself with MainActivity. On Android 12 and newer this
 * happens after a one-second delay with a fade transition. On older versions it happens at once,
 * with no transition override.
 */
package com.calrodex.partizan.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import com.calrodex.partizan.BaseActivity
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.Utils

class SplashActivity : BaseActivity() {
	companion object {
		val TAG: String = SplashActivity::class.java.simpleName

		private fun navigateToMain(splashActivity: SplashActivity) {
			splashActivity.startActivity(Intent(splashActivity, MainActivity::class.java))
			splashActivity.finish()
			splashActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
		}
	}

	lateinit var mImageView: AppCompatImageView

	override fun onCreate(savedInstanceState: Bundle?) {
		Utils.log(TAG, "onCreate")
		super.onCreate(savedInstanceState)
		// Must run before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		setContentView(R.layout.activity_splash)

		initViews()

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// The delay is posted on the image view's message queue. navigateToMain finishes this
			// activity, so back does not return to the splash.
			mImageView.postDelayed({ navigateToMain(this) }, 1000)
		} else {
			startActivity(Intent(this, MainActivity::class.java))
			finish()
		}
	}

	private fun initViews() {
		mImageView = findViewById(R.id.splash_img)
	}
}
