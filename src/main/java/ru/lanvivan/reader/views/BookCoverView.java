/*
 * Shows a clickable book cover over a shadow background, padded 7 density-independent pixels on
 * each side, e.g. 14 px at density 2.
 */
package ru.lanvivan.reader.views;

import android.content.Context;
import android.widget.ImageView;

import ru.lanvivan.reader.R;

public class BookCoverView extends ImageView {

  public BookCoverView(Context context) {
    super(context);
    setClickable(true);
    float scale = context.getResources().getDisplayMetrics().density;
    int shadowAreaSize = (int) (7 * scale);
    setPadding(shadowAreaSize, shadowAreaSize, shadowAreaSize, shadowAreaSize);
    setBackgroundResource(R.drawable.demo_book_shadow);
  }

}
