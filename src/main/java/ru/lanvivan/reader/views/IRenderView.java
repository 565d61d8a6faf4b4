/*
 * Declares the render view's contract: size, paging mode, page flipping and scrolling, tap
 * handling, redraw, and an onResIdError callback taking a ReportableException.
 */
package ru.lanvivan.reader.views;

import ru.lanvivan.lib.util.ReportableException;

interface IRenderView {
    boolean isPaged();

    int getHeight();

    int getWidth();

    boolean canFlip(boolean forward) throws ReportableException;

    boolean isTouchEnabled();

    boolean onTap(int x, int y);

    void flipPage(boolean forward) throws ReportableException;

    void scrollByDelta(int px);

    void invalidateView();

    void onResIdError(ReportableException e);
}
