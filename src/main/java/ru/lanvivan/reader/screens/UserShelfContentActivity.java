/*
 * Shows the books of the user shelf passed in the launching intent, titled with the shelf's name.
 * The all-documents category gets a BookListFragment filled with the app's documents, newest
 * additions first by LAST_ADDED_COMPARATOR. Any other shelf gets a UserShelfBookListFragment.
 * getPageview derives its path from the shelf read in initLayout.
 */
package ru.lanvivan.reader.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Arrays;

import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.Shelf;
import ru.lanvivan.reader.data.UserShelf;
import ru.lanvivan.reader.fragment.BookListFragment;
import ru.lanvivan.reader.fragment.UserShelfBookListFragment;

public class UserShelfContentActivity extends LanvivanActivity {

    public static final String EXTRA_SHELF = "ru.lanvivan.reader.UserShelfContentActivity.shelf";

    private UserShelf shelf = null;

    @Override
    protected void initLayout(Bundle savedInstanceState) {

        final Intent intent = getIntent();
        if (intent != null) {
            // The intent must carry a UserShelf under EXTRA_SHELF, since shelf.name is read right
            // after.
            shelf = (UserShelf) intent.getSerializableExtra(EXTRA_SHELF);

            setTitle(shelf.name);

            Fragment fragment;

            // shelf type 1: all documents of the user
            if (shelf.shelfType == Shelf.CATEGORY_ALL) {
                fragment = BookListFragment.newInstance(Shelf.CATEGORY_ALL);

                Document[] docs = app.getDocuments();
                // Sorts the array from getDocuments in place before handing it to the fragment.
                Arrays.sort(docs, Document.LAST_ADDED_COMPARATOR);
                ((BookListFragment)fragment).setBooks(docs);
            } else {
                fragment = UserShelfBookListFragment.newInstance(shelf);
            }

            // The fragment fills the activity's content root; no layout is set. It replaces the
            // one the fragment manager restores after a rotation, so the list shows once.
            getSupportFragmentManager().beginTransaction().
                    replace(android.R.id.content, fragment).commit();
        }

        // Runs even when there is no intent and no fragment was added.
        getSupportActionBar().setHomeButtonEnabled(true);
    }


    @Override
    protected String getPageview() {
        // Example: the all-documents shelf gives "/Library/All", and any other shelf gives
        // "/Library/user_" plus its uuid. Without a shelf, the superclass value is used.
        return (shelf != null)
                ? ((shelf.shelfType == Shelf.CATEGORY_ALL) ? "/Library/All" : "/Library/user_"+shelf.uuid)
                : super.getPageview();

    }

}
