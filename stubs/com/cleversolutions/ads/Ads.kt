// Stand-in for the ads SDK, which no registry here serves: written from this app's calls to it.
package com.cleversolutions.ads

import com.cleversolutions.ads.android.CASBannerView

/** Why an ad could not be loaded or shown. */
class AdError(private val message: String) {
    override fun toString() = message
}

/** Handed to [AdViewListener.onAdViewPresented] for the impression of a banner. */
interface AdStatusHandler

interface AdViewListener {
    fun onAdViewLoaded(adView: CASBannerView)
    fun onAdViewFailed(adView: CASBannerView, error: AdError)
    fun onAdViewPresented(adView: CASBannerView, handler: AdStatusHandler)
    fun onAdViewClicked(adView: CASBannerView)
}

/** Whether the SDK asks the user for consent at start; the stand-in has no consent form. */
class ConsentFlow(val isEnabled: Boolean)
