/*
 * Asks the user to rate the app through an inflated layout with like and dislike buttons, plus a
 * dialog-level button to postpone. Like opens the store page when a network is available and
 * records completion and the app version in Settings. Dislike opens a feedback form, which sends
 * its text in a Task behind a progress dialog. Each step reports an analytics event. Every
 * tracking call catches its own exceptions, so analytics failures do not interrupt the dialog
 * flow.
 */
package ru.lanvivan.reader.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.lanvivan.lib.util.NetworkUtils;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.FeedbackRequest;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.reader.network.Session;

public class RaterDialog {
	
	/**
	 * Passed to Task as its name.
	 */
	protected static final String TAG = "ReviewDialog";
	private Context context;
	private AlertDialog dialog;
	/**
	 * Null means init substitutes the default "later" label.
	 */
	private String negativeText = null;
	private MixpanelTracker mixpanelTracker;
	
	
	/**
	 * negativeText must be set before init, which reads it. The tracker is fetched afterwards,
	 * which works because it is first used in show or a click.
	 */
	public RaterDialog(Context context, String negativeText, boolean newVesion) {
		
		this.negativeText = negativeText;
		this.context = context;
		init(newVesion);
		mixpanelTracker = MixpanelTracker.getInstance(context);
	}
	public RaterDialog(Context context, boolean newVesion) {
		
		this.context = context;
		init(newVesion);
		mixpanelTracker = MixpanelTracker.getInstance(context);
	}
	
	/**
	 * The flag only chooses between two title strings.
	 */
	private void init(boolean newVesion){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(newVesion ? R.string.dttl_new_review : R.string.dttl_review);
		if( negativeText == null )
			negativeText = context.getString(R.string.dbtn_later);
		
		builder.setNegativeButton(negativeText , onLaterButtonClickListener);
		
		// The listener fields are initialised before any constructor body runs, so getButtons
		// attaches non-null listeners.
		View buttonLayout = getButtons();
		builder.setView(buttonLayout);
		
		dialog = builder.create();
	}

	/**
	 * Show rating dialog
	 */
	public void show() {
		
		trackRaterPopupShown();
		dialog.show();
	}
	
	private View getButtons(){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_view_review, null);
		Button positiveBtn = (Button)layout.findViewById(R.id.btn_positive);
		positiveBtn.setOnClickListener(onPositiveButtonClickListener);
		Button negativeBtn = (Button)layout.findViewById(R.id.btn_negative);
		negativeBtn.setOnClickListener(onNegativeButtonClickListener);
		return layout;
	}
	
	/**
	 * Returns null if the package lookup fails, and that null is stored as the reviewed version.
	 */
	private String getVersion() {
		String version = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Button listener for positive answer
	 */
	private View.OnClickListener onPositiveButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When offline, only a toast appears; the dialog stays open and no preference is
			// written.
			if (NetworkUtils.isNetworkAvailable(context)) {
				Settings.setBooleanPreference(Settings.PREF_FLAG_REVIEW_COMPLETE, true);
				Settings.setStringPreference(Settings.PREF_FLAG_LAST_REVIEWED_VERSION, getVersion());
				startMarketActivity();
				trackAppRated(MixpanelEvent.AppRated.Type.like);
				dialog.dismiss();
			}
			else {
				Toast.makeText(context, R.string.error_internet_unavailable, Toast.LENGTH_SHORT).show();
			}
		}

		
	};
	
	/**
	 * Button listener for negative answer
	 */
	private View.OnClickListener onNegativeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No preference is written here; completion is recorded only when feedback is sent
			// from the follow-up form.
			trackAppRated(MixpanelEvent.AppRated.Type.dislike);
			createComplainForm();
			dialog.dismiss();
		}
	};

	/**
	 * Button listener for later button
	 */
	private DialogInterface.OnClickListener onLaterButtonClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Only records the skip and writes no preference.
			trackRaterPopupSkipped();
		}
	};


	private void startMarketActivity(){

		String url = "market://details?id=ru.lanvivan.reader";

		Uri marketUri = Uri.parse(url);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(marketUri);
		
		context.startActivity(intent);
	}
	
	private void createComplainForm(){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dttl_feedback);
		builder.setMessage(R.string.dmsg_feedback);
		
		final EditText eText = getEditTextView();
		
		builder.setView(eText);
		builder.setPositiveButton(context.getString(R.string.send), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The preferences are written as soon as the send is started, regardless of the
				// request's outcome.
				if (NetworkUtils.isNetworkAvailable(context)) {
					sendFeedback(eText.getText().toString());
					dialog.dismiss();
					Settings.setBooleanPreference(Settings.PREF_FLAG_REVIEW_COMPLETE, true);
					Settings.setStringPreference(Settings.PREF_FLAG_LAST_REVIEWED_VERSION, getVersion());
				}
				else {
					Toast.makeText(context, context.getString(R.string.error_internet_unavailable), Toast.LENGTH_SHORT).show();
				}
			}			
		});
		
		builder.create().show();
	}

	private EditText getEditTextView(){

		EditText eText = new EditText(context);
		eText.setLines(5);
		return eText;
	}
	
	private void sendFeedback(final String feedback) {
		// Dismissed in onFinish on both success and failure.
		final BMProgressDialog progressDialog = new BMProgressDialog(context, context.getString(R.string.wait), null, null);
		progressDialog.show();
		final Progressor progressor = progressDialog.buildProgressor();
		new Task(TAG) {
			private FeedbackRequest.Result resultCode;

			@Override
			public boolean perform(Progressor progressor) {
				// Counts as success only when the result code equals CODE_OK; only then is the
				// feedback event tracked.
				resultCode = FeedbackRequest.send(new Session(), feedback);
				return resultCode.code == FeedbackRequest.CODE_OK;
			}
			
			@Override
			protected void onFinish(boolean succeed) {
				progressDialog.dismiss();				
				if (succeed) {
					trackFeedbackSent();
				}
			}
		}.launch(progressor);
	}

	/**
	 * Each tracking helper swallows any exception so a failed event never blocks showing or
	 * dismissing a dialog.
	 */
	private void trackRaterPopupShown() {
        try {
            mixpanelTracker.trackEvent(new MixpanelEvent.RaterPopupShown());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void trackAppRated(MixpanelEvent.AppRated.Type type) {
        try {
            mixpanelTracker.trackEvent(new MixpanelEvent.AppRated(type));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void trackFeedbackSent() {
        try {
            mixpanelTracker.trackEvent(new MixpanelEvent.FeedbackSent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void trackRaterPopupSkipped() {
        try {
            mixpanelTracker.trackEvent(new MixpanelEvent.PopupSkipped());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
