package com.talvonex.live.quran;

import android.app.Application;
import android.util.Log;

import com.cleversolutions.ads.ConsentFlow;
import com.cleversolutions.ads.android.CAS;

/**
 * Runs once per process, before any Activity, so CAS is set up before AdsManager creates its ads.
 */
public class LiveAdManager extends Application {

    private static final String LOG_TAG = "LiveAdManager";

    @Override
    public void onCreate() {
        super.onCreate();

        // سب سے پہلے string resource سے ID حاصل کریں
        String casAppId = getString(R.string.cas_app_id);

        // Uses the same ID resource as AdsManager, with live ads and the consent form turned on.
        CAS.buildManager()
                .withCasId(casAppId)          // یہاں resource سے ID آگیا
                .withTestAdMode(false)        // Release موڈ میں false
                .withConsentFlow(new ConsentFlow(true)) // خودکار consent UI
                .withCompletionListener(config -> {
                    // A failed init is only logged. The app keeps running either way.
                    if (config.getError() == null) {
                        Log.d(LOG_TAG, "CAS initialized");
                    } else {
                        Log.w(LOG_TAG, "CAS init failed: " + config.getError());
                    }
                })
                .build(this);
    }
}
