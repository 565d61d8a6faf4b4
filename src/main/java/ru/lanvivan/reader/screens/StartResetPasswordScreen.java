/*
 * Starts a password reset from a login, email or phone the user types. A background task with a
 * progress dialog asks the server which reset methods the account has. On failure or with no
 * methods it shows an error toast and tracks the error. With exactly one method it calls
 * resetPassword, which comes from the parent ChooseResetMethodScreen. With several it opens
 * ChooseResetMethodScreen with the raw methods string.
 */
package ru.lanvivan.reader.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.ResetPasswordRequest;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.reader.network.Session;

public class StartResetPasswordScreen extends ChooseResetMethodScreen {

	protected static final String TAG = "RegistrationLoginScreen";
	private EditText credentialsEt;
	private MixpanelTracker mixpanelTracker;
	

	@Override
	protected String getPageview() {
		return "/RegisterLogin"; 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    // Relies on initLayout having set mixpanelTracker.
	    mixpanelTracker.dispatch();
		super.onDestroy();
	}
	
	@Override
	protected void initLayout(Bundle icicle) {
		setContentView(R.layout.activity_reset_password);
		credentialsEt = ((EditText)findViewById(R.id.credentials));
		// Prefills the box with credentials passed in by the screen that opened this one.
		credentialsEt.setText(getIntent().getStringExtra(Constants.EXTRA_CREDENTIALS));
		mixpanelTracker = MixpanelTracker.getInstance(this);
	}
	
	public void onResetPasswordClick(View v) {
		String credentials = credentialsEt.getText().toString();
		// Only an empty box reaches the error branch, which both tracks and shows the message.
		if (credentials != null && credentials.length() > 0) {
			doReset();
		} else {
			String error = getString(R.string.error_empty_field);
			trackResetPasswordError(error);
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void doReset() {
		final BMProgressDialog progressDialog = new BMProgressDialog(this, getString(R.string.wait), null, null);
		progressDialog.show();
		final Progressor progressor = progressDialog.buildProgressor();
		new Task() {
			private ResetPasswordRequest.Result result;

			public boolean perform(Progressor p) {
				// Reads the box again when the task runs and uses a new Session for the request.
				result = ResetPasswordRequest.getPasswordMethods(new Session(), credentialsEt.getText().toString());
				// Success means the server answered CODE_OK. onFinish still checks that any
				// methods came back.
				return result.code == ResetPasswordRequest.CODE_OK;
			}
			
			protected void onFinish(boolean succeed) {
				progressDialog.dismiss();
				// Turns the server's methods string into the list used to choose the next step.
				List<ResetPasswordRequest.Method> methodsList = ResetPasswordRequest.Method.optMethods(result.methods);
				// The server's text is tracked as is, even when null. Only the toast falls back to
				// the generic error string.
				if (!succeed || methodsList.size() <= 0) {
					String error = result.text;
					trackResetPasswordError(error);
					if (error == null)
						error = getString(R.string.error);
					Toast.makeText(StartResetPasswordScreen.this, error, Toast.LENGTH_SHORT).show();
					return;
				}
				trackResetPasswordLaunched();
				// A single method skips the choice screen and uses the login the server returned.
				if (methodsList.size() == 1) {
					// resetPassword hands the contact on from this screen's intent: it is the typed one.
					getIntent().putExtra(Constants.EXTRA_CREDENTIALS, credentialsEt.getText().toString());
					resetPassword(methodsList.get(0).type, result.login);
				} else {
					// Several methods go on as the unparsed string for the next screen to offer.
					startChooseResetPassMethodActivity(result.methods, result.login);
				}
			}
		}.launch(progressor);
	}

	/**
	 * Passes the methods, the typed credentials and the server's login to the choice screen.
	 */
	private void startChooseResetPassMethodActivity(String methods, String login) {
		Intent intent = new Intent(StartResetPasswordScreen.this, ChooseResetMethodScreen.class);
		intent.putExtra(Constants.EXTRA_METHODS, methods);
		intent.putExtra(Constants.EXTRA_CREDENTIALS, credentialsEt.getText().toString());
		intent.putExtra(Constants.EXTRA_LOGIN, login);
		startActivity(intent);
	}
	private void trackResetPasswordLaunched(){
	    mixpanelTracker.trackEvent(new MixpanelEvent.ResetPasswordLaunched());
	}
	
	private void trackResetPasswordError(String reason){
	    mixpanelTracker.trackEvent(new MixpanelEvent.ResetPasswordError(reason));
	}

}
