/*
 * Feeds an Android list with one row per Shelf in the array given to setShelves, each row showing
 * the shelf name and, for user shelves, a book count. The row for a CATEGORY_ALL user shelf shows
 * the total from the CurrentBooks activity; other user shelves show their own size. getView reuses
 * the convertView when its tag holds the matching holder type and otherwise inflates a new layout.
 * A placeholder path builds an empty-reading layout with a fixed image, texts and extra padding.
 */
package ru.lanvivan.reader;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.lanvivan.reader.data.Shelf;
import ru.lanvivan.reader.data.UserShelf;
import ru.lanvivan.reader.screens.LanvivanActivity;
import ru.lanvivan.reader.screens.CurrentBooks;
import ru.lanvivan.reader.views.CategoryViewHolder;
import ru.lanvivan.reader.views.PlaceholderViewHolder;

public class ShelfListAdapter extends BaseAdapter {

	public static final int ITEM_TYPE_SHELF = 0;
	public static final int ITEM_TYPE_PLACEHOLDER = 1;

	private static final int VIEW_TYPES_COUNT = 2;


	private LayoutInflater mInflater;
	private Shelf[] shelves;
	private float density;
	protected LanvivanActivity activity;

	/**
	 * Don`t allow
	 */
	private ShelfListAdapter() {
		super();
	}

	public ShelfListAdapter(LanvivanActivity activity) {
		this();
		this.activity = activity;
		mInflater = LayoutInflater.from(activity);
		
		Resources res = activity.getResources();
		// Screen density converts the placeholder's extra padding from density-independent units
		// to pixels.
		density = res.getDisplayMetrics().density;
	}
	
	public int getCategoryByPos(int position) {
		Shelf s = (Shelf) getItem(position);
		// Returns -1 when there are no shelves or the position is past the end.
		return (s != null) ? s.shelfType : -1;
	}

	// Get the number of different types of views, needed for Adapter interface.
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns -1 when no shelves are set or the position is at or past the array's end.
		return (shelves == null || shelves.length <= position) ? -1 : ITEM_TYPE_SHELF;
	}

	@Override
	public int getCount() {
		return shelves != null ? shelves.length : 0;
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
		// For a type of -1 no case matches, so the result stays null.
		switch (getItemViewType(position)) {
		case ITEM_TYPE_SHELF:
			result = shelves[position];
			break;
		case ITEM_TYPE_PLACEHOLDER:
			result = null;
			break;
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever a new shelf array is set.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For any other type the convertView is returned as passed in.
		switch (getItemViewType(position)) {
		case ITEM_TYPE_SHELF:
			convertView = initCategoryView(position, convertView);
			break;
		case ITEM_TYPE_PLACEHOLDER:
			convertView = initPlaceholderView(position, convertView);
			break;
		}
		return convertView;
	}

	private View initPlaceholderView(int position, View cnvView) {

		PlaceholderViewHolder holder = null;
		if (cnvView != null && (cnvView.getTag() instanceof PlaceholderViewHolder)) {
			holder = (PlaceholderViewHolder) cnvView.getTag();
		} else {
			holder = new PlaceholderViewHolder();
			cnvView = mInflater.inflate(R.layout.placeholder, null);
			cnvView.setVisibility(View.VISIBLE);
			// With density 2.0 the top padding grows by 30 px and the bottom by 40 px; this runs
			// only on inflation, so a reused view is not padded twice.
			cnvView.setPadding(cnvView.getPaddingLeft(), cnvView.getPaddingTop() + (int) (15 * density), cnvView.getPaddingRight(), cnvView.getPaddingBottom()
					+ (int) (20 * density));
			holder.image = (ImageView) cnvView.findViewById(R.id.placeholder_image);
			holder.mainText = (TextView) cnvView.findViewById(R.id.placeholder_text);
			holder.hintText = (TextView) cnvView.findViewById(R.id.placeholder_text_hint);
			holder.image.setImageResource(R.drawable.ic_empty_reading);
			holder.mainText.setText(R.string.no_reading_books);
			holder.hintText.setText(R.string.no_reading_books_hint);
			cnvView.setTag(holder);
		}
		return cnvView;
	}

	private View initCategoryView(int position, View cnvView) {
		CategoryViewHolder holder = null;
		if (cnvView != null && (cnvView.getTag() instanceof CategoryViewHolder)) {
			holder = (CategoryViewHolder) cnvView.getTag();
		} else {
			holder = new CategoryViewHolder();

			cnvView = mInflater.inflate(R.layout.books_list_category_view, null);
			
		}
		fillCategoryHolder(position, cnvView, holder);
		return cnvView;
	}
	
	
	private void fillCategoryHolder(int position, View view, CategoryViewHolder holder) {
		// The child views are looked up again on every bind, whether the row was reused or newly
		// inflated.
		holder.categoryName = (TextView) view.findViewById(R.id.category_name);
		holder.booksInCategory = (TextView) view.findViewById(R.id.books_in_category);
		
		holder.categoryName.setText(shelves[position].name);
		// For shelves that are not UserShelf, and for CATEGORY_ALL outside CurrentBooks, the count
		// text is left untouched.
		if (shelves[position] instanceof UserShelf) {
			switch (shelves[position].shelfType) {
			case Shelf.CATEGORY_ALL:
				if (activity instanceof CurrentBooks) {
					holder.booksInCategory.setText(String.valueOf(((CurrentBooks) activity).getAllDocsLength()));
				}
				break;
			default:
				holder.booksInCategory.setText(String.valueOf(((UserShelf) shelves[position]).getSize()));
				break;
		}
		
		}
		
	}

	public void setShelves(Shelf[] shelves) {
		// Replaces the array reference and asks the list to redraw; passing null makes the list
		// empty.
		this.shelves = shelves;
		notifyDataSetChanged();
	}


}
