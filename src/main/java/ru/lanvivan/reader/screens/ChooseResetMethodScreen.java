/*
 * Shows the password-reset methods decoded from an intent extra as a single-choice list and sends
 * a reset request for the chosen one. getExtras parses the list and preselects the first entry,
 * and the adapter draws a radio button on each row. A row click updates both the adapter's
 * selection and selectedMethodType, which must stay in step. onSendClick passes that type and the
 * login extra to resetPassword, which runs the request under a progress dialog. On success it
 * opens the login screen for email or phone-code validation for phone.
 */
package ru.lanvivan.reader.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.ResetPasswordRequest;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.reader.network.Session;

public class ChooseResetMethodScreen extends LanvivanActivity {


    private List<ResetPasswordRequest.Method> methodsList;
    private MixpanelTracker mixpanelTracker;

    @Override
    protected String getPageview() {
        // The base class's trackPageview reports this page view on every onResume.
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
        super.onDestroy();
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.choose_reset_method);
        getExtras();
        initUi();
        mixpanelTracker = MixpanelTracker.getInstance(this);
    }

    private String selectedMethodType;

    private void getExtras() {
        String methods = getIntent().getStringExtra(Constants.EXTRA_METHODS);
        methodsList = ResetPasswordRequest.Method.optMethods(methods);
        // Expects at least one method, because get(0) throws on an empty list. Index 0 matches the
        // adapter's default selectedItem of 0, so the first row shows as checked and is what Send
        // uses until a row is tapped.
        selectedMethodType = methodsList.get(0).getType();
    }

    private ListView listView;
    private void initUi() {
        final MethodsAdapter adapter = new MethodsAdapter(this, methodsList);
        listView = (ListView)findViewById(R.id.lv_methods);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both updates are needed: the adapter only redraws the radio buttons, while
                // selectedMethodType is what onSendClick actually sends.
                adapter.setSelected(position);
                selectedMethodType = methodsList.get(position).getType();
            }
        });

    }


    public void onSendClick(View v) {
        String login = getIntent().getStringExtra(Constants.EXTRA_LOGIN);
        resetPassword(selectedMethodType, login);
    }

    protected void resetPassword(final String method, final String login) {
        final BMProgressDialog progressDialog = new BMProgressDialog(this,
                getString(R.string.wait),
                null, null);
        progressDialog.show();
        Progressor progressor = progressDialog.buildProgressor();

        new Task() {
            private ResetPasswordRequest.Result result;
            @Override
            public boolean perform(Progressor progressor) {
                result = ResetPasswordRequest.resetPassword(new Session(), login, method);
                // Any nonzero code counts as sent; code 0 leaves result.text to be shown as the
                // error toast.
                return result.code != 0;
            }

            @Override
            protected void onFinish(boolean succeed) {
                progressDialog.dismiss();
                if (succeed) { // email or sms send
                    // For email the user goes back to RegistrationLoginScreen with the credentials
                    // extra carried through; CLEAR_TOP drops any activities above an existing
                    // instance in the task.
                    if (Constants.METHOD_EMAIL.equals(method)) {
                        Toast.makeText(ChooseResetMethodScreen.this, getString(R.string.reset_email_sent), Toast.LENGTH_LONG).show();
                        final Intent intent = new Intent(ChooseResetMethodScreen.this, RegistrationLoginScreen.class);
                        intent.putExtra(Constants.EXTRA_CREDENTIALS, getIntent().getStringExtra(Constants.EXTRA_CREDENTIALS));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    // For phone, PhoneCodeValidationScreen gets the credentials, the login and
                    // EXTRA_FLAG_RESET_PASSWORD set to true. A method that matches neither
                    // constant only dismisses the dialog, with no toast and no navigation.
                    if (Constants.METHOD_PHONE.equals(method)) {
                        final Intent intent = new Intent(ChooseResetMethodScreen.this, PhoneCodeValidationScreen.class);
                        intent.putExtra(Constants.EXTRA_CREDENTIALS, getIntent().getStringExtra(Constants.EXTRA_CREDENTIALS));
                        intent.putExtra(Constants.EXTRA_FLAG_RESET_PASSWORD, true);
                        intent.putExtra(Constants.EXTRA_LOGIN, login);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                } else {
                    Toast.makeText(ChooseResetMethodScreen.this, result.text, Toast.LENGTH_SHORT).show();
                }
            }
        }.launch(progressor);
    }





    class MethodsAdapter extends ArrayAdapter<ResetPasswordRequest.Method> {

        /**
         * Index of the checked row. It defaults to 0 to match the preselected first method.
         */
        private int selectedItem;

        public MethodsAdapter(Context context, List<ResetPasswordRequest.Method> methodsList) {
            super(context, R.layout.row_method_reset_pass, methodsList);
        }

        public void setSelected(int position) {
            selectedItem = position;
            // Makes the list redraw its visible rows, so only the new position's radio button ends
            // up checked.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and a reused convertView keeps its old content, so every field
            // below, including the checked state, is set again.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent; the ListView attaches the returned view itself.
                convertView = inflater.inflate(R.layout.row_method_reset_pass, null);
            }
            ResetPasswordRequest.Method method = getItem(position);
            TextView credentialsTv = (TextView)convertView.findViewById(R.id.tv_credentials);
            credentialsTv.setText(method.getCredential());

            TextView descriptionTv = (TextView)convertView.findViewById(R.id.tv_description);
            descriptionTv.setText(getDescriptionText(method.getType()));

            RadioButton button = (RadioButton)convertView.findViewById(R.id.radio);
            button.setChecked(position == selectedItem);

            return convertView;
        }

        private String getDescriptionText(String type) {
            if (Constants.METHOD_EMAIL.equals(type)) {
                return getString(R.string.send_me_email);
            } else if (Constants.METHOD_PHONE.equals(type)) {
                return getString(R.string.or_better_sms);
            }
            // Types other than email and phone get no description text.
            return null;
        }

    }


}
