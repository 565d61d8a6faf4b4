/*
 * Holds the main text, hint text and image views of a placeholder.
 */
package ru.lanvivan.reader.views;

import android.widget.ImageView;
import android.widget.TextView;

public class PlaceholderViewHolder {
    public TextView mainText;
    public TextView hintText;
    public ImageView image;
}
