/*
 * Loads native ads through the base content loader and reports each result to the content
 * callback. The pending-request count decides whether a failure moves on to the next queued
 * request or is handed to the ad unit. A loaded ad is wrapped with its info and the current
 * impression listener.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.AdContentLoader
import com.velvovik.internal.content.MediationAdInfo
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

class NativeAdLoader(
    context: Context,
    casId: String,
    private val contentCallback: NativeAdContentCallback
) : AdContentLoader<MediationNativeAdContent, NativeAdContentUnit>(
    context, NativeAdContentUnit(casId)
) {

    /**
     * Counts queued requests; only a null error lowers it, and any real error resets it to zero.
     */
    var pendingRequests = 0

    var impressionListener: OnAdImpressionListener? = null

    override fun onLoadError(error: AdError?) {
        if (error == null) {
            // For example, 3 pending becomes 2, so loading continues.
            pendingRequests--
        } else {
            pendingRequests = 0
        }
        if (pendingRequests > 0) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Requests left in the queue: $pendingRequests")
            }
            // Clears the wait flag and attempt count so loadNext starts the next request fresh.
            isWaitResponse = false
            attempts = 0
            loadNext()
        } else {
            adUnit.onLoadError(error)
        }
    }

    override fun onAdFailed(error: AdError) {
        contentCallback.onNativeAdFailedToLoad(error)
    }

    override fun onAdLoaded(ad: MediationAd) {
        ad as MediationNativeAdContent
        val adInfo = MediationAdInfo(
            ad,
            AdFormat.NATIVE,
            adUnit.sourceId,
            adUnit.placement,
            0
        )
        val wrapper = NativeAdWrapper(ad, contentCallback, adInfo, adUnit.config)
        // Copied at load time, so a later reassignment on the loader does not reach this wrapper.
        wrapper.impressionListener = impressionListener
        contentCallback.onNativeAdLoaded(wrapper, wrapper.adInfo)
    }
}
