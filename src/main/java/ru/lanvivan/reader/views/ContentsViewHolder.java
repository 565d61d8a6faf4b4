/*
 * Holds the chapter name text and bookmark image of a contents row.
 */
package ru.lanvivan.reader.views;

import android.widget.ImageView;
import android.widget.TextView;

public class ContentsViewHolder {
    public TextView chapterName = null;
    public ImageView bookmark = null;
}
