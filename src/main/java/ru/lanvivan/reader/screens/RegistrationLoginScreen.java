/*
 * Drives one sign-in form that both registers and logs in. The user types an email or phone number
 * and a password, and the button stays disabled until both fields contain text. On click, the
 * screen checks connectivity, trims the input, decides between email and phone, and checks emails
 * against a regex. It then shows a progress dialog and hands the credential to
 * AuthManager.asyncRegisterLogin, whose callback action chooses between a phone code screen and
 * the current books screen; failures become a toast. Outcomes, the terms link and the password
 * reset link are all recorded through the MixpanelTracker obtained in initLayout.
 */
package ru.lanvivan.reader.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.util.NetworkUtils;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.auth.AuthManager;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.dialogs.UserAgreementDialog;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;

public class RegistrationLoginScreen extends LanvivanActivity {

    protected final static String TAG = "RegistrationLoginScreen";

    protected final static Pattern emailPattern = Pattern
            .compile(
                    "^[A-Z0-9._%+\\-]+@[A-Z0-9.\\-]+\\.[A-Z]{2,}$",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Action values compared by string contents against the callback's action, so a null or
     * unknown action matches none of them.
     */
    protected final static Object ACTION_ACTIVATION_SENT = "activation_sent";
    protected final static Object ACTION_REGISTER = "register";
    protected final static Object ACTION_LOGIN = "login";

    private AuthManager authManager;
    
    private Button loginBtn;

    private EditText registerCredentials;
    private EditText registerPassword;

    private int passwordMinLength;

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
        // Dispatches the tracker before the parent's teardown; this is the same tracker instance
        // every track method on this screen writes to.
        mixpanelTracker.dispatch();
        super.onDestroy();
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_registration_login);
        // initUi must come after setContentView because it looks up views in this layout.
        initUi();

        passwordMinLength = getResources().getInteger(R.integer.passwordMinLength);

        authManager = app.getAuthManager();
        
