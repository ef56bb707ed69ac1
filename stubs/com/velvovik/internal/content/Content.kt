// Stand-in for the ads SDK, which no registry here serves: written from this app's calls to it.
package com.velvovik.internal.content

import android.content.Context
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.requestAd
import com.velvovik.internal.content.nativead.NativeAdContentUnit
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat

class MediationAdInfo(
    val ad: MediationAd,
    val format: AdFormat,
    val sourceId: String,
    val placement: String,
    val impressions: Int
) : AdContentInfo

/**
 * Loads ads for [adUnit] from the stand-in's ad source, one request a [loadNext]: a served ad goes
 * to [onAdLoaded] and then ends its request with `onLoadError(null)`; a failure ends it with the
 * error.
 */
abstract class AdContentLoader<T : MediationAd, U : NativeAdContentUnit>(
    private val context: Context,
    val adUnit: U
) {
    val logTag = javaClass.simpleName
    var isWaitResponse = false
    var attempts = 0
    private var served = 0

    init {
        adUnit.loader = this
    }

    fun loadNext() {
        isWaitResponse = true
        attempts++
        requestAd(context, AdFormat.NATIVE) { error ->
            isWaitResponse = false
            if (error == null) onAdLoaded(MediationNativeAdContent("Native ad ${++served}"))
            onLoadError(error)
        }
    }

    abstract fun onLoadError(error: AdError?)
    abstract fun onAdFailed(error: AdError)
    abstract fun onAdLoaded(ad: MediationAd)
}
