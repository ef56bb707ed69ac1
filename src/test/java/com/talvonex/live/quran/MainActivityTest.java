/*
 * Robolectric tests of MainActivity's WebView screen: its settings at start, the progress bar,
 * pull to refresh, where links go, the back key and the exit dialog, and history across
 * recreation. Each test launches the activity and plays the start page through Start.settle. Steps
 * then go through Start.step, which takes the user's action and afterwards plays every page the
 * WebView was asked to load. Links are judged by calling the WebView client's
 * shouldOverrideUrlLoading directly and reading which intent the activity started.
 */
package com.talvonex.live.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page the activity loads on creation, which mainScreenOpensOnTheStartPage checks.
     */
    private static final String START = "https://portal.example/allapps/q-quran.php";
    private static final String PAGE2 = "https://portal.example/allapps/page2.php";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Start.settle(activity);
    }

    private WebView web() {
        return activity.findViewById(R.id.hwebview);
    }

    private void step(String step) {
        Start.step(activity, step);
    }

    /** Whether the WebView's client hands the link outside, and the intent it started. */
    private String route(String url) {
        boolean handled = shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url);
        // getNextStartedActivity takes the intent out of the shadow's list, so each route call
        // sees only the intent its own link started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // For example, "false null" means the client let the WebView load the link itself and no
        // activity was started.
        return handled + " " + (started == null ? null : started.getAction() + " " + started.getData());
    }

    @Test
    public void mainScreenOpensOnTheStartPage() {
        assertFalse(activity.getSupportActionBar().isShowing());
        WebSettings settings = web().getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertTrue(settings.getBuiltInZoomControls());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        // The cache is cleared as the activity starts.
        assertTrue(shadowOf(web()).wasClearCacheCalled());
        assertEquals(START, web().getUrl());
    }

    @Test
    public void progressBarShowsWhileAPageLoads() {
        ProgressBar bar = activity.findViewById(R.id.progbar);
        shadowOf(web()).getWebViewClient().onPageStarted(web(), PAGE2, null);
        shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 100);
        // The bar is visible with the reported value while progress is below 100, and hidden at
        // 100.
        assertEquals(View.GONE, bar.getVisibility());

        shadowOf(web()).getWebViewClient().onPageStarted(web(), PAGE2, null);
        shadowOf(web()).getWebViewClient().onPageFinished(web(), PAGE2);
        // A page that finishes with no progress call at all still ends with the bar hidden.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheCurrentPage() {
        step(PAGE2);
        // Start.settle clears the last loaded URL once it has played a page, so null here means no
        // load is pending.
        assertNull(shadowOf(web()).getLastLoadedUrl());
        Start.perform(activity, "refresh");
        // perform runs the swipe without settling, so the reload's URL is still recorded as the
        // last load.
        assertEquals(PAGE2, shadowOf(web()).getLastLoadedUrl());
        assertFalse(activity.<SwipeRefreshLayout>findViewById(R.id.swiperefre).isRefreshing());
    }

    @Test
    public void linksAreRouted() {
        // A market link and an mp3 link, and also a signup page on the app's own host, are all
        // handed to another app as VIEW intents; PAGE2 stays in the WebView.
        assertEquals("true android.intent.action.VIEW market://details?id=x", route("market://details?id=x"));
        assertEquals("false null", route(PAGE2));
        assertEquals("true android.intent.action.VIEW https://media.example/mp3/a.mp3",
                route("https://media.example/mp3/a.mp3"));
        assertEquals("true android.intent.action.VIEW https://portal.example/signup.php",
                route("https://portal.example/signup.php"));

        // An intent link opens the app that it names; with no such app, that app's store page; with
        // no store either, nothing, and the app goes on.
        String scan = "intent://scan/#Intent;scheme=zxing;package=app.example;end";
        // By default the shadow records every intent that is started, even when no app could
        // handle it, so the named scheme's URI comes through.
        assertEquals("true android.intent.action.VIEW zxing://scan/", route(scan));
        // From here on, starting an intent that nothing resolves fails, and only the market link
        // resolves, through the store registered below.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app.example"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals("true android.intent.action.VIEW market://details?id=app.example", route(scan));
        // With no store matching this package, nothing starts, yet the link still counts as
        // handled.
        assertEquals("true null", route(scan.replace("app.example", "other.example")));
    }

    @Test
    public void backStepsThroughHistoryThenAsksBeforeExit() {
        step(PAGE2);
        step("back");
        assertEquals(START, web().getUrl());
        // On the start page there is no history left, so back opens the exit dialog.
        step("back");
        assertEquals("Exit from application", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        step("no");
        assertFalse(activity.isFinishing());
        step("back");
        step("yes");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsHistory() {
        step(PAGE2);
        step("https://portal.example/allapps/page3.php");
        // recreate builds a new activity instance, which must be settled again before any step.
        activity = controller.recreate().get();
        Start.settle(activity);
        step("back");
        assertEquals(PAGE2, web().getUrl());
    }
}
