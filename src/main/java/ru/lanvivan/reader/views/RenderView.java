/*
 * Hosts an open book on screen: it keeps three page slots (previous, current, next), each paired
 * with its own renderer, and draws them shifted by the touch handler's horizontal drag. openBook
 * stores a deferred task that runs on the first size change (or right away through
 * openBookImmediately); it builds item and chapter lookup maps, pushes every text setting into the
 * book depot and renders the first page. Flips rotate the page slots and render the next neighbour
 * in the direction of travel. Setting changes reach the depot through the settings listener.
 * Reading progress is snapshotted by collectCurrentReadings and reported later by
 * flushPendingReadings.
 */
package ru.lanvivan.reader.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lanvivan.lib.render.FootnoteRect;
import ru.lanvivan.lib.render.IBookDepot;
import ru.lanvivan.lib.render.IBookPageGetter;
import ru.lanvivan.lib.render.IFontFactory;
import ru.lanvivan.lib.render.ItemChunk;
import ru.lanvivan.lib.render.LockedPage;
import ru.lanvivan.lib.render.Position;
import ru.lanvivan.lib.render.RenderException;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.BMFonts;
import ru.lanvivan.reader.BitmapRenderer;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.PictureRenderer;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.RenderedPage;
import ru.lanvivan.reader.Renderer;
import ru.lanvivan.reader.data.Chapter;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.ItemInfo;
import ru.lanvivan.reader.data.Reading;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.general.Tools;
import ru.lanvivan.reader.screens.GetDocsToDownloadTask;
import ru.lanvivan.reader.screens.ReadingScreen;
import ru.lanvivan.reader.texthighlight.MarkerConverter;

public class RenderView extends View implements Settings.SettingsListener, IRenderView {
    private static final String TAG = "RenderView";
    /**
     * Minimum time in milliseconds a page must stay on screen before flushPendingReadings reports
     * it as read.
     */
    private static final int MS_PAGE_READING_PERIOD = 3000;

    /**
     * Deferred open-book work. It is set by openBook and run once by performInitTask, which clears
     * it before running.
     */
    private Task initTask = null;

    private Progressor parentProgressor = null;
    private Document document = null;
    private IBookDepot depot = null;

    protected Renderer currentPageRenderer;
    protected Renderer prevPageRenderer;
    protected Renderer nextPageRenderer;

    private RenderedPage prevPage = null;
    protected RenderedPage currentPage = null;
    private RenderedPage nextPage = null;

    /**
     * Scroll offset accumulated against the current page's position. It is reset to 0 when a new
     * current page loads, or when its lock fails.
     */
    private int scrollDeltaY = 0;

    /**
     * Maps an item uuid to its index in the document's item array. It is built in
     * postponedOpenBook and must exist before buildChapterMaps runs.
     */
    private Map<String, Integer> mapItemId2index = null;
    private Map<String, Chapter> mapChapterId2Chapter = null;
    /**
     * For each item index, the first chapter without a fragment found in that item. The chapter
     * lookups fall back on it.
     */
    private Map<Integer, Chapter> mapItemIndex2Chapter = null;

    private RenderViewOnTouchListener touchHandler = null;

    /**
     * Snapshot of the chunks visible on screen, taken by collectCurrentReadings and consumed by
     * flushPendingReadings. It is null when nothing is pending.
     */
    private PendingReadings pendingReadings = null;

    private Callback callback = null;

    /**
     * When set, forcePaginated decides isPaged instead of the read-mode setting.
     */
    private boolean overridePaginationMode = false;
    private boolean forcePaginated = false;

    /**
     * Counts flips while the book is outside the user's library. The third flip triggers the
     * add-to-library flow.
     */
    private int flipPageCount = 0;
    private boolean currentBookIsNOTInLibrary = true;


    /**
     * Host hooks. getVisibleTop and getVisibleBottom set the scroll distance for one flip in
     * scroll mode.
     */
    public interface Callback {
        void onPositionChanged();
        void onBookEnd();
        void onFootnote(FootnoteRect footnoteRect);
        boolean onTap(int x, int y);
        void onResIdError(ReportableException error);
        int getVisibleTop();
        int getVisibleBottom();
    }


    public RenderView(Context context) {
        super(context);
        init();
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        touchHandler = new RenderViewOnTouchListener(getContext(), this);
        initRenderers();
    }

