// Stand-in for the ads SDK, which no registry here serves: written from this app's calls to it.
package com.velvovik.sdk

/** What is known of a loaded ad. */
interface AdContentInfo

enum class AdFormat { BANNER, INTERSTITIAL, REWARDED, NATIVE }

fun interface OnAdImpressionListener {
    fun onAdImpression(info: AdContentInfo)
}
