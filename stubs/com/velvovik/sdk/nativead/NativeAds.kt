// Stand-in for the ads SDK, which no registry here serves: written from this app's calls to it.
package com.velvovik.sdk.nativead

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.internal.content.nativead.NativeAdWrapper
import com.velvovik.sdk.AdContentInfo

/** A loaded native ad, ready for [CASNativeView.setNativeAd]. */
abstract class NativeAdContent

interface NativeAdContentCallback {
    fun onNativeAdLoaded(nativeAd: NativeAdContent, info: AdContentInfo)
    fun onNativeAdFailedToLoad(error: AdError)
    fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError)
    fun onNativeAdClicked(nativeAd: NativeAdContent, info: AdContentInfo)
}

/** Loads native ads through the SDK's [NativeAdLoader], one queued request a [load]. */
class CASNativeLoader(context: Context, casId: String, callback: NativeAdContentCallback) {
    private val loader = NativeAdLoader(context, casId, callback)

    fun setAdChoicesPlacement(placement: Int) {
        loader.adUnit.config.adChoicesPlacement = placement
    }

    fun setStartVideoMuted(muted: Boolean) {
        loader.adUnit.config.startVideoMuted = muted
    }

    fun load() {
        if (loader.pendingRequests++ == 0) loader.loadNext()
    }
}

class CASChoicesView(context: Context, attrs: AttributeSet?) : View(context, attrs)

class CASMediaView(context: Context, attrs: AttributeSet?) : View(context, attrs)

/** Shows a native ad in the views registered with it: its headline, and placeholders for the art. */
class CASNativeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var adChoicesView: CASChoicesView? = null
    var mediaView: CASMediaView? = null
    var headlineView: TextView? = null
    var iconView: ImageView? = null
    var starRatingView: View? = null

    fun setNativeAd(nativeAd: NativeAdContent) {
        val ad = nativeAd as NativeAdWrapper
        val headline = headlineView
        if (headline == null) {
            ad.callback.onNativeAdFailedToShow(ad, AdError("No headline view is registered"))
            return
        }
        headline.text = ad.ad.headline
        iconView?.setBackgroundColor(Color.rgb(255, 143, 0))
        mediaView?.setBackgroundColor(Color.rgb(96, 125, 139))
        adChoicesView?.setBackgroundColor(Color.rgb(3, 169, 244))
        // The stand-in's ads have no rating.
        starRatingView?.visibility = View.GONE
        setOnClickListener { ad.callback.onNativeAdClicked(ad, ad.adInfo) }
        ad.impressionListener?.onAdImpression(ad.adInfo)
    }
}
