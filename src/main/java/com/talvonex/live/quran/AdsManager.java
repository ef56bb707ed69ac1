/*
 * Shows four kinds of ads (rewarded, interstitial, native and banner) based on the page URLs
 * passed to handleUrl. Each URL is matched by substring against fixed target lists. A match sets a
 * waiting or requested flag and either shows an ad that is already loaded or starts a load; the
 * load callbacks then show the ad if that flag still holds. Per-instance flags track load and
 * request state, while the static AppState flags persist across instances and limit repeat shows.
 * Delayed reloads go through adRefreshHandler, which destroy clears, and the banner has a separate
 * one-minute timeout.
 */
package com.talvonex.live.quran;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.AdFormat;
import com.velvovik.sdk.nativead.CASNativeLoader;
import com.velvovik.sdk.nativead.CASNativeView;
import com.velvovik.sdk.nativead.NativeAdContent;
import com.velvovik.sdk.nativead.NativeAdContentCallback;
import com.velvovik.sdk.screen.CASInterstitial;
import com.velvovik.sdk.screen.CASRewarded;
import com.velvovik.sdk.screen.ScreenAdContentCallback;
import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdViewListener;
import com.cleversolutions.ads.android.CASBannerView;

public class AdsManager {

    /* ================= URLs ================= */

    private static final String[] REWARDED_TARGETS = {
            "urdu.webapp.example/urdu/forreward.php",
            "webapp.example/allapps/forreward.php"
    };

    private static final String[] INTERSTITIAL_TARGETS = {
            "urdu.webapp.example/urdu/continue1.php",
            "webapp.example/allapps/cotnu.php"
    };

    private static final String[] NATIVE_TARGETS = {
            "urdu.webapp.example/urdu/urdubooks3.php",
            "webapp.example/allapps/slcapp1.php"
    };

    private static final String[] BANNER_TARGETS = {
            "urdu.webapp.example/urdu/passbanner.php",
            "webapp.example/allapps/passbanner.php"
    };

    /**
     * These are checked only when no INTERSTITIAL_TARGETS entry matched, and they re-request an
     * interstitial only while none has been dismissed since the last load or show failure.
     */
    private static final String[] INTERSTITIAL_RETRY_TARGETS = {
            "webapp.example/allapps/ltal.php",
            "webapp.example/allapps/bookmove.php",
            "webapp.example/allapps/slckalam.php",
            "webapp.example/allapps/slcquran.php",
            "urdu.webapp.example/urdu/retryinstat.php"
    };

    /* ================= Components ================= */

    private final Activity mainActivityContext;

    /**
     * Autoload is turned off for these in the constructor, so every later load is an explicit call
     * made somewhere in this class.
     */
    private final CASRewarded rewardedAdsManager;
    private final CASInterstitial interstitialAdsManager;
    private final CASNativeLoader nativeAdsManager;

    /**
     * Looked up once in the constructor, so the activity's layout must already be set; any of
     * these may be null, and every use checks for that.
     */
    private final View adsLayoutContainer;
    private final FrameLayout nativeAdFrameLayout;
    private final CASBannerView bannerAdWidget;

    /**
     * Holds a loaded native ad that has not been displayed yet; it is cleared on display, on click
     * and on load failure.
     */
    private NativeAdContent storedNativeAdData;
    /**
     * Inflated lazily by ensureNativeView and set to null by hideNativeImmediate, so the next
     * display inflates a fresh view.
     */
    private CASNativeView nativeAdWidgetInstance;

