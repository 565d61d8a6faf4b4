/*
 * Handles clicks on the highlight toolbar, whose buttons and selected text are static fields of
 * HighlightHelper. onClick compares the clicked view by reference against each button and routes
 * it to a quote dialog, a clipboard copy, an external translate intent, a switch to the share
 * buttons, or a share through the OnShareMarker listener. Each action reads the current selection
 * from HighlightHelper.stringBuilder, so that builder must hold the text before a button is
 * tapped.
 */
package ru.lanvivan.reader.texthighlight;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.ShareRequest;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.dialogs.QuoteDialog;
import ru.lanvivan.reader.social.OnShareMarker;

public class HighlightOnClickListener implements View.OnClickListener {

  public static final String TAG = "HighlightOnClickLIstener";
  /**
   * shareAndSaveQuote does nothing while this is null; the constructor asserts a non-null value,
   * but setOnShareMarkerListener accepts null.
   */
  private OnShareMarker onShareMarkerListener = null;

  /**
   * Filled by openLingvoMinicard and then read by getGravity, so getGravity must not run before
   * that assignment.
   */
  private DisplayMetrics metrics;

  public HighlightOnClickListener(OnShareMarker onShare) {
    assert onShare != null;
    onShareMarkerListener = onShare;
  }

  public void setOnShareMarkerListener(OnShareMarker listener) {
    onShareMarkerListener = listener;
  }

  @Override
  public void onClick(View v) {
    // The context comes from the shared render view, not from the clicked view.
    Context context = HighlightHelper.renderView.getContext();

    // Buttons are matched by identity; a view that matches none of them is ignored.
    if (v == HighlightHelper.quoteBtn) {

      QuoteDialog qd = new QuoteDialog(context, HighlightHelper.stringBuilder.toString(), null, null);
      qd.show();

    } else if (v == HighlightHelper.copyBtn) {

      copyHightlightedText(context);

    } else if (v == HighlightHelper.translateBtn) {

      // y_1 decides whether the card is placed at the top or bottom of the screen.
      openLingvoMinicard(HighlightHelper.stringBuilder.toString(), context, HighlightHelper.y_1);


    } else if (v == HighlightHelper.shareBtn) {

      // This only swaps the toolbar to the per-network buttons; the share itself happens on the
      // next click.
      HighlightHelper.switchToShareButtons();

    } else if (v == HighlightHelper.fbShareBtn) {

      shareAndSaveQuote(true);

    } else if (v == HighlightHelper.twShareBtn) {

      shareAndSaveQuote(false);

    }
  }

  private void copyHightlightedText(Context context) {
    String textToCopy = HighlightHelper.stringBuilder.toString();

    // Picks the clipboard API by platform level; below Honeycomb the older text ClipboardManager
    // is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

      ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context
          .CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("Lanvivan clip text", textToCopy);
      clipboardManager.setPrimaryClip(clip);

    } else {

      android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) context
          .getSystemService(Context.CLIPBOARD_SERVICE);
      clipboardManager.setText(textToCopy);

    }

    Toast.makeText(context, R.string.text_copied, Toast.LENGTH_SHORT).show();

  }

  private void openLingvoMinicard(String text, Context context, int y) {
    Intent i = new Intent("com.abbyy.mobile.lingvo.intent.action.TRANSLATE");
    // NEW_TASK lets startActivity work from a context that is not an Activity.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtra("com.abbyy.mobile.lingvo.intent.extra.TEXT",
        text);
    i.putExtra("com.abbyy.mobile.lingvo.intent.extra.LIGHT_THEME", true);

    metrics = context.getResources().getDisplayMetrics();
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;

    i.putExtra("com.abbyy.mobile.lingvo.intent.extra.WIDTH", width);
    // the minicard takes one third of the screen height
    i.putExtra("com.abbyy.mobile.lingvo.intent.extra.HEIGHT", height / 3);

    i.putExtra("com.abbyy.mobile.lingvo.intent.extra.EXTRA_GRAVITY", getGravity(y));

    // If no installed activity handles the action, a toast is shown instead of calling
    // startActivity, which would throw.
    if (i.resolveActivity(context.getPackageManager()) == null) {
      Toast.makeText(LanvivanApp.getDefault().getBaseContext(), R.string.tranalate_error, Toast
          .LENGTH_SHORT).show();
    } else {
      context.startActivity(i);
    }
  }


  private void shareAndSaveQuote(boolean isFacebook) {

    if (onShareMarkerListener != null) {
      // The shared marker is built from HighlightHelper's current simple marker plus the selected
      // text, with null as the third argument.
      Marker marker = Marker.createMarkerFromSimpleMarker(HighlightHelper.getSimpleMarker(),
          HighlightHelper.stringBuilder.toString(), null);

      ShareRequest.Provider provider = isFacebook ? ShareRequest.Provider.FACEBOOK :
          ShareRequest.Provider.TWITTER;

      onShareMarkerListener.onShareMarker(provider, marker);

    }
  }

  private int getGravity(int y) {
    // A tap in the lower half puts the card at the top, otherwise at the bottom; e.g. with
    // heightPixels 1920, y 1000 gives TOP and y 960 gives BOTTOM.
    return y > (metrics.heightPixels / 2) ? Gravity.TOP : Gravity.BOTTOM;
  }
}
