package ru.lanvivan.reader;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the device's WebView for tests that use @Config(shadows = LoadingWebView.class): a page
 * handed to it finishes loading on the main looper and its client hears so, as on a device
 * (Robolectric's WebView by itself never finishes a page).
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
