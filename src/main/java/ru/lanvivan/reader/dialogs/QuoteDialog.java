/*
 * Shows a quoted text selection with an editable note and turns the result into a marker create,
 * edit or delete. A null simple marker means a new marker built from the current highlight. A
 * non-null one means an existing marker: the dialog then offers Delete plus a sharing row. The
 * constructor builds the layout first, then the buttons, then assigns the listener. The button
 * handlers read that listener only when clicked. The listener forwards the marker to
 * SendMarkerUpdatesService, updates the MarkerConverter list, redraws the render view and shows a
 * toast.
 */
package ru.lanvivan.reader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.ResultReceiver;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.EnumSet;

import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.ShareRequest;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.services.SendMarkerUpdatesService;
import ru.lanvivan.reader.texthighlight.HighlightHelper;
import ru.lanvivan.reader.texthighlight.MarkerConverter;

public class QuoteDialog {

	/**
	 * Opaque ARGB colour applied to the quoted text view.
	 */
	private static final int QUOTED_TEXT_DEF_COLOR = 0xff0099cc;
	
	private Context mContext;
	
	private LinearLayout quoteDialogLayout;
	private LinearLayout shareLay;
	
	private EditText commentField;
	private CheckBox facebookCB;
	private CheckBox twitterCB;
	/**
	 * Kept so the button handlers can rebuild a Marker with the same quoted text after the dialog
	 * is shown.
	 */
	private String quotedText;
	
	private OnMarkerUpdate onMarkerUpdateListener = null;

	private DisplayMetrics metrics;

	/**
	 * One builder receives the view, both buttons and the final show call, so all setup must
	 * happen before show().
	 */
	private AlertDialog.Builder builder;
	
	/**
	 * The share result receiver is captured only by onUpdate, so it reaches the service only on
	 * OK, never on delete.
	 */
	public QuoteDialog(Context context, String maskedText, Marker.SimpleMarker simpleMarker, final ResultReceiver shareResultReceiver) {
		mContext = context;
		builder = new AlertDialog.Builder(context);
		// Must run before initLayoutContent, which reads metrics and adds children to
		// quoteDialogLayout.
		initLayout();
		initLayoutContent(maskedText, simpleMarker != null ? simpleMarker.comment : null);
		setButtons(simpleMarker);
		// The sharing row is appended after the comment field, so it sits at the bottom. Without a
		// simple marker the check boxes are never created, so they stay null.
		if (simpleMarker != null) {
			createSharingLay();
			quoteDialogLayout.addView(shareLay);
		}
		onMarkerUpdateListener = new OnMarkerUpdate() {
			@Override
			public void onUpdate(final Marker marker, final EnumSet<ShareRequest.Provider> providers) {
				Intent updatesServiceIntent = new Intent(mContext, SendMarkerUpdatesService.class);
				updatesServiceIntent.putExtra(SendMarkerUpdatesService.EXTRA_SHARE_RESULT_RECEIVER, shareResultReceiver);
				// Each flag is true only if the provider is in the set; an empty set sends false
				// for both.
				updatesServiceIntent.putExtra(SendMarkerUpdatesService.EXTRA_SHARE_MARKER_TO_TWITTER, providers.contains(ShareRequest.Provider.TWITTER));
				updatesServiceIntent.putExtra(SendMarkerUpdatesService.EXTRA_SHARE_MARKER_TO_FB, providers.contains(ShareRequest.Provider.FACEBOOK));
				updatesServiceIntent.putExtra(SendMarkerUpdatesService.EXTRA_MARKER, marker);
				mContext.startService(updatesServiceIntent);
				// The local marker list and view change right after the service is started,
				// without waiting for its result.
				MarkerConverter.addANewOne(new Marker.SimpleMarker(marker));
				MarkerConverter.renderView.update();
				Toast.makeText(mContext, R.string.quote_dialog_marker_created, Toast.LENGTH_SHORT).show();
				HighlightHelper.onBackPressed();
			}

			@Override
			public void onDelete(Marker marker, Marker.SimpleMarker simpleMarker) {
				Intent updatesServiceIntent = new Intent(mContext, SendMarkerUpdatesService.class);
				updatesServiceIntent.putExtra(SendMarkerUpdatesService.EXTRA_MARKER, marker);
				updatesServiceIntent.putExtra(SendMarkerUpdatesService.EXTRA_DELETE_MARKER, true);
				mContext.startService(updatesServiceIntent);
				// Removes the original simple marker passed in, not the rebuilt Marker sent to the
				// service.
				MarkerConverter.deleteTheOldOne(simpleMarker);
				MarkerConverter.renderView.update();
				Toast.makeText(mContext, R.string.quote_dialog_marker_deleted, Toast.LENGTH_SHORT).show();
			}
		};
		builder.create();
	}

