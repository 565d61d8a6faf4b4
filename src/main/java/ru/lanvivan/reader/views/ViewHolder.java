/*
 * Plain container for one item's child views: cover, title, author, privacy and finished icons,
 * read status, menu button and user. Callers set and read its public fields directly.
 */
package ru.lanvivan.reader.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public ImageView cover;
    public TextView title;
    public TextView author;
    public ImageView privacy;
    public ImageView finishedStatus;
    public TextView readStatus;
    public View contextMenuBtn;
    public TextView user;

}
