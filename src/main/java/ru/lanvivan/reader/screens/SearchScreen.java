/*
 * Runs a search screen whose single ListView switches between two adapters: the saved recent
 * queries and a paged adapter of found books. A search can start from the search button, the Enter
 * key, a tapped recent query, a scanned barcode or a new search-area choice. Each of these ends in
 * performSearch. It moves the query to the front of the saved history, hides the keyboard,
 * installs a fresh results adapter and gives it the query. The inner adapter fetches pages in
 * cacheInBackground, keeping the pending request for the next page, and appendCachedData then
 * shows or appends them. A logout broadcast sends the user to the login screen and closes this
 * one.
 */
package ru.lanvivan.reader.screens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.BookListAdapter;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.EndlessBookListAdapter;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.RequestCode;
import ru.lanvivan.reader.api3.GlobalSearchRequest;
import ru.lanvivan.reader.api3.LocalSearchRequest;
import ru.lanvivan.reader.data.BookDocument;
import ru.lanvivan.reader.data.Chapter;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.zxing.client.android.CaptureActivity;

public class SearchScreen extends LanvivanActivity {
	
	/**
	 * Index in the search-area dialog that means global search. Any other chosen index makes
	 * cacheInBackground build a LocalSearchRequest instead.
	 */
	final private static int SEARCH_GLOBAL = 1;
	
	private EditText searchText;
	private ImageButton searchButton;
	private ImageButton searchTypeButton;
	/**
	 * Holds the dialog's checked index, so the dialog opens on the current choice. It is read only
	 * when a new first-page request is built.
	 */
	private int selectedSearchType = SEARCH_GLOBAL;
		
	private ListView foundBooksList;	

	/**
	 * Decides whether the barcode header row exists. Every list position below is shifted by that
	 * row when it does.
	 */
	private boolean isCameraAvailable;

	private ArrayAdapter<String> queriesAdapter;
	private SearchBookListAdapter adapter;
	/**
	 * The saved history list, also given to queriesAdapter. performSearch edits it in place and
	 * writes it back through Settings.
	 */
	private List<String> recommendedQueries;
	private BroadcastReceiver receiver;
	private View headerView;
	private Handler handler;
	
	/**
	 * @see {@link Activity#setTitle(int)} Activity.setTitle explanation
	 */
	public void setTitle(int titleId) {
		// Resolves the resource and routes to the override below, so the text lands in the
		// screen's own title view.
		setTitle(getString(titleId));
	}
	
