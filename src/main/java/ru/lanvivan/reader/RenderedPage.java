/*
 * Tracks loading of one book page: updatePage asks an IBookPageGetter for a LockedPage
 * synchronously with no progressor, and if that returns null starts a background Task that retries
 * with progress passed through a WrappingProgressor. Load handlers queued by updatePage are called
 * with the outcome and then dropped. Render handlers are fired once by the renderer after drawing
 * and then dropped. Footnote rectangles stored after rendering serve hit-testing and a merged
 * list. lockedPage, backgroundTask and exception are shared between updatePage and the task's
 * callbacks.
 */
package ru.lanvivan.reader;

import java.util.ArrayList;
import java.util.Vector;

import ru.lanvivan.lib.render.FootnoteRect;
import ru.lanvivan.lib.render.IBookPageGetter;
import ru.lanvivan.lib.render.LockedPage;
import ru.lanvivan.lib.render.RenderException;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.lib.util.WrappingProgressor;

public class RenderedPage {
    public interface LoadHandler {
        public void onPageLoaded(RenderedPage page, boolean isPageReady, ReportableException e);
    }
    public interface RenderHandler {
        public void onPageRendered(RenderedPage page);
    }

    private LockedPage lockedPage = null;
    private ReportableException exception = null;
    private Task backgroundTask = null;
    private Vector<LoadHandler> loadHandlers = new Vector<LoadHandler>();
    private Vector<RenderHandler> renderHandlers = new Vector<RenderHandler>();
    /**
     * Created once and reused for every task launch, so a later updatePage can swap the progressor
     * it forwards to while a load is running.
     */
    private WrappingProgressor wrappingProgressor = new WrappingProgressor(null);

    public LockedPage getLockedPage() {
        return lockedPage;
    }

    public boolean isInvalid() {
        // True only when no background load is running and no page has been obtained, such as
        // before the first updatePage or after a failed attempt.
        return (backgroundTask == null) && (lockedPage == null);
    }

    private final IBookPageGetter getter;

    public RenderedPage(IBookPageGetter getter) {
        this.getter = getter;
    }

    public ReportableException getException() {
        return exception;
    }

    /**
     * Each queued handler is called once and the queue is then cleared, making load handlers
     * one-shot; null entries are skipped.
     */
    private void notifyLoadHandlers(boolean isPageReady, ReportableException e) {
        for (LoadHandler h : loadHandlers) {
            if (h != null) {
                h.onPageLoaded(this, isPageReady, e);
            }
        }
        loadHandlers.clear();
    }

    public void addRenderHandler(RenderHandler h) {
        // A handler equal to one already queued is ignored, so it fires at most once per
        // notification.
        if (!renderHandlers.contains(h)) {
            renderHandlers.add(h);
        }
    }

    /**
     * Package-private; PictureRenderer calls it after each fresh recording, and clearing means
     * handlers must be added again to hear about the next render.
     */
    void notifyRenderHandlers() {
        for (RenderHandler h : renderHandlers) {
            if (h != null) {
                h.onPageRendered(this);
            }
        }
        renderHandlers.clear();
    }

    /**
     * Попросить страницу загрузиться. Если она уже загружена, код onPageLoaded() будет вызван в этом же
     * вызове (до возврата из updatePage()). В противном случае он будет вызван позже, когда
     * страница загрузится в фоновой задаче.
     */
    public boolean updatePage(LoadHandler h, Progressor progressor) {
    	boolean contentReady = false;
        assert getter != null;
        if (getter == null) {
            return contentReady;
        }
        // The handler is queued before any early return, so while a task is running it waits and
        // is notified when that task finishes.
        loadHandlers.add(h);
        wrappingProgressor.setChainedProgressor(progressor);
        if (backgroundTask != null) {
            // TODO: сделать обратную связь
            return contentReady;
        }
        if (lockedPage != null) {
            notifyLoadHandlers(true, null);
            return true;
        } else {
            try {
                // The quick attempt gets no progressor; a null result means the page was not ready
                // in time and the background task takes over.
                lockedPage = getter.getBookPage(null);
            } catch (RenderException e) {
                // A RenderException is reported as a failure without an exception, and the
                // exception field keeps its previous value.
                notifyLoadHandlers(false, null);
                return contentReady;
            } catch (ReportableException e) {
                exception = e;
                notifyLoadHandlers(false, e);
                return contentReady;
            }
            if (lockedPage != null) {
                // Целиком успели за время UI-нити
            	contentReady = true;
                notifyLoadHandlers(contentReady, null);
            } else {
                // perform() swallows RenderException and reports success only when a page arrived.
                // onFinish clears backgroundTask so a later updatePage can retry. If the task
                // fails without an error, no handler is called and the queued ones stay for the
                // next notification.
                backgroundTask = new Task() {
                    private ReportableException error = null;

                    @Override
                    public boolean perform(Progressor progressor) {
                        try {
                            lockedPage = getter.getBookPage(progressor);
                        } catch (RenderException e) {
                        } catch (ReportableException e) {
                            error = e;
                        }
                        return (lockedPage != null);
                    }

                    @Override
                    protected void onFinish(boolean succeeded) {
                        backgroundTask = null;
                        if (error != null) {
                            exception = error;
                            notifyLoadHandlers(false, error);
                        } else {
                            if (succeeded) {
                                notifyLoadHandlers(true, null);
                            }
                        }
                    }
                };
                backgroundTask.launch(wrappingProgressor);
            }
        }
        
        return contentReady;
    }

	public int getDCTimestamp() {
		// Returns 0 while no page is loaded.
		return lockedPage == null ? 0 : lockedPage.getDCTimestamp();
	}

    /**
     * Returns the first rectangle in list order that contains the point, or null when none does or
     * no footnotes were set.
     */
    public FootnoteRect getFootnoteRect(int x, int y) {
        if (footnotes != null) {
            for (FootnoteRect r : footnotes) {
                if (r.rect.contains(x, y)) {
                    return r;
                }
            }
        }
        return null;
    }


    private ArrayList<FootnoteRect> footnotes;

    /**
     * Works on a copy, so the stored list is unchanged. Entries with equal non-null text are
     * merged into the first one, which keeps its rect, kind and text and gets the titles
     * concatenated. For example, [A(text t, title "1"), B(text u), C(text t, title "2")] becomes
     * [A(title "12"), B]. Decrementing count and j keeps the scan aligned after a removal.
     */
    public ArrayList<FootnoteRect> getFootnotes() {
    	ArrayList<FootnoteRect> result;
    	if (footnotes != null) {
    		result = new ArrayList<FootnoteRect>(footnotes);
    		int count = result.size();
    		for (int i = 0; i < count; i++) {
    			FootnoteRect r1 = result.get(i);
    			for (int j = i + 1; j < count; j++) {
    				FootnoteRect r2 = result.get(j);
    				if ((r1.text != null)
    					&&(r1.text.equals(r2.text))) {
    					
    					r1 = new FootnoteRect(r1.rect, r1.kind, r1.title + r2.title, r1.text);
    					result.set(i, r1);
    					result.remove(j);
    					count--;
    					j--;
    				}
    			}
    		}
    		return result;
    	} else {
    		result = new ArrayList<FootnoteRect>();
    	}
    	return result;
    }

    public void setFootnotes(ArrayList<FootnoteRect> footnotes) {
        // Keeps the given list itself, so later changes by the caller show up in hit-testing.
        this.footnotes = footnotes;
    }
}
