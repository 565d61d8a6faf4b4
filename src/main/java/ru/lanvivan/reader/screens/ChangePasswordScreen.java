/*
 * Lets the user set a new password. The save handler checks connectivity, then sends the entered
 * text and the password extra from the launching intent through
 * ResetPasswordRequest.changePassword while a progress dialog is shown. On success it moves on
 * through the inherited callCurrentBooksScreen; otherwise it shows the server's text in a toast.
 */
package ru.lanvivan.reader.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.util.NetworkUtils;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.ResetPasswordRequest;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.reader.network.Session;

public class ChangePasswordScreen extends LanvivanActivity {
    protected static final String TAG = "PhoneCodeValidationScreen";

    private MixpanelTracker mixpanelTracker;


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The tracker is obtained in initLayout, so dispatch relies on initLayout having run; it
        // flushes queued events before the activity is torn down.
        mixpanelTracker.dispatch();
        super.onDestroy();
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_password);
        // initUi must follow setContentView, because findViewById only finds views in the layout
        // inflated there.
        initUi();
        mixpanelTracker = MixpanelTracker.getInstance(this);
    }

    private EditText newPassEt;
    private void initUi() {
        newPassEt = (EditText)findViewById(R.id.et_new_password);
    }

    public void onSaveClick(View v) {
        // Without a connection the request is never sent, and only a short error toast appears.
        if (NetworkUtils.isNetworkAvailable(this)) {
            String newPassword = newPassEt.getText().toString();
            asyncResetPassword(newPassword);
        } else {
            Toast.makeText(this, getString(R.string.error_internet_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    private void asyncResetPassword(final String newPassword) {
        final BMProgressDialog progressDialog = new BMProgressDialog(this,
                getString(R.string.registration),
                null, null);
        progressDialog.show();

        Progressor progressor = progressDialog.buildProgressor();

        new Task() {
            private ResetPasswordRequest.Result result;
            @Override
            public boolean perform(Progressor progressor) {
                result = ResetPasswordRequest.changePassword(new Session(),
                        getIntent().getStringExtra(Constants.EXTRA_PASSWORD),
                        newPassword);
                // Success means the server answered CODE_OK; any other code leaves result.text as
                // the message that onFinish shows.
                return result.code == ResetPasswordRequest.CODE_OK;
            }

            @Override
            protected void onFinish(boolean succeed) {
                progressDialog.dismiss();
                if (succeed) {
                    Toast.makeText(ChangePasswordScreen.this, getString(R.string.password_changed), Toast.LENGTH_LONG).show();
                    // callCurrentBooksScreen syncs, opens CurrentBooks and finishes this screen,
                    // so Back does not lead to the password form.
                    callCurrentBooksScreen();
                } else {
                    Toast.makeText(ChangePasswordScreen.this, result.text, Toast.LENGTH_SHORT).show();
                }
            }
        }.launch(progressor);
    }

}
