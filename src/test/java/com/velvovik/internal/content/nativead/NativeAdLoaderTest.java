/*
 * Tests native ad loading under Robolectric. The stub ad source answers on the main looper,
 * serving an ad while the network is up and failing while it is down. CASNativeLoader.load raises
 * a pending-request count and starts a load only when that count was zero. The callback records
 * each result in events, so a test can check both the order and the number of results after idling
 * the looper.
 */
package com.velvovik.internal.content.nativead;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cleversolutions.ads.AdError;
import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.OnAdImpressionListener;
import com.velvovik.sdk.nativead.CASNativeLoader;
import com.velvovik.sdk.nativead.NativeAdContent;
import com.velvovik.sdk.nativead.NativeAdContentCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private NativeAdContent lastAd;
    /**
     * These keep the last ad and info handed to onNativeAdLoaded, for the wrapper test.
     */
    private AdContentInfo lastInfo;

    private final NativeAdContentCallback callback = new NativeAdContentCallback() {
        @Override public void onNativeAdLoaded(NativeAdContent nativeAd, AdContentInfo info) {
            events.add("loaded");
            lastAd = nativeAd;
            lastInfo = info;
        }
        @Override public void onNativeAdFailedToLoad(AdError error) { events.add("failed"); }
        @Override public void onNativeAdFailedToShow(NativeAdContent nativeAd, AdError error) {}
        @Override public void onNativeAdClicked(NativeAdContent nativeAd, AdContentInfo info) {}
    };

    @Test
    public void queuedRequestsLoadOneAfterAnother() {
        CASNativeLoader loader = new CASNativeLoader(context, "id", callback);
        loader.load();
        loader.load();
        loader.load();
        shadowOf(getMainLooper()).idle();
        // Only the first load() starts a request; the others just raise the pending count, and
        // each completed load starts the next, giving "Native ad 1" to "Native ad 3".
        assertEquals(List.of("loaded", "loaded", "loaded"), events);
    }

    @Test
    public void aRealErrorDropsTheQueueAndIsReportedAtOnce() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CASNativeLoader loader = new CASNativeLoader(context, "id", callback);
        loader.load();
        loader.load();
        loader.load();
        shadowOf(getMainLooper()).idle();
        // Three requests are queued, yet a failure ends them all with a single "failed".
        assertEquals(List.of("failed"), events);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        loader.load();
        shadowOf(getMainLooper()).idle();
        // The pending count went back to zero, so one more load() starts a request again.
        assertEquals(List.of("failed", "loaded"), events);
    }

    @Test
    public void aLoadedAdIsWrappedWithItsInfoAndTheListenerOfItsLoadTime() {
        NativeAdLoader loader = new NativeAdLoader(context, "id", callback);
        OnAdImpressionListener atLoad = info -> { };
        loader.setImpressionListener(atLoad);
        // Setting the count to 1 and then calling loadNext mirrors what a single
        // CASNativeLoader.load does.
        loader.setPendingRequests(1);
        loader.loadNext();
        shadowOf(getMainLooper()).idle();
        // The listener is replaced only after the load, so the wrapper's listener shows which
        // listener was taken when the ad was wrapped.
        loader.setImpressionListener(info -> { });

        NativeAdWrapper wrapper = (NativeAdWrapper) lastAd;
        assertSame(atLoad, wrapper.getImpressionListener());
        assertSame(wrapper.getAdInfo(), lastInfo);
        assertEquals(0, loader.getPendingRequests());
    }
}
