/*
 * Adds presents for a fresh user on the test server, then reaches PresentScreen the way the app
 * does. The library is started, Refresh is tapped, and started intents are drained until one names
 * PresentScreen, which is then created. The tests check that the pager holds one page per present,
 * each WebView loading its server URL. They also check that the indicator draws one dot per page
 * with the filled one following the current item, and is gone when there is only one present.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;
import ru.lanvivan.widget.CirclePageIndicator;

/** J24: the presents the server holds for the user open on a page each, with a dot each. */
public class PresentScreenTest extends Harness {

    @Test
    public void serversPresentsShowAPageAndADotEach() {
        String login = signIn();
        // addPresent returns a path; the pages are later matched on baseUrl plus that path.
        String first = server().addPresent(login, "A gift", "Thirty days of reading.");
        String second = server().addPresent(login, "Another gift", "A book for the weekend.");
        PresentScreen presents = openPresents();

        ViewPager pager = (ViewPager) presents.findViewById(R.id.present_viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        List<String> urls = new ArrayList<String>();
        // Only WebView pages record a last loaded URL; the check is containment, so the order of
        // the pager's children does not matter.
        for (View page : allViews(pager)) {
            if (page instanceof WebView) {
                urls.add(shadowOf((WebView) page).getLastLoadedUrl());
            }
        }
        assertTrue(urls.toString(), urls.contains(server().baseUrl() + first) && urls.contains(server().baseUrl() + second));

        CirclePageIndicator dots = (CirclePageIndicator) presents.findViewById(R.id.present_viewPager_indicator);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // drawnDots counts drawCircle calls, so 2 means one dot per page, and FILL at index 0
        // means that the first page is current.
        assertEquals(2, drawnDots(dots).size());
        assertEquals(0, drawnDots(dots).indexOf(Paint.Style.FILL));
        pager.setCurrentItem(1);
        // Each drawnDots call draws afresh, so after setCurrentItem(1) the filled circle is
        // expected second.
        assertEquals("the filled dot follows the pager", 1, drawnDots(dots).indexOf(Paint.Style.FILL));

        tap(find(presents, app.getString(R.string.ok)));
        assertTrue(presents.isFinishing());
    }

    @Test
    public void aSinglePresentShowsNoDots() {
        server().addPresent(signIn(), "A gift", "Thirty days of reading.");
        PresentScreen presents = openPresents();
        assertEquals(1, ((ViewPager) presents.findViewById(R.id.present_viewPager)).getAdapter().getCount());
        // A count of 1 leaves the indicator GONE, so it takes no space at all.
        assertEquals(View.GONE, presents.findViewById(R.id.present_viewPager_indicator).getVisibility());
    }

    /** The library checks the server's specials when the user refreshes it. */
    private PresentScreen openPresents() {
        CurrentBooks library = start(CurrentBooks.class, null);
        waitFor("the library", () -> find(library.getWindow().getDecorView(), app.getString(R.string.refresh)) != null);
        tap(find(library, app.getString(R.string.refresh)));
        // Other screens the refresh starts are skipped; only the PresentScreen intent is created
        // as an activity.
        while (true) {
            Intent next = awaitNextIntent();
            if (PresentScreen.class.getName().equals(next.getComponent().getClassName())) {
                return start(PresentScreen.class, next);
            }
        }
    }

    private Intent awaitNextIntent() {
        // Peeking first means that getNextStartedActivity pops only once an intent exists; popping
        // it lets the next call see the following one.
        waitFor("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The dots the indicator draws, in order, by paint style (the current page's is filled). */
    private static List<Paint.Style> drawnDots(View indicator) {
        final List<Paint.Style> dots = new ArrayList<Paint.Style>();
        // The anonymous Canvas records only the paint style of each drawCircle call; any other
        // draw call goes to the base Canvas.
        indicator.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.add(paint.getStyle());
            }
        });
        return dots;
    }
}
