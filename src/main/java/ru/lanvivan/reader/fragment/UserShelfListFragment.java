/*
 * Lists the user's shelves and reports the chosen UserShelf to the host through
 * OnUserShelfSelectedListener. Shelves arrive from three sources: direct setShelves calls, the
 * host's getUserShelves in onAttach, or a local broadcast with action USER_SHELVES_LOADED carrying
 * a UserShelf array. Until the adapter exists, setShelves keeps the array in a field, and onAttach
 * hands it to the new adapter. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package ru.lanvivan.reader.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.ShelfListAdapter;
import ru.lanvivan.reader.data.Shelf;
import ru.lanvivan.reader.data.UserShelf;
import ru.lanvivan.reader.screens.LanvivanActivity;
import ru.lanvivan.reader.screens.CurrentBooks;

/**
 * Lists the user's shelves. The host activity must implement OnUserShelfSelectedListener and also
 * be a LanvivanActivity and a CurrentBooks.
 */
public class UserShelfListFragment extends LanvivanListFragment
{
    /**
     * Extra name under which a USER_SHELVES_LOADED broadcast must put a serialized UserShelf
     * array.
     */
    public static final String USER_SHELVES_KEY = "ru.lanvivan.reader.fragment.UserShelfListFragment.userShelves";
    public static final String USER_SHELVES_LOADED = "ru.lanvivan.reader.fragment.UserShelfListFragment.userShelvesLoaded";
    
	private ShelfListAdapter adapter;
	/**
	 * Holds shelves passed to setShelves before the adapter exists; set back to null once handed
	 * to the adapter.
	 */
	private Shelf[] shelves = null;

	private OnUserShelfSelectedListener callback;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (USER_SHELVES_LOADED.equals(intent.getAction())) {
                // Cast to UserShelf[], so the sender must put an array of exactly that type under
                // USER_SHELVES_KEY.
                UserShelf[] shelves = (UserShelf[]) intent.getSerializableExtra(USER_SHELVES_KEY);
                setShelves(shelves);
            }
        }
    };
    
    public static UserShelfListFragment newInstance() {
        return new UserShelfListFragment();
    }

    public interface OnUserShelfSelectedListener {
		void onUserShelfSelected(UserShelf shelf);
	}

	/**
	 * Goes straight to the adapter once it exists; before that, only the latest array is kept.
	 */
	public void setShelves(UserShelf[] ushelves) 
	{
	    if (adapter != null)
	        adapter.setShelves(ushelves);
	    else
	    {
	        shelves = ushelves;
	    }
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that is not a listener fails here, with a message naming the activity.
			callback = (OnUserShelfSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnUserShelfSelectedListener");
		}
		
		if (adapter == null) {
			// The adapter needs a LanvivanActivity, so other hosts are rejected before it is
			// built.
			if (!(activity instanceof LanvivanActivity))
				throw new IllegalStateException("BookListFragment called not from LanvivanActivity");
			
			adapter = new ShelfListAdapter((LanvivanActivity) activity);
			adapter.setShelves(shelves);
			if (shelves != null)
			{
				shelves = null;
			}
			setListAdapter(adapter);
		}
		
		// Runs on every attach, after any buffered shelves were set at the adapter's creation, so
		// the host's current shelves replace them. The host must also be a CurrentBooks, or this
		// cast throws.
		setShelves(((CurrentBooks)activity).getUserShelves());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);

		// The position indexes the adapter, whose items are cast to UserShelf for the callback.
		callback.onUserShelfSelected((UserShelf)adapter.getItem(position));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{   
	    return inflater.inflate(R.layout.book_list_fragment, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter(USER_SHELVES_LOADED);
        // Paired with the unregister in onDestroy, so broadcasts update the list only during the
        // fragment's life.
        LocalBroadcastManager.getInstance(LanvivanApp.getDefault()).registerReceiver(receiver, filter);
	}

    @Override
    public void onDestroy() {
    
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        
        super.onDestroy();
    }  


}
