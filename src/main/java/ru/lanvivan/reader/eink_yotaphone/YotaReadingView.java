/*
 * Back-screen reading layout that hosts a YotaRenderView together with a chapter title, a page
 * counter and a book progress bar. It registers itself as the render view's callback, and each
 * position change refreshes those indicators and keeps the document's finished flag in line with
 * whether the book end is reached. Nothing is shown until initRenderView is called with the
 * surface size. That call loads the last opened document, reuses or creates a book depot, and
 * opens the book. Footnote, book-end and tap callbacks do nothing here; taps are always reported
 * as not handled.
 */
package ru.lanvivan.reader.eink_yotaphone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.lanvivan.lib.render.FootnoteRect;
import ru.lanvivan.lib.render.IBookDepot;
import ru.lanvivan.lib.render.IFontFactory;
import ru.lanvivan.lib.render.Position;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.BMFonts;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.BookDocument;
import ru.lanvivan.reader.data.Chapter;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.ItemInfo;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.screens.ReadingScreen;
import ru.lanvivan.reader.views.RenderView;

public class YotaReadingView
        extends RelativeLayout
        implements RenderView.Callback {
    private YotaRenderView renderView;

    public YotaReadingView(Context context) {
        super(context);
        initViews(context);
    }

    public YotaReadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this layout as root makes the layout's children its own, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.yota_reading_view, this);

        // The cast requires the layout's render_view element to be a YotaRenderView.
        renderView = (YotaRenderView) findViewById(R.id.render_view);
        renderView.setCallback(this);

        updatePositionIndicatorColors();
        updatePositionIndicatorFont();
    }

    // *** Position indicator

    private void updatePositionIndicatorColors() {
        // Colors are fixed black on white, the same pair YotaBitmapRenderer uses for page text and
        // background.
        int textColor = Color.BLACK;
        int backgroundColor = Color.WHITE;

        View bookPage = this.findViewById(R.id.book_page);
        TextView chapterTextView = (TextView) findViewById(R.id.chapter_name);
        TextView pageTextView = (TextView) findViewById(R.id.page_number);

        bookPage.setBackgroundColor(backgroundColor);
        chapterTextView.setTextColor(textColor);
        pageTextView.setTextColor(textColor);
    }

    private void updatePositionIndicatorFont() {
        final BMFonts bmFonts = LanvivanApp.getDefault().getFonts();
        IFontFactory ff = bmFonts.getPositionIndicatorFont();
        Typeface typeface = ff.getTypeface(false, false);

        TextView chapterTextView = (TextView) findViewById(R.id.chapter_name);
        TextView pageTextView = (TextView) findViewById(R.id.page_number);

        chapterTextView.setTypeface(typeface);
        pageTextView.setTypeface(typeface);
    }

    private void updatePositionIndicator() {
        // chapter title
        TextView chapterTextView = (TextView) findViewById(R.id.chapter_name);
        chapterTextView.setText(getCurrentChapterTitle());
        // page number
        TextView pageTextView = (TextView) findViewById(R.id.page_number);
        pageTextView.setText(getCurrentChapterPosition());
        pageTextView.requestLayout();
        // book progress
        ProgressBar progress = (ProgressBar) findViewById(R.id.book_progress);
        // Progress is asked for on the bar's own scale, so a bar with max 1000 gets a value from 0
        // to 1000.
        progress.setProgress(getBookProgress(progress.getMax()));
    }

    /**
     * Falls back from the chapter title to the book title, then to an empty string. The asserts
     * fire only with assertions enabled, so the null checks decide the result otherwise.
     */
    private String getCurrentChapterTitle() {
        String title;
        final Chapter chapter = renderView.getCurrentChapter();
        if (chapter != null && chapter.title != null) {
            title = chapter.title;
        } else {
            final Document document = renderView.getCurrentDocument();
            assert (document != null);
            if (document == null) {
                title = "";
            } else {
                final BookDocument bookDocument = document.getBookDoc();
                assert (bookDocument != null);
                if (bookDocument == null) {
                    title = "";
                } else {
                    assert (bookDocument.title != null);
                    title = (bookDocument.title == null) ? "" : bookDocument.title;
                }
            }
        }
        return title;
    }

    private String getCurrentChapterPosition() {
        String s;
        final int pages = renderView.getCurrentItemPages();
        // With no page count the counter is left blank rather than formatted.
        if (pages == 0) {
            s = "";
        } else {
            final int page = renderView.getCurrentItemPage();
            String format = getContext().getString(R.string.chapter_position);
            // Pages are zero-based inside the view, so page 0 of 12 is passed to the format as 1
            // and 12.
            s = String.format(format, page + 1, pages);
        }
        return s;
    }

    private int getBookProgress(int maxValue) {
        int bookProgress;
        try {
            bookProgress = renderView.getBookProgress(maxValue);
        } catch (ReportableException e) {
            e.printStackTrace();
            // A failed progress lookup is logged and the bar shows 0.
            bookProgress = 0;
        }
        return bookProgress;
    }

    @Override
    public void onPositionChanged() {
        // updateLC runs only when the flush sent nothing. Readings for the new position are
        // collected after that.
        final boolean sent = renderView.flushPendingReadings();
        if (!sent) renderView.updateLC();
        renderView.collectCurrentReadings();
        updatePositionIndicator();
        final Document document = renderView.getCurrentDocument();
        assert (document != null);
        if (document != null) {
            // The read flag is written only when it differs from the current state, so repeated
            // moves on either side of the end leave it untouched.
            if (renderView.isBookEnd()) {
                if (!document.isFinished()) document.markAsRead(true);
            } else {
                if (document.isFinished()) document.markAsRead(false);
            }
            renderView.invalidate();
        }
    }

    @Override
    public void onFootnote(FootnoteRect fr) {

    }

    @Override
    public boolean onTap(int absX, int absY) {
        return false;
    }

    @Override
    public void onResIdError(ReportableException ex) {
        ex.printStackTrace();
    }

    @Override
    public void onBookEnd() {

    }

    @Override
    public int getVisibleTop() {
        // The visible area runs from the top of this layout down to the render view's bottom edge.
        return 0;
    }

    @Override
    public int getVisibleBottom() {
        return renderView.getBottom();
    }

    /**
     * Static and shared by every instance; when set, initRenderView uses it instead of creating a
     * new depot.
     */
    public static IBookDepot currentBookDepot;
    private IBookDepot bookDepot;

    public void initRenderView(int width, int height, boolean isDemo) {
        final String docUuid = Settings.getLastDocUuid();
        final Document document = LanvivanApp.getDefault().getDocument(docUuid, isDemo);
        if (document != null) {
            final ItemInfo[] itemInfos;
            try {
                itemInfos = document.getItemInfos();
            } catch (ReportableException e) {
                e.printStackTrace();
                return;
            }
            assert (itemInfos != null);
            // A document with no items is left unopened and nothing is reported.
            if (itemInfos == null || itemInfos.length == 0) {
                return;
            }
            Position position = ReadingScreen.getDocumentPosition(document);
            assert (position != null);
            if (position != null) {
                // position.item indexes straight into itemInfos, so it must lie within the array.
                final ItemInfo itemInfoToJump = itemInfos[position.item];
                if (itemInfoToJump != null) {
                    try {
                        LanvivanApp.getRegistry().checkItemRights(document, itemInfoToJump);
                    } catch (ReportableException ex) {
                        // A failed rights check is only logged; opening continues.
                        ex.printStackTrace();
                    }
                }
                try {
                    if (currentBookDepot == null)
                        bookDepot = ReadingScreen.createBookDepot(document);
                    else
                        bookDepot = currentBookDepot;
                } catch (ReportableException e) {
                    e.printStackTrace();
                    return;
                }

                // The surface size is set before the book is opened, so the first page is laid out
                // for the given width and height.
                bookDepot.setSurfaceSize(width, height);

                openCurrentBook(isDemo);
            }
        }
    }

    /**
     * Opens at the position saved in Settings, not the one read in initRenderView. It creates a
     * depot only when none is set, and stops without a message if that fails.
     */
    private void openCurrentBook(boolean isDemo) {
        final String uuid = Settings.getLastDocUuid();
        final Position position = Settings.getLastBookPosition();
        final Document document = LanvivanApp.getDefault().getDocument(uuid, isDemo);
        assert (document != null);
        assert (position != null);
        if (document != null && position != null) {
            if (bookDepot == null) {
                try {
                    bookDepot = ReadingScreen.createBookDepot(document);
                } catch (ReportableException ex) {
                    return;
                }
            }
            renderView.openBook(document, bookDepot, position);
        }
    }

    public void flipPage(boolean forward, boolean showFootnotesOnLcd) throws ReportableException {
        renderView.flipPage(forward, showFootnotesOnLcd);
    }

    public String getCurrentDocUuid() {
        // Returns an empty string when no document is open.
        String result = "";
        if (renderView != null) {
            final Document doc = renderView.getCurrentDocument();
            if (doc != null)
                result = doc.uuid;
        }
        return result;
    }

    /**
     * The service calls this when it drops the view; the view's loading redraws end with it.
     */
    public void removeSettingsListener() {
        renderView.removeSettingsListener();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(renderView.drawingFinishedReceiver);
    }

    public void jumpToChapter(Chapter chapter) {
        if (renderView != null) {
            renderView.jumpToChapter(chapter);
        }
    }
}
