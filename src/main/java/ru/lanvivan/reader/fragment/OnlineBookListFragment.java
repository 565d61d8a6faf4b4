/*
 * Lists the books of one server-side Shelf and loads them page by page through an endless adapter
 * defined inline. The first page comes from a new BookInListRequest built from the shelf uuid.
 * Each later page reuses the request kept from the previous fetch, for as long as that request
 * reports more data. The first page replaces the adapter's documents, and later pages are
 * appended. On friends' reading shelves each row also names the reader, and the empty view shows a
 * friends placeholder. Menu and click actions go to the adapter, and a table-of-contents result is
 * handled in onActivityResult.
 */
package ru.lanvivan.reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.BookListAdapter;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.EndlessBookListAdapter;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.RequestCode;
import ru.lanvivan.reader.api3.BookInListRequest;
import ru.lanvivan.reader.data.Chapter;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.Shelf;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.reader.screens.LanvivanActivity;
import ru.lanvivan.reader.screens.TableOfContentScreen;
import ru.lanvivan.reader.views.ViewHolder;

public class OnlineBookListFragment extends LanvivanListFragment {
	
	private static final String SHELF_KEY = "ru.lanvivan.reader.fragment.OnlineBookListFragment.selected_shelf";
	
	private BookListAdapter adapter;
	/**
	 * Read from the arguments on the first onActivityCreated; setPlaceholders and the adapter
	 * callbacks rely on it being set by then.
	 */
	private Shelf selectedShelf;
	
	
	public static OnlineBookListFragment newInstance(Shelf selectedShelf) {
		OnlineBookListFragment fragment = new OnlineBookListFragment();
		
		Bundle args = new Bundle();
		args.putSerializable(SHELF_KEY, selectedShelf);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.book_list_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (adapter==null) {
			Activity activity = getActivity();
			if (activity instanceof LanvivanActivity) {
				selectedShelf = (Shelf) getArguments().getSerializable(SHELF_KEY); 
				// Starts with no documents; the first appendCachedData call fills it.
				adapter = new EndlessBookListAdapter((LanvivanActivity) activity, null) {
					
					// Carries the page fetched in cacheInBackground to the following
					// appendCachedData call.
					Document[] loadedDocuments;
					// Request to continue from; it is set only while the last fetch reported more
					// data and cleared once taken, so each kept request is sent only once.
					BookInListRequest nextDataRequest;
					// True until the first page is appended; it decides both which request is sent
					// and whether the page replaces or extends the list.
					boolean firstQuery = true;
					
					@Override
					protected boolean cacheInBackground() throws DownloadDeniedException {
						
						// Example: the first call sends a new request for the shelf uuid; if that
						// request has more data, it is kept and the second call passes the same
						// object again; after a fetch that reports no more data, nextDataRequest
						// stays null.
						BookInListRequest request;
						if (firstQuery)
							request = new BookInListRequest(selectedShelf.uuid);
						else {
							request = nextDataRequest;
							nextDataRequest = null;
						}
						
						loadedDocuments = LanvivanApp.getDefault().fetchInfiniteListRequest(request,false,true,false);
						
						if (request.hasMoreData())
							nextDataRequest = request;
			
						// The returned value reports whether the request still has more data after
						// this fetch.
						return request.hasMoreData();
					}
					
					@Override
					protected boolean onException(View pendingView, Exception e) {
						// A ReportableException is shown to the user in an alert and returns
						// false; any other exception is left to the base adapter's handling.
						boolean reloadingEnabled = true;
						if (e instanceof ReportableException) {
							this.activity.displayAlert((ReportableException) e);
							reloadingEnabled = false;
						} else
							reloadingEnabled = super.onException(pendingView, e);
						return reloadingEnabled;
					}
					
					
					@Override
					protected void appendCachedData() {
						// The first page replaces the list through setDocuments; later pages go on
						// the end, and the adapter is then told its data changed.
						if (firstQuery) {
							firstQuery = false;
							setDocuments(loadedDocuments);
						} else {
							addDocuments(loadedDocuments);
							OnlineBookListFragment.this.adapter.notifyDataSetChanged();
						}
					}
					
					@Override
					protected synchronized void fillHolder(ViewHolder holder, int position, View convertView) {
						super.fillHolder(holder, position, convertView);
						
						// Friend rows get a reading line naming the reader, by name or else by
						// login; if both are empty the row keeps what the base fill set.
						if (Shelf.FRIENDS_READING.equals(selectedShelf.kind)) {
							Document doc = getDocument(position);
							if (doc.user != null) {
								String name;
								if (doc.user.name != null && doc.user.name.length() > 0) {
									name = doc.user.name;
								} 
								else if (doc.user.login != null && doc.user.login.length() > 0) {
									name = doc.user.login;
								}
								else
									return;

								holder.user.setVisibility(View.VISIBLE);
								// The formatted string resource is parsed as HTML before it is
								// shown.
								holder.user.setText(Html.fromHtml(OnlineBookListFragment.this.getString(R.string.user_is_reading, name)));
								
								// Rows that show a reader hide the free and paid markers.
								convertView.findViewById(R.id.is_free).setVisibility(View.GONE);
								convertView.findViewById(R.id.is_paid).setVisibility(View.GONE);
							}
						}
					}
					
				};
				
				// Lets a row's menu button open the same context menu that a long press would.
				adapter.setContextMenuListener(new BookListAdapter.ContextMenuListener() {
					@Override
					public void onContextMenuButtonClicked(View view) {
						getListView().showContextMenuForChild(view);
					}
				});
				setListAdapter(adapter);
			} else
				throw new IllegalStateException(
						"BookListFragment called not from LanvivanActivity");
		}
		// The placeholders and the listener are set on every call, because the list view may be
		// new even when the adapter is kept.
		setPlaceholders();
		getListView().setOnScrollListener(adapter.onScrollListener);
	}
	
