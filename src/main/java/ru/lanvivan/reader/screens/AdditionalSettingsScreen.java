/*
 * Builds the reader's extra-settings screen for one document: initLayout reads the Document passed
 * under EXTRA_DOCUMENT_KEY and sets up the action bar, and initViews inflates add_settings_dlg and
 * wires each row. Most rows are checkboxes bound through LayoutUtil.setCheckBoxHandler, seeded
 * from the current Settings value and writing straight back to Settings on change. The other rows
 * open a dialog or another screen: book actions, autorotation and book details. Every row handler
 * except autorotation's reads the shared document field, so initViews depends on initLayout having
 * set it first.
 */
package ru.lanvivan.reader.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import ru.lanvivan.lib.util.LayoutUtil;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.dialogs.VisibilityStatusDialog;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.services.BackScreenService;

public class AdditionalSettingsScreen extends LanvivanActivity {
	
	/**
	 * Intent extra key under which callers must pass a serializable Document; initLayout casts it
	 * directly, so a missing extra leaves document null and the book-actions row fails when it is
	 * checked.
	 */
	public static final String EXTRA_DOCUMENT_KEY = "ADDITIONAL_SETTINGS_DOCUMENT";
	
	private static final String PAGEVIEW = "/Reader/Settings";
	/**
	 * Set once in initLayout and read later by the book-actions and about-book click handlers.
	 */
	private Document document;
	
	@Override
	protected String getPageview() {
		return PAGEVIEW;
	}
	