	public void show() {
        builder.show();
	}

	private void initLayout() {
		quoteDialogLayout = new LinearLayout(mContext);
		quoteDialogLayout.setOrientation(LinearLayout.VERTICAL);
		// Stored for initLayoutContent, which scales padding and text height from it.
		metrics = mContext.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// In landscape, width and height are swapped so the layout is sized by the portrait dimensions
		if (width > height) {
			int temp = height;
			height = width;
			width = temp;
		}
		// For a 1920×1080 landscape screen the swap gives width 1080 and height 1920, so the
		// minimum is 640 px high and 1080 px wide.
		quoteDialogLayout.setMinimumHeight(height / 3);
		quoteDialogLayout.setMinimumWidth(width);
		quoteDialogLayout.setFocusable(true);
		quoteDialogLayout.setFocusableInTouchMode(true);

	}

	private void initLayoutContent(String text, String comment) {
		quotedText = text;
		// Ten density-independent pixels; at density 2.0 this is 20 px.
		int padding = (int) (10 * metrics.density);
		TextView tv = new TextView(mContext);
		tv.setVerticalScrollBarEnabled(true);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 119.0f));
		tv.setText(text);
		tv.setMovementMethod(new ScrollingMovementMethod());

		tv.setPadding(padding, padding, padding, padding);
		// Uses the unswapped heightPixels, so in landscape 1080 px gives a minimum of 216 px.
		tv.setMinHeight(metrics.heightPixels / 5);
		tv.setTextColor(QUOTED_TEXT_DEF_COLOR);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		// With the scrolling movement method, quotes longer than five lines scroll inside the
		// view.
		tv.setMaxLines(5);

		// create and configure comment field
		commentField = new EditText(mContext);
		commentField.setMaxLines(2);
		commentField.setHint(R.string.quote_dialog_note_hint);
		commentField.setPadding(padding, padding * 2, padding, padding);
		// For a new marker comment is null, which leaves the field empty with only the hint
		// showing.
		commentField.setText(comment);

		LinearLayout separatorLay = new LinearLayout(mContext);
		// One pixel high, full width, acting as a divider line.
		separatorLay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
		separatorLay.setBackgroundColor(Color.LTGRAY);
        // Before API 11 the layout gets an explicit white background.
        if (Build.VERSION.SDK_INT < 11) {
            quoteDialogLayout.setBackgroundColor(Color.WHITE);
        }

		ImageView titleImage = new ImageView(mContext);
		titleImage.setImageResource(R.drawable.ic_blue_quote_sign_xdpi);
		titleImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout titleLay = new LinearLayout(mContext);
		titleLay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		titleLay.setPadding(padding, padding, padding, padding);
		titleLay.addView(titleImage);
		
		// Insertion order fixes the vertical order: icon row, quote, divider, comment field.
		quoteDialogLayout.addView(titleLay);
		quoteDialogLayout.addView(tv);
		quoteDialogLayout.addView(separatorLay);
		quoteDialogLayout.addView(commentField);
		quoteDialogLayout.setPadding(padding, padding, padding, padding);
		builder.setView(quoteDialogLayout);
	}

    private void setButtons(final Marker.SimpleMarker simpleMarker) {

        // A new marker only gets a dismissing Cancel; an existing one gets Delete instead.
        if (simpleMarker == null) {
            builder.setNegativeButton(R.string.quote_dialog_cancel_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Marker is rebuilt with the current note text, so the service receives
                    // any edit made before deleting.
                    if (onMarkerUpdateListener != null) {
                        // Marker deleted
                        onMarkerUpdateListener.onDelete(
                                Marker.createMarkerFromSimpleMarker(
                                        simpleMarker,
                                        quotedText,
                                        commentField.getText().toString()),
                                simpleMarker);
                    }
                }
            });
        }
        
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // New markers come from HighlightHelper's current simple marker; existing ones
                // keep their own.
                Marker marker = simpleMarker == null
                        ? createMarkerFromCurrentContext()
                        : Marker.createMarkerFromSimpleMarker(simpleMarker, quotedText, commentField.getText().toString());

                // Set options to share note
				EnumSet<ShareRequest.Provider> providersToShare = EnumSet.noneOf(ShareRequest.Provider.class);
                // The check boxes exist only in this case, so new markers always get an empty
                // provider set.
                if (simpleMarker != null) {
                    if (facebookCB.isChecked())
                        providersToShare.add(ShareRequest.Provider.FACEBOOK);
                    if (twitterCB.isChecked())
                        providersToShare.add(ShareRequest.Provider.TWITTER);
                }

				if (onMarkerUpdateListener != null) {
                    onMarkerUpdateListener.onUpdate(marker, providersToShare);
                }
			}
		});
	}

    private Marker createMarkerFromCurrentContext() {
        return Marker.createMarkerFromSimpleMarker(
                HighlightHelper.getSimpleMarker(),
                quotedText,
                commentField.getText().toString());
    }

    /**
     * Builds a label followed by two check boxes, which get most of the row width from the layout
     * weights.
     */
    private void createSharingLay() {
		shareLay = new LinearLayout(mContext);
		TextView shareText = new TextView(mContext);
		shareText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 119.0f));
		shareText.setText(R.string.quote_dialog_share);
		shareText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
		shareText.setTextColor(Color.LTGRAY);
		
		// init twitterCB & facebookCB
		facebookCB = new CheckBox(mContext);
		facebookCB.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5.0f));
		facebookCB.setButtonDrawable(R.drawable.ic_fb_xdpi);
		facebookCB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click listener runs after the check state has toggled, so isChecked already
				// holds the new state for choosing the icon.
				if (facebookCB.isChecked()) 
					facebookCB.setButtonDrawable(R.drawable.ic_fb_active_xdpi);
				else 
					facebookCB.setButtonDrawable(R.drawable.ic_fb_xdpi);
			}
		});
		twitterCB = new CheckBox(mContext);
		twitterCB.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5.0f));
		twitterCB.setButtonDrawable(R.drawable.ic_twitter_xdpi);
		twitterCB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (twitterCB.isChecked()) 
					twitterCB.setButtonDrawable(R.drawable.ic_twitter_active_xdpi);
				else 
					twitterCB.setButtonDrawable(R.drawable.ic_twitter_xdpi);
			}
		});
		// add all to the sharing lay
		shareLay.addView(shareText);
		shareLay.addView(facebookCB);
		shareLay.addView(twitterCB);
		
	}
	
	/**
	 * onUpdate fires on OK with the selected providers; onDelete fires with the rebuilt marker and
	 * the original simple marker.
	 */
	public interface OnMarkerUpdate {
		void onUpdate(Marker marker, EnumSet<ShareRequest.Provider> providers);
        void onDelete(Marker marker, Marker.SimpleMarker simpleMarker);
	}
}
