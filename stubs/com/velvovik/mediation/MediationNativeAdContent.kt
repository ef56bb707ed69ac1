// Stand-in for the ads SDK, which no registry here serves: written from this app's calls to it.
package com.velvovik.mediation

import com.velvovik.mediation.core.MediationAd

/** A native ad as the ad source serves it. */
class MediationNativeAdContent(val headline: String) : MediationAd
