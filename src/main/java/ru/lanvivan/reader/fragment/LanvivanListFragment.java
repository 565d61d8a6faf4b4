package ru.lanvivan.reader.fragment;

import android.support.v4.app.ListFragment;
import android.view.MenuItem;

/**
 * Dispatches context menu selections only to the fragment visible to the user;
 * subclasses handle them in onContextMenuItemSelected.
 */
public class LanvivanListFragment extends ListFragment {
	
	/**
	 * Retrofits context menu event to be called ONLY from selected tab
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// Context menu selections go to every fragment. Fragments hidden from the user pass them
		// to the default handling, which returns false.
		return getUserVisibleHint() ? onContextMenuItemSelected(item) : super
				.onContextItemSelected(item);
	}
	
	protected boolean onContextMenuItemSelected(MenuItem item) {
		return false;
	}
}
