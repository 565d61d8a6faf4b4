/*
 * Base activity for the app's screens, run as a template. onCreate does shared setup and then
 * calls the subclass's initLayout; onResume calls initViews at most once per instance, once the
 * app reports itself initialized; getPageview feeds analytics page views. It also handles dialogs:
 * displayAlert stores a title and message that onCreateDialog reads, and a shared Progressor
 * counts nested start and stop calls to show and remove one progress dialog. onStart re-arms a
 * reminder alarm, and callCurrentBooksScreen syncs the app in a Task before opening CurrentBooks
 * and finishing the caller.
 */
package ru.lanvivan.reader.screens;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.LoaderScreen;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.alarmnotification.AlarmReceiver;
import ru.lanvivan.reader.analytics.AnalyticsTracker;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.general.AppRater;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;

public abstract class LanvivanActivity extends SherlockFragmentActivity {
    private static final Logger logger = Logger.getLogger(LanvivanActivity.class);
    private static final String BUGSENSE_APIKEY = "YOUR_BUGSENSE_API_KEY";
    public static final String ACTION_LOGOUT = "ru.lanvivan.reader.ACTION_LOGOUT";
    /**
     * Set after the first initViews call, so later resumes skip it.
     */
    private boolean initialized = false;

    /**
     * displayAlert fills these just before showDialog, and onCreateDialog reads them when it
     * builds the alert.
     */
    private String alertTitle = null;
    private String alertMessage = null;
    private PendingIntent pendingIntent;

    protected LanvivanApp app = LanvivanApp.getDefault();
    protected boolean isOrientationLocked = false;

    public LanvivanActivity() {
        logger.debug("LanvivanActivity() class: " + getClass().getName());
    }