    /**
     * This handler holds only the banner timeout, so cancelling that timeout never touches the
     * refresh posts. Those posts are dropped by destroy, and the refresh handler takes none once
     * the activity is destroyed.
     */
    private final Handler bannerTimeoutHandler = new Handler(Looper.getMainLooper());
    private final Handler adRefreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // post and postDelayed both end up in sendMessageAtTime, so this one check covers
            // every delayed reload in the class and makes the post return false.
            return !mainActivityContext.isDestroyed() && super.sendMessageAtTime(msg, uptimeMillis);
        }
    };
    /**
     * The one pending timeout, kept so cancelBannerTimer can remove exactly it; null when none is
     * pending.
     */
    private Runnable bannerTimeoutRunnable;

    /* ================= State ================= */

    private String lastProcessedUrl;

    /**
     * True only while the current URL is a rewarded target; onAdLoaded shows the ad only while
     * this holds, so an ad that loads after the user leaves is not shown.
     */
    private boolean rewardAdWaiting;
    private boolean rewardAdLoaded;

    private boolean interstitialAdWaiting;
    private boolean interstitialAdLoaded;
    /**
     * Set when an interstitial is dismissed and cleared on any load or show failure; retry-group
     * pages request again only while it is false.
     */
    private boolean interstitialAdCompleted = false;

    /**
     * Decides whether a finished native load is displayed at once or only stored for the next
     * native page.
     */
    private boolean nativeAdRequested;
    private boolean nativeAdLoaded;

    private boolean bannerAdRequested;
    /**
     * Stays true from a banner page until the timeout or hideBanner runs, and keeps the banner
     * visible on other pages meanwhile.
     */
    private boolean bannerAdEnabled;
    private boolean bannerAdLoaded;

    /**
     * Static, so these flags live for the whole process, across AdsManager instances. In this
     * class rewardedDisplayed is set on a rewarded show and cleared only when that show fails, so
     * at most one rewarded ad shows per process.
     */
    public static class AppState {
        public static boolean rewardedDisplayed;
        /**
         * Set on dismiss and reset by retry-group pages while no interstitial has completed.
         */
        public static boolean interstitialDisplayed;
        public static boolean nativeDisplayed;
        public static boolean bannerDisplayed;
    }

    /* ================= Constructor ================= */

    public AdsManager(Activity activity) {

        mainActivityContext = activity;

        // One app id serves all four ad formats.
        String casId = activity.getString(R.string.cas_app_id);

        adsLayoutContainer = activity.findViewById(R.id.ads_layout);
        nativeAdFrameLayout = activity.findViewById(R.id.native_ad_container);
        bannerAdWidget = activity.findViewById(R.id.cas_banner_view);

        rewardedAdsManager = new CASRewarded(casId);
        rewardedAdsManager.setAutoloadEnabled(false);
        rewardedAdsManager.setContentCallback(rewardedCallback);
        // Preloading here lets the first matching page show an ad at once instead of waiting for a
        // load.
        rewardedAdsManager.load(mainActivityContext);

        interstitialAdsManager = new CASInterstitial(casId);
        interstitialAdsManager.setAutoloadEnabled(false);
        interstitialAdsManager.setAutoshowEnabled(false);
        interstitialAdsManager.setContentCallback(interstitialCallback);
        interstitialAdsManager.load(mainActivityContext);

        nativeAdsManager = new CASNativeLoader(activity, casId, nativeCallback);
        nativeAdsManager.setAdChoicesPlacement(1);
        nativeAdsManager.setStartVideoMuted(true);
        nativeAdsManager.load();

        // The banner view may be absent from the layout; the banner then stays unused.
        if (bannerAdWidget != null) {
            bannerAdWidget.setCasId(casId);
            bannerAdWidget.setAdListener(bannerListener);
            bannerAdWidget.setAutoloadEnabled(false);
            // Kept hidden until a banner page calls requestBanner, even though loading starts now.
            bannerAdWidget.setVisibility(View.GONE);
            bannerAdWidget.load();
        }

        // Starts with the native container empty and gone, and the ads container gone because the
        // banner is hidden.
        hideNativeImmediate();
        updateAdsContainerVisibility();
    }

    /* ================= Public API ================= */

    /** Called when the activity is destroyed: no refresh or retry runs or is queued after it. */
    public void destroy() {
        // Removes every pending reload posted on adRefreshHandler.
        adRefreshHandler.removeCallbacksAndMessages(null);
    }

