/*
 * A RenderView for the back screen that renders current, previous and next pages with
 * YotaBitmapRenderer and keeps the loading animation running until a page is ready. While the
 * static isLoaded flag is false, each partial-update-finished broadcast leads to another partial
 * redraw, spaced at least REDRAW_DELAY ms apart. A rendered or loaded page sets the flag, and the
 * receiver then unregisters itself on the next broadcast. When showFootnotesOnLcd is set, each
 * rendered page's footnotes are broadcast locally. The settings listener is added only after a
 * book has opened.
 */
package ru.lanvivan.reader.eink_yotaphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ru.lanvivan.lib.render.FootnoteRect;
import ru.lanvivan.lib.render.IBookDepot;
import ru.lanvivan.lib.render.Position;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.RenderedPage;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.services.BackScreenService;
import ru.lanvivan.reader.views.RenderView;

public class YotaRenderView extends RenderView {
    private boolean showFootnotesOnLcd;
    /**
     * Minimum gap in milliseconds between two loading redraws.
     */
    private static final int REDRAW_DELAY = 1000;
    /**
     * Starts at 0, so the first finished broadcast redraws at once.
     */
    private long lastLoadingRedrawTime = 0;

    public YotaRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isLoaded is static, so constructing any instance restarts the loading state for all of
        // them.
        isLoaded = false;
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter intentFilter =
                new IntentFilter("ru.lanvivan.reader.services.BackScreenService.ACTION_PARTIAL_UPDATE_FINISHED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(drawingFinishedReceiver, intentFilter);
    }

    /**
     * Instance initializers run before the rest of the constructor body, so the receiver exists
     * when registerReceiver uses it.
     */
    BroadcastReceiver drawingFinishedReceiver = new DrawingFinishedReceiver();

    @Override
    protected void initRenderers() {
        currentPageRenderer = new YotaBitmapRenderer(getContext());
        prevPageRenderer = new YotaBitmapRenderer(getContext());
        nextPageRenderer = new YotaBitmapRenderer(getContext());
    }

    RenderedPage.RenderHandler renderHandler = new RenderedPage.RenderHandler() {
        @Override
        public void onPageRendered(RenderedPage page) {
            ArrayList<FootnoteRect> footnotes = page.getFootnotes();
            Intent intent = new Intent("ru.lanvivan.reader.screens.ReadingScreen.footnotesFromEink");
            intent.putExtra("ru.lanvivan.reader.ReadingScreen.footnotes", footnotes);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentPage != null) {
            // Handlers are attached before super.onDraw so that they are in place when this page
            // finishes rendering.
            currentPage.addRenderHandler(doStopLoading);
            if (showFootnotesOnLcd)
                currentPage.addRenderHandler(renderHandler);
        }
        super.onDraw(canvas);
    }

    private static boolean isLoaded;
    private class DrawingFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once loading is over, the receiver removes itself on the first broadcast after that.
            if (isLoaded) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this);
                return;
            }
            // Example: if the last redraw was 400 ms ago, no redraw is sent now and the timer
            // fires after 1000 - 400 = 600 ms.
            long timePassed = System.currentTimeMillis() - lastLoadingRedrawTime;
            if (timePassed > REDRAW_DELAY) {
                lastLoadingRedrawTime = System.currentTimeMillis();
                BackScreenService.sendPartialRedrawIntent(getContext());
            } else {
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer serves this one run, so its thread ends after it.
                        t.cancel();
                        // The flag is checked again because a page may have loaded during the
                        // wait.
                        if (isLoaded) {
                            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(DrawingFinishedReceiver.this);
                            return;
                        }
                        lastLoadingRedrawTime = System.currentTimeMillis();
                        BackScreenService.sendPartialRedrawIntent(getContext());
                    }
                }, REDRAW_DELAY - timePassed);
            }
        }
    }

    RenderedPage.RenderHandler doStopLoading = new RenderedPage.RenderHandler() {
        @Override
        public void onPageRendered(RenderedPage page) {
            // Set once the current page has rendered, which ends the loading redraw cycle.
            isLoaded = true;
        }
    };

    @Override
    protected void onPageLoaded() {
        // Only the change from loading to loaded sends this final redraw; later loads skip it.
        if (!isLoaded) {
            //не ждём завершения ACTION_PARTIAL_UPDATE_FINISHED
            BackScreenService.sendPartialRedrawIntent(getContext());
        }
        isLoaded = true;
    }

    @Override
    public void flipPage(boolean forward) throws ReportableException {
        // Keeps whatever showFootnotesOnLcd value the last two-argument call stored.
        flipPageWithoutBroadcast(forward);
    }

    public void flipPage(boolean forward, boolean showFootnotesOnLcd) throws ReportableException {
        // The stored flag makes the next onDraw attach the footnote broadcast handler.
        this.showFootnotesOnLcd = showFootnotesOnLcd;
        flipPageWithoutBroadcast(forward);
    }

    @Override
    protected void postponedOpenBook(Document newDocument, IBookDepot bookDepot, Position position) throws ReportableException {
        super.postponedOpenBook(newDocument, bookDepot, position);
        // Runs only if opening did not throw, so a failed open adds no listener.
        addSettingsListener();
    }
}
