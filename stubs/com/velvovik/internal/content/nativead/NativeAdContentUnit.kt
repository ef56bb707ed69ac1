// Stand-in for the ads SDK, which no registry here serves: written from this app's calls to it.
package com.velvovik.internal.content.nativead

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.AdContentLoader
import com.velvovik.internal.content.MediationAdInfo
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback

class NativeAdConfig {
    var adChoicesPlacement = 0
    var startVideoMuted = false
}

open class NativeAdContentUnit(val sourceId: String) {
    val placement = "default"
    val config = NativeAdConfig()
    lateinit var loader: AdContentLoader<*, *>

    /** The end of a load: a real error is handed to the loader's onAdFailed. */
    fun onLoadError(error: AdError?) {
        if (error != null) loader.onAdFailed(error)
    }
}

class NativeAdWrapper(
    val ad: MediationNativeAdContent,
    val callback: NativeAdContentCallback,
    val adInfo: MediationAdInfo,
    val config: NativeAdConfig
) : NativeAdContent() {
    var impressionListener: OnAdImpressionListener? = null
}
