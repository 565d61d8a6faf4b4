/*
 * Shows a swipeable set of web pages whose URLs come from the SPECIAL_URLS string-array extra,
 * with one WebView per page. Small screens are locked to portrait, and the tablet test runs once
 * and is then cached. A dot indicator is bound only when there is more than one page, and an
 * optional OK button closes the screen.
 */
package ru.lanvivan.reader.screens;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.widget.CirclePageIndicator;

public class PresentScreen extends LanvivanActivity {

    /**
     * A null value means the smallest screen width has not been measured yet.
     */
    private Boolean isImRunningOnTablet = null;
    public static final String SPECIAL_URLS = "ru.lanvivan.reader.screens.PresentScreen.SPECIAL_URLS";

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.present_screen);

        if (!isImRunningOnTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String[] urls = getIntent().getStringArrayExtra(SPECIAL_URLS);

        WebViewPagerAdapter pagerAdapter = new WebViewPagerAdapter(this, urls);
        ViewPager viewPager = (ViewPager) findViewById(R.id.present_viewPager);
        viewPager.setAdapter(pagerAdapter);
        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.present_viewPager_indicator);
        
        // With a single URL the indicator is hidden instead of being bound to the pager.
        if (urls.length > 1) {
            titleIndicator.setViewPager(viewPager);
        } else {
        	titleIndicator.setVisibility(View.GONE);
        }
        
        View okButton = findViewById(R.id.OK);
        // The layout may not contain an OK view, hence the null check.
        if (okButton != null) okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        getSmallestScreenWidthDp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The portrait lock is applied again after each configuration change.
        if (!isImRunningOnTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Divides the shorter pixel side by the density. For example, 1080x1920 at density 3.0 gives
     * 360 dp, which counts as a phone, while 800x1280 at density 1.0 gives 800 dp, which counts as
     * a tablet.
     */
    private int getSmallestScreenWidthDp() {
        Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();

        int shortestSide = 0;
        if (displayWidth < displayHeight) shortestSide = displayWidth; else shortestSide = displayHeight;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = metrics.density;
        return (int) (shortestSide / density);
    }

    private boolean isImRunningOnTablet() {
        // Measured on the first call only, then reused for the activity's lifetime; 600 dp and
        // above counts as a tablet.
        if (isImRunningOnTablet == null) {
            isImRunningOnTablet = getSmallestScreenWidthDp() >= 600;
        }
        return isImRunningOnTablet;
    }

    private static final class WebViewPagerAdapter extends PagerAdapter {
        private String[] urls;
        private final Context context;
        private Map<String, String> headers;

        public WebViewPagerAdapter(Context context, String[] urls) {
            this.urls = urls;
            this.context = context;
            
            headers = new HashMap<String, String>();
            headers.put("User-Agent", "");
            // The same header map goes with every page load, so each request carries the app's
            // user-agent string.
            headers.put("App-User-Agent", LanvivanApp.getUserAgentString());
        }

        @Override
        public int getCount() {
            return this.urls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new WebView with JavaScript on and a transparent background; from
            // Honeycomb on it also draws with a software layer.
            WebView webView = new WebView(this.context);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(this.urls[position], this.headers);    
            webView.setBackgroundColor(Color.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
            // The returned WebView is also the page key, which lets isViewFromObject compare by
            // identity and lets destroyItem cast it back to remove it.
            container.addView(webView, 0);
            return webView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((WebView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
