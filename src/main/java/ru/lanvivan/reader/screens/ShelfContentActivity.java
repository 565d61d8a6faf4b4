/*
 * Shows one shelf's online book list. It reads the Shelf from the starting intent, uses its name
 * as the title and puts an OnlineBookListFragment for it into the content area. getPageview maps
 * the shelf's kind to an analytics path.
 */
package ru.lanvivan.reader.screens;

import android.content.Intent;
import android.os.Bundle;

import ru.lanvivan.reader.data.Shelf;
import ru.lanvivan.reader.fragment.OnlineBookListFragment;

public class ShelfContentActivity extends LanvivanActivity {

	public static final String EXTRA_SHELF = "ru.lanvivan.reader.ShelfContentActivity.shelf";
	
	private Shelf shelf = null;
	
	@Override
	protected void initLayout(Bundle icicle) {
		final Intent startingIntent = getIntent();
        if (startingIntent != null) {
        	// The shelf extra is needed here, since its name is read at once.
        	shelf = (Shelf) startingIntent.getSerializableExtra(EXTRA_SHELF);
        	setTitle(shelf.name);
           final OnlineBookListFragment fragment = OnlineBookListFragment.newInstance(shelf);
            // The fragment fills android.R.id.content, so no layout is set. It replaces the one
            // restored after a rotation, so the list shows once.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
        getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	@Override
	protected String getPageview() {
		// For example, a FRIENDS_READING shelf gives "/Library/FriendsReading", and a shelf of
		// another kind gives "/Library/online_" plus its uuid. With no shelf, the base page name
		// is used.
		return shelf != null ? 
				Shelf.FRIENDS_READING.equals(shelf.kind) ? 
						"/Library/FriendsReading" : 
						Shelf.POPULAR.equals(shelf.kind) ? 
								"/Library/Popular" : 
								"/Library/online_" + shelf.uuid 
				: super.getPageview();
	}

}
