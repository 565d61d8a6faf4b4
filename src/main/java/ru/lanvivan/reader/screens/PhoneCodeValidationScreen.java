/*
 * Screen where the user types a code sent to their phone. Confirming either completes registration
 * or login, or, in reset mode, hands the code on to the change-password screen. A link can also
 * ask for a new code. initLayout reads the intent extras before building the UI, because the UI
 * depends on the reset flag. Every server call goes through asyncRegisterLogin, whose two flags
 * decide only what happens once the reply arrives.
 */
package ru.lanvivan.reader.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.util.NetworkUtils;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.auth.AuthManager;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;

public class PhoneCodeValidationScreen extends LanvivanActivity {
	protected final static String TAG = PhoneCodeValidationScreen.class.getSimpleName();
	
	private EditText codeEt;
	private TextView resendCodeTv, titleMsgTv;
	
	private String password, phone;
	
	private AuthManager authManager;
	private MixpanelTracker mixpanelTracker;
	
	/**
	 * Comes from EXTRA_FLAG_RESET_PASSWORD and defaults to false when the extra is missing.
	 */
	private boolean resetPasswordMode = false;
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mixpanelTracker.dispatch();
		
		super.onDestroy();
	}

	@Override
	protected void initLayout(Bundle savedInstanceState) {
		setContentView(R.layout.activity_phone_code_validation);
		
		mixpanelTracker = MixpanelTracker.getInstance(this);
		
		// Must run before initUi, which reads resetPasswordMode to relabel the confirm button.
		getExtras();
		initUi();
		
		authManager = app.getAuthManager();
	}
	
	private void initUi() {
		trackScreenShown();
		
		codeEt = (EditText)findViewById(R.id.validation_code);
		titleMsgTv = (TextView)findViewById(R.id.phone_validation_msg);
		resendCodeTv = (TextView)findViewById(R.id.tv_resend_code);
		resendCodeTv.setOnClickListener(resendCodeClickListener);
		
		if (resetPasswordMode) {
			final Button btnConfirm = (Button)findViewById(R.id.btn_action);
			btnConfirm.setText(R.string.reset_my_password);
		}
	}
	
	private void getExtras() {
		resetPasswordMode = getIntent().getBooleanExtra(Constants.EXTRA_FLAG_RESET_PASSWORD, false);
		phone = getIntent().getStringExtra(Constants.EXTRA_CREDENTIALS);
		password = getIntent().getStringExtra(Constants.EXTRA_PASSWORD);
	}
	
	/**
	 * The View parameter matches the signature used for a layout android:onClick binding; no
	 * listener for it is set in this class.
	 */
	public void onConfirmClick(View v) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			final String code = codeEt.getText().toString();
			// In reset mode the typed code goes in both the password and the code positions;
			// otherwise the password from the extras is sent with the code.
			if (resetPasswordMode) {
				asyncRegisterLogin(phone, code,	codeEt.getText().toString(), false, true);
			} else {
				asyncRegisterLogin(phone, password,	codeEt.getText().toString(), false, false);
			}
		} else {
			// Without a network no request is made; the resend link is revealed and a short toast
			// is shown.
			resendCodeTv.setVisibility(View.VISIBLE);
			Toast.makeText(this, getString(R.string.error_internet_unavailable), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A resend call (resendCode true, code null) tracks no event and opens no screen, and only
	 * toasts on failure. A confirm call with resetPass true opens ChangePasswordScreen on success,
	 * and one with resetPass false opens the current-books screen.
	 */
	private void asyncRegisterLogin(String credential, String password, final String code, final boolean resendCode, final boolean resetPass) {
		
		final BMProgressDialog progressDialog = new BMProgressDialog(this, 
				getString(R.string.resending_code), null, null);
		progressDialog.show();
		final Progressor progressor = progressDialog.buildProgressor();
		
		authManager.asyncRegisterLogin(credential, password, code, progressor,
				new AuthManager.OnAsyncRegisterCallback() {
			
			@Override
			public void onAsyncRegisterComplete(boolean isSuccessful,
					boolean hasToken, String action, String source,
					int errCode, String errDesc) {
				
				// Dismissed first, on success and on failure alike.
				progressDialog.dismiss();
				
				if (isSuccessful) {
					
					if (!resendCode) {
						if (resetPass) {
							trackResetPasswordLaunched();
							startChangePasswordActivity(code);
						} else {
							trackAuthenticationSuccess();
							callCurrentBooksScreen();
						}
					}					
				} else {
					
					if (!resendCode) {
						if (resetPass) {
							trackResetPasswordError(errDesc);
						} else {
							trackAuthenticationFail(errDesc);
						}
					}
					
					// Every failure, resends included, shows the server's errDesc.
					displayToast(errDesc);
				}
			}
		});
	}
	
	private void startChangePasswordActivity(String code) {
		final Intent resetPasswordIntent = new Intent(this, ChangePasswordScreen.class);
		// The verified code travels under the EXTRA_PASSWORD key; this screen is not finished, so
		// it stays on the back stack.
		resetPasswordIntent.putExtra(Constants.EXTRA_PASSWORD, code);
		startActivity(resetPasswordIntent);
	}
	
	private final View.OnClickListener resendCodeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (NetworkUtils.isNetworkAvailable(PhoneCodeValidationScreen.this)) {
				// Re-sends the stored phone and password with no code, so the callback only
				// reports errors.
				asyncRegisterLogin(phone, password, null, true, false);
			} else {
				Toast.makeText(PhoneCodeValidationScreen.this, getString(R.string.error_internet_unavailable),
						Toast.LENGTH_SHORT).show();
			}
        }
		
	};
	
	// Mixpanel
	private void trackScreenShown() {
		mixpanelTracker.trackEvent(new MixpanelEvent.ScreenShown("Phone Confirmation"));
	}
	
	private void trackAuthenticationSuccess() {
		mixpanelTracker.trackEvent(new MixpanelEvent.AuthenticationSuccessfull(
														MixpanelEvent.Autentication.SOURCE.Phone,
														MixpanelEvent.Autentication.CONTEXT.registration));
	}
	
	protected void trackAuthenticationFail(String reason) {
		mixpanelTracker.trackEvent(new MixpanelEvent.AuthenticationFailed(
														MixpanelEvent.Autentication.SOURCE.Phone,
														MixpanelEvent.Autentication.CONTEXT.registration,
														reason));
	}
	
	private void trackResetPasswordLaunched() {
		mixpanelTracker.trackEvent(new MixpanelEvent.ResetPasswordLaunched());
	}
	
	private void trackResetPasswordError(String reason) {
		mixpanelTracker.trackEvent(new MixpanelEvent.ResetPasswordError(reason));
	}
}
