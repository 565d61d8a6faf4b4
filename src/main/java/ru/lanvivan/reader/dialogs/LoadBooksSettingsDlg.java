/*
 * Builds the settings screen for downloading books. One row opens a single-choice list of
 * auto-download modes. Another row opens DeleteLoadedBooksDlg, and a hint line describes the
 * current mode. Picking a mode saves it, closes the picker, starts CurrentBooks and dismisses this
 * dialog. A page view is recorded on show and again whenever the delete dialog is cancelled.
 */
package ru.lanvivan.reader.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ru.lanvivan.reader.R;
import ru.lanvivan.reader.analytics.AnalyticsTracker;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.screens.CurrentBooks;

public class LoadBooksSettingsDlg extends Dialog {

	private static final String PAGEVIEW = "/Library/Settings/Download";

    public LoadBooksSettingsDlg(Context context) {
		super(context, android.R.style.Theme_DeviceDefault);
		
		// The content view has to exist before initViews looks up its rows.
		initLayout();
		initViews();
	}
	
	@Override
	public void show() {
		super.show();
		trackPageView();
	}

	private void trackPageView() {
		AnalyticsTracker.getInstance(getContext()).trackPageView(PAGEVIEW);
	}
	
	private void initLayout() {
		setTitle(R.string.settings_loading_of_books);
		setContentView(R.layout.loading_settings);
	}
	
	private void initViews() {
		initAutoloadModeSelectorView();
		initDeleteBooksView();
		initAutoloadHint();
	}
	
	private void initAutoloadModeSelectorView() {
		View autoload = findViewById(R.id.container_autoloading);
		autoload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Context context = getContext();
				final String[] autodownloadItems = context.getResources().getStringArray(R.array.settings_autoloading_modes);
				// The list marks the stored mode as checked. The tapped index is saved directly as
				// the new mode, so the array's item order must match the Settings mode values.
				new AlertDialog.Builder(context)
				.setTitle(R.string.settings_loading_of_books)
				.setNegativeButton(R.string.dismiss, null)
				.setSingleChoiceItems(autodownloadItems, Settings.getAutoDownloadMode(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Settings.setAutoDownloadMode(which);
						dialog.dismiss();
						goToCurrentBooksScreen();						
					}
				})
				.show();
			}
		});
	}
	
	private void initDeleteBooksView() {
		View deleteLoaded = findViewById(R.id.settings_remove_from_memory);
		deleteLoaded.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeleteLoadedBooksDlg deleteDlg = new DeleteLoadedBooksDlg(LoadBooksSettingsDlg.this.getContext());
				// The delete dialog finishes through cancel() on both of its paths, so this
				// listener runs after deleting as well as after backing out.
				deleteDlg.setOnCancelListener(new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// track this screen again when returning from the delete dialog
						trackPageView();
					}
				});
				deleteDlg.show();
			}
		});
	}
	
	/**
	 * The hint is chosen once, at construction. Any mode other than the three named ones falls
	 * through to the unread-books hint.
	 */
	private void initAutoloadHint() {
		final int stringId; 
		switch (Settings.getAutoDownloadMode()) {
		case Settings.PREF_AUTODOWNLOAD_ALL:
			stringId = R.string.autodownload_mode_all_hint;
			break;
		case Settings.PREF_AUTODOWNLOAD_ON_OPEN:
			stringId = R.string.autodownload_mode_on_open_hint;
			break;
		case Settings.PREF_AUTODOWNLOAD_READING:
			stringId = R.string.autodownload_mode_read_hint;
			break;
		default:
			stringId = R.string.autodownload_mode_unread_hint;
		}
		
		TextView readBooksSizeView = (TextView) findViewById(R.id.settings_hint);
		readBooksSizeView.setText(stringId);
	}
	
	private void goToCurrentBooksScreen() {
		final Context context = LoadBooksSettingsDlg.this.getContext();
		Intent intent = new Intent(context, CurrentBooks.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing CurrentBooks in the task is brought forward.
		// Activities above it are closed, and no second instance is created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		// Dismissed after starting the activity, so this settings dialog does not remain over the
		// books screen.
		dismiss();
	}
	
}