    abstract protected void initLayout(Bundle savedInstanceState);
    /**
     * @param savedInstanceState
     * Template method pattern
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppRater.init(this);
        logger.debug("onCreate()  class: " + getClass().getName());
        super.onCreate(savedInstanceState);
        // Crash reporting starts only in non-debuggable builds.
        if(!LanvivanApp.getDefault().isDebuggable()) {
			BugSenseHandler.initAndStartSession(this, BUGSENSE_APIKEY);
		}
        // Always called with true, so only the permissive branch of initStrictMode runs here:
        // everything is allowed and violations are only logged.
        initStrictMode(true);

        if(LanvivanApp.getDefault().needsInitialization()){
            logger.debug("launch LoaderScreen");
            // The loader is started on top, but onCreate still goes on to call initLayout, so
            // subclass layouts must cope with an uninitialized app; initViews is the hook that
            // waits for initialization.
            Intent intent = new Intent(this, LoaderScreen.class);
            intent.putExtra(LoaderScreen.EXTRA_FROM_LAUNCHER, false);
            startActivity(intent);
        }
        // Paired with decrementActivityCount in onDestroy.
        AnalyticsTracker.getInstance(app).incrementActivityCount();
        initLayout(savedInstanceState);
    }

    /**
     * item comes from Settings.getAutorotation(). The two lock values pin the screen to portrait
     * or landscape, and any other value sets UNSPECIFIED, which leaves the choice to the system.
     */
    protected void updateAutorotation(int item) {
        switch (item) {
        case Settings.PREF_AUTOROTATION_LOCK_IN_PORTRAIT:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case Settings.PREF_AUTOROTATION_LOCK_IN_LANDSCAPE:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        default:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        logger.debug("onPostCreate() class: " + getClass().getName());
        super.onPostCreate(savedInstanceState);
      }

    protected String getPageview() {
        return null;
    }

    /**
     * Called after onCreate() or onResume()
     * Template method pattern
     * Do not call super.initViews()
     */
    protected void initViews() {}

    /**
     * Override getPageview() if needed
     */
    public void trackPageview() {
        // A subclass that returns null, as this default does, sends no page view.
        String pageview = getPageview();
        if (pageview != null)
            AnalyticsTracker.getInstance(app).trackPageView(pageview);
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy() class: " + getClass().getName());
        AnalyticsTracker.getInstance(app).decrementActivityCount();
        BugSenseHandler.flush(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        logger.debug("onPause()   class: " + getClass().getName());
        super.onPause();
        Settings.setIsAppInBackground(true);
    }
    
    /**
     * Call initViews() after onCreate() or if app is initialized otherwise
     */
    @Override
    protected void onResume() {
        logger.debug("onResume()  class: " + getClass().getName());
        super.onResume();
        updateAutorotation(Settings.getAutorotation());
        Settings.setIsAppInBackground(false);
        trackPageview();
        //we should call initViews() after onCreate() or if app is initialized otherwise
        if (LanvivanApp.getDefault().isInitialized() && !initialized) {
            initViews();
            initialized = true;
        }
    }

    @Override
    protected void onStart() {
        logger.debug("onStart()   class: " + getClass().getName());
        super.onStart();
        createAlarmNotification();
    }

    private void createAlarmNotification() {
        Intent myIntent = new Intent(this, AlarmReceiver.class);
        // Request code 0 and an equal intent give the same PendingIntent each time, so the cancel
        // below removes the previous alarm before the new one is set.
        pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // 1000 * 60 * 60 * 48 = 172,800,000 ms, or 48 hours, which still fits in an int before
        // being widened to long. Each onStart of any screen pushes the reminder back to 48 hours
        // from now.
        long reminderDelay = 1000 * 60 * 60 * 48;
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + reminderDelay, pendingIntent);
    }

    @Override
    protected void onStop() {
        logger.debug("onStop()    class: " + getClass().getName());
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logger.warning("onSaveInstanceState() ");
        super.onSaveInstanceState(outState);
    }

    private ProgressDialog progressDialog;

    @Override
	protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
		switch (id) {
		case R.id.progress_dialog:
            // The subclass records itself in progressDialog only while it is started, so
            // onProgress updates the visible dialog and skips updates when none is showing.
            dialog = new ProgressDialog(this) {
                @Override
                public void onStart() {
                    super.onStart();
                    progressDialog = this;
                }

                @Override
                protected void onStop() {
                    progressDialog = null;
                    super.onStop();
                }
            };
            // Not cancelable, so the Back key cannot close it; it goes away through removeDialog.
            dialog.setCancelable(false);
            break;

        case R.id.unavailability_dialog:
            // show() builds the dialog and displays it at once, and the same object is returned
            // for the framework to manage.
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.book_unavailable)
            .setMessage(R.string.book_unavailable_msg)
            .setPositiveButton(R.string.ok, null)
            .show();
            break;

		case R.id.alert_dialog:
            assert alertTitle != null;
            assert alertMessage != null;
            if (alertTitle != null && alertMessage != null) {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(alertTitle)
                        .setMessage(alertMessage)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, null).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dialogs from onCreateDialog are cached per id, so removing this one on
                        // dismiss makes the next displayAlert build a fresh dialog with its new
                        // title and message.
                        LanvivanActivity.this.removeDialog(R.id.alert_dialog);
                    }
                });
                break;
            }
			// fall through if no alert strings are set

		default:
            // Reached for unknown ids and, by fall-through, for an alert whose title or message is
            // missing.
            dialog = super.onCreateDialog(id);
		}

        return dialog;
	}

    public void displayToast(final String msg) {
	    // Posted to the UI thread, so it can be called from background work.
	    runOnUiThread(new Runnable() {
	        @Override
            public void run() {
	            Toast.makeText(LanvivanActivity.this, msg, Toast.LENGTH_LONG).show();
	        }
	    });
	}

	public void displayToast(final int id) {
        displayToast(getString(id));
	}

	private Progressor progressor = new Progressor() {
        // Nesting depth of onStart calls. Example: two starts give level 2, and the dialog stays
        // up after the first stop (level 1); the second stop brings it to 0 and removes it.
        // Clamping at 0 keeps an extra stop from throwing off the count for later starts.
        private int level = 0;

        @Override
        public void onStart() {
            // Nothing is shown or counted while the activity is finishing.
            if(!isFinishing()) {
                showDialog(R.id.progress_dialog);
                ++level;
            }
        }

        @Override
        public void onStop() {
            if(!isFinishing()) {
                --level;
                if(level <= 0) {
                    removeDialog(R.id.progress_dialog);
                    level = 0;
                }
            }
        }

        @Override
        public boolean isStopped() {
            return false;
        }

        @Override
        public void onProgress(float progress, String message) {
            if(!isFinishing() && progressDialog != null) {
				// progress is a fraction: 0.375 becomes Math.round(37.5) = 38 percent.
				progressDialog.setProgress(Math.round(100 * progress));
				progressDialog.setMessage(message);
			}
        }
	};

	public Progressor getProgressor() {
        return progressor;
	}
    
    protected void updateNightMode() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (Settings.getNightMode()) {
            // Night mode dims this window to 20% brightness; otherwise the override is cleared and
            // the system brightness applies.
            lp.screenBrightness = 0.2f;
        } else {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        getWindow().setAttributes(lp);
    }


    public void displayAlert(String title, String message) {
        // Only the subscription-required message, matched by its text, is tracked in Mixpanel.
        if (getString(R.string.subscription_required).equals(message)) {
            MixpanelTracker.getInstance(this).trackEvent(new MixpanelEvent.PleaseSubscribeScreenShown());
        }

        // Stored before showDialog because onCreateDialog takes the title and message from these
        // fields, not from arguments.
        alertTitle = title;
        alertMessage = message;
        if(!isFinishing()) {
			showDialog(R.id.alert_dialog);
		}
	}

	public void displayAlert(int title, int message) {
        displayAlert(getString(title), getString(message));
	}

	public void displayAlert(ReportableException e) {
        displayAlert(e.getTitle(this), e.getMessage(this));
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent;
            // Up goes to CurrentBooks when the user is logged in, otherwise to MainScreen.
            // CLEAR_TOP together with SINGLE_TOP reuses an existing instance in the task instead
            // of stacking a new one.
            if (app.isLoggedIn()) {
                intent = new Intent(this, CurrentBooks.class);
            } else {
                intent = new Intent(this, MainScreen.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @SuppressLint("NewApi")
    private void initStrictMode(boolean allowAll){
        if (Build.VERSION.SDK_INT >= 9) {
            if (allowAll) {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().penaltyLog().build());
            } else {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().penaltyDeath().build());
            }
        }
    }

    protected void callCurrentBooksScreen() {
        final BMProgressDialog progressDialog = new BMProgressDialog(this,
                getString(R.string.loading),
                null, null);
        progressDialog.show();
        new Task() {
            @Override
            public boolean perform(Progressor progressor) {
                app.sync();
                // perform always returns false, and onFinish never looks at succeed, so it
                // navigates however perform ends.
                return false;
            }

            @Override
            protected void onFinish(boolean succeed) {
                // The dismiss is guarded and any exception it throws is swallowed, so the
                // navigation below still runs.
                try {
                    if(!isFinishing() && progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    // ignore
                }

                final Intent intent = new Intent(LanvivanActivity.this, CurrentBooks.class);
                // CurrentBooks gets the from-registration extra only when this screen is a
                // RegistrationLoginScreen.
                if (LanvivanActivity.this instanceof RegistrationLoginScreen){
                    intent.putExtra(Constants.INTENT_FROM_REGISTRATION_SCREEN, true);
                }
                startActivity(intent);
                // Finishing removes the calling screen, so Back from CurrentBooks does not return
                // to it.
                LanvivanActivity.this.finish();
            }
        }.launch(progressDialog.buildProgressor());
    }
}
