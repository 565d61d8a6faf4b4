/*
 * Holds the two text views of a category list row for reuse.
 */
package ru.lanvivan.reader.views;

import android.widget.TextView;

public class CategoryViewHolder {
    public TextView categoryName;
    public TextView booksInCategory;
}
