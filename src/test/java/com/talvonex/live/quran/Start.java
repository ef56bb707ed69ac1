package com.talvonex.live.quran;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start here, with Robolectric as its host: Robolectric creates the app from the
 * manifest and launches MainActivity, and this class plays the web engine's and the user's part
 * for the words given as arguments (a URL to tap, back, yes, no, refresh, wait:N), printing after
 * each what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader: the words go in a property.
        System.setProperty("start.steps", String.join(" ", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        System.out.println("[start] " + screen(activity));
        for (String step : System.getProperty("start.steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            step(activity, step);
            System.out.println("[" + step + "] " + screen(activity));
        }
    }

    /** One step of the user's, then what the web engine and the main looper do after it. */
    static void step(MainActivity activity, String step) {
        perform(activity, step);
        settle(activity);
    }

    static void perform(MainActivity activity, String step) {
        WebView web = activity.findViewById(R.id.hwebview);
        if (step.equals("back")) {
            int before = shadowOf(web).getGoBackInvocations();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            if (shadowOf(web).getGoBackInvocations() > before) playPage(web, web.getUrl());
        } else if (step.equals("yes") || step.equals("no")) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            int button = step.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
            if (dialog != null && dialog.isShowing()) dialog.getButton(button).performClick();
        } else if (step.equals("refresh")) {
            ViewGroup swipe = activity.findViewById(R.id.swiperefre);
            long down = SystemClock.uptimeMillis();
            for (int y = 0; y <= 600; y += 50) {
                int action = y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
                swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + y, action, 100, 20 + y, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, 100, 620, 0));
            // Robolectric draws no frames: the spinner (the layout's ImageView) is told that its
            // animation ended, as a drawn frame would tell it.
            for (int i = 0; i < swipe.getChildCount(); i++) {
                if (swipe.getChildAt(i) instanceof ImageView) {
                    ReflectionHelpers.callInstanceMethod(swipe.getChildAt(i), "onAnimationEnd");
                }
            }
        } else if (step.startsWith("wait:")) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(step.substring(5))));
        } else if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, step)) {
            web.loadUrl(step);
        }
    }

    /** Runs what is due on the main looper and plays each page the WebView was asked to load. */
    static void settle(MainActivity activity) {
        WebView web = activity.findViewById(R.id.hwebview);
        ShadowWebView shadow = shadowOf(web);
        shadowOf(getMainLooper()).idle();
        for (String url; (url = shadow.getLastLoadedUrl()) != null; shadowOf(getMainLooper()).idle()) {
            ReflectionHelpers.setField(shadow, "lastUrl", null);
            WebHistoryItem current = web.copyBackForwardList().getCurrentItem();
            // Loading the page that is shown again replaces its history entry, as a WebView does.
            if (current == null || !current.getUrl().equals(url)) shadow.pushEntryToHistory(url);
            playPage(web, url);
        }
    }

    /** Plays a page load as a WebView would: started, progress up to 100, finished. */
    static void playPage(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        for (int progress = 10; progress <= 100; progress += 30) {
            shadowOf(web).getWebChromeClient().onProgressChanged(web, progress);
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    static String screen(MainActivity activity) {
        StringBuilder line = new StringBuilder("url=").append(((WebView) activity.findViewById(R.id.hwebview)).getUrl());
        line.append(" progress=").append(shown(activity.findViewById(R.id.progbar)));
        line.append(" banner=").append(shown(activity.findViewById(R.id.ads_layout)));
        View nativeAd = activity.findViewById(R.id.native_ad_container);
        line.append(" native=").append(shown(nativeAd));
        TextView headline = nativeAd.findViewById(R.id.ad_headline);
        if (nativeAd.isShown() && headline != null) line.append(" \"").append(headline.getText()).append('"');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            line.append(" dialog=\"").append(shadowOf(dialog).getTitle()).append('"');
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            line.append(" opened=").append(started.getAction()).append(' ').append(started.getData());
        }
        return line.append(" finishing=").append(activity.isFinishing()).toString();
    }

    private static String shown(View view) {
        return view.isShown() ? "shown" : "hidden";
    }
}
