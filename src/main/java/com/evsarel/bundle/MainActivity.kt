package com.evsarel.bundle

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView

import com.google.android.gms.ads.AdView

import f.a.a.BaseActivity
import f.a.a.ProCheckTask
import app.config.ProFlags
import app.installer.ActiveInstaller
import app.installer.ProStateListener
import f.a.a.n.AdUiListener

import io.paperdb.Paper

class MainActivity : BaseActivity(R.layout.activity_main), AdUiListener, ProStateListener {

	// keeps the ad banner visible even when the logo is hidden
	var alwaysShowAd = false

	public override fun onAdLoaded() {
		setBannerVisibility(true)
	}

	// hide the banner and run the pro check again on the main thread
	public override fun onAdFailed() {
		setBannerVisibility(false)
		this.runOnUiThread(ProCheckTask(this))
	}

	// show or hide the top logo and the ad banner
	fun setBannerVisibility(visible: Boolean) {
		// runOnUiThread runs at once on the main thread and posts otherwise, so this can be called
		// from any thread.
		this.runOnUiThread {
			val logo = findViewById<ImageView>(R.id.imageViewTopLogo)
			logo.visibility = if (visible) View.VISIBLE else View.GONE

			val adBanner = findViewById<AdView>(R.id.adView)
			adBanner.visibility =
				if (alwaysShowAd || visible) View.VISIBLE else View.GONE
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// skip the pro check on Firebase Test Lab devices
		val enbProTask = java.lang.Boolean.valueOf(Settings.System.getString((TinyApplication.getInstance()).contentResolver,
			"firebase.test.lab"))

		// Forced to "true" on test lab devices; otherwise the in-memory status wins, and the
		// stored IS_PRO (default false) is used only when that status is empty.
		val cachedPro = if (enbProTask)
			"true"
		else if (ProFlags.proStatus.isEmpty())
			Paper.book().read("IS_PRO", false).toString()
		else
			ProFlags.proStatus

		// Anything other than a case-insensitive "true" runs the pro check.
		if (!java.lang.Boolean.parseBoolean(cachedPro))
			this.runOnUiThread(ProCheckTask(this))

		ActiveInstaller.uiListener = this
		ActiveInstaller.proStateListener = this
	}

	// a purchase made the app pro: store it as the splash screen's pro check does
	override fun onProActivated() {
		Paper.book().write("IS_PRO", true)
		ProFlags.proStatus = "true"
	}

	override fun onBillingReady() {}

	// capture any installer flow returns
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		val installEvents = ActiveInstaller.installEvents
		// When installEvents is null the intent is dropped.
		installEvents?.onNewIntent(intent)
	}
}