public void handleUrl(String currentUrl) {

    // currentUrl must be non-null. Only an immediate repeat is skipped: for a, a, b, a the second
    // a is ignored, but the last a runs again.
    if (currentUrl.isEmpty() || currentUrl.equals(lastProcessedUrl)) return;

    lastProcessedUrl = currentUrl;

    // REWARDED
    if (matches(currentUrl, REWARDED_TARGETS)) {
        requestRewarded();
    } else {
        // Leaving a rewarded page cancels any pending show.
        rewardAdWaiting = false;
    }

    // INTERSTITIAL MAIN
    if (matches(currentUrl, INTERSTITIAL_TARGETS)) {
        // Main targets are checked before the retry group, so a URL in both lists takes this
        // branch.
        requestInterstitial();
    } 
    // INTERSTITIAL RETRY GROUP
    else if (matches(currentUrl, INTERSTITIAL_RETRY_TARGETS)) {

        // اگر interstitial مکمل نہیں ہوا تو دوبارہ کوشش کریں
        if (!interstitialAdCompleted) {
            AppState.interstitialDisplayed = false;  // ریسیٹ کریں تاکہ retry ہو سکے
            requestInterstitial();
        }
    } 
    else {
        // Leaving interstitial pages cancels a pending show, so a late load does not pop up
        // elsewhere.
        interstitialAdWaiting = false;
    }

    // NATIVE
    if (matches(currentUrl, NATIVE_TARGETS)) {
        requestNative();
    } else {
        // Off native pages the view is dropped and the request cleared, so a load that finishes
        // now is only stored.
        hideNativeImmediate();
        nativeAdRequested = false;
    }

    // BANNER
    if (matches(currentUrl, BANNER_TARGETS)) {
        requestBanner();
    } else if (bannerAdEnabled) {
        showBannerOnAllPages();
    } else {
        hideBanner();
    }
}

    /**
     * A plain substring test, so a target matches whatever scheme, host prefix or query surrounds
     * it; an empty array gives false.
     */
    private boolean matches(String url, String[] targets) {
        for (String target : targets)
            if (url.contains(target)) return true;
        return false;
    }

    /* ================= Rewarded ================= */

    private void requestRewarded() {
        // Set before loading so onAdLoaded can show the ad when the load completes.
        rewardAdWaiting = true;
        if (rewardAdLoaded) {
            if (!AppState.rewardedDisplayed) {
                // Marked before showing, so a second rewarded page in this process finds it set
                // and shows nothing.
                AppState.rewardedDisplayed = true;
                showRewarded();
            }
        } else {
            rewardedAdsManager.load(mainActivityContext);
        }
    }

    private void showRewarded() {
        // Requires both flags. Clearing them afterwards means the next show needs a new request
        // and a new load; the listener passed to show does nothing.
        if (rewardAdWaiting && rewardAdLoaded) {
            rewardedAdsManager.show(mainActivityContext, adContentInfo -> {
            });
            rewardAdWaiting = false;
            rewardAdLoaded = false;
        }
    }

    /* ================= Interstitial ================= */

    private void requestInterstitial() {
        interstitialAdWaiting = true;
        if (interstitialAdLoaded) {
            // If an interstitial was already dismissed, the waiting flag stays set but nothing is
            // shown.
            if (!AppState.interstitialDisplayed) showInterstitial();
        } else {
            interstitialAdsManager.load(mainActivityContext);
        }
    }

    private void showInterstitial() {
        if (interstitialAdWaiting && interstitialAdLoaded) {
            interstitialAdsManager.show(mainActivityContext);
            interstitialAdWaiting = false;
            interstitialAdLoaded = false;
        }
    }

    /* ================= Native ================= */

    private void requestNative() {
        nativeAdRequested = true;

        // Both checks must pass; otherwise a load starts and onNativeAdLoaded displays the ad if
        // the page still wants it.
        if (nativeAdLoaded && storedNativeAdData != null) {
            displayNativeAd(storedNativeAdData);
        } else {
            nativeAdsManager.load();
        }
    }

    private void displayNativeAd(NativeAdContent nativeAd) {
        ensureNativeView();

        // Without a container this returns before clearing, so the ad stays stored.
        if (nativeAdFrameLayout == null || nativeAdWidgetInstance == null) return;

        nativeAdWidgetInstance.setNativeAd(nativeAd);
        nativeAdFrameLayout.setVisibility(View.VISIBLE);

        // Clearing these stops the same ad from being displayed twice; the load 1 s later prepares
        // the next one.
        storedNativeAdData = null;
        nativeAdLoaded = false;

        adRefreshHandler.postDelayed(() -> nativeAdsManager.load(), 1000);
    }

    private void ensureNativeView() {
        // Inflates at most once until hideNativeImmediate nulls the view.
        if (nativeAdFrameLayout == null || nativeAdWidgetInstance != null) return;

        LayoutInflater inflater = LayoutInflater.from(mainActivityContext);

        nativeAdWidgetInstance =
                (CASNativeView) inflater.inflate(R.layout.view_cas_native_ad, nativeAdFrameLayout, false);

        // The view is inflated unattached and then added after clearing, so the container holds
        // exactly one child.
        nativeAdFrameLayout.removeAllViews();
        nativeAdFrameLayout.addView(nativeAdWidgetInstance);

        // Asset views are registered once at inflation; setNativeAd then fills them.
        registerNativeAssets(nativeAdWidgetInstance);
    }

    private void registerNativeAssets(CASNativeView view) {
        view.setAdChoicesView(view.findViewById(R.id.ad_choices_view));
        view.setMediaView(view.findViewById(R.id.ad_media_view));
        view.setHeadlineView(view.findViewById(R.id.ad_headline));
        view.setIconView(view.findViewById(R.id.ad_icon));
        view.setStarRatingView(view.findViewById(R.id.ad_star_rating));
    }

    private void hideNativeImmediate() {
        if (nativeAdFrameLayout != null) {
            nativeAdFrameLayout.removeAllViews();
            nativeAdFrameLayout.setVisibility(View.GONE);
        }
        // Nulled even when the container is missing, so ensureNativeView will try again later.
        nativeAdWidgetInstance = null;
    }

    /* ================= Banner ================= */

    private void requestBanner() {
        bannerAdRequested = true;
        bannerAdEnabled = true;

        if (bannerAdWidget == null) return;

        if (bannerAdWidget.getVisibility() != View.VISIBLE) {
            bannerAdWidget.setVisibility(View.VISIBLE);
        }

        // Once a banner has loaded, revisiting a banner page only makes it visible again.
        if (!bannerAdLoaded) {
            bannerAdWidget.load();
        }

        updateAdsContainerVisibility();
        // Each banner-page visit restarts the full one-minute window.
        startBannerTimer();
    }

    private void showBannerOnAllPages() {
        if (bannerAdWidget == null) return;

        if (bannerAdWidget.getVisibility() != View.VISIBLE) {
            bannerAdWidget.setVisibility(View.VISIBLE);
        }

        updateAdsContainerVisibility();
    }

    private void startBannerTimer() {
        // Cancelling first keeps at most one timeout pending.
        cancelBannerTimer();
        bannerTimeoutRunnable = () -> {
            bannerAdEnabled = false;
            hideBanner();
        };
        // 60000 ms is one minute; the runnable clears bannerAdEnabled, so later non-banner pages
        // hide the banner.
        bannerTimeoutHandler.postDelayed(bannerTimeoutRunnable, 60000);
    }

    private void cancelBannerTimer() {
        if (bannerTimeoutRunnable != null) {
            bannerTimeoutHandler.removeCallbacks(bannerTimeoutRunnable);
            bannerTimeoutRunnable = null;
        }
    }

    private void hideBanner() {
        bannerAdRequested = false;
        bannerAdEnabled = false;
        // Hiding the banner also stops the timeout, so a stale timer cannot hide a banner shown
        // again later.
        cancelBannerTimer();

        if (bannerAdWidget != null)
            bannerAdWidget.setVisibility(View.GONE);

        updateAdsContainerVisibility();
    }

    private void updateAdsContainerVisibility() {
        if (adsLayoutContainer == null) return;

        boolean showContainer = false;
        // Only the banner decides the container's visibility; the native container is not
        // considered.
        if (bannerAdWidget != null && bannerAdWidget.getVisibility() == View.VISIBLE) {
            showContainer = true;
        }

        adsLayoutContainer.setVisibility(showContainer ? View.VISIBLE : View.GONE);
    }

    /* ================= Callbacks ================= */

    private final ScreenAdContentCallback rewardedCallback = new ScreenAdContentCallback() {
        @Override public void onAdShowed(AdContentInfo contentInfo) {}
        @Override public void onAdClicked(AdContentInfo contentInfo) {}

        @Override
        public void onAdDismissed(AdContentInfo contentInfo) {
            rewardAdLoaded = false;
            // Reloads right after a dismissal so the next rewarded page can show an ad, which
            // AppState.rewardedDisplayed will still block.
            rewardedAdsManager.load(mainActivityContext);
        }

        @Override
        public void onAdLoaded(AdContentInfo contentInfo) {
            rewardAdLoaded = true;
            // Shows only if the user is still on a rewarded page and no rewarded ad has shown in
            // this process.
            if (rewardAdWaiting && !AppState.rewardedDisplayed) {
                AppState.rewardedDisplayed = true;
                showRewarded();
            }
        }

        @Override
        public void onAdFailedToLoad(AdFormat format, AdError error) {
            rewardAdLoaded = false;
            // Retries every 3 s for as long as loads fail; the retries stop once the activity is
            // destroyed.
            adRefreshHandler.postDelayed(() -> rewardedAdsManager.load(mainActivityContext), 3000);
        }

        @Override
        public void onAdFailedToShow(AdFormat format, AdError error) {
            rewardAdLoaded = false;
            // An ad that failed to show was not displayed, so a later rewarded page may show one.
            AppState.rewardedDisplayed = false;
            rewardedAdsManager.load(mainActivityContext);
        }
    };

    private final ScreenAdContentCallback interstitialCallback = new ScreenAdContentCallback() {
        @Override public void onAdShowed(AdContentInfo contentInfo) {}
        @Override public void onAdClicked(AdContentInfo contentInfo) {}

    
@Override
public void onAdDismissed(AdContentInfo contentInfo) {
    // صرف تب mark کریں جب user مکمل طور پر ad دیکھ لے اور back کرے
    interstitialAdCompleted = true;
    AppState.interstitialDisplayed = true;

    interstitialAdLoaded = false;
    // The reload keeps an ad ready for retry-group pages, which clear
    // AppState.interstitialDisplayed.
    interstitialAdsManager.load(mainActivityContext);
}

  @Override
public void onAdLoaded(AdContentInfo contentInfo) {
   
    interstitialAdLoaded = true;
    // A dismissed interstitial sets the static flag, so a load on a main target page is stored
    // without being shown.
    if (interstitialAdWaiting && !AppState.interstitialDisplayed) {
        showInterstitial();
           
    }
}

        @Override
        public void onAdFailedToLoad(AdFormat format, AdError error) {
            interstitialAdLoaded = false;
            // Clearing this lets retry-group pages request again after a failure.
            interstitialAdCompleted = false;
            adRefreshHandler.postDelayed(() -> interstitialAdsManager.load(mainActivityContext), 3000);
        }

        @Override
        public void onAdFailedToShow(AdFormat format, AdError error) {
            interstitialAdLoaded = false;
            interstitialAdCompleted = false;
            interstitialAdsManager.load(mainActivityContext);
        }
    };

    private final NativeAdContentCallback nativeCallback = new NativeAdContentCallback() {
        @Override
        public void onNativeAdLoaded(NativeAdContent nativeAd, AdContentInfo info) {
            nativeAdLoaded = true;
            storedNativeAdData = nativeAd;

            // The ad is stored either way, so a later requestNative can display it.
            if (nativeAdRequested) displayNativeAd(nativeAd);

            // A new load is queued 1 s after every successful load, whether or not the ad was
            // displayed.
            adRefreshHandler.postDelayed(() -> nativeAdsManager.load(), 1000);
        }

        @Override
        public void onNativeAdFailedToLoad(AdError error) {
            nativeAdLoaded = false;
            storedNativeAdData = null;
            // Failed loads retry every 3 s until one succeeds or the activity is destroyed.
            adRefreshHandler.postDelayed(() -> nativeAdsManager.load(), 3000);
        }

        @Override
        public void onNativeAdFailedToShow(NativeAdContent nativeAd, AdError error) {
            // A failed show removes the view, so the next display inflates a new one.
            hideNativeImmediate();
            nativeAdsManager.load();
        }

        @Override
        public void onNativeAdClicked(NativeAdContent nativeAd, AdContentInfo info) {
            // A clicked ad is dropped, and the next native page gets a newly loaded one.
            storedNativeAdData = null;
            nativeAdLoaded = false;
            adRefreshHandler.postDelayed(() -> nativeAdsManager.load(), 1000);
        }
    };

    private final AdViewListener bannerListener = new AdViewListener() {
        @Override
        public void onAdViewLoaded(CASBannerView adView) {
            bannerAdLoaded = true;
            // The container follows the banner's visibility, so a load on a hidden banner leaves
            // it gone.
            updateAdsContainerVisibility();
            adRefreshHandler.postDelayed(() -> {
                if (bannerAdWidget != null) bannerAdWidget.load();
            }, 1000);
        }

        @Override
        public void onAdViewFailed(CASBannerView adView, AdError error) {
            bannerAdLoaded = false;
            // Failures hide the banner unless a banner page asked for it, so it is not left blank
            // on other pages.
            if (!bannerAdRequested) hideBanner();

            adRefreshHandler.postDelayed(() -> {
                if (bannerAdWidget != null) bannerAdWidget.load();
            }, 3000);
        }

        @Override
        public void onAdViewPresented(CASBannerView adView, AdStatusHandler handler) {
            updateAdsContainerVisibility();
        }

        @Override
        public void onAdViewClicked(CASBannerView adView) {
            // Clearing the flag makes the next banner page call load as well.
            bannerAdLoaded = false;
            adRefreshHandler.postDelayed(() -> {
                if (bannerAdWidget != null) bannerAdWidget.load();
            }, 1000);
        }
    };
}
