/*
 * Shows the list of shelves and reports a tapped shelf to the host activity. The host must
 * implement OnShelfSelectedListener and also supplies the current shelves through CurrentBooks.
 * The adapter is built in onAttach, and shelves set before it exists are held in a field and
 * handed over then. A local broadcast delivers newly loaded shelf arrays from onCreate to
 * onDestroy. The empty view shows an offline placeholder.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.ShelfListAdapter;
import ru.lanvivan.reader.data.Shelf;
import ru.lanvivan.reader.screens.LanvivanActivity;
import ru.lanvivan.reader.screens.CurrentBooks;

public class ShelfListFragment extends LanvivanListFragment {

	public interface OnShelfSelectedListener {
		public void onShelfSelected(Shelf shelf);
	}

	public static final String SHELVES_KEY = "ru.lanvivan.reader.fragment.ShelfListFragment.shelves";
	public static final String SHELVES_LOADED = "ru.lanvivan.reader.fragment.ShelfListFragment.shelvesLoaded";

	private ShelfListAdapter adapter;
	private OnShelfSelectedListener callback;
	/**
	 * Buffer for shelves set before the adapter exists; null once handed over.
	 */
	private Shelf[] shelves = null;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SHELVES_LOADED.equals(intent.getAction())) {
				Shelf[] shelves = (Shelf[]) intent.getSerializableExtra(SHELVES_KEY);
				setShelves(shelves);
			}
		}
	};

	public static ShelfListFragment newInstance() {
		return new ShelfListFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is wrapped so that a host without the listener fails at once, with a
			// message naming the activity.
			callback = (OnShelfSelectedListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnShelfSelectedListener");
		}

		if (adapter == null) {
			if (activity instanceof LanvivanActivity) {
				adapter = new ShelfListAdapter((LanvivanActivity) activity);
				//in case shelves information was received BEFORE adapter is created
				adapter.setShelves(shelves);
				// Clearing the buffer makes later setShelves calls go straight to the adapter.
				if (shelves != null)
					shelves = null;
				setListAdapter(adapter);
			} else
				throw new IllegalStateException(
						"BookListFragment called not from LanvivanActivity");
		}
		// The host's current shelves are applied on every attach and replace whatever the buffer
		// supplied; the cast throws if the host is not a CurrentBooks.
		CurrentBooks currentBooks = (CurrentBooks) activity;
		setShelves(currentBooks.getShelves());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setPlaceholders();
	}

	private void setPlaceholders() {
		View emptyView = getListView().getEmptyView();
		ImageView img = (ImageView)emptyView.findViewById(R.id.placeholder_image);
		TextView mainText = (TextView)emptyView.findViewById(R.id.placeholder_text);
		
		// An empty shelf list is shown as lost connectivity; the hint text view keeps its layout
		// content.
		img.setImageResource(R.drawable.internet_offline);
		mainText.setText(R.string.internet_unavailable_divided);
	}

	public void setShelves(Shelf[] shelves) {
		if (adapter != null)
			adapter.setShelves(shelves);
		else
			this.shelves = shelves;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The tapped row's item is passed to the host as a Shelf.
		callback.onShelfSelected((Shelf) adapter.getItem(position));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.book_list_fragment, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(SHELVES_LOADED);
		// Since onAttach runs before onCreate, the adapter already exists when broadcasts start
		// arriving, so they go straight to it.
		LocalBroadcastManager.getInstance(LanvivanApp.getDefault()).registerReceiver(receiver, filter);		
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onDestroy();
	}

}
