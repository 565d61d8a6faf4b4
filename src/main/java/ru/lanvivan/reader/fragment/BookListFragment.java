/*
 * Shows the books of one numbered category in a list, filled from two sources. One is a local
 * broadcast that carries a loaded Document array for a category. The other, for the reading and
 * not-finished categories, is the arrays the hosting activity returns. Documents that arrive
 * before the adapter exists are held in a field and handed to the adapter when onActivityCreated
 * builds it. The receiver lives from onCreate to onDestroy, so it outlives any single list view.
 * Long-press menus read the row position reflectively and pass the chosen action to the adapter.
 */
package ru.lanvivan.reader.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.lanvivan.reader.BookListAdapter;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.Shelf;
import ru.lanvivan.reader.screens.LanvivanActivity;
import ru.lanvivan.reader.screens.CurrentBooks;

public class BookListFragment extends LanvivanListFragment {

	public static final String CATEGORY_KEY = "ru.lanvivan.reader.fragment.BookListFragment.category";

	private BookListAdapter adapter;
	private int currentCategory = 0;
	/**
	 * Holds documents delivered before the adapter exists; it is null again once they are passed
	 * to the adapter constructor.
	 */
	private Document[] documents = null;

	public static final String DOCUMENTS_LOADED = "ru.lanvivan.reader.fragment.BookListFragment.documentsLoaded";
	public static final String EXTRA_DOCUMENTS = "ru.lanvivan.reader.fragment.BookListFragment.documents";
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DOCUMENTS_LOADED.equals(intent.getAction())) {
				// A broadcast without the category extra reads as -1. Until onActivityCreated
				// reads the arguments, currentCategory is still 0, so only category 0 broadcasts
				// are taken before then.
				int category = intent.getIntExtra(CATEGORY_KEY, -1);
				if (category == currentCategory) {
					// The cast needs the extra to be a serialized Document array; setBooks buffers
					// it if the adapter is not built yet.
					Document[] docs = (Document[]) intent.getSerializableExtra(EXTRA_DOCUMENTS);
					setBooks(docs);
				}
			}
		}
	};

	/**
	 * The category goes into the arguments bundle, which the framework keeps when it re-creates
	 * the fragment, and onActivityCreated reads it back.
	 */
	public static BookListFragment newInstance(int category) {
		BookListFragment fragment = new BookListFragment();

		Bundle args = new Bundle();
		args.putInt(CATEGORY_KEY, category);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.book_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter is built once per fragment instance; on later calls with a new view only the
		// per-view setup below runs again.
		if (adapter==null) {
			Activity activity = getActivity();
			if (activity instanceof LanvivanActivity) {
				adapter = new BookListAdapter((LanvivanActivity) activity, documents);
				// Clearing the field after the handover makes later setBooks calls go straight to
				// the adapter.
				if (documents!=null)
					documents = null;

				adapter.setContextMenuListener(new BookListAdapter.ContextMenuListener() {
					@Override
					public void onContextMenuButtonClicked(View view) {
						// Lets a row's menu button open the same context menu that a long press on
						// that row would.
						getListView().showContextMenuForChild(view);
						
					}
				});

				setListAdapter(adapter);

				// Read here rather than in onCreate, so currentCategory keeps its initial 0 until
				// this runs.
				currentCategory = getArguments().getInt(CATEGORY_KEY, 0);
			} else
				throw new IllegalStateException(
						"BookListFragment called not from LanvivanActivity");
		}
		// Must follow the category read, because the placeholder choice depends on it. Like the
		// listener, it is set on every call, as the list view may be new.
		setPlaceholders();
		getListView().setOnScrollListener(adapter.onScrollListener);		
		// category 2: books being read, category 3: books not finished
		if (currentCategory==Shelf.CATEGORY_READING) {
			// Assumes the host also implements CurrentBooks; otherwise the cast throws
			// ClassCastException.
			CurrentBooks books = (CurrentBooks) getActivity();
			setBooks(books.getReadingDocuments());
		} else if (currentCategory==Shelf.CATEGORY_NOT_FINISHED) {
			CurrentBooks books = (CurrentBooks) getActivity();
			setBooks(books.getNotFinishedDocuments());
		}
		
	}

	/**
	 * Fills the list's empty view with an image, a main line and a hint chosen by category; any
	 * category not matched gets the library placeholder.
	 */
	private void setPlaceholders() {
		View emptyView = getListView().getEmptyView();
		ImageView img = (ImageView)emptyView.findViewById(R.id.placeholder_image);
		TextView mainText = (TextView)emptyView.findViewById(R.id.placeholder_text);
		TextView hintText = (TextView)emptyView.findViewById(R.id.placeholder_text_hint);
		
		// category 5: friends, category 2: books being read
		if (currentCategory == 5) {
			img.setImageResource(R.drawable.ic_empty_friend);
			mainText.setText(R.string.no_friends);
			hintText.setText(R.string.no_friends_hint);
		}
		else if (currentCategory == Shelf.CATEGORY_READING) {
			img.setImageResource(R.drawable.ic_empty_reading);
			mainText.setText(R.string.no_reading_books);
			hintText.setText(R.string.no_reading_books_hint);
		}
		else {
			img.setImageResource(R.drawable.ic_empty_library);
			mainText.setText(R.string.no_books);
			hintText.setText(R.string.no_books_hint);
		}
	}
	
	public void onStart() {
		super.onStart();
		// Called on each start because the list view may be a new one after the view is
		// re-created.
		registerForContextMenu(getListView());
	}

	/**
	 * Sends documents to the adapter when it exists, else buffers them for onActivityCreated; a
	 * second call before then replaces the buffered array.
	 */
	public void setBooks(Document[] docs) {
		if (adapter != null)
			adapter.setDocuments(docs);
		else
			documents = docs;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		try {
			// Reads the public position field of whatever ContextMenuInfo the list supplies; if it
			// has no such field, NoSuchFieldException is caught and no items are added.
			int position = menuInfo.getClass().getField("position").getInt(menuInfo);
			if(adapter.getItemViewType(position) == BookListAdapter.ITEM_TYPE_BOOK) {
				getActivity().getMenuInflater().inflate(R.menu.list_menu, menu);

				Document doc = (Document) adapter.getItem(position);

				if (doc != null) {

					// The remove-from-reading-list item stays only for books being read, and a
					// finished book shows a disabled already-read title instead of the mark
					// action.
					if (!doc.isReading())
						menu.removeItem(R.id.list_menu_remove_from_readlist);

					if (doc.isFinished())
						menu.findItem(R.id.list_menu_mark_as_read)
								.setTitle(R.string.book_is_read).setEnabled(false);
				}
			}
    	} catch (SecurityException e) {
    		e.printStackTrace();
    		
    	} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected boolean onContextMenuItemSelected(MenuItem item) {
		
		// Only reached for the tab the user sees, because the base class filters on
		// getUserVisibleHint.
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		
    	try {
			int position = menuInfo.getClass().getField("position").getInt(menuInfo);
			
			switch (item.getItemId()) {
					
			case R.id.list_menu_about_book:
				adapter.actionShowAboutbookDlg(position);
				return true;
				
			case R.id.list_menu_mark_as_read:
				adapter.actionMarkAsRead(position);
				return true;
				
			case R.id.list_menu_remove_from_readlist:
				adapter.actionDeleteFromReadingList(position);
				return true;
				
			case R.id.list_menu_remove:
				adapter.actionDeleteFromLibrary(position);
				return true;
			}
    	} catch (SecurityException e) {
    		e.printStackTrace();
    	} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Returned for unknown item ids or when the position could not be read, leaving the
		// selection to other handlers.
		return false;
	}
	
	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
		adapter.actionRead(position, view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration spans onCreate to onDestroy, so broadcasts that come before the adapter is
		// built still reach setBooks and are buffered.
		IntentFilter filter = new IntentFilter(DOCUMENTS_LOADED);
		LocalBroadcastManager.getInstance(LanvivanApp.getDefault()).registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(LanvivanApp.getDefault()).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
}