        mixpanelTracker = MixpanelTracker.getInstance(this);
        
    }

    private void initUi() {
        loginBtn = (Button) findViewById(R.id.btn_reister_login);
        loginBtn.setEnabled(false);
        registerCredentials = (EditText) findViewById(R.id.register_credentials);
        registerCredentials.addTextChangedListener(emptyCredentialsListener);
        registerPassword = (EditText) findViewById(R.id.register_password);
        registerPassword.addTextChangedListener(emptyCredentialsListener);

        // The watcher is already attached, so prefilling the credential from the launching intent
        // also re-evaluates the button state; a missing extra leaves the field empty.
        registerCredentials.setText(getIntent().getStringExtra(Constants.EXTRA_CREDENTIALS));
        
        TextView tv = (TextView) findViewById(R.id.terms_of_use);
        tv.setOnClickListener(agreementClickListener);

        tv = (TextView) findViewById(R.id.tv_forgot_pass);
        tv.setOnClickListener(forgotPassClickListener);
    }
    
    /**
     * Shared by both fields, so an edit to either one recomputes whether the button is enabled.
     */
    private TextWatcher emptyCredentialsListener = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            loginBtn.setEnabled(credentialsNotEmpty());
        }
    };
    
    private boolean credentialsNotEmpty(){
        String email = registerCredentials.getText().toString(); 
        String pass = registerPassword.getText().toString();
        // Checks the raw, untrimmed text, so a password of "   " enables the button;
        // doRegisterLogin trims it later and rejects it as empty.
        return (!TextUtils.isEmpty(email)) && (!TextUtils.isEmpty(pass));
    }
    
    private View.OnClickListener agreementClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Both links need the network; when offline they only show a toast.
            if (NetworkUtils.isNetworkAvailable(RegistrationLoginScreen.this)) {
                showAgreementDialog();
            } else {
                Toast.makeText(RegistrationLoginScreen.this, getString(R.string.error_internet_unavailable), Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    private View.OnClickListener forgotPassClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isNetworkAvailable(RegistrationLoginScreen.this)) {
                startResetPassActivity();
            } else {
                Toast.makeText(RegistrationLoginScreen.this, getString(R.string.error_internet_unavailable), Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    public void onRegistrationLoginClick(View v) {
        if (NetworkUtils.isNetworkAvailable(this))
            doRegisterLogin();
        else {
            String error = getString(R.string.error_internet_unavailable);
            // An offline attempt is still tracked as a failed authentication with null source and
            // context, using the same message the toast shows.
            trackAuthenticationFailed(null, null, error);
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    private void startResetPassActivity() {
        trackResetPasswordInitiated();
        
        final Intent intent = new Intent(this, StartResetPasswordScreen.class);
        // Forwards whatever credential text is currently typed so the reset screen can reuse it.
        intent.putExtra(Constants.EXTRA_CREDENTIALS, registerCredentials.getText().toString());
        startActivity(intent);
    }

    private void doRegisterLogin() {

        final String password = registerPassword.getText().toString().trim();
        final String email_or_phone = registerCredentials.getText().toString().trim();

        // After trimming, whitespace-only input lands here: the failure is tracked, a toast is
        // shown, and no request is made.
        if (password.length() <= 0 || email_or_phone.length() <= 0) {
            trackAuthenticationFailed(null, null, getString(R.string.error_empty_field));
            Toast.makeText(this, getString(R.string.error_empty_field), Toast.LENGTH_SHORT).show();
            return;
        }

        if (isCredentialEmail(email_or_phone)) {
            if (isEmailValid(email_or_phone)) {
                asyncRegisterLogin(email_or_phone, password, true);
            }
        } else if (isPhoneNumberValid(email_or_phone)) {
            asyncRegisterLogin(email_or_phone, password, false);
        }

    }

    private boolean isPhoneNumberValid(String email_or_phone) {
        // Accepts every string, so any credential that is not email-shaped goes ahead as a phone
        // number.
        return true;
    }

    private boolean isCredentialEmail(String email_or_phone) {
        return email_or_phone.contains("@") && email_or_phone.contains(".");
    }

    private boolean showAgreementDialog() {
        // The listener ignores both the result and the agreement version, and tracks the TOS event
        // whenever the dialog reports back.
        UserAgreementDialog.display(this, new UserAgreementDialog.OnResultListener() {
            
            @Override
            public void onResult(boolean result, String userAgreementVersion) {
                trackTOSScreenShown();
            }
        } , true);
        
        return true;
    }

    private void asyncRegisterLogin(final String credential, final String password, final boolean credentialIsEmail) {
        
        // The dialog is shown before the request, and the callback dismisses it first for every
        // outcome; its Progressor is handed to AuthManager along with the credential.
        final BMProgressDialog progressDialog = new BMProgressDialog(RegistrationLoginScreen.this, getString(R.string.registration), null, null);
        progressDialog.show();
        final Progressor progressor = progressDialog.buildProgressor();

        authManager.asyncRegisterLogin(credential, password, null, progressor, new AuthManager.OnAsyncRegisterCallback() {
            
            @Override
            public void onAsyncRegisterComplete(boolean success, boolean isTokenRecieved, String action, String source, int errorCode, String errorMessage) {
                progressDialog.dismiss();

                if (success) {
                    // activation_sent opens the phone code screen with the credential and password
                    // and tracks no success event. Any other successful action besides register or
                    // login does nothing beyond dismissing the dialog.
                    if (ACTION_ACTIVATION_SENT.equals(action)) {
                        startPhoneValidationActivity(credential, password);
                    } else if (ACTION_REGISTER.equals(action) || ACTION_LOGIN.equals(action)) {
                        trackAuthenticationSuccessfull(getSource(source), getContext(action));
                        callCurrentBooksScreen();
                    }
                } else {
                    // On failure the server's message is both tracked and shown; source and
                    // context can map to null.
                    trackAuthenticationFailed(getSource(source), getContext(action), errorMessage);
                    displayToast(errorMessage);
                }
            }
        });
    }

    private void startPhoneValidationActivity(String phone, String password) {
        final Intent intent = new Intent(this, PhoneCodeValidationScreen.class);
        intent.putExtra(Constants.EXTRA_CREDENTIALS, phone);
        // The password travels as an intent extra so the validation screen can complete the
        // sign-in with it.
        intent.putExtra(Constants.EXTRA_PASSWORD, password);
        startActivity(intent);
    }

    private boolean isEmailValid(String email) {
        final boolean result = emailPattern.matcher(email).matches();
        if (!result) {
            // Shows the error and focuses the credential field itself, so callers only act on the
            // returned boolean.
            Toast.makeText(RegistrationLoginScreen.this, R.string.incorrect_email, Toast.LENGTH_LONG).show();
            registerCredentials.requestFocus();
        }
        return result;
    }
    
    private void trackTOSScreenShown() {
    	mixpanelTracker.trackEvent(new MixpanelEvent.TOSScreenShown());
    }
    
    protected void trackAuthenticationSuccessfull(MixpanelEvent.Autentication.SOURCE source, MixpanelEvent.Autentication.CONTEXT context) {
    	mixpanelTracker.trackEvent(new MixpanelEvent.AuthenticationSuccessfull(source , context));
    }
    
    protected void trackAuthenticationFailed(MixpanelEvent.Autentication.SOURCE source, MixpanelEvent.Autentication.CONTEXT context, String reason) {
    	mixpanelTracker.trackEvent(new MixpanelEvent.AuthenticationFailed(source, context, reason));
    }
    
    private MixpanelEvent.Autentication.CONTEXT getContext(String action) {
    	// Maps "login" to the login context and "register" to registration; anything else,
    	// including "activation_sent", gives null.
    	return ACTION_LOGIN.equals(action) ? MixpanelEvent.Autentication.CONTEXT.login : ACTION_REGISTER.equals(action) ?  MixpanelEvent.Autentication.CONTEXT.registration : null;
    }
    
    // A "login" source is reported as an email authentication
    private MixpanelEvent.Autentication.SOURCE getSource(String source) {
    	// Matching ignores case, so "EMAIL" or "phone" resolve too; an unrecognised or null source
    	// gives null.
    	return MixpanelEvent.Autentication.SOURCE.Email.name().equalsIgnoreCase(source) ? MixpanelEvent.Autentication.SOURCE.Email :
    			MixpanelEvent.Autentication.SOURCE.Phone.name().equalsIgnoreCase(source) ? MixpanelEvent.Autentication.SOURCE.Phone : 
    					MixpanelEvent.Autentication.SOURCE.Login.name().equalsIgnoreCase(source) ? MixpanelEvent.Autentication.SOURCE.Email : null;
    }
    
    private void trackResetPasswordInitiated() {
    	mixpanelTracker.trackEvent(new MixpanelEvent.ResetPasswordInitiated());
    }
}