	@Override
	protected void initLayout(Bundle savedInstanceState) {
		// Reads the document before any view is wired, because initBookActions and initAboutBook
		// both dereference it.
		document = (Document)getIntent().getSerializableExtra(EXTRA_DOCUMENT_KEY);
		ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayShowHomeEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		  case android.R.id.home:
			  finish();
			  return true;
		  default:
			  return super.onOptionsItemSelected(item);
		  }
	}

	@Override
	protected void initViews() {
        // The theme is applied before setContentView so the inflated layout picks it up; on API
        // levels below 11 the activity keeps its default theme.
        if (Build.VERSION.SDK_INT >= 11) {
        	setTheme(R.style.Theme_Dark_NoActionBar);
        }

        setContentView(R.layout.add_settings_dlg);
        
        initBookActions();
        initAutorotation();
        initEpdEnableNotifications();
        initReadMode();
        initVerticalTapZones();
        initReverseTapZones();
        initFitToWidth();
        initHyphenation();      
        initAboutBook();
	}
	                        
	private void initBookActions() {
        View bookActionsBtn = findViewById(R.id.book_actions);
        // Visibility actions are offered only for a book with a library card that is not a demo;
        // otherwise both the button and its label are disabled instead of hidden.
        if (document.getLibraryCard() != null && !document.isDemoBook()){
            bookActionsBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    VisibilityStatusDialog visibilityStatusDialog = new VisibilityStatusDialog(AdditionalSettingsScreen.this, document);
                    visibilityStatusDialog.show();
                }
            });
        } else {
        	bookActionsBtn.setEnabled(false);
        	TextView actionsTxt = (TextView) findViewById(R.id.read_text_view);
        	actionsTxt.setEnabled(false);
        }
	}

	private void initAutorotation() {
        View autorotationView = findViewById(R.id.settings_autorotation_container);
        autorotationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AdditionalSettingsScreen.this);
				// The saved autorotation value doubles as the index of the preselected item in
				// settings_autorotation_modes, and the tapped index is saved as is, so the order
				// of that array defines the stored values.
				builder
					.setSingleChoiceItems(R.array.settings_autorotation_modes, Settings.getAutorotation(), new DialogInterface.OnClickListener() {
						@Override
				   		public void onClick(DialogInterface dialogInterface, int which) {
							// The setting is stored before updateAutorotation is called and the
							// dialog is dismissed; Cancel changes nothing.
							Settings.setAutorotation(which);
							updateAutorotation(which);
							dialogInterface.dismiss();
						}
				   	})
				   	.setNegativeButton(R.string.cancel, null)
				   	.setTitle(R.string.settings_autorotation_dlg_title);
					builder.show();
			}
		});
	}
	
	private void initEpdEnableNotifications() {
		// The separator and container are shown only when Settings.isYotaDevice() returns true;
		// elsewhere they keep the layout's visibility and no handler is attached.
		if (Settings.isYotaDevice()) {
			View epdEnableNotificationsSeparator = findViewById(R.id.settings_epd_enable_notifications_separator);
			epdEnableNotificationsSeparator.setVisibility(View.VISIBLE);
			View epdEnableNotificationsContainer = findViewById(R.id.settings_epd_enable_notifications_container);
			epdEnableNotificationsContainer.setVisibility(View.VISIBLE);
			LayoutUtil.setCheckBoxHandler(this, R.id.check_box_epd_enable_notifications, R.id.settings_epd_enable_notifications_container,
					Settings.getEpdNotificationsEnabled(), new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					Settings.setEpdNotificationsEnabled(isChecked);
					// Sends a stop intent and then a draw intent to BackScreenService, in that
					// order, after the new value is stored, so the next draw reads the updated
					// setting.
					BackScreenService.sendStopIntent(AdditionalSettingsScreen.this);
					BackScreenService.sendDrawIntent(AdditionalSettingsScreen.this);
				}
			});
		}
	}
	
	/**
	 * The checkbox is ticked only when the saved mode equals READ_MODE_SCROLL; any other stored
	 * value shows as unchecked.
	 */
	private void initReadMode() {
		// read mode 0 is scrolling, 1 is paging
		LayoutUtil.setCheckBoxHandler(this, R.id.check_box_scroll, R.id.settings_scroll_container,
				(Settings.getReadMode() == Settings.READ_MODE_SCROLL),
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Unchecking always stores READ_MODE_PAGE, even if a different mode was
						// stored before.
						Settings.setReadMode(isChecked ? Settings.READ_MODE_SCROLL : Settings.READ_MODE_PAGE);
					}
				});
	}

	/**
	 * Like the other checkbox rows, it writes the new state to Settings on every change and has no
	 * cancel step.
	 */
	private void initVerticalTapZones() {
		LayoutUtil.setCheckBoxHandler(this, R.id.check_box_vertical_tap_zones, R.id.settings_vertical_tap_zones_container,
				Settings.getVerticalTapZones(),
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Settings.setVerticalTapZones(isChecked);
					}
				});
	}
	
	private void initReverseTapZones() {
		LayoutUtil.setCheckBoxHandler(this, R.id.check_box_reverse_tap_zones, R.id.settings_exchange_tap_zones_container,
				Settings.getReverseTapZones(),
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Settings.setReverseTapZones(isChecked);
					}
				});
	}
	
	private void initFitToWidth() {
		LayoutUtil.setCheckBoxHandler(this, R.id.check_box_fit_to_width, R.id.settings_full_width_align_container,
				Settings.getFitTextToPageWidth(),
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Settings.setFitTextToPageWidth(isChecked);
					}
				});		
	}
	
	private void initHyphenation() {
		LayoutUtil.setCheckBoxHandler(this, R.id.check_box_hyphenation, R.id.settings_hyphenation_container,
				Settings.getTextHyphenation(), new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.setTextHyphenation(isChecked);
			}
		});
	}
	
	private void initAboutBook() {
	    View aboutBook = findViewById(R.id.about_book);
	    aboutBook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdditionalSettingsScreen.this, BookDetailsActivity.class);
                // Only the uuid is passed, not the Document, so BookDetailsActivity looks the book
                // up in the registry.
                intent.putExtra(BookDetailsActivity.DOCUMENT_UUID, document.uuid);
                startActivity(intent);
            }
        });
    }

}
