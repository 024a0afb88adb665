/*
 * Asks ProChecker for the pro state and, when the answer is definite, stores it in Paper under
 * "IS_PRO" and in ProFlags.proStatus. Whatever the outcome, it then posts a NavigateTask on the UI
 * thread through onAdsReady. Meanwhile the app name slides upward.
 */
package com.evsarel.bundle

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.animation.LinearInterpolator
import android.widget.TextView

import f.a.a.BaseActivity
import f.a.a.NavigateTask
import f.a.a.ProCallback
import f.a.a.ProChecker
import app.config.ProFlags

import io.paperdb.Paper

class SplashActivity : BaseActivity(R.layout.activity_splash) {

	@JvmField
	var pendingStep = NO_FLAG

	@JvmField
	var isNavigating = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Every callback ends in onAdsReady, so navigation goes ahead on any outcome. Only
		// onNotPro and onPro overwrite the stored flag, so after onFree or onError the value
		// cached by an earlier run stays in place.
		ProChecker(this, object : ProCallback {
			override fun onNotPro() {
				Paper.book().write("IS_PRO", false)
				ProFlags.proStatus = "false"
				onAdsReady(this@SplashActivity)
			}

			override fun onPro(token: String) {
				Paper.book().write("IS_PRO", true)
				ProFlags.proStatus = "true"
				onAdsReady(this@SplashActivity)
			}

			override fun onFree(token: String) {
				onAdsReady(this@SplashActivity)
			}

			override fun onError(message: String) {
				onAdsReady(this@SplashActivity)
			}
		})

		val displayMetrics = DisplayMetrics()
		this.windowManager.defaultDisplay.getMetrics(displayMetrics)
		val screenHeight = displayMetrics.heightPixels

		val appName = findViewById<TextView>(R.id.appNameTextView)
		// Lifts the title by a fixed share of the screen height over 500 ms: on a screen 2000
		// pixels tall, -2000 / 2.5 is -800 pixels.
		appName.animate()
			.translationY(-screenHeight / 2.5f)
			.setInterpolator(LinearInterpolator()).setDuration(500)
			.start()
	}

	companion object {
		const val NO_FLAG = 0

		@JvmStatic
		fun startMainActivity(activity: SplashActivity) {
			val mainIntent = Intent(activity, MainActivity::class.java)
			activity.startActivity(mainIntent)
		}

		// hand off to the navigation task on the UI thread
		@JvmStatic
		fun onAdsReady(activity: SplashActivity) {
			activity.runOnUiThread(NavigateTask(activity, true))
		}
	}
}
