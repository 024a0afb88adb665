/*
 * At process start it sets up the ad SDK and Paper storage, applies the saved night-mode theme,
 * loads cached dialog options and preloads an interstitial ad and a rewarded ad. The companion
 * holds the single application instance and the ad objects. Because instance is assigned inside
 * onCreate, getInstance and the ad loaders that call it work only after that point.
 */
package com.evsarel.bundle

import android.app.Application
import android.os.Build

import androidx.appcompat.app.AppCompatDelegate

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.evsarel.bundle.model.FileItem

import f.a.a.AppAdCallback

import io.paperdb.Paper

class TinyApplication : Application() {

	var fileItems: List<FileItem> = listOf()

	var showRequestAdDialog = true
	var showXiaomiDialog = false

	val themeModes = listOf("Auto" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
							"Night" to AppCompatDelegate.MODE_NIGHT_YES,
							"Light" to AppCompatDelegate.MODE_NIGHT_NO)

	override fun onCreate() {
		super.onCreate()

		MobileAds.initialize(this)

		Paper.init(this)

		val savedTheme = Paper.book().read("MODE", "")
		// Maps the saved "MODE" string to an index into themeModes. With nothing saved, the
		// default "" picks index 2, so a fresh install starts in light mode.
		val themeIndex = when (savedTheme) {
			"Auto" -> 0
			"Night" -> 1
			"Light" -> 2
			else -> 2 // anything else falls back to Light
		}
		AppCompatDelegate.setDefaultNightMode(themeModes[themeIndex].second)

		val testDevices = listOf("3DD0458F0D36F8EF95324A0452A3272B", "9DACDF2916FF2EB6CF4C78A1E70B3108")
		val requestConfiguration = RequestConfiguration.Builder().setTestDeviceIds(testDevices).build()
		MobileAds.setRequestConfiguration(requestConfiguration)

		// Must come before initAds, which reaches the context through getInstance. Reading the
		// lateinit property before this line would throw.
		instance = this

		// keep only items without a drawable and with a non-empty name
		val processedFileItems = arrayListOf<FileItem>()
		for (fileItem in fileItems) {
			if (fileItem.drawable != null || fileItem.name == "")
				continue

			processedFileItems.add(fileItem)
		}
		fileItems = processedFileItems.toList()

		// load cached options
		showRequestAdDialog = Paper.book().read("SHOW_REQUEST_AD_DIALOG", true)
		// The cached flag counts only when Build.MANUFACTURER matches the checked name, ignoring
		// case. On every other device the flag is forced to false.
		showXiaomiDialog = if (Build.MANUFACTURER.equals("XIAOMI", true))
			Paper.book().read("SHOW_XIAOMI_DIALOG", false)
		else
			false

		Paper.book().read("SHOW_BUNDLE_INSTALLATION_STEPS", true)

		initAds()
	}

	companion object {
		var sessionCount = 0

		@get:JvmName("instanceField")
		lateinit var instance : TinyApplication
		fun getInstance(): TinyApplication {
			return instance
		}

		var interstitialAd: InterstitialAd? = null
		fun loadInterstitialAd() {
			// Does nothing while interstitialAd is null, that is, until initAds creates it.
			interstitialAd?.loadAd(AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build())
		}

		var rewardedAd: RewardedAd? = null
		private var adLoadCallback: RewardedAdLoadCallback? = null
		fun loadRewardedAd() {
			// Each call swaps in a new rewarded ad and callback before loading, so any ad loaded
			// earlier is no longer referenced.
			rewardedAd = null
			rewardedAd = RewardedAd(getInstance(), "YOUR_REWARDED_AD_UNIT_ID")
			adLoadCallback = AppAdCallback()

			rewardedAd?.loadAd(AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build(), adLoadCallback)
		}

		fun initAds() {
			interstitialAd = InterstitialAd(getInstance())
			interstitialAd?.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
			loadInterstitialAd()

			// initialize rewarded video ad
			loadRewardedAd()
		}
	}
}