	/**
	 * Friends' shelves get the friends placeholder; every other shelf kind gets the library one.
	 */
	private void setPlaceholders() {
		View emptyView = getListView().getEmptyView();
		ImageView img = (ImageView)emptyView.findViewById(R.id.placeholder_image);
		TextView mainText = (TextView)emptyView.findViewById(R.id.placeholder_text);
		TextView hintText = (TextView)emptyView.findViewById(R.id.placeholder_text_hint);

		if (Shelf.FRIENDS_READING.equals(selectedShelf.kind)) {
			img.setImageResource(R.drawable.ic_empty_friend);
			mainText.setText(R.string.no_friends);
			hintText.setText(R.string.no_friends_hint);
		}
		else {
			img.setImageResource(R.drawable.ic_empty_library);
			mainText.setText(R.string.no_books);
			hintText.setText(R.string.no_books_hint);
		}
	}
	
	public void onStart() {
		super.onStart();	
		// Repeated on each start because the list view can be re-created.
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		try {
			// The position comes from the menu info's public position field; if that field is
			// missing, the exception is caught and the menu stays empty.
			int position = menuInfo.getClass().getField("position").getInt(menuInfo);
			if(adapter.getItemViewType(position) == BookListAdapter.ITEM_TYPE_BOOK) {
				getActivity().getMenuInflater().inflate(R.menu.list_menu_search, menu);
				Document doc = (Document) adapter.getItem(position);
				if (doc != null) {
					// Expiry is checked first: an expired book loses both the add and contents
					// items. Otherwise a book with a library card that is not removed shows a
					// disabled already-in-library title.
					if (doc.isExpired()) {
						menu.findItem(R.id.list_menu_search_add_book).setVisible(false);
						menu.findItem(R.id.list_menu_search_contents).setVisible(false);
					} else if (doc.getLibraryCard() != null && !doc.isRemoved())
						menu.findItem(R.id.list_menu_search_add_book)
								.setTitle(R.string.book_already_in_library)
								.setEnabled(false);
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
		
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		
    	try {
			int position = menuInfo.getClass().getField("position").getInt(menuInfo);
			
			switch (item.getItemId()) {
					
			case R.id.list_menu_search_contents:
				// The fragment is passed with the position; a table-of-contents result is handled
				// in onActivityResult below.
				adapter.actionShowTableOfContents(this, position);
				return true;
			
			case R.id.list_menu_search_about_book:
				adapter.actionShowAboutbookDlg(position);
				return true;
				
			case R.id.list_menu_search_add_book:
				adapter.actionAddToLibrary(position);
				// The add is recorded as an analytics event with the search context, after the
				// adapter action has run.
				MixpanelTracker.getInstance(getActivity()).trackEvent(
						new MixpanelEvent.AddingToLibrary(MixpanelEvent.AddingToLibrary.CONTEXT.search));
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
		// Reached for unknown ids or a failed position read, so the selection is left to other
		// handlers.
		return false;
	}
	
	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
		
		// Rows of the ignored view type do not open a book.
		if (adapter.getItemViewType(position)!=BookListAdapter.IGNORE_ITEM_VIEW_TYPE) 
			adapter.actionRead(position, view);
	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled; any other result code changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			
			// result of the table of contents dialog
			if (requestCode == RequestCode.TABLE_OF_CONTENTS) {
				// Both extras are read with the keys that TableOfContentScreen defines, and the
				// adapter then shows the chosen chapter of that document.
				Document document = (Document) data.getSerializableExtra(TableOfContentScreen.EXTRA_DOCUMENT_KEY);
				Chapter chapter = (Chapter) data.getSerializableExtra(TableOfContentScreen.EXTRA_SELECTED_CHAPTER_KEY);
				adapter.displaySelectedChapter(document, chapter);
			}
			
		}
	}
	


}
