package com.talvonex.live.quran;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URISyntaxException;

public class MainActivity extends AppCompatActivity {

    private final String screenTag = "MainActivity";

    private WebView contentWebView;


    public int dialogLayoutId;
    private ProgressBar progBar;
    private boolean firstVisit;

    private View viewDivider;

    private AdsManager adOrchestrator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstVisit = true;
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Hide the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_main);

        adOrchestrator = new AdsManager(this);
        configureWebView(savedInstanceState);

        // Only set below API 30.
        if (Build.VERSION.SDK_INT < 30) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(contentWebView, true);
        }
    }

    private void configureWebView(Bundle savedInstanceState) {

        contentWebView = findViewById(R.id.hwebview);


        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setDomStorageEnabled(true);
        contentWebView.setWebViewClient(new RoohiWebClient());
        contentWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // zoom in/out (with "+" / "-" buttons)
        contentWebView.getSettings().setBuiltInZoomControls(true);
        contentWebView.getSettings().setDisplayZoomControls(true);

        // enable Mixed Content
        contentWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // clear the cache
        contentWebView.clearCache(true);


        String startUrl = "https://portal.example/allapps/q-quran.php";
        // A recreated activity gets its pages back in onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            contentWebView.loadUrl(startUrl);
        }
        Log.d("URL", startUrl);

        viewDivider = findViewById(R.id.view_divider);


        final SwipeRefreshLayout mySwipeRefreshLayout = findViewById(R.id.swiperefre);

        mySwipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // Reloads whatever page is current, not the start URL. The spinner is cleared
                    // at once, and the progress bar shows the load.
                    contentWebView.loadUrl(contentWebView.getUrl());
                    mySwipeRefreshLayout.setRefreshing(false);
                }
        );

        // Progress bar
        progBar = findViewById(R.id.progbar);

        // Replaces the RoohiWebClient set in configureWebView; a WebView keeps only one client, so
        // the link rules below are the ones that run for all page loads.
        contentWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //Always show the progress bar during page load
                progBar.setVisibility(View.VISIBLE);

                if(firstVisit) {
                    firstVisit = false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //Once the page has finished loading, the progress bar is removed
                progBar.setVisibility(View.GONE);

                // Pass the page URL to the ads manager
                if(adOrchestrator != null && url != null){
                    adOrchestrator.handleUrl(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //Store and intent links are opened outside the app
                if (url.startsWith("market://") || url.startsWith("intent://")) {
                    Intent intent = null;
                    try {
                        // start to open the link using this intent; an intent link is parsed into
                        // the intent that it names, opened only as a browser would open it
                        intent = url.startsWith("intent://") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        // Returning true keeps the web view on its current page after the link is
                        // handed off.
                        return true;
                    } catch (ActivityNotFoundException | URISyntaxException e) {
                        //if no app handles the intent link, open its app's page in the store
                        if (url.startsWith("intent://") && intent != null && intent.getPackage() != null) {
                            url = "market://details?id=" + intent.getPackage();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (ActivityNotFoundException noStore) {
                                // No store app either: the link is dropped and the page stays.
                            }
                        }
                        return true;
                    }
                }

                //These links are opened outside the web view; all others load in it
                if (url.contains("//www.portal.example/allappsds/") || url.contains("//play.google.com/") || url.contains("//www.play.google.com/") || url.contains("//www.portal.example/mp3/") || url.contains("//www.media.example/mp3/") || url.contains("//portal.example/mp3/") || url.contains("//media.example/mp3/") || url.contains("//services.media.example/") || url.contains("//www.media.example/downloads/") || url.contains("//www.media.example/app/") || url.contains("//media.example/app/") || url.contains("//tv.media.example") || url.contains("//www.portal.example/app/") || url.contains("//portal.example/app/") || url.contains("//tv.portal.example") || url.contains("//30.links.example/tv/") || url.contains("//links.example/app/") || url.contains("//video.portal.example/") || url.contains("//video.media.example/") || url.contains("//media.example/downloads/") || url.contains("//www.media.example/audio/") || url.contains("//media.example/audio/") || url.contains("//www.media.example/video/") || url.contains("//media.example/video/") || url.contains("//www.portal.example/audio/") || url.contains("//portal.example/audio/") || url.contains("//www.portal.example/video/") || url.contains("//portal.example/video/") || url.contains("//www.media.example/naat/") || url.contains("//media.example/naat/") || url.contains("//www.portal.example/naat/") || url.contains("//portal.example/naat/") || url.contains("//www.naat.portal.example/") || url.contains("//naat.portal.example/") || url.contains("//www.community.media.example/") || url.contains("login") || url.contains("signin") || url.contains("sign-in") || url.contains("signup") || url.contains("//links.example/h/") || url.contains("//www.links.example/h/") || url.contains("//adsense.links.example/h/") || url.contains("//community.media.example/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    return false;
                }

            }

        });

        // set webview progress
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                progBar.setProgress(progress);
                // Hides the bar at full progress as well as in onPageFinished; either one reaching
                // the end is enough.
                if (progress == 100) {
                    progBar.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the ad refresh and retry posts, which would otherwise keep this activity and
        // keep loading ads.
        adOrchestrator.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the web view's back/forward list in the bundle so history survives activity
        // recreation.
        contentWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, which loads nothing when there is a state to restore.
        contentWebView.restoreState(savedInstanceState);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first. Only at the first page does it ask before
        // finishing the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (contentWebView.canGoBack()) {
                contentWebView.goBack();
            } else {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Exit from application")
                        .setMessage("Are you sure you want to close this app?")
                        .setPositiveButton("Yes", (dialog, which) -> finish()).setNegativeButton("No", null).show();
            }
            // The Back key is always consumed here, so the system never closes the activity on its
            // own.
            return true;
        }
        // If it wasn't the Back key, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }


    public class RoohiWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only https links to www.google.com load in the web view; others show a dialog
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();

            // Print the scheme and host
            Log.d("WebView", "Scheme: " + scheme);
            Log.d("WebView", "Host: " + host);

            // Check if the URL is https on www.google.com
            if ("https".equals(scheme) && "www.google.com".equals(host)) {
                // Load the URL in the WebView
                return  false;
            } else{
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                builder.setView(dialogLayoutId);
                builder.setTitle("This link will open url in External Browser");
                builder.setPositiveButton("OK",
                        (dialog, which) -> {

                        });

                builder.setNegativeButton("Cancel",
                        (dialog, which) -> dialog.cancel());

                AlertDialog alert = builder.create();
                alert.show();
            }

            // Return true to indicate that the WebView shouldn't load the URL
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }


    }


}
