/*
 * Hosts the main library screen: four swipeable tabs (reading, not finished, user shelves, catalog
 * shelves) whose fragments get their lists through local broadcasts sent from here. refresh reads
 * documents, user shelves and catalog shelves from the application object, filters and sorts the
 * documents, and broadcasts each list so the matching fragment can pick it up. A sync runs as a
 * chain of tasks: check specials, then app.sync, then refresh and the document download task, all
 * launched with one shared progressor that swaps the refresh button for a spinner. The
 * subscription expiry is checked on every refresh, and a static run counter decides whether
 * initViews syncs or only refreshes.
 */
package ru.lanvivan.reader.screens;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.lib.util.WrappingProgressor;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.analytics.AnalyticsTracker;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.Shelf;
import ru.lanvivan.reader.data.UserShelf;
import ru.lanvivan.reader.fragment.BookListFragment;
import ru.lanvivan.reader.fragment.ShelfListFragment;
import ru.lanvivan.reader.fragment.UserShelfListFragment;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.logger.Logger;

/**
 * Экран с текущими книгами пользователя.
 */
public class CurrentBooks extends LanvivanActivity implements ShelfListFragment.OnShelfSelectedListener, UserShelfListFragment.OnUserShelfSelectedListener {

	private static final Logger logger = Logger.getLogger(LanvivanApp.class);

    /**
     * Put on the notification intent; onNewIntent and initViews test only whether the extra is
     * present, not its value, before opening the settings screen.
     */
    private static final String EXTRA_OPEN_SETTINGS = "openSettings";

    /**
     * Built by setDocuments and null until a non-null document array arrives; getAllDocsLength
     * reports 0 in that state, while the getters return null.
     */
    private Document[] allDocs;
	private Document[] readingDocs;
	private Document[] notFinishedDocs;
	private UserShelf[] userShelves;
	private Shelf[] shelves;
	/**
	 * Logout receiver registered in initLayout and unregistered in onDestroy; the two calls must
	 * stay paired, since unregistering a receiver that was never registered throws.
	 */
	private BroadcastReceiver receiver;

    /**
     * Created by initTabs, so it is null until initLayout has run.
     */
    private TabsAdapter tabsAdapter;

    /**
     * Количество экземпляров CurrentBooks
     */
	private static int runCount = -1;

