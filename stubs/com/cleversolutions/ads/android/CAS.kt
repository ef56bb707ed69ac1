// Stand-in for the ads SDK, which no registry here serves: written from this app's calls to it.
package com.cleversolutions.ads.android

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.ConsentFlow
import com.velvovik.sdk.AdFormat

object CAS {
    @JvmField
    val settings = Settings()

    @JvmStatic
    fun buildManager() = ManagerBuilder()

    class Settings {
        var debugMode = false
    }
}

class InitialConfiguration(val error: String?)

fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}

class ManagerBuilder {
    private var casId = ""
    private var testAdMode = false
    private var consentFlow = ConsentFlow(false)
    private var listener: InitializationListener? = null

    fun withCasId(casId: String) = apply { this.casId = casId }
    fun withTestAdMode(enabled: Boolean) = apply { testAdMode = enabled }
    fun withConsentFlow(flow: ConsentFlow) = apply { consentFlow = flow }
    fun withCompletionListener(listener: InitializationListener) = apply { this.listener = listener }

    fun build(context: Context) {
        Log.i("CAS", "Manager for '$casId': " + (if (testAdMode) "test" else "live") + " ads, consent flow " +
                if (consentFlow.isEnabled) "on" else "off")
        listener?.onCASInitialized(InitialConfiguration(if (casId.isEmpty()) "The CAS id is empty" else null))
    }
}

/** The stand-in's ad source: an ad of [format] is served while the device has a network. */
internal fun requestAd(context: Context, format: AdFormat, done: (AdError?) -> Unit) {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    @Suppress("DEPRECATION")
    val error = if (connectivity.activeNetworkInfo?.isConnected == true) null
    else AdError("No internet connection for a $format ad")
    Handler(Looper.getMainLooper()).post { done(error) }
}

/** A banner, loaded only when [load] is called; a loaded one shows a solid strip with the word "Ad". */
class CASBannerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var casId: String? = null
    var adListener: AdViewListener? = null
    /**
     * The stub ignores this flag and loads only on load(), whereas the SDK's banner loads by
     * itself while autoload is on.
     */
    var isAutoloadEnabled = true
    private var loaded = false

    init {
        setOnClickListener { if (loaded) adListener?.onAdViewClicked(this) }
    }

    fun load() = requestAd(context, AdFormat.BANNER) { error ->
        loaded = error == null
        if (error != null) {
            adListener?.onAdViewFailed(this, error)
        } else {
            if (childCount == 0) addView(TextView(context).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(21, 101, 192))
                minHeight = (50 * resources.displayMetrics.density).toInt()
            })
            adListener?.onAdViewLoaded(this)
            reportPresented()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        reportPresented()
    }

    private fun reportPresented() {
        if (loaded && isShown) adListener?.onAdViewPresented(this, object : AdStatusHandler {})
    }
}
