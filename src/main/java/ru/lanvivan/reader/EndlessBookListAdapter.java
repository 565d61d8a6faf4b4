package ru.lanvivan.reader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.screens.LanvivanActivity;

/**
 * This base class enables lazy loading functionality when reaching the list end, i.e. loading more books when 
 * scrolling down to the list end.
 */
public abstract class EndlessBookListAdapter extends BookListAdapter {
	private View pendingView = null;
	/**
	 * While true, the list shows one extra pending row after the real items; reaching that row
	 * starts loading more.
	 */
	protected AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	private int pendingResource = -1;

	/** Default constructor */
	public EndlessBookListAdapter(LanvivanActivity activity, Document[] documents) {
		super(activity, documents);
		pendingResource = R.layout.book_list_load_more_view;
	}

	@Override
	public int getCount() {
		// The extra row exists only while appending may continue.
		return (keepOnAppending.get()) ? (super.getCount() + 1) : super.getCount();
	}
	
	@Override
	public int getItemViewType(int position) {
		// The pending row sits right after the real items; IGNORE_ITEM_VIEW_TYPE keeps its view
		// out of the list's recycling.
		return (position == super.getCount()) ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
	}
	
	@Override
	public int getViewTypeCount() {
		// Reserves one more view type than the base adapter declares.
		return super.getViewTypeCount() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		if (position == super.getCount() && keepOnAppending.get()) {
			// A non-null pendingView means a load is already under way, so repeated getView calls
			// for the pending row do not start a second AppendTask.
			if (pendingView == null) {
				pendingView = getPendingView(parent);
				try {
					AppendTask appendTask = new AppendTask();
					// From Honeycomb, plain execute() runs tasks one at a time on a serial
					// executor; the thread pool lets this load run alongside other AsyncTasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						appendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						appendTask.execute();
					}
				} catch (RejectedExecutionException e) {
					// The executor refused the task; onException decides whether the pending row
					// stays.
					keepOnAppending.set(onException(pendingView, e));
				}
			}
			result = pendingView;
		} else {
			result = super.getView(position, convertView, parent);
		}
		return result;
	}

	class AppendTask extends AsyncTask<Void, Void, Exception> {
		private boolean more;

		@Override
		protected Exception doInBackground(Void... params) {
			Exception result = null;
			try {
				// Runs on the background thread; the returned flag decides whether the pending row
				// stays after this batch. It is applied on the UI thread with the batch, as the
				// list's row count may change only together with notifyDataSetChanged.
				more = cacheInBackground();
			} catch (Exception e) {
				result = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Exception e) {
			if (e == null) {
				keepOnAppending.set(more);
				appendCachedData();
			} else {
				keepOnAppending.set(onException(pendingView, e));
			}
			// Clearing the pending view lets the next getView for the pending row start a new
			// load. Notifying makes the list re-read the count, which may have dropped the pending
			// row.
			pendingView = null;
			notifyDataSetChanged();
		}
	}

	/**
	 * Called in a background thread to cache more data.
	 * Derived classes should override this to do their download/caching work,
	 * returning true if more data is available, false otherwise.
	 * @return True if more books may be appended.
	 * @throws DownloadDeniedException
	 */
	protected abstract boolean cacheInBackground() throws DownloadDeniedException;

	/**
	 * Called in the UI thread when more data is available.
	 * Derived classes should override this to copy the results of
	 * cacheInBackground() to the UI.
	 */
	protected abstract void appendCachedData();

	/**
	 * Called when a background thread throws an exception.
	 * We pass in the pendingView, in case the subclass wishes to
	 * modify it. 
	 * Default implementation simply logs the exception.
	 * @param pendingView current "pending" view in this list adapter.
	 * @return {@code true} when more books may be appended.
	 */
	protected boolean onException(View pendingView, Exception e) {
		// Returning false stops appending, so the pending row disappears on the next refresh.
		Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
		return false;
	}

	/**
	 * Create a view to be shown while the items are processed to be append. 
	 * Derived classes can override this; by default, they get a copy of R.layout.book_list_load_more_view
	 * @param parent Parent view.
	 * @return Pending view.
	 */
	protected View getPendingView(ViewGroup parent) {
		if (activity == null) {
			throw new RuntimeException("You must either override getPendingView() or "
					+ "supply a pending View resource via the constructor");
		}
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(pendingResource, parent, false);
	}
	
	@Override
	public void actionRead(int position, View view) {
		// the pending item at the list end is not readable
		if (getItemViewType(position) == ITEM_TYPE_BOOK) super.actionRead(position, view);
	}
}
