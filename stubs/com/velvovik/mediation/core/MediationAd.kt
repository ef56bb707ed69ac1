// Stand-in for the ads SDK, which no registry here serves: written from this app's calls to it.
package com.velvovik.mediation.core

/** An ad served by the ad source. */
interface MediationAd
