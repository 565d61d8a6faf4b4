/*
 * Downloads the items of a set of documents in parallel and reports byte-based progress to a
 * Progressor. doInBackground walks the documents sorted by last read or added. Documents that are
 * already whole locally count as done at once. For the rest, it queues one FetchOneItemTask per
 * item on a thread pool whose queue takes tasks by priority. Workers add real item sizes to shared
 * atomic counters, count a document as done when its last item finishes, and publish progress; the
 * UI-thread update shuts the pool down once every document is counted. addToHead can add a
 * document mid-run at a higher priority, and stopDownload halts the run.
 */
package ru.lanvivan.reader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.Item;
import ru.lanvivan.reader.data.ItemInfo;
import ru.lanvivan.reader.general.Tools;

public class FetchBooksByItemsTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "FetchBook";
	private static final int MAX_POOL_SIZE = 5;
	private static final long KEEP_ALIVE_TIME = 5;
	private static final int POOL_SIZE = 5;
	/**
	 * Number of documents counted as done, set to 1 in doInBackground; with 3 documents it reaches
	 * 4 after the last one, which is the value onProgressUpdate waits for before shutting the pool
	 * down.
	 */
	private AtomicInteger nDocument = new AtomicInteger(0);
	/**
	 * Documents expected in all: the initial list size plus one for each document accepted by
	 * addToHead.
	 */
	private int nDocuments;
	/**
	 * Bytes finished so far, including the full size of documents that are skipped or hold no
	 * items.
	 */
	private AtomicLong downloadedBytes = new AtomicLong(0);
	/**
	 * Starts as the sum of approximate document sizes and only grows, when an item's real sizes
	 * push a document past its estimate.
	 */
	private AtomicLong totalBytes = new AtomicLong(0);
	/**
	 * Priority given to newly queued item tasks; addToHead raises it, so the added document's
	 * items are taken before items queued earlier.
	 */
	private int currentPriority = 1;

	private Progressor progressor;
	private LinkedList<Document> docs;
	/**
	 * Per document uuid, the items not yet finished; the entry is removed when its list empties.
	 */
	private ConcurrentMap<String, List<ItemInfo>> docsItemInfos;
	private final LinkedList<String> initialDocsUuid;
	/**
	 * Per document uuid, the approximate size set against the bytes its items really took.
	 */
	private ConcurrentMap<String, DocSize> docsSizes;
	private ThreadPoolExecutor tpe;
	private PriorityBlockingQueue<Runnable> queue;
	private boolean isStopped = false;
	/** Set when an item or item list could not be downloaded; the end then reports no success. */
	private volatile boolean failed = false;

	public FetchBooksByItemsTask(Collection<Document> docs, Progressor progressor) {
		this.progressor = progressor;
		this.docs = new LinkedList<Document>(docs);
		Collections.sort(this.docs, Document.LAST_READ_OR_ADDED_COMPARATOR);
		this.initialDocsUuid = new LinkedList<String>();
		this.docsItemInfos = new ConcurrentHashMap<String, List<ItemInfo>>();
		this.docsSizes = new ConcurrentHashMap<String, DocSize>();
		// The pool draws work from this queue, so waiting item tasks run highest priority first;
		// every task submitted here is a FetchOneItemTask, which the comparator needs.
		this.queue = new PriorityBlockingQueue<Runnable>(10, new PriorityComparator());
		this.tpe = new ThreadPoolExecutor(POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, queue);	
	}
	
	private void reportProgress(Progressor progressor, int nDocument, int nDocuments, long downloadedBytes, long totalBytes) {
		if (isStopped) {
			return;
		}
		final Context context = LanvivanApp.getDefault().getBaseContext();
		Log.e("Reader", " download_progress " + context.getString(R.string.download_progress) );
		final String progressText = context.getResources().getString(
				R.string.download_progress, Tools.getSizeString(context, downloadedBytes),
				Tools.getSizeString(context, totalBytes));
		// Fraction of bytes done; for example, 3 MB of 12 MB gives 0.25.
		final float rawProgress = (float)downloadedBytes / (float)totalBytes;
		progressor.onProgress(rawProgress, progressText);
	}
	
	public void setProgressor(Progressor progressor) {
		this.progressor = progressor;
	}
	
	public void addToHead(Document doc) {
		if(isStopped) {
			return;
		}
		// Documents that are already whole locally are ignored, as are uuids in the initial list,
		// which doInBackground handles itself.
		if(!LanvivanApp.getRegistry().isWholeDocument(doc)){
			synchronized (initialDocsUuid) {
				if (!initialDocsUuid.contains(doc.uuid)) {
					// Total and count grow before the items are queued, so the progress fraction
					// and the shutdown count both cover the added document.
					totalBytes.addAndGet(doc.getBookDoc().size);
					nDocuments++;
					currentPriority++;
					runThreadsForDoc(doc);
				}
			}
		}
	}

	/** Orders tasks so that the highest priority is taken first. */
	private static class PriorityComparator<T extends FetchOneItemTask> implements Comparator<T> {
		@Override
		public int compare(final T o1, final T o2) {
			final long diff = o1.getPriority() - o2.getPriority();
			// The negated sign puts the larger priority first: priorities 3 and 2 give a diff of
			// 1, compare returns -1, and 3 is ordered ahead.
			return Long.signum(diff) * (-1);
		}
	}


	private class FetchOneItemTask implements Runnable {
		Progressor progressor;
		private int priority;
		private Document doc;
		private ItemInfo itemInfo;

		public FetchOneItemTask(final int priority, Document doc, ItemInfo itemInfo,
				Progressor progressor) {
			this.doc = doc;
			this.itemInfo = itemInfo;
			this.progressor = progressor;
			this.priority = priority;
		}

		public int getPriority() {
			return this.priority;
		}

		@Override
		public void run() {
			// Once this task's progressor or the whole download is stopped, the item is skipped
			// without touching any counter.
			if (this.progressor != null && !this.progressor.isStopped() && !FetchBooksByItemsTask.this.isStopped) {
				Item item = null;
				try {
					item = LanvivanApp.getRegistry().getBookItem(doc, itemInfo, 20);
				} catch (ReportableException e) {
					e.printStackTrace();
				}
				if (item != null) {
					long bytesCount = item.byteSize + item.imagesSize;
					// Locking this document's DocSize makes the compare, the total growth and the
					// reset one step when several of its items finish together. Example:
					// approximate size 100, items of 60 and 50 give real 110, so 10 is added to
					// totalBytes and the approximate size becomes 110.
					synchronized (FetchBooksByItemsTask.this.docsSizes.get(doc.uuid)) {
						if (FetchBooksByItemsTask.this.docsSizes.get(doc.uuid).incrementRealSize(bytesCount)) {
							FetchBooksByItemsTask.this.totalBytes.addAndGet(FetchBooksByItemsTask.this.docsSizes.get(doc.uuid).getDiff());
							FetchBooksByItemsTask.this.docsSizes.get(doc.uuid).equateSizes();
						}
					}
					FetchBooksByItemsTask.this.downloadedBytes.addAndGet(bytesCount);
				} else {
					// The missing item is still removed below, so its document can still be
					// counted as done.
					FetchBooksByItemsTask.this.failed = true;
				}
				// The last finished item of a document removes its entry and counts the document
				// as done; workers finishing items of one document take turns here.
				synchronized (FetchBooksByItemsTask.this.docsItemInfos) {
					if (FetchBooksByItemsTask.this.docsItemInfos.containsKey(doc.uuid)) {
						FetchBooksByItemsTask.this.docsItemInfos.get(doc.uuid).remove(this.itemInfo);
					} 
					if (FetchBooksByItemsTask.this.docsItemInfos.containsKey(doc.uuid) && FetchBooksByItemsTask.this.docsItemInfos.get(doc.uuid).size() == 0) {
						FetchBooksByItemsTask.this.docsItemInfos.remove(doc.uuid);
						FetchBooksByItemsTask.this.nDocument.incrementAndGet();
					}
				}
				// Each finished item, downloaded or not, triggers an update on the UI thread.
				FetchBooksByItemsTask.this.publishProgress();
			}
		}
	}

	/**
	 * Not synchronized itself; the worker locks the instance around each use.
	 */
	private static class DocSize {
		private long approxSize;
		private long realSize;

		public DocSize(long approxSize) {
			this.approxSize = approxSize;
			this.realSize = 0;
		}

		public boolean incrementRealSize(long value) {
			this.realSize += value;
			return (this.realSize > this.approxSize);
		}

		public void equateSizes() {
			this.approxSize = this.realSize;
		}

		public long getDiff() {
			return this.realSize - this.approxSize;
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		// Because counting starts at 1, this holds only after every document has been counted;
		// shutdown then lets awaitTermination in doInBackground return.
		if (this.nDocument.get() > this.nDocuments) {
			this.tpe.shutdown();
		}
		if (this.progressor != null) {
			reportProgress(this.progressor, this.nDocument.get(), this.nDocuments, this.downloadedBytes.get(), this.totalBytes.get());
		}
	}

	@Override
	protected void onPreExecute() {
		assert Looper.getMainLooper().getThread().equals(Thread.currentThread());
		if (this.progressor != null) {
			this.progressor.onStart();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (progressor != null) {
			final Context context = LanvivanApp.getDefault().getBaseContext();
			// One failed item or item list turns the final message into a failure; otherwise the
			// plural message is chosen by the document count.
			String progressText = failed ? context.getString(R.string.download_failed)
					: context.getResources().getQuantityString(R.plurals.download_succeeded, this.nDocuments);
			progressor.onProgress(1.0f, progressText);
			progressor.onStop();
		}
	}

	private void runThreadsForDoc(final Document doc) {
		if (isStopped) {
			return;
		}
		ItemInfo[] itemInfoList = null;
		try {
			itemInfoList = doc.getItemInfos();
		} catch (ReportableException e) {
		}
		// When the item list cannot be read or holds no item, the document's size counts as
		// downloaded and the document as done, so progress can still reach the total and the pool
		// shuts down.
		if (itemInfoList != null && itemInfoList.length > 0) {
			this.docsSizes.put(doc.uuid, new DocSize(doc.getBookDoc().size));
			List<ItemInfo> docItemInfos = new ArrayList<ItemInfo>(Arrays.asList(itemInfoList));
			this.docsItemInfos.put(doc.uuid, docItemInfos);
			for (ItemInfo itemInfo : itemInfoList) {
				if(isStopped) {
					return;
				}
				// All items of a document share the priority current when it is queued.
				this.tpe.execute(new FetchOneItemTask(this.currentPriority, doc, itemInfo, progressor));
			}
		} else {
			if (itemInfoList == null) this.failed = true;
			this.downloadedBytes.addAndGet(doc.getBookDoc().size);
			this.nDocument.incrementAndGet();
			this.publishProgress();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		assert this.docs != null;
		if (this.docs != null) {
			nDocuments = docs.size();
			assert nDocuments > 0;
			// With an empty list there is nothing to fetch, and onPostExecute reports at once.
			if (nDocuments == 0) {
				return null;
			}
			totalBytes.set(0);
			for (Document doc : this.docs) {
				this.initialDocsUuid.add(doc.uuid);
				this.totalBytes.addAndGet(doc.getBookDoc().size);
			}
			// compareAndSet(0, 0) leaves the value as it is and is true only when the summed size
			// is zero.
			if (this.totalBytes.compareAndSet(0, 0)) {
				return null;
			}
			downloadedBytes.set(0);
			// Counting from 1 shows the number of the document currently being fetched.
			nDocument.set(1);
			while (!this.docs.isEmpty()) {
				Document doc = null;
				synchronized (this.docs) {
					// Only the head is read here; it is removed after it has been handled, under
					// the same lock.
					doc = this.docs.getFirst();
				}
				if ((this.progressor == null) || this.progressor.isStopped()) {
					return null;
				}
				publishProgress();
				if (LanvivanApp.getRegistry().isWholeDocument(doc)) {
					this.downloadedBytes.addAndGet(doc.getBookDoc().size);
					nDocument.incrementAndGet();
					this.publishProgress();
				} else {
					runThreadsForDoc(doc);
				}
				synchronized (this.docs) {
					this.docs.removeFirst();
				}
			}
			try {
				// Waits up to an hour for onProgressUpdate or stopDownload to shut the pool down
				// and for its workers to end.
				this.tpe.awaitTermination(60 * 60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public void stopDownload() {
		// Cancels the AsyncTask with interruption and interrupts the pool's workers; isStopped
		// then makes addToHead, runThreadsForDoc, workers and reportProgress return early.
		this.tpe.purge();
		this.cancel(true);
		this.tpe.shutdownNow();
		isStopped = true;
	}
	
	@Override
	protected void finalize () throws Throwable {
		// Stops any remaining workers when this task is collected.
		this.tpe.purge();
		this.tpe.shutdownNow();
		this.tpe = null;
		super.finalize();
	}
}