	/**
	 * @see {@link Activity#setTitle(CharSequence)} Activity.setTitle explanation
	 */
	@Override
    public void setTitle(CharSequence title) {
		// super is not called, so the window title is left alone. A layout without search_title
		// makes this a no-op.
		final TextView titleView = (TextView) findViewById(R.id.search_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Reports the system search request as handled without opening anything, because searching
		// already happens on this screen.
		return true;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, as are request codes not listed here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RequestCode.TABLE_OF_CONTENTS :
					// The table of contents screen returns the document and the chapter picked
					// there. The results adapter opens that chapter.
					Document doc = (Document) data.getSerializableExtra(TableOfContentScreen.EXTRA_DOCUMENT_KEY);
					Chapter chapter = (Chapter) data.getSerializableExtra(TableOfContentScreen.EXTRA_SELECTED_CHAPTER_KEY);
					adapter.displaySelectedChapter(doc, chapter);
					break;
				case RequestCode.SCAN_BARCODE:
					String scanResult = data.getStringExtra("SCAN_RESULT");
	                // An empty scan changes nothing. Otherwise the scanned text fills the box and
	                // is searched like typed text.
	                if(scanResult != null && scanResult.length() > 0) {
						searchText.setText(scanResult);
						setBooksAdapter();
						performSearch(scanResult);
	                }
			}
		}
	}
	
	@Override
	protected String getPageview() {
		return "/Library/Search";
	}
	
	@Override
	protected void initLayout(Bundle icicle) {
		setContentView(R.layout.search_dialog);		
		handler = new Handler();

		// Checked once here. Both the header row and every position offset depend on it.
		isCameraAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
				
		searchText = (EditText) findViewById(R.id.search_text);
		searchButton = (ImageButton) findViewById(R.id.search_button);
		searchTypeButton = (ImageButton) findViewById(R.id.search_type_button);
		
		final View emptyView = findViewById(R.id.search_none_found);
		
		recommendedQueries = Settings.getLastSearchQueries();
        queriesAdapter = new ArrayAdapter<String>(this, R.layout.recommended_list_item, recommendedQueries); 
		
		foundBooksList = (ListView) findViewById(R.id.found_books);		
		// The empty view shows whenever the installed adapter has no rows, for either adapter.
		foundBooksList.setEmptyView(emptyView);	
		
		if(isCameraAvailable) {
			// The header is added before any adapter is set, which older ListView versions
			// require. The header is only built when a camera exists.
			headerView = View.inflate(this, R.layout.recommended_list_scan_barcode_item, null); 
			headerView.setOnClickListener(scanClickListener);
			foundBooksList.addHeaderView(headerView);
		}		
		setQueriesAdapter();
		// Makes adapter non-null from the start so the callbacks that use it have an object. It is
		// not attached to the list until setBooksAdapter runs.
		adapter = new SearchBookListAdapter(this, null);
		adapter.setContextMenuListener(contextMenuListener);
		
		final TextWatcher textListener = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }	
			// Clearing the box disables the button and switches back to the recent queries. Typing
			// text alone never switches to results.
			public void afterTextChanged(Editable s) {
				final boolean isEmpty = s.length() == 0;				
				searchButton.setEnabled(!isEmpty);
				searchButton.setClickable(!isEmpty);
				if(isEmpty) setQueriesAdapter();
			}
		};
		searchText.addTextChangedListener(textListener);		
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setBooksAdapter();
				performSearch(searchText.getText().toString());
			}
		});			
		
		// The dialog's item indexes are the values stored in selectedSearchType.
		final String[] types = getResources().getStringArray(R.array.search_areas);
		searchTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SearchScreen.this)
					.setSingleChoiceItems(types, selectedSearchType, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The choice is stored before searching so the new request uses it.
							// With an empty box performSearch returns at once, but the choice is
							// kept for the next search.
							selectedSearchType = which;
							performSearch(searchText.getText().toString());
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.dismiss, null)
					.setTitle(R.string.where_to_search)
					.show();
			}
		});
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_LOGOUT);
		// On logout this screen opens the login screen and finishes itself.
		receiver = new BroadcastReceiver() {	
			public void onReceive(Context context, Intent intent) {
				final Intent i = new Intent(SearchScreen.this, RegistrationLoginScreen.class);
				startActivity(i);
				finish();
			}
		};	
		// Registered for the activity's whole life and unregistered in onDestroy.
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onResume() {
        super.onResume();
		// Sent on every resume, including each return from another screen.
		MixpanelTracker.getInstance(this).trackEvent(new MixpanelEvent.SearchActivated(MixpanelEvent.SearchActivated.CONTEXT.library));
    }
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Each call builds a fresh results adapter, which drops earlier results and paging state. It
	 * then hides the header's label and hooks the adapter's scroll listener, which drives page
	 * loading. It also turns on the list's context menu, which only results rows use.
	 */
	private void setBooksAdapter() {
		setTitle(R.string.app_name);
		adapter = new SearchBookListAdapter(this, null);
		adapter.setContextMenuListener(contextMenuListener);
		foundBooksList.setAdapter(adapter);
		if(isCameraAvailable && headerView!= null) {
			headerView.findViewById(android.R.id.text1).setVisibility(View.GONE);
		}
		foundBooksList.setOnScrollListener(adapter.onScrollListener);
		foundBooksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Only rows whose view type is 0 start reading. The barcode row, if any, comes first.
				position -= foundBooksList.getHeaderViewsCount();
				if(SearchScreen.this.adapter.getItemViewType(position) == BookListAdapter.ITEM_TYPE_BOOK)
					SearchScreen.this.adapter.actionRead(position,  view);
			}
		});
		registerForContextMenu(foundBooksList);
	}
	
	/**
	 * The reverse of setBooksAdapter: it shows the header label and removes the scroll listener so
	 * the old results adapter stops paging. It also turns the context menu off.
	 */
	private void setQueriesAdapter() {
		setTitle(R.string.recommended_queries_text);
		if(isCameraAvailable && headerView!= null) {
			headerView.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
		}
		foundBooksList.setAdapter(queriesAdapter);	
		foundBooksList.setOnScrollListener(null);
		foundBooksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Steps past the header row when there is one. For example, tapping position 2
				// with a header picks query 1.
				String searchString = queriesAdapter.getItem((isCameraAvailable && headerView != null) ? position - 1 : position);
				searchText.setText(searchString);
				setBooksAdapter();
				performSearch(searchString);
			}
		});
		unregisterForContextMenu(foundBooksList);		
	}
	
	private void performSearch(String text) {
		// A null or empty query is ignored, leaving the list and the history unchanged.
		if(text == null || text.length() == 0) return;
		// Removes any earlier copy so each query appears once. For example, history ["a","b"] plus
		// a search for "b" becomes ["b","a"].
		if(recommendedQueries.contains(text)) {
			recommendedQueries.remove(text);
		}
		recommendedQueries.add(0, text);
    	Settings.setLastSearchQueries(recommendedQueries);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes the soft keyboard so the results are not hidden behind it.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		// setQuery must run on the freshly installed adapter so it starts loading from the first
		// page.
		setBooksAdapter();
		adapter.setQuery(text);
	}
	
	@Override
	public boolean dispatchKeyEvent (KeyEvent event) {
		boolean dispatched = true;
	    switch (event.getKeyCode()) {
	        case KeyEvent.KEYCODE_ENTER:
	        	// Only the Enter release while the search box has focus starts a search, and it is
	        	// reported as handled. The Enter press and every other key go to the normal
	        	// handling.
	        	if (KeyEvent.ACTION_UP == event.getAction() && searchText.isFocused()) {
	        		performSearch(searchText.getText().toString());
	        	}
	        	else dispatched = super.dispatchKeyEvent(event);
	            break;
	        default :
	        	dispatched = super.dispatchKeyEvent(event);
		}
	    return dispatched;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final ListAdapter listAdapter =  foundBooksList.getAdapter();
		// Acts only while the list shows the results adapter, which ListView wraps once a header
		// is added.
		if ((listAdapter instanceof WrapperListAdapter ? ((WrapperListAdapter) listAdapter).getWrappedAdapter() : listAdapter).equals(adapter)) {
			try {
				// The row position is read from the public "position" field of menuInfo, less the
				// barcode row if any. Reflection failures are only logged.
				final int position = menuInfo.getClass().getField("position").getInt(menuInfo) - foundBooksList.getHeaderViewsCount();
				getMenuInflater().inflate(R.menu.list_menu_search, menu);	
				// With no document at that row, the inflated menu is shown unchanged.
				final Document doc = (Document) adapter.getItem(position);
				if(doc != null) {
					// Expired books lose the add and contents items, leaving only the about item.
					if(doc.isExpired()) {						
						menu.findItem(R.id.list_menu_search_add_book).setVisible(false);
						menu.findItem(R.id.list_menu_search_contents).setVisible(false);
					}
					else {
						final BookDocument bookDoc = doc.getBookDoc();
						//TODO: add translator
						menu.setHeaderTitle(bookDoc.title + ". " + bookDoc.authors);
						// A book that has a library card and is not marked removed shows a
						// disabled "already in library" item instead of add.
						if(doc.getLibraryCard() != null && !doc.isRemoved()) {
							menu.findItem(R.id.list_menu_search_add_book).setTitle(R.string.book_already_in_library).setEnabled(false);
						}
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
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final ListAdapter listAdapter =  foundBooksList.getAdapter();
		// Acts only while the results adapter is installed. Otherwise it returns false so other
		// handlers can take the item.
		if ((listAdapter instanceof WrapperListAdapter ? ((WrapperListAdapter) listAdapter).getWrappedAdapter() : listAdapter).equals(adapter)) {
			final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
			try {
				// Same position rule as in onCreateContextMenu, less the barcode row.
				final int position = menuInfo.getClass().getField("position").getInt(menuInfo) - foundBooksList.getHeaderViewsCount();
				switch (item.getItemId()) {
				case R.id.list_menu_search_contents:
					adapter.actionShowTableOfContents(position);
					break;
				case R.id.list_menu_search_about_book:
					adapter.actionShowAboutbookDlg(position);
					break;
				case R.id.list_menu_search_add_book:
					adapter.actionAddToLibrary(position);
					// Only adding to the library sends an analytics event.
					MixpanelTracker.getInstance(this).trackEvent(new MixpanelEvent.AddingToLibrary(MixpanelEvent.AddingToLibrary.CONTEXT.search));
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} catch (SecurityException e) {
				// If reading the position fails, the item is reported as not handled.
				e.printStackTrace();
				return false;
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}

	private View.OnClickListener scanClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Intent intent = new Intent(SearchScreen.this, CaptureActivity.class);
			// Opens the barcode capture screen with its scan action. The text it returns arrives
			// in onActivityResult under SCAN_BARCODE.
			intent.setAction("ru.lanvivan.zxing.client.android.SCAN");
			startActivityForResult(intent, RequestCode.SCAN_BARCODE);			
		}
	};
	
	BookListAdapter.ContextMenuListener contextMenuListener = new BookListAdapter.ContextMenuListener() {
		@Override
		public void onContextMenuButtonClicked(View v) {
			// A row's menu button opens the list's own context menu for that row, so it goes
			// through onCreateContextMenu like a long press.
			foundBooksList.showContextMenuForChild(v);
		}
	};		
	
	/**
	 * The paged results adapter. The base class calls cacheInBackground for each page and then
	 * appendCachedData. Its progress view is taken from the screen's layout.
	 */
	private class SearchBookListAdapter extends EndlessBookListAdapter {
		
		private final View progress;
		private String query;
		private GlobalSearchRequest nextDataRequest;
		/**
		 * True until the first page is shown. That page replaces the rows, and later pages are
		 * appended.
		 */
		private boolean firstQuery = true;
		/**
		 * Carries the last fetched page from cacheInBackground to appendCachedData.
		 */
		private Document[] searchedDocuments;
		
		public SearchBookListAdapter(LanvivanActivity activity, Document[] rows) {
			super(activity, rows);			
			progress = SearchScreen.this.findViewById(R.id.search_progress);
		}
		
		/**
		 * Empties the rows and clears the pending request, so the next load builds a new
		 * first-page request for this query.
		 */
		public void setQuery(String query) {
			this.query = query;
			final Document[] documents = { };
			setDocuments(documents);
			firstQuery = true;
			nextDataRequest = null;
			notifyDataSetChanged();
		}
		
		@Override
		protected boolean cacheInBackground() throws DownloadDeniedException {			
			// With no query it shows nothing and reports no more data.
			if(query == null || query.length() == 0) {
				searchedDocuments = new Document[0];
				setDocuments(searchedDocuments);
				return false;
			}
			
			// A kept request means the next page of the same search. Without one, a new request of
			// the chosen area is built and the spinner replaces the list.
			final boolean nextRequest = nextDataRequest != null;
			GlobalSearchRequest dataRequest =  nextRequest ? nextDataRequest : null;
			if(!nextRequest) {
				if(selectedSearchType == SEARCH_GLOBAL)
					dataRequest = new GlobalSearchRequest(query);
				else
					dataRequest = new LocalSearchRequest(query);
				// The view change is posted through handler to reach the UI thread that owns the
				// views.
				handler.post(new Runnable() {						
					@Override
					public void run() {
						foundBooksList.setVisibility(View.GONE);
						progress.setVisibility(View.VISIBLE);
					}
				});
			}	
			else {
				dataRequest = nextDataRequest;
				nextDataRequest = null;
			}
			
			// Fetches one page through the app object.
			searchedDocuments = LanvivanApp.getDefault().fetchInfiniteListRequest(dataRequest, false, true, false);
			// Any page that comes back empty sends a nothing-found event with the query.
			if(searchedDocuments.length == 0)
				MixpanelTracker.getInstance(SearchScreen.this).trackEvent(new MixpanelEvent.NothingFoundPageShown(query));

			// The request is kept for the next call only while it has more data. The result tells
			// the base class whether to keep loading.
			if(dataRequest.hasMoreData()) {
				nextDataRequest = dataRequest;
			}
			return dataRequest.hasMoreData();
		}
		
		@Override
		protected boolean onException(View v, Exception e) {
			// The spinner is hidden on any failure. Reportable errors show an alert and return
			// false, and the rest go to the base class.
			progress.setVisibility(View.GONE);
			boolean result = false;
			if (e instanceof ReportableException) {
				displayAlert((ReportableException)e);
			}
			else {
				result = super.onException(v, e);
			}
			return result;
		}
		
		@Override
		protected void appendCachedData() {
			// Brings the list back after the spinner shown for a first page.
			progress.setVisibility(View.GONE);
			foundBooksList.setVisibility(View.VISIBLE);
			if(firstQuery) {
				firstQuery = false;
				setDocuments(searchedDocuments);
			}
			else {
				addDocuments(searchedDocuments);
			}
		}
	}
}