    /**
     * Id нотификейшена с сообщением о скором/уже наступившем окончании подписки
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * One listener serves two keys: it is registered for the last-sync-time key between onResume
     * and onPause, and for the library-language key between initLayout and onDestroy. The
     * sync-time branch posts its TextView update through runOnUiThread so the view is touched on
     * the UI thread whichever thread reports the change.
     */
    Settings.SettingsListener settingsListener = new Settings.SettingsListener() {
        @Override
        public void onSettingChanged(final String key) {
                if (Settings.PREF_LAST_SYNC_TIME.equals(key)) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshSyncDatetime(Settings.getLastSyncTime());
                    }
                });

				} else if (Settings.PREF_LIBRARY_LANGUAGE.equals(key)) {
					// Если изменился язык каталога, надо инвалидировать кэш полок и тут же попробовать их подгрузить.
					app.clearShelves();
					// refresh runs loadShelves, which fetches the shelves again after the cache
					// was cleared and broadcasts them.
					refresh();
				}
        }

    };
    
	/**
	 * While false, shelf selections open a separate content activity.
	 */
	private boolean isDualPane = false;

    /**
     * Drives the action-bar refresh button and spinner; view changes are skipped once the activity
     * is finishing.
     */
    private Progressor progressor = new Progressor() {

        @Override
        public void onStart() {
            if (!isFinishing()) {
                actionBarShowProgress(true);
            }
        }

        @Override
        public void onStop() {
            if (!isFinishing()) {
                actionBarShowProgress(false);
            }
        }
    };

    /**
     * The same instance is passed to the specials check, sync and download tasks.
     */
    private WrappingProgressor syncProgressor = new WrappingProgressor(progressor);


    /**
     * Прогрессор онлайн скачивания книг в бэкграунде
     */
    private Progressor backgroundDownloadProgressor = new Progressor() {

        // Reset on start and shown as a toast on stop when non-empty, so the last status message
        // stays visible after the progress row is hidden.
        private String lastStatus = null;

        @Override
        public void onStart() {
            showProgressBar();
            lastStatus = null;
        }

        @Override
        public void onProgress(float progress, String status) {
            // Progress can arrive without a preceding onStart, so the progress row is shown here
            // as well.
            if (!isProgressVisible()) {
                showProgressBar();
            }
            TextView statusText = (TextView) findViewById(R.id.download_progress_text);
            statusText.setText(status != null ? status : "");
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
            // The +0.5f rounds to the nearest step: with a max of 100, progress 0.456 gives 45.6 +
            // 0.5 = 46.1, stored as 46.
            progressBar.setProgress((int) (progress * progressBar.getMax() + 0.5f));
            lastStatus = status;
        }

        @Override
        public void onStop() {
            // Puts the normal caption back in place of the download row, undoing showProgressBar.
            findViewById(R.id.normal_caption_container).setVisibility(View.VISIBLE);
            findViewById(R.id.download_caption_container).setVisibility(View.GONE);
            if (lastStatus != null && lastStatus.length() > 0) {
                displayToast(lastStatus);
            }
        }

        private boolean isProgressVisible() {
            return findViewById(R.id.download_caption_container).getVisibility() == View.VISIBLE;
        }

        private void showProgressBar() {
            findViewById(R.id.normal_caption_container).setVisibility(View.GONE);
            findViewById(R.id.download_caption_container).setVisibility(View.VISIBLE);
        }
    };

    /* Methods */

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilds all lists and repeats the subscription check after a configuration change.
		refresh();
	}

	/**
	 * Shelves go through a Task and are broadcast from its onFinish, while documents and user
	 * shelves are read and broadcast directly in this call.
	 */
	public void refresh() {
		Log.e("LOG", "refresh()");
		checkSubscription();

        loadShelves();

		Document[] documents = app.getDocuments();
		Log.w("LOG", "refresh() documents: " + (documents == null ? "null" : documents.length));
		setDocuments(documents);

		UserShelf[] userShelves = app.getUserShelves();
		setUserShelves(userShelves);
	}

    private void loadShelves() {

        Task task = new Task() {

            @Override
            public boolean perform(Progressor progressor) {
                shelves = app.getShelves();
                // The result is not used; onFinish looks at shelves itself, so a null from the app
                // simply sends no broadcast.
                return false;
            }

            @Override
            protected void onFinish(boolean succeed) {
                super.onFinish(succeed);
                if (shelves != null) {
                    sendShelvesLoadedBroadcast(shelves);
                }
            }
        };

        task.launch();
    }

    private void sendShelvesLoadedBroadcast(Shelf[] shelves) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(ShelfListFragment.SHELVES_LOADED);
        intent.putExtra(ShelfListFragment.SHELVES_KEY, shelves);
        lbm.sendBroadcast(intent);
    }

    /**
     * A null array leaves the stored lists and the fragments unchanged. Documents that are removed
     * or have no library card are dropped; the rest always go into allDocs and may also land in
     * both other lists, e.g. an unfinished book being read appears in all three.
     */
    private void setDocuments(Document[] documents) {
		if (documents != null) {

			ArrayList<Document> allDocs = new ArrayList<Document>();
			ArrayList<Document> readingDocs = new ArrayList<Document>();
			ArrayList<Document> notFinishedDocs = new ArrayList<Document>();

			for (Document document : documents) {
				if (!document.isRemoved() && document.getLibraryCard() != null) {
					if (!document.isFinished()) {
						notFinishedDocs.add(document);
					}
					if (document.isReading()) {
						readingDocs.add(document);
					}
					allDocs.add(document);
				}
			}
			
			// toArray with a zero-length array gets a correctly typed Document[] of the list's
			// size.
			this.allDocs = allDocs.toArray(new Document[0]);
			this.readingDocs = readingDocs.toArray(new Document[0]);
			this.notFinishedDocs = notFinishedDocs.toArray(new Document[0]);
			
			// Сортировку делаю в CurrentBooks, чтобы оба фрагмента получили отсортированные списки
			Arrays.sort(this.readingDocs, Document.LAST_READ_COMPARATOR);
			// Reading books are ordered by last read time, the other two lists by time added.
			Arrays.sort(this.allDocs, Document.LAST_ADDED_COMPARATOR);
			Arrays.sort(this.notFinishedDocs, Document.LAST_ADDED_COMPARATOR);
			
			// Only the reading and not-finished lists are broadcast; allDocs is exposed through
			// getAllDocsLength alone.
			sendReadingBooksLoadedBroadcast(this.readingDocs);
			sendNotFinishedBooksLoadedBroadcast(this.notFinishedDocs);
		}
	}

	private void sendNotFinishedBooksLoadedBroadcast(Document[] notFinishedDocs) {
		sendBooksLoadedBroadcast(notFinishedDocs, Shelf.CATEGORY_NOT_FINISHED);
	}

	private void sendReadingBooksLoadedBroadcast(Document[] readingDocs) {
		sendBooksLoadedBroadcast(readingDocs, Shelf.CATEGORY_READING);
	}
	
	/**
	 * Both BookListFragment tabs listen for the same action, so the category extra tells each one
	 * which list is its own.
	 */
	private void sendBooksLoadedBroadcast(Document[] books, int category) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		Intent intent = new Intent(BookListFragment.DOCUMENTS_LOADED);
		intent.putExtra(BookListFragment.EXTRA_DOCUMENTS, books);
		intent.putExtra(BookListFragment.CATEGORY_KEY, category);
		lbm.sendBroadcast(intent);
	}

	/**
	 * Both values are in seconds. With no positive expiry nothing happens. Each warning is shown
	 * once, guarded by its flag; both flags are cleared while more than a week remains, so a later
	 * approach to expiry warns again. The analytics variable is set on every call with a positive
	 * expiry.
	 */
	public void checkSubscription() {
		int expiresAt = Settings.getSubscriptionExpiration();
		int currentSeconds = (int) (System.currentTimeMillis() / 1000);

		Resources res = getResources();
		if (expiresAt > 0) {
			if (expiresAt - currentSeconds < 0) {
				if (!Settings.getExpiredWarningShown()) {
					Settings.setExpiredWarningShown(true);

					String message = getString(R.string.subscription_expired);
					String messageHint = getString(R.string.subscription_expired_hint);
					showToastAndNotification(message, messageHint);
				}
				AnalyticsTracker.getInstance(this).setSubscriptionCustomVar(false);

			} else if (expiresAt - currentSeconds < 604800) { // 1 week in seconds
				if (!Settings.getExpirationWarningShown()) {
					Settings.setExpirationWarningShown(true);

					// Rounds partial days up: 90000 seconds left gives 90000 / 24 / 3600 = 1.04,
					// so remainDays is 2.
					int remainDays = (int) Math.ceil(((float) (expiresAt - currentSeconds)) / 24 / 3600);
					String message = res.getQuantityString(R.plurals.subscription_info, remainDays, remainDays);
					String messageHint = getString(R.string.subscription_expired_hint);
					showToastAndNotification(message, messageHint);
				}
				AnalyticsTracker.getInstance(this).setSubscriptionCustomVar(true);

			} else {
				Settings.setExpirationWarningShown(false);
				Settings.setExpiredWarningShown(false);
				AnalyticsTracker.getInstance(this).setSubscriptionCustomVar(true);
			}
		}
	}

    /**
     * Shows a long toast and posts a notification under the fixed NOTIFICATION_ID, so a newer
     * warning replaces the previous one.
     */
    private void showToastAndNotification(CharSequence messageTitle, CharSequence messageContent) {
        Toast.makeText(this, messageTitle, Toast.LENGTH_LONG).show();

        Intent notificationIntent = new Intent(this, CurrentBooks.class);
        // CLEAR_TOP with SINGLE_TOP hands the intent to a running instance through onNewIntent
        // instead of stacking a new screen; that method then sees the extra and opens the
        // settings.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(EXTRA_OPEN_SETTINGS, true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        long now = System.currentTimeMillis();

        Notification notification = new Notification(R.drawable.ic_stat_notify_subscription, messageTitle, now);
        // recoverBuilder turns the notification made with icon, ticker and time into a builder,
        // which then adds title, text and the tap intent.
        notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(messageTitle).setContentText(messageContent).setContentIntent(contentIntent).build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        manager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(EXTRA_OPEN_SETTINGS)) {
            openSettings();
        }
    }

	private void openSettings() {
		Intent i = new Intent(this, MainSettings.class);
		startActivity(i);
	}

	private void actionBarShowProgress(boolean show) {
		View button = findViewById(R.id.btn_refresh);
		View progress = findViewById(R.id.title_refresh_progress);
		
		button.setVisibility(show ? View.GONE : View.VISIBLE);
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void onRefreshClick(View v) {
		// With the Wi-Fi-only setting on and no Wi-Fi, the sync is refused with an alert instead
		// of starting.
		if (Settings.getWiFiOnly() && !app.isWiFiAvailable())
			displayAlert(new DownloadDeniedException());
		else
			startSync();
	}

	private void startSync() {
		checkSpecials();
	}

	/**
	 * First step of the sync chain. The last known GPS location is used, falling back to the
	 * network provider; both can be null, and that null is passed on to app.checkSpecials.
	 */
	private void checkSpecials() {
		new Task() {
            String[] specials;
			@Override
			public boolean perform(Progressor progressor) {
				LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

                specials = app.checkSpecials(location);
                // Success means at least one special URL came back, which decides whether
                // PresentScreen opens.
                return specials != null && specials.length > 0;
			}
			
			@Override
			protected void onFinish(boolean succeed) {
                if (succeed) {
                    Intent intent = new Intent(CurrentBooks.this, PresentScreen.class);
                    intent.putExtra(PresentScreen.SPECIAL_URLS, specials);
                    startActivity(intent);
                }
                // The sync runs whether or not specials were found.
                sync();
            }
		}.launch(syncProgressor);
	}

    synchronized private void sync() {
		// Without network the screen still refreshes from the data the app already holds.
		if (!app.isNetworkAvailable()) {
			displayToast(R.string.error_internet_unavailable);
			refresh();
		} else {
			new Task() {
				@Override
				public boolean perform(Progressor progressor) {
					app.sync();
					return false;
				}
				
				@Override
				protected void onFinish(boolean succeed) {
					// Lists are rebuilt from the synced data before the download task starts, so
					// the tabs update first.
					refresh();
                    downloadDocs();
				}
			}.launch(syncProgressor);
		}
	}
	
	/**
	 * Last step of the chain, started only from the sync task's onFinish.
	 */
	private void downloadDocs() {
		GetDocsToDownloadTask task = new GetDocsToDownloadTask();
        task.launch(syncProgressor);
	}

	public void onSearchClick(View v) {
		onSearchRequested();
	}
	
	public void onSettingsClick(View v) {
		openSettings();
	}

	public void onCancelBackgroundDownloadClick(View v) {
		LanvivanApp.getDefault().downloadInBackground(null);
	}

	/**
	 * Returns 0 until setDocuments has received a non-null array.
	 */
	public int getAllDocsLength() {
		return allDocs == null
				? 0
				: allDocs.length;
	}

	@Override
	public void onShelfSelected(Shelf shelf) {
		// In dual-pane mode nothing is opened here.
		if (!isDualPane) {
			Intent intent = new Intent(this, ShelfContentActivity.class);
			intent.putExtra(ShelfContentActivity.EXTRA_SHELF, shelf);
			startActivity(intent);
		}
	}

	@Override
	public void onUserShelfSelected(UserShelf shelf) {
		if (!isDualPane) {
			Intent intent = new Intent(this, UserShelfContentActivity.class);
			intent.putExtra(UserShelfContentActivity.EXTRA_SHELF, shelf);
			startActivity(intent);
		}
	}
	
	/**
	 * Returns the stored array itself, null before the first non-null document load.
	 */
	public Document[] getReadingDocuments() {
		return readingDocs;
	}
	
	public Document[] getNotFinishedDocuments() {
		return notFinishedDocs;
	}

	public UserShelf[] getUserShelves() {
		return userShelves;
	}

	/**
	 * The received array itself is sorted by first-added time before it is stored and broadcast.
	 */
	private void setUserShelves(UserShelf[] userShelves) {
		this.userShelves = userShelves;
		Arrays.sort(this.userShelves, UserShelf.FIRST_ADDED_COMPARATOR);
		sendUserShelvesLoadedBroadcast(this.userShelves);
	}
	
	private void sendUserShelvesLoadedBroadcast(UserShelf[] userShelves) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		Intent intent = new Intent(UserShelfListFragment.USER_SHELVES_LOADED);
		intent.putExtra(UserShelfListFragment.USER_SHELVES_KEY, userShelves);
		lbm.sendBroadcast(intent);
	}

	public Shelf[] getShelves() {
        return shelves;
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the tab index that onSaveInstanceState stored under "tab", defaulting to
			// the first tab.
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab",  0));
		}
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(this, SearchScreen.class);
		startActivity(intent);
		return true;
	}
	
	@Override
	public void updateAutorotation(int autorotationMode) {
		super.updateAutorotation(autorotationMode);
	}
	
	/**
	 * setContentView must come before initTabs, which looks up the pager in this layout.
	 */
	@Override
	protected void initLayout(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.current_books_layout);
		initTabs();
		
		if (getIntent().getBooleanExtra(Constants.INTENT_FROM_REGISTRATION_SCREEN, false)) {
			// Selects the last tab, the library shelves at position 3, when arriving from
			// registration.
			tabsAdapter.onPageSelected(tabsAdapter.getCount() - 1);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_LOGOUT);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				logger.debug("onReceive() Logout in progress");
				// On logout this screen opens MainScreen and finishes itself.
				Intent newIntent = new Intent(CurrentBooks.this, MainScreen.class);
		        newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        startActivity(newIntent);
		        finish();
			}

		};
		registerReceiver(receiver, intentFilter);

		// Counts live instances: the first one moves it from -1 to 0, which initViews takes as the
		// signal to sync.
		runCount++;
		refreshSyncDatetime(Settings.getLastSyncTime());
		Settings.addListener(Settings.PREF_LIBRARY_LANGUAGE, settingsListener);
	}

    private void refreshSyncDatetime(long datetime) {
        // A zero or negative time leaves the label's text as it is.
        if (datetime > 0) {
            TextView syncDatetime = (TextView) findViewById(R.id.books_sync_datetime);
            // Short date and short time in the device locale.
            DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
            syncDatetime.setText(dateTimeFormat.format(new Date(datetime)));
        }
    }

	@Override
	protected String getPageview() {
		return "/Library";
	}

	@Override
	protected void initViews() {
		super.initViews();

		// Only the instance that finds the counter at 0 starts a full sync and bumps it to 1;
		// later instances, which find it higher, only refresh. Trace: first create -1 to 0,
		// initViews 0 to 1, destroy 1 to 0, reset to -1.
		if (runCount == 0) {
			runCount++;
			startSync();
		} else {
			refresh();
		}

        // Covers a launch from the notification when no instance was running, where onNewIntent is
        // not called.
        if (getIntent().hasExtra(EXTRA_OPEN_SETTINGS)) {
            openSettings();
        }
	}

    @Override
    protected void onDestroy() {
        // Resetting to -1 when the last instance goes lets the next new screen sync again.
        if (--runCount == 0) {
            runCount = -1;
        }
		Settings.removeListener(settingsListener);
		unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // This is paired with onResume, so the progressor and the last_sync_date listener are
        // attached only between onResume and onPause. The library_language listener stays from
        // initLayout to onDestroy, as that setting is changed on MainSettings.
        LanvivanApp.getDefault().setBackgroundDownloadProgressor(null);
		Settings.removeListener(Settings.PREF_LAST_SYNC_TIME, settingsListener);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A logged-out user is sent to MainScreen and this screen finishes.
        if (!LanvivanApp.getDefault().isLoggedIn()) {
        	Intent newIntent = new Intent(this, MainScreen.class);
        	startActivity(newIntent);
            finish();
        }

        Settings.addListener(Settings.PREF_LAST_SYNC_TIME, settingsListener);

        // Fills the tabs from app.getLocalDocuments and getLocalUserShelves on every resume, apart
        // from refresh, which uses getDocuments and getUserShelves.
        setDocuments(app.getLocalDocuments());
        setUserShelves(app.getLocalUserShelves());

        // Background download progress reaches this screen only while it is resumed; onPause
        // clears the progressor.
        app.setBackgroundDownloadProgressor(backgroundDownloadProgressor);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the selected tab for onRestoreInstanceState.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * Tab order fixes the pager positions 0 to 3, which initLayout and the restored tab index
	 * depend on. The first two tabs use the same fragment class and differ only in the
	 * CATEGORY_KEY argument, which must match the category sent with the book broadcasts.
	 */
	private void initTabs() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.library_pager);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		tabsAdapter = new TabsAdapter(this, viewPager);

		Bundle args = new Bundle();
		args.putInt(BookListFragment.CATEGORY_KEY, Shelf.CATEGORY_READING);
		tabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_reading), BookListFragment.class, args);

		Bundle args1 = new Bundle();
		args1.putInt(BookListFragment.CATEGORY_KEY, Shelf.CATEGORY_NOT_FINISHED);
		tabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_unread), BookListFragment.class, args1);

		tabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_my_books), UserShelfListFragment.class, null);

		tabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_library), ShelfListFragment.class, null);
	}

	/**
	 * Keeps the action-bar tabs and the pager in step: choosing a tab moves the pager, and swiping
	 * the pager selects the tab.
	 */
	public class TabsAdapter extends FragmentStatePagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

		private final Context context;
		private final ActionBar actionBar;
		private final ViewPager viewPager;
		private final List<TabInfo> tabs = new ArrayList<TabInfo>();

		public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			context = activity;
			actionBar = activity.getSupportActionBar();
			viewPager = pager;
			// Gap between pages, in pixels.
			viewPager.setPageMargin(20);
			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
		}

		final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> clss, Bundle args) {
				this.clss = clss;
				this.args = args;
			}
		}

		public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);
			// The tag carries the TabInfo for the tab, and the adapter itself handles its
			// selections.
			tab.setTag(info);
			tab.setTabListener(this);
			tabs.add(info);
			actionBar.addTab(tab);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and re-create its fragments after every
			// notifyDataSetChanged, as each addTab triggers.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = tabs.get(position);
			return info == null
					? null
					: getFragment(info);
		}

		private Fragment getFragment(TabInfo info) {
			// Makes a new fragment from the stored class name and arguments on each call; the
			// state adapter restores any saved state into it.
			return Fragment.instantiate(context, info.clss.getName(), info.args);
		}

		/**
		 * The support library at hand (r7) only hides the menus of the pages not shown. The user
		 * visible hint, by which LanvivanListFragment hands context menu choices to the shown tab
		 * alone, is kept in step here: false for the pages beside it, true for the shown one.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragment.setUserVisibleHint(position == viewPager.getCurrentItem());
			return fragment;
		}

		private Fragment primaryItem;

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// setPrimaryItem is called repeatedly for the same page, so the hints flip only when
			// the shown fragment changes: the old one goes false, the new one true.
			if (object != null && object != primaryItem) {
				if (primaryItem != null) {
					primaryItem.setUserVisibleHint(false);
				}
				primaryItem = (Fragment) object;
				primaryItem.setUserVisibleHint(true);
			}
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Selecting the matching tab keeps the action bar in step with a swipe.
			actionBar.setSelectedNavigationItem(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onTabSelected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
			viewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
			// Reselecting a tab also moves the pager to it.
			viewPager.setCurrentItem(tab.getPosition());
		}
	}
}
