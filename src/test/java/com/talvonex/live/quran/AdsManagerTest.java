/*
 * Drives MainActivity under Robolectric through the Start helpers and checks when banner, native,
 * interstitial and rewarded ads appear. The shadow ConnectivityManager switches the network off
 * and on, which makes the stub ad source fail or serve. The main looper's clock moves only when a
 * test moves it, so delayed retries and timers fire at known times. Full-screen ads are counted
 * from lines under the CAS log tag, and native and banner ads are read back from their views. The
 * static flags of AdsManager.AppState are cleared before each test, since a new activity does not
 * reset them.
 */
package com.talvonex.live.quran;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    private static final String PAGES = "https://webapp.example/allapps/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void resetProcessState() {
        AdsManager.AppState.rewardedDisplayed = false;
        AdsManager.AppState.interstitialDisplayed = false;
        connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The network that is active at setup is kept so that online(true) can put the same one
        // back; online(false) sets null, and the stub ad source then reports no connection.
        network = connectivity.getActiveNetworkInfo();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Plays the start page's load, so every test begins with that page finished.
        Start.settle(activity);
    }

    private void open(String page) {
        Start.step(activity, PAGES + page);
    }

    /** The page finishing loading, with nothing run on the main looper after it. */
    private void finish(String url) {
        WebView web = activity.findViewById(R.id.hwebview);
        // Calling the client directly skips the onPageStarted and progress calls that
        // Start.playPage makes.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private void online(boolean online) {
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    private void waitSeconds(int seconds) {
        // Moves the fake clock and runs every task that falls due within that span, such as
        // retries and hide timers.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private long shown(String format) {
        // For example, shown("REWARDED") counts the log lines that begin "REWARDED ad shown".
        return ShadowLog.getLogsForTag("CAS").stream().filter(log -> log.msg.startsWith(format + " ad shown")).count();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String headline() {
        return activity.<TextView>findViewById(R.id.ad_headline).getText().toString();
    }

    @Test
    public void appStartBuildsTheSdkFromTheCasId() {
        // The first CAS line comes from the stub ManagerBuilder.build: "live" means test ad mode
        // is off, and the id is the package name.
        assertEquals("Manager for 'com.talvonex.live.quran': live ads, consent flow on",
                ShadowLog.getLogsForTag("CAS").get(0).msg);
        assertEquals("CAS initialized", ShadowLog.getLogsForTag("LiveAdManager").get(0).msg);
    }

    @Test
    public void aPageFinishedTwiceIsHandledOnceAndAnEmptyUrlIsIgnored() {
        launch();
        open("slcapp1.php");
        assertEquals("Native ad 1", headline());
        finish(PAGES + "slcapp1.php");
        finish("");
        shadowOf(getMainLooper()).idle();
        // A second handling would load another ad, and the stub numbers the ads it serves, so the
        // headline would turn into "Native ad 2".
        assertEquals("Native ad 1", headline());
        assertEquals(View.VISIBLE, visibility(R.id.native_ad_container));
    }

    @Test
    public void rewardedShowsOncePerProcessAndLeavingItsPageDropsTheRequest() {
        online(false);
        launch();
        open("forreward.php");
        open("other.php");
        online(true);
        waitSeconds(3);
        // The rewarded ad loads only once the network is back, by which time the user has left
        // forreward.php, so nothing is shown.
        assertEquals(0, shown("REWARDED"));

        // The retried load left an ad ready: it shows as soon as its page finishes.
        finish(PAGES + "forreward.php");
        assertEquals(1, shown("REWARDED"));
        open("other.php");
        open("forreward.php");
        // A later visit to forreward.php leaves the count at 1.
        assertEquals(1, shown("REWARDED"));
    }

    @Test
    public void interstitialRetryGroupRequestsUntilOneIsDismissedAndFailuresReopenIt() {
        launch();
        online(false);
        open("cotnu.php");
        // The interstitial loaded while the network was still on at launch, so it shows even
        // though the network is now off.
        assertEquals(1, shown("INTERSTITIAL"));

        // The load after that dismissal fails, so the retry group asks again.
        open("ltal.php");
        online(true);
        waitSeconds(3);
        assertEquals(2, shown("INTERSTITIAL"));

        open("bookmove.php");
        // Once the second interstitial is dismissed, opening another page shows no further one.
        assertEquals(2, shown("INTERSTITIAL"));
    }

    @Test
    public void nativeAdShowsOnItsPagesAndAFailedLoadIsRetried() {
        launch();
        open("slcapp1.php");
        assertEquals(View.VISIBLE, visibility(R.id.native_ad_container));
        assertEquals("Native ad 1", headline());
        open("other.php");
        assertEquals(View.GONE, visibility(R.id.native_ad_container));

        online(false);
        Start.step(activity, "https://urdu.webapp.example/urdu/urdubooks3.php");
        waitSeconds(2);
        // While the network is off, the retry fails as well and the container stays hidden.
        assertEquals(View.GONE, visibility(R.id.native_ad_container));
        online(true);
        waitSeconds(3);
        assertEquals(View.VISIBLE, visibility(R.id.native_ad_container));
    }

    @Test
    public void adRefreshesStopWhenTheActivityIsDestroyed() {
        launch();
        open("slcapp1.php");
        // The next native page starts a load that is still on its way when the activity goes.
        finish("https://urdu.webapp.example/urdu/urdubooks3.php");
        controller.destroy();
        waitSeconds(5);
        // A zero next-task time means the main looper has nothing queued, so no refresh or retry
        // outlived the activity.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void bannerShowsFromItsPageUntil60SecondsAfterIt() {
        online(false);
        launch();
        open("other.php");
        // A page other than passbanner.php leaves the banner layout hidden.
        assertEquals(View.GONE, visibility(R.id.ads_layout));

        open("passbanner.php");
        // The layout shows as soon as its page opens, even before any ad has loaded.
        assertEquals(View.VISIBLE, visibility(R.id.ads_layout));
        online(true);
        waitSeconds(3);
        ViewGroup banner = activity.findViewById(R.id.cas_banner_view);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

        open("other.php");
        waitSeconds(56);
        assertEquals(View.VISIBLE, visibility(R.id.ads_layout));
        waitSeconds(1);
        // Counting from the opening of passbanner.php, 3 + 56 = 59 seconds still shows the banner;
        // at 60 seconds it is hidden.
        assertEquals(View.GONE, visibility(R.id.ads_layout));
    }
}
