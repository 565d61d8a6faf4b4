/*
 * Shows the books of one user shelf, handed to the fragment as a serialized UserShelf in its
 * arguments. On the first onActivityCreated it builds a BookListAdapter, resolves each lc_uuid of
 * the shelf to a Document through the application, and hands the array to the adapter. A long
 * press or a row's menu button opens a context menu for book rows. That menu and the item actions
 * read the row position by reflection from the menu info and pass it to the adapter's action
 * methods. A plain click asks the adapter to open the book.
 */
package ru.lanvivan.reader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.lanvivan.reader.BookListAdapter;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.UserShelf;
import ru.lanvivan.reader.screens.LanvivanActivity;

public class UserShelfBookListFragment extends LanvivanListFragment
{
	/**
	 * Key under which newInstance stores the shelf and onActivityCreated reads it back.
	 */
	private static final String SHELF_KEY = "ru.lanvivan.reader.fragment.UserShelfBookListFragment.shelf";
	
	/**
	 * Built once per fragment instance, so a later onActivityCreated with the adapter already set
	 * reuses it and skips reloading the documents.
	 */
	private BookListAdapter adapter;

    /**
     * Use this factory rather than the constructor, because onActivityCreated reads the shelf from
     * the arguments set here.
     */
    public static UserShelfBookListFragment newInstance(UserShelf shelf) {
        UserShelfBookListFragment fragment = new UserShelfBookListFragment();
        Bundle args = new Bundle();
        args.putSerializable(SHELF_KEY, shelf);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{   
	    // attachToRoot is false because the fragment framework adds the returned view to the
	    // container itself.
	    return inflater.inflate(R.layout.book_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (adapter == null) {

            Activity activity = getActivity();
			if (!(activity instanceof LanvivanActivity)) {
				throw new IllegalStateException("UserShelfBookListFragment called not from LanvivanActivity");
			}

			// BookListAdapter needs a LanvivanActivity, which is why the host type is checked
			// first.
			adapter = new BookListAdapter((LanvivanActivity) activity, null);
			adapter.setContextMenuListener(new BookListAdapter.ContextMenuListener() {
				@Override
				public void onContextMenuButtonClicked(View view) {
					// Routes the adapter's per-row menu button to the list's context menu, so
					// onCreateContextMenu gets the same menu info as for a long press on that row.
					getListView().showContextMenuForChild(view);
				}
			});
			setListAdapter(adapter);

			LanvivanApp application = LanvivanApp.getDefault();
			UserShelf shelf = (UserShelf) getArguments()
                    .getSerializable(SHELF_KEY);
			// One Document per uuid, in shelf order; a shelf with no uuids gives an empty list.
			int size = shelf.lc_uuids.length;
			Document[] docs = new Document[size];
			for (int i = 0; i < size; i++)
				docs[i] = application.getDocumentByLcUuid(shelf.lc_uuids[i], false);

			adapter.setDocuments(docs);
			setPlaceholders();
		}
		// Set on every call, outside the null check, because the list view can be new while the
		// adapter is reused.
		getListView().setOnScrollListener(adapter.onScrollListener);
	}

	private void setPlaceholders()
	{
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering the list makes long presses call onCreateContextMenu below.
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		try {
			final Class<?> clazz = menuInfo.getClass();
			// Reads the public int field "position" from whatever ContextMenuInfo the list
			// supplies. If that fails, the exception is printed and no items are inflated, so the
			// menu stays empty.
			int positionFromMenu = clazz.getField("position").getInt(menuInfo);
			// Only book rows get a menu; rows of any other view type show nothing.
			if (adapter.getItemViewType(positionFromMenu) == BookListAdapter.ITEM_TYPE_BOOK) {
				getActivity().getMenuInflater().inflate(R.menu.list_menu, menu);
				Document doc = (Document) adapter.getItem(positionFromMenu);
				if (doc != null) {
					// A book not being read loses the "remove from reading list" item. A finished
					// book keeps "mark as read", retitled and disabled.
					if (doc.isReading() == false)
						menu.removeItem(R.id.list_menu_remove_from_readlist);
					if (doc.isFinished())
						menu.findItem(R.id.list_menu_mark_as_read).setTitle(R.string.book_is_read).setEnabled(false);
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
			final Class<?> clazz = menuInfo.getClass();
			// Same reflective lookup as in onCreateContextMenu. Handled ids return true; unknown
			// ids and reflection failures fall through and return false.
			int positionFromMenu = clazz.getField("position").getInt(menuInfo);

			switch (item.getItemId()) {
				case R.id.list_menu_remove_from_readlist:
					adapter.actionDeleteFromReadingList(positionFromMenu);
					return true;
				case R.id.list_menu_about_book:
					adapter.actionShowAboutbookDlg(positionFromMenu);
					return true;
				case R.id.list_menu_mark_as_read:
					adapter.actionMarkAsRead(positionFromMenu);
					return true;
				case R.id.list_menu_remove:
					adapter.actionDeleteFromLibrary(positionFromMenu);
					return true;
				default:
					break;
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
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		// The clicked row view is passed along with its position.
		adapter.actionRead(position, v);
	}

}