    /**
     * One renderer per page slot, so the current page and a neighbour can be drawn together during
     * a drag. From API 11 on, bitmap renderers are used; on older versions, picture renderers.
     */
    protected void initRenderers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            currentPageRenderer = new BitmapRenderer(getContext());
            prevPageRenderer = new BitmapRenderer(getContext());
            nextPageRenderer = new BitmapRenderer(getContext());
        }
        else
        {
            currentPageRenderer = new PictureRenderer(getContext());
            prevPageRenderer = new PictureRenderer(getContext());
            nextPageRenderer = new PictureRenderer(getContext());
        }
    }

    public void setProgressor(Progressor progressor) {
        parentProgressor = progressor;
    }

    /**
     * Registering on attach and removing on detach keeps the settings listener set from holding a
     * view that is no longer shown.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        addSettingsListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeSettingsListener();

        super.onDetachedFromWindow();
    }

    /**
     * The keys registered here are exactly those handled in onSettingChanged. A new key needs an
     * entry in both places.
     */
    protected void addSettingsListener() {
        Settings.addListener("typeface", this);
        Settings.addListener("FONT_SIZE", this);
        Settings.addListener("textBrightness", this);
        Settings.addListener("nightMode", this);
        Settings.addListener("readMode", this);
        Settings.addListener("fitTextToPageWidth", this);
        Settings.addListener("textHyphenation", this);
    }

    public void removeSettingsListener() {
        Settings.removeListener(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setEnabled(true);
        setClickable(true);

        touchHandler = new RenderViewOnTouchListener(getContext(), this);
        setOnTouchListener(touchHandler);
    }

    /**
     * Only stores the override. The depot is not told, so the layout changes only once
     * updatePaginationMode or a reload queries isPaged.
     */
    public void setPaginationMode(boolean bOverride, boolean bForce) {
        overridePaginationMode = bOverride;
        forcePaginated = bForce;
    }

    /**
     * Notifies the host, discards the current renderer's cached image so the new page is redrawn,
     * and schedules a redraw from any thread.
     */
    private void onTextPositionChanged() {
        if (null != callback)
        {
            callback.onPositionChanged();
        }

        assert null != currentPage;        
        if (null != currentPage)
        {
            currentPageRenderer.invalidate();
        }

        postInvalidate();
    }

    /**
     * Loads a fresh page from the getter. The current page and its neighbours are replaced only
     * when loading succeeds, so a failed load leaves the old page on screen. In paged mode both
     * neighbours are then rendered at once, so a flip can swap them in without waiting. A
     * RenderException from the depot means there is no neighbour; that slot simply stays null.
     */
    private void updateCurrentPage(IBookPageGetter newCurrentPageGetter) {
        final RenderedPage curPage = new RenderedPage(newCurrentPageGetter);
        final boolean bLockFailed = !curPage.updatePage(new RenderedPage.LoadHandler() {
            @Override
            public void onPageLoaded(RenderedPage fromPage, boolean successful, ReportableException error) {
                // A load error is passed to the host even when successful is true, because the two
                // are checked separately.
                if (null != error && null != callback)
                    callback.onResIdError(error);

                if (successful)
                {
                    currentPage = curPage;
                    prevPage = null;
                    nextPage = null;

                    assert null != fromPage;

                    // The new page's own position is now the base for scrolling, so the offset
                    // accumulated against the old page must be dropped.
                    scrollDeltaY = 0;

                    onTextPositionChanged();

                    // load adjacent pages
                    if (isPaged())
                    {
                        LockedPage currentLockedPage = fromPage.getLockedPage();
                        assert null != currentLockedPage;
                        if (null != currentLockedPage)
                        {
                            Position position = currentLockedPage.getPosition();

                            try {
                                // load prev page
                                renderPrevPage(depot.getPrevPage(position));
                            } catch (RenderException e) {
                                // fail, no prev page is ok
                            }

                            try {
                                // load next page
                                renderNextPage(depot.getNextPage(position));
                            } catch (RenderException e) {
                                // fail, no next page is ok
                            }

                            RenderView.this.onPageLoaded();
                        }
                    }
                }
            }
        }, parentProgressor);

        // If updatePage reports a failed lock, the fling is stopped and the accumulated offset is
        // dropped, so the next scroll does not jump by a stale amount.
        if (bLockFailed)
        {
            touchHandler.stopScrolling();

            scrollDeltaY = 0;
        }
    }

    /**
     * Neighbour pages load with no handler and no progressor; their state is checked later by
     * canFlip and flipPageWithoutBroadcast.
     */
    private void renderPrevPage(IBookPageGetter prevPageGetter) {
        prevPage = new RenderedPage(prevPageGetter);
        prevPage.updatePage(null, null);
    }

    private void renderNextPage(IBookPageGetter nextPageGetter) {
        nextPage = new RenderedPage(nextPageGetter);
        nextPage.updatePage(null, null);
    }

    private void updateCurrentPage(Position pos) {
        assert null != depot;
        if (null != depot)
        {
            // render from position
            updateCurrentPage(depot.getCurrentPage(pos));
        }
    }

    /**
     * Opening a book is deferred until the view has a real size. The pending init task therefore
     * runs here, before the new size is handed to the depot.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        performInitTask();

        if (null != depot)
        {
            depot.setSurfaceSize(w, h);
            postInvalidate();
        }
    }

    /**
     * The field is cleared before perform so that a nested call, or a later size change, cannot
     * run the same open twice.
     */
    private void performInitTask() {
        if (null != initTask)
        {
            Task delayedInitTask = initTask;
            initTask = null;
            delayedInitTask.perform(null);
        }
    }

    /**
     * Nothing is drawn until a depot exists, meaning no book has been opened yet.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(depot!=null) {
            touchHandler.relinquishControl();

            final int w = getWidth();
            final int h = getHeight();
            int deltaX = touchHandler.getXShift();

            // The typeface passed to the renderers is taken from the current setting; the meaning
            // of the two boolean flags is defined by the font factory.
            Typeface typeface = getBookFont().getTypeface(true, false);
            float textSize = getScaledTextSize();

            // A page is stamped with the depot's draw-context timestamp when it renders. A nonzero
            // stamp that differs from the depot's means a setting changed after rendering, so the
            // page is rebuilt at the same position.
            if(null != currentPage) {
                final int ts = currentPage.getDCTimestamp();
                if(0 != ts && ts != depot.getDCTimestamp()) {
                    Position pos = getCurrentPagePosition();

                    if(null != pos) {
                        currentPageRenderer.invalidate();

                        updateCurrentPage(getCurrentPagePosition());
                    }
                }
            }

            MarkerConverter.refreshMarkers();

            // deltaX is the horizontal drag offset. For example, with w = 1080 and deltaX = 300,
            // the current page is drawn at 300 and the previous page at -780, so their edges meet.
            // A negative deltaX brings in the next page from the right in the same way.
            currentPageRenderer.draw(canvas, currentPage, w, h, deltaX, textSize, typeface);

            if(deltaX > 0) {
                prevPageRenderer.draw(canvas, prevPage, w, h, deltaX - w, textSize, typeface);
            } else if(deltaX < 0) {
                nextPageRenderer.draw(canvas, nextPage, w, h, deltaX + w, textSize, typeface);
            }
        }
    }

    /**
     * Brightness and night mode share one branch because both only require redrawing cached pages.
     * The other keys are first pushed into the depot.
     */
    @Override
    public void onSettingChanged(String strKey) {
        if("typeface".equals(strKey)) {
            updateTypeFace();

        } else if("FONT_SIZE".equals(strKey)) {
            updateTextSize();

        } else if("textBrightness".equals(strKey) || "nightMode".equals(strKey)) {
            updateTextColor();

        } else if("readMode".equals(strKey)) {
            updatePaginationMode();

        } else if("fitTextToPageWidth".equals(strKey)) {
            updateFitToWidth();

        } else if ("textHyphenation".equals(strKey)) {
            updateHyphenation();
        }
    }

    private IFontFactory getBookFont() {
        BMFonts fonts = LanvivanApp.getDefault().getFonts();
        return fonts.get(Settings.getTypefaceIndex());
    }

    /**
     * These update methods dereference depot directly, so they are safe to call only after
     * postponedOpenBook has assigned it.
     */
    private void updateTypeFace() {
        depot.setFont(getBookFont());
        postInvalidate();
    }

    /**
     * Converts the font-size setting from sp to pixels using the scaled density. For example, 16
     * sp at a scaled density of 2.0 gives 32 px.
     */
    public float getScaledTextSize() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Settings.getFontSize(), getDisplayMetrics());
    }

    /**
     * Falls back to system resources when the view has no context, so the unit conversions still
     * get display metrics.
     */
    protected DisplayMetrics getDisplayMetrics()
    {
        Context c = getContext();
        Resources r = (null != c) ? c.getResources() : Resources.getSystem();
        return r.getDisplayMetrics();
    }

    private float getPxInterlineSpace() {
        return TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_SP, Settings.getInterlineSpace(), getDisplayMetrics());

    }

    /**
     * Text size, interline space and both margins all depend on the font-size setting's units, so
     * they are pushed to the depot together.
     */
    private void updateTextSize() {
        depot.setTextSize(getScaledTextSize());
        depot.setInterlineSpace(getPxInterlineSpace());
        depot.setTextHMargin((int) getPxTextHMargin());
        depot.setTextVMargin((int) getPxTextVMargin());

        postInvalidate();
    }

    /**
     * Only the renderers' cached images are discarded; the depot is not called, so the page layout
     * is kept and only the drawing is redone.
     */
    private void updateTextColor() {
        if (null != currentPage) {
            currentPageRenderer.invalidate();
        }
        if (null != prevPage) {
            prevPageRenderer.invalidate();
        }
        if (null != nextPage) {
            nextPageRenderer.invalidate();
        }
        postInvalidate();
    }

    private void updatePaginationMode() {
        depot.setPaginated(isPaged());
        postInvalidate();
    }

    private void updateFitToWidth() {
        depot.setFitToWidth(Settings.getFitTextToPageWidth());
        postInvalidate();
    }

    private void updateHyphenation() {
        depot.setHyphenated(Settings.getTextHyphenation());
        postInvalidate();
    }

    public void updateHyphenated() {
        depot.setHyphenated(Settings.getTextHyphenation());
        postInvalidate();
    }

    private void updateSurfaceSize() {
        depot.setSurfaceSize(getWidth(), getHeight());
        postInvalidate();
    }

    /**
     * Touch is enabled only when a book is open and the current page holds a locked page, that is,
     * when it has finished loading.
     */
    @Override
    public boolean isTouchEnabled() {
        boolean bTouchEnabled = false;

        if(null != depot) {
            assert null != currentPage;
            if(null != currentPage) {
                LockedPage lockedPage = currentPage.getLockedPage();
                if(null != lockedPage) {
                    bTouchEnabled = true;
                }
            }
        }
        return bTouchEnabled;
    }

    @Override
    public boolean isPaged() {
        if (overridePaginationMode) {
            return forcePaginated;
        }

        // read mode 1 is the paged mode
        return Settings.READ_MODE_PAGE == Settings.getReadMode();
    }

    @Override
    public void invalidateView() {
        postInvalidate();
    }

    /**
     * Each call adds to scrollDeltaY and asks the depot for the page at that total offset from the
     * unchanged base position. Several scroll steps made before the new page loads therefore add
     * up instead of overwriting each other.
     */
    @Override
    public void scrollByDelta(int deltaY) {
        Position oldPos = getCurrentPagePosition();
        if (null != oldPos) {
            assert null != oldPos;
            scrollDeltaY += deltaY;
            updateCurrentPage(depot.getScrolledPage(oldPos, scrollDeltaY));
        }
    }

    /**
     * A stored load error on the target page is rethrown instead of returning false, so the caller
     * can report it. If the target slot is empty, the flip is not possible.
     */
    @Override
    public boolean canFlip(boolean flipToNext) throws ReportableException {
        RenderedPage newCurrentPage = flipToNext ? nextPage : prevPage;
        if (null != newCurrentPage) {
            final ReportableException error = newCurrentPage.getException();
            if (null != error) {
                throw error;
            } else {
                return !newCurrentPage.isInvalid();
            }
        } else {
            return false;
        }
    }

    /**
     * After flipping, the direction and document uuid are sent as a local broadcast. When no
     * document is open, the uuid extra is null.
     */
    @Override
    public void flipPage(boolean flipToNext) throws ReportableException {
        flipPageWithoutBroadcast(flipToNext);

        String docUuid = null;
        final Document doc = getCurrentDocument();
        if (doc != null) {
            docUuid = doc.uuid;
        }

        if (flipToNext) {
            Intent intent = new Intent("ru.lanvivan.reader.services.BackScreenService.flipPageToNext");
            intent.putExtra("ru.lanvivan.reader.services.BackScreenService.EXTRA_DOC_UUID", docUuid);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("ru.lanvivan.reader.services.BackScreenService.flipPageToPrevious");
            intent.putExtra("ru.lanvivan.reader.services.BackScreenService.EXTRA_DOC_UUID", docUuid);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * While the book is outside the library, the third flip (flipPageCount reaching 3) adds it to
     * the library when the host is a ReadingScreen. This hides the add button, syncs in the
     * background and then starts the download task. The flag is then cleared, so this happens
     * once. With any other host the counter keeps rising but nothing is triggered.
     */
    public void flipPageWithoutBroadcast(boolean flipToNext) throws ReportableException {
        if (currentBookIsNOTInLibrary) {
            flipPageCount++;
            if (flipPageCount >= 3 && getContext() instanceof ReadingScreen) {
                ((ReadingScreen) getContext()).onAddToLibraryClick();

                View addToLibraryButton = ((ReadingScreen) getContext()).findViewById(R.id.menu_add_to_library);
                if (addToLibraryButton != null) {
                    addToLibraryButton.setVisibility(View.INVISIBLE);
                }

                new Task() {
                    @Override
                    public boolean perform(Progressor progressor) {
                        LanvivanApp.getDefault().sync();
                        return false;
                    }

                    @Override
                    protected void onFinish(boolean succeed) {
                        super.onFinish(succeed);

                        new GetDocsToDownloadTask().launch();
                    }
                }.launch();

                currentBookIsNOTInLibrary = false;
            }
        }

        final Position oldPos = getCurrentPagePosition();
        if (null != oldPos) {
            assert null != depot;
            if (null != depot) {
                // flip page or scroll
                if (!isPaged()) {
                    // In scroll mode one flip moves by the visible band height reported by the
                    // host, or by the full view height when there is no host. The sign is negated
                    // for a backward flip.
                    int scrollDelta = getHeight();
                    if (callback != null) {
                        int top = callback.getVisibleTop();
                        int bottom = callback.getVisibleBottom();
                        scrollDelta = bottom - top;
                    }
                    if (!flipToNext) {
                        scrollDelta = -scrollDelta;
                    }
                    scrollByDelta(scrollDelta);
                } else {
                    // In paged mode a flip rotates the slots: going forward, current becomes
                    // previous, next becomes current, and the next slot is emptied with its
                    // renderer's cache discarded. The new current page is then reloaded, and its
                    // handler renders only the neighbour in the direction of travel. The neighbour
                    // behind is already the old current page.
                    RenderedPage newCurrentPage = flipToNext ? nextPage : prevPage;
                    if (null != newCurrentPage) {
                        final ReportableException error = newCurrentPage.getException();
                        if (null != error) {
                            throw error;
                        } else {
                            if (!newCurrentPage.isInvalid()) {
                                if (flipToNext) {
                                    prevPage = currentPage;
                                    currentPage = newCurrentPage;
                                    nextPage = null;
                                    nextPageRenderer.invalidate();
                                } else {
                                    nextPage = currentPage;
                                    currentPage = newCurrentPage;
                                    prevPage = null;
                                    prevPageRenderer.invalidate();
                                }

                                currentPage.updatePage(new RenderedPage.LoadHandler() {
                                    @Override
                                    public void onPageLoaded(RenderedPage fromPage, boolean successful, ReportableException error) {
                                        LockedPage currentLockedPage = fromPage.getLockedPage();
                                        assert null != currentLockedPage;
                                        if (null != currentLockedPage) {
                                            Position position = currentLockedPage.getPosition();

                                            try {
                                                // load adjacent page at which we are heading
                                                if (flipToNext) {
                                                    renderNextPage(depot.getNextPage(position));
                                                } else {
                                                    renderPrevPage(depot.getPrevPage(position));
                                                }
                                            } catch (RenderException e) {
                                                // fail, no page is ok
                                            }

                                            onTextPositionChanged();
                                        }
                                    }
                                }, null);

                                // The position is announced at once for the swapped-in page, and
                                // again from the load handler after the neighbour has been
                                // rendered.
                                onTextPositionChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A tap on a footnote with text goes to the host as a footnote. Otherwise the host's onTap
     * decides. The result is false when no page is loaded or no host is set.
     */
    @Override
    public boolean onTap(int x, int y) {
        boolean bTapProcessed = false;
        if(null != currentPage) {
            FootnoteRect footnote = currentPage.getFootnoteRect(x, y);
            if(null != footnote && null != footnote.text && null != callback) {
                callback.onFootnote(footnote);
                bTapProcessed = true;
            } else if(null != callback && callback.onTap(x, y)) {
                bTapProcessed = true;
            }
        }
        return bTapProcessed;
    }

    @Override
    public void onResIdError(ReportableException error) {
        if (null != callback)
        {
            callback.onResIdError(error);
        }
    }

    /**
     * Returns -1 for a null or unknown uuid, and also before any book has been opened.
     */
    public int itemId2index(String itemId) {
        int iRet = -1;
        assert null != mapItemId2index;
        if(null != mapItemId2index && null != itemId) {
            Integer val = mapItemId2index.get(itemId);
            if(null != val) {
                iRet = val.intValue();
            }
        }
        return iRet;
    }


    /**
     * Chapters are keyed by uuid. Only chapters without a fragment enter the per-item map, and the
     * first one found per item is kept. Chapter uuids are expected to be unique.
     */
    private void buildChapterMaps() throws ReportableException {
        // first clear any previous state
        mapChapterId2Chapter = null;
        mapItemIndex2Chapter = null;
        // build hierarchical maps
        assert null != document;
        if (null != document)
        {
            mapChapterId2Chapter = new HashMap<String, Chapter>();
            mapItemIndex2Chapter = new HashMap<Integer, Chapter>();
            Tools.enumChapters(document, new Tools.ChapterHandler() {
                @Override
                public void onChapter(Chapter chapter) {
                    assert null != chapter.uuid;
                    assert null == mapChapterId2Chapter.get(chapter.uuid);
                    mapChapterId2Chapter.put(chapter.uuid, chapter);

                    // Do not override first LC in an item.
                    if (chapter.fragment == null) {
                        Integer key = mapItemId2index.get(chapter.itemUuid);
                        if (mapItemIndex2Chapter.get(key) == null) {
                            mapItemIndex2Chapter.put(key, chapter);
                        }
                    }

                }
            });
        }
    }

    /**
     * Only stores the work. It runs on the next size change, or at once through
     * openBookImmediately. A ReportableException turns into a false result from the task; nothing
     * else reports it.
     */
    public void openBook(final Document newDocument, final IBookDepot bookDepot, final Position position) {
        initTask = new Task() {
            @Override
            public boolean perform(Progressor progressor) {
                boolean bSucceeded = true;
                try {
                    postponedOpenBook(newDocument, bookDepot, position);
                } catch (ReportableException e) {
                    // couldn't open book!..
                    bSucceeded = false;
                }
                return bSucceeded;
            }
        };
    }


    public void openBookImmediately(final Document newDocument, final IBookDepot bookDepot, final Position position) {
        openBook(newDocument, bookDepot, position);
        performInitTask();
    }

    /**
     * Order matters here: document and depot are assigned first because every update method uses
     * depot, and the item-index map must exist before buildChapterMaps reads it. All settings are
     * pushed into the depot before the first page is rendered, so that page is laid out with them.
     */
    protected void postponedOpenBook(Document newDocument, IBookDepot bookDepot, Position position) throws ReportableException {
        document = newDocument;
        depot = bookDepot;

        if(null != document) {
            ItemInfo[] itemInfos = document.getItemInfos();
            mapItemId2index = new HashMap<String, Integer>();
            for (int i = 0; i < itemInfos.length; ++i) {
                final ItemInfo item = itemInfos[i];
                assert null != item;
                if (null != item) {
                    assert null != item.uuid;
                    if (null != item.uuid) {
                        mapItemId2index.put(item.uuid, i);
                    }
                }
            }
        }

        // create LC maps for lookups
        buildChapterMaps();

        BMFonts fonts = LanvivanApp.getDefault().getFonts();
        bookDepot.setMonospaceFont(fonts.getMonospaceFont());

        updateTypeFace();
        updateTextSize();
        updateTextColor();
        updatePaginationMode();

        updateFitToWidth();
        updateHyphenation();
        updateSurfaceSize();

        bookDepot.setTextHMargin((int) getPxTextHMargin());
        bookDepot.setTextVMargin((int) getPxTextVMargin());

        // A null position opens the book at a default-constructed Position.
        if(position == null) {
            position = new Position();
        }

        updateCurrentPage(position);
        postInvalidate();

        // The library flag is read after rendering starts, from the hosting screen only. Other
        // hosts keep the previous value.
        if (getContext() instanceof ReadingScreen) {
            currentBookIsNOTInLibrary = ((ReadingScreen) getContext()).bookIsNOTInUserLibrary();
        }
    }

    /**
     * Margin settings are in dp and converted to pixels; the callers cast the result to int, which
     * truncates any fraction.
     */
    private float getPxTextHMargin() {
        return TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, Settings.getMarginsLeftRight(), getDisplayMetrics());
    }

    private float getPxTextVMargin() {
        return TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, Settings.getMarginsTopBottom(), getDisplayMetrics());
    }

    public Document getCurrentDocument() {
        return document;
    }

    /**
     * Returns null until the current page has a locked page, so callers treat a page that is still
     * loading as having no position.
     */
    private Position getCurrentPagePosition() {
        Position pos = null;
        assert null != currentPage;
        if(null != currentPage) {
            LockedPage lockedPage = currentPage.getLockedPage();
            if(null != lockedPage) {
                pos = lockedPage.getPosition();
            }
        }
        return pos;
    }

    /**
     * Resolves the chapter id reported by the page. If that fails, it walks backwards through item
     * indices to the nearest item with a chapter start. For example, at item 5 with chapter starts
     * at items 1 and 3, it checks 5 and 4, then returns the chapter at 3.
     */
    public Chapter getCurrentChapter() {
        Chapter chapter = null;
        assert null != document;
        if(null == document) {

        } else {
            assert null != currentPage;
            if(null == currentPage) {

            } else {
                LockedPage lockedPage = currentPage.getLockedPage();
                if(null == lockedPage) {
                } else {
                    String chapterId = lockedPage.getCurrentChapterId();
                    assert null != mapChapterId2Chapter;
                    if (null == mapChapterId2Chapter) {
                    }
                    else
                    {
                        chapter = mapChapterId2Chapter.get(chapterId);
                        if(null == chapter)
                        {
                            assert null != mapItemIndex2Chapter;

                            Position pos = getCurrentPagePosition();
                            if(null == pos)
                            {
                            }
                            else
                            {
                                // search backwards for the nearest item with a chapter
                                for(int i = pos.item; null == chapter && -1 < i; --i)
                                {
                                    chapter = mapItemIndex2Chapter.get(i);
                                }
                            }
                        }
                    }
                }
            }
        }
        return chapter;
    }
    /**
     * Same as getCurrentChapter, except that the fallback uses only the chapter starting in the
     * current item, with no backward search. It can therefore return null inside an item with no
     * chapter start.
     */
    public Chapter getCurrentChapterWithoutSearch() {
        Chapter chapter = null;
        assert null != document;
        if(null == document) {

        } else {
            assert null != currentPage;
            if(null == currentPage) {

            } else {
                LockedPage lockedPage = currentPage.getLockedPage();
                if(null == lockedPage) {
                } else {
                    String chapterId = lockedPage.getCurrentChapterId();
                    assert null != mapChapterId2Chapter;
                    if (null == mapChapterId2Chapter) {
                    }
                    else
                    {
                        chapter = mapChapterId2Chapter.get(chapterId);
                        if(null == chapter)
                        {
                            assert null != mapItemIndex2Chapter;

                            Position pos = getCurrentPagePosition();
                            if(null == pos)
                            {
                            }
                            else
                            {
                                chapter = mapItemIndex2Chapter.get(pos.item);
                            }
                        }
                    }
                }
            }
        }
        return chapter;
    }

    /**
     * A chapter without a fragment opens at the start of its item (position 0.0). A chapter with a
     * fragment is located by its label inside the item. If the item uuid is unknown, nothing
     * happens.
     */
    public void jumpToChapter(Chapter chapter) {
        assert null != depot;
        if(null != depot) {
            assert null != chapter;
            if(null != chapter) {
                int itemIndex = itemId2index(chapter.itemUuid);
                if (itemIndex >= 0) {
                    if(chapter.fragment == null) {
                        Position pos = new Position(itemIndex, 0.0f);
                        updateCurrentPage(depot.getCurrentPage(pos));
                    } else {
                        updateCurrentPage(depot.getLabelPage(itemIndex, chapter.fragment));
                    }
                }
            }
        }
    }

    /**
     * Returns null when index is past the end of the item array. The index is not checked against
     * a negative value.
     */
    private String getItemId(int index) throws ReportableException {
        String item = null;
        assert null != document;
        ItemInfo[] itemInfos = document.getItemInfos();
        if (null != itemInfos && index < itemInfos.length)
        {
            item = itemInfos[index].uuid;
        }
        return item;
    }

    public String getCurrentItemId() throws ReportableException {
        final Position position = getCurrentPagePosition();
        return (null != position) ? getItemId(position.item) : null;
    }

    /**
     * Reports 0 at the end of the book, even when a locked page is available.
     */
    public int getCurrentItemPages() {
        int n = 0;
        assert null != currentPage;
        if (null != currentPage) {
            LockedPage lockedPage = currentPage.getLockedPage();
            if (null != lockedPage && !isBookEnd()) {
                n = lockedPage.getCurrentItemPages();
            }
        }
        return n;
    }

    public int getCurrentItemPage() {
        int n = 0;
        assert null != currentPage;
        if(null != currentPage) {
            LockedPage lockedPage = currentPage.getLockedPage();
            if(null != lockedPage) {
                n = lockedPage.getCurrentItemPage();
            }
        }
        return n;
    }

    /**
     * Progress is the share of total item size before the end of the first visible chunk, scaled
     * to maxVal and rounded up. For example, with sizes 100, 200, 100 and an end at item 1,
     * position 0.5, shift = 100 + 0.5·200 = 200 of 400, so maxVal 1000 gives 500. At book end the
     * result is 100, whatever maxVal is.
     */
    public int getBookProgress(int maxVal) throws ReportableException {
        int n = 0;
        assert null != currentPage;
        if(null != currentPage) {
            LockedPage lockedPage = currentPage.getLockedPage();
            assert null != lockedPage;
            if(null != lockedPage) {
                assert null != document;
                if (null != document) {
                    if (isBookEnd()) {
                        n = 100;
                    } else {

                        ItemInfo[] aii = document.getItemInfos();
                        assert null != aii;
                        if (null != aii) {
                            List<ItemChunk> aic = lockedPage.getVisibleItemChunks();
                            assert null != aic;
                            if (null != aic && !aic.isEmpty()) {
                                ItemChunk ic0 = aic.get(0);
                                assert null != ic0;
                                if (null != ic0) {
                                    Position pos = ic0.end;
                                    assert null != pos;
                                    int total = 0;
                                    int shift = 0;
                                    for (int i = 0; i < aii.length; ++i) {
                                        ItemInfo ii = aii[i];
                                        assert null != ii;
                                        assert 0 < ii.size;
                                        total += ii.size;
                                        if (i < pos.item) {
                                            shift += ii.size;
                                        } else if (i == pos.item) {
                                            shift += pos.itemPosition * ii.size;
                                        }
                                    }
                                    assert 0 < total;
                                    if (0 != total) {
                                        final float percent = (float) shift / total;
                                        n = (int) Math.ceil(maxVal * percent);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return n;
    }

    /**
     * Records the last-read location from the first visible chunk: chapter (looked up without
     * search), item, begin and end as percentages, and the time in seconds. It also saves the page
     * position as the last book progress. Nothing is recorded if the item uuid cannot be resolved.
     */
    public void updateLC() {
        assert null != currentPage;
        if(null != currentPage) {
            LockedPage lockedPage = currentPage.getLockedPage();
            if(null != lockedPage) {
                List<ItemChunk> aic = lockedPage.getVisibleItemChunks();
                if (null != aic && !aic.isEmpty()) {
                    ItemChunk ic0 = aic.get(0);

                    Chapter chapter = getCurrentChapterWithoutSearch();

                    String itemId = null;
                    try {
                        itemId = getItemId(ic0.begin.item);
                    } catch (ReportableException e) {
                        assert false;
                    }

                    if (null != itemId) {
                        LanvivanApp.getDefault().updateLC(document, (null != chapter) ? chapter.uuid : null,
                                itemId,
                                pos2percent(ic0.begin.itemPosition), pos2percent(ic0.end.itemPosition),
                                (int) (System.currentTimeMillis() / 1000));

                        Log.v("Reader RenderView", "updateLC calls Settings.setLastBookProgress");
                        Settings.setLastBookProgress(document, lockedPage.getPosition());
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the item list cannot be read, so isBookEnd then compares the end item against
     * 0.
     */
    private int getNItems() {
        int n = 0;
        try {

            ItemInfo[] aii = document.getItemInfos();
            assert null != aii;
            if (null != aii)
                n = aii.length;
        }
        catch (ReportableException e)
        {
        }
        return n;
    }

    /**
     * True when the last visible chunk ends at an item index equal to the item count, with an
     * in-item position of at least 1.0.
     */
    public boolean isBookEnd() {
        boolean bYep = false;
        assert null != currentPage;
        if(null != currentPage) {
            LockedPage lockedPage = currentPage.getLockedPage();
            if(null != lockedPage) {
                List<ItemChunk> aic = lockedPage.getVisibleItemChunks();
                if (null != aic && !aic.isEmpty()) {
                    ItemChunk icLast = aic.get(aic.size()-1);
                    assert null != icLast;
                    if(null != icLast) {
                        if (getNItems() == icLast.end.item
                            && icLast.end.itemPosition >= 1.0f)
                        {
                            bYep = true;
                        }
                    }
                }
            }
        }

        return bYep;
    }

    /**
     * Replaces any earlier snapshot without flushing it. If the page has no chunk list, the
     * pending snapshot becomes null.
     */
    public void collectCurrentReadings() {
        assert null != currentPage;
        if(null != currentPage) {
            LockedPage lockedPage = currentPage.getLockedPage();
            if(null != lockedPage) {
                pendingReadings = null;
                List<ItemChunk> aic = lockedPage.getVisibleItemChunks();
                if (null != aic) {
                    pendingReadings = new PendingReadings();
                    pendingReadings.chunks = aic;
                    pendingReadings.msTime = System.currentTimeMillis();

                    Chapter ch = getCurrentChapterWithoutSearch();
                    if (null != ch)
                        pendingReadings.chapterUuid = ch.uuid;
                }
            }
        }
    }
    /**
     * Converts a 0..1 position to a percentage with four decimals, rounded up. For example,
     * 0.123456 gives ceil(123456)/10000 = 12.3456, and 0.5 gives 50.0.
     */
    private static float pos2percent(float pos) {
        return (float) Math.ceil(((float)100)*10000 * pos) / 10000;
    }

    /**
     * Reports the snapshot only if it has been on screen for at least MS_PAGE_READING_PERIOD.
     * Otherwise it is kept and false is returned. Chunks whose item cannot be resolved are
     * skipped. The first chunk that resolves is held back and sent last, and only it carries the
     * chapter uuid.
     */
    public boolean flushPendingReadings() {

        Log.d("Reader", "flushPendingReadings");

        boolean bUpdated = false;
        if (null == pendingReadings)
            Log.w("Reader", "null == pendingReadings, return");
        else
        {
            long msTime = System.currentTimeMillis();
            if (msTime - pendingReadings.msTime >= MS_PAGE_READING_PERIOD) {
                Reading lastReading = null;
                for (ItemChunk ic : pendingReadings.chunks) {
                    Reading r = new Reading();
                    r.timestamp = msTime / 1000;
                    assert ic.begin.item == ic.end.item;
                    try {
                        r.itemUuid = getItemId(ic.begin.item);
                        if (null == r.itemUuid)
                            continue;
                    }
                    catch (ReportableException e)
                    {
                        continue;
                    }
                    r.from = pos2percent(ic.begin.itemPosition);
                    r.to = pos2percent(ic.end.itemPosition);
                    r.size = ic.rawSize;

                    if (null == lastReading)
                    {
                        lastReading = r;
                        continue;
                    }

                    LanvivanApp.getDefault().updateReadProgress(document, r.itemUuid, null, r);
                }
                if (null != lastReading) {
                    LanvivanApp.getDefault().updateReadProgress(document, lastReading.itemUuid, pendingReadings.chapterUuid, lastReading);
                }
                pendingReadings = null;
                bUpdated = true;
            }
        }

        return bUpdated;
    }

    public void setCallback(Callback c) {
        callback = c;
    }

    /**
     * Snapshot of the chunks on screen, their chapter, and the time the snapshot was taken in
     * milliseconds.
     */
    private static class PendingReadings {
        List<ItemChunk> chunks;
        String chapterUuid;
        long msTime;
    }

    /**
     * Hook called after the current page and both neighbours have loaded in paged mode. It does
     * nothing here; subclasses can override it.
     */
    protected void onPageLoaded() {
    }


    public void disableTouchHandling(){
        setOnTouchListener(null);
    }

    public void enableTouchHandling(){
        setOnTouchListener(touchHandler);
    }


    public void update() {
        updateTextColor();
    }

    /**
     * Pushes size and margins to the depot without interline space and without a redraw. The
     * caller must invalidate the view to see the change.
     */
    public void updateDrawContext() {
        depot.setTextSize(getScaledTextSize());
        depot.setTextHMargin((int) getPxTextHMargin());
        depot.setTextVMargin((int) getPxTextVMargin());
    }

    public void setCurrentBookInLibrary() {
        currentBookIsNOTInLibrary = false;
    }
}
