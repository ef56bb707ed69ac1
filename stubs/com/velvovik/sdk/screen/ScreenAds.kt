// Stand-in for the ads SDK, which no registry here serves: written from this app's calls to it.
package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.requestAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat

interface ScreenAdContentCallback {
    fun onAdLoaded(contentInfo: AdContentInfo)
    fun onAdFailedToLoad(format: AdFormat, error: AdError)
    fun onAdFailedToShow(format: AdFormat, error: AdError)
    fun onAdShowed(contentInfo: AdContentInfo)
    fun onAdClicked(contentInfo: AdContentInfo)
    fun onAdDismissed(contentInfo: AdContentInfo)
}

fun interface OnRewardEarnedListener {
    fun onUserEarnedReward(contentInfo: AdContentInfo)
}

/**
 * A full-screen ad. The stand-in has no ad screen: showing a loaded ad logs it and reports it
 * shown, rewarded and dismissed at once. Nothing is loaded unless [load] is called.
 */
abstract class CASScreenContent(val casId: String, private val format: AdFormat) : AdContentInfo {
    var isAutoloadEnabled = true
    var contentCallback: ScreenAdContentCallback? = null
    private var loaded = false

    fun load(context: Context) = requestAd(context, format) { error ->
        loaded = error == null
        if (error == null) contentCallback?.onAdLoaded(this) else contentCallback?.onAdFailedToLoad(format, error)
    }

    protected fun present(reward: OnRewardEarnedListener?) {
        if (!loaded) {
            contentCallback?.onAdFailedToShow(format, AdError("No $format ad is loaded"))
            return
        }
        loaded = false
        contentCallback?.onAdShowed(this)
        Log.i("CAS", "$format ad shown for '$casId'")
        reward?.onUserEarnedReward(this)
        contentCallback?.onAdDismissed(this)
    }
}

class CASInterstitial(casId: String) : CASScreenContent(casId, AdFormat.INTERSTITIAL) {
    var isAutoshowEnabled = true

    fun show(activity: Activity) = present(null)
}

class CASRewarded(casId: String) : CASScreenContent(casId, AdFormat.REWARDED) {
    fun show(activity: Activity, listener: OnRewardEarnedListener) = present(listener)
}
