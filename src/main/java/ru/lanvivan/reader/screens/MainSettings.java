/*
 * Builds the library settings screen and wires each row to a setting, a dialog or another screen.
 * The setup hooks lay out the views and then fill each row from Settings, attaching a click or
 * check handler. Changes are written back to Settings at once and the matching label is refreshed.
 * Promo codes and logout run as Task jobs whose onFinish updates the UI. The subscribe row starts
 * the payment screen for a result, and a shared receiver field is registered, then removed by its
 * own event, by onActivityResult or by onDestroy.
 */
package ru.lanvivan.reader.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import ru.lanvivan.lib.util.LayoutUtil;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.analytics.AnalyticsTracker;
import ru.lanvivan.reader.api3.PromoCodeRequest;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.dialogs.AboutProgramSettingsDlg;
import ru.lanvivan.reader.dialogs.LoadBooksSettingsDlg;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.reader.network.Session;

/**
 * Fills the view from Settings on setup and writes each user change straight back, so nothing is
 * saved when the screen closes.
 */
public class MainSettings extends LanvivanActivity {

    /**
     * Used both as the managed-dialog id for the book download dialog and as the request code when
     * starting PaymentScreen, so onActivityResult and onCreateDialog both switch on this value.
     */
    private static final int DIALOG_LOAD_BOOKS_ID = 3;
    private static final String PAGEVIEW = "/Library/Settings";
    /**
     * Set in initLayout and read by refreshSubscribedUntilText, so the subscription date can only
     * be shown once the layout step has run.
     */
    private DateFormat dateFormat;
    /**
     * Holds the one receiver instance that every tap on the subscribe row registers, so each of
     * the three unregister paths can find it.
     */
    private BroadcastReceiver broadcastReceiver;

    private static final Logger logger = Logger.getLogger(MainSettings.class);

    private void trackPageView() {
        AnalyticsTracker.getInstance(this).trackPageView(PAGEVIEW);
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.main_settings);

        // A short date style in the device locale, used for the subscribed-until line.
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        // action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initViews() {
        initAccountText();
        initLibraryLanguageSettings();
        refreshSubscribedUntilText();
        initSubscriptionPaymentView();
        initEnterPromoCodeView();
        initDownloadBooksView();
        initWifiOnlySettings();
        initAutorotationView();
        initAboutTheAppView();
        initLogoutView();
        trackPageView();
    }

    private void initAccountText() {
        TextView accountText = (TextView) findViewById(R.id.settings_account);
        accountText.setText(Settings.getLogin());
    }

    private void initLibraryLanguageSettings() {
        final String[] languagesArray = getResources().getStringArray(R.array.languages);
        final String[] langCodes = getResources().getStringArray(R.array.lang_codes);
        // Index into both string arrays, so languages and lang_codes are read as parallel lists of
        // equal order.
        final int selectedIndex = getSelectedLanguageIndex();

        refreshLibraryLanguageText(languagesArray[selectedIndex]);

        View languageSelector = findViewById(R.id.settings_library_language);
        languageSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainSettings.this)
                        .setTitle(R.string.settings_library_language)
                        .setNegativeButton(R.string.dismiss, null)
                        .setSingleChoiceItems(
                                languagesArray, getSelectedLanguageIndex(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is a position in languagesArray and picks the code
                                        // at the same position in langCodes.
                                        Settings.setLibraryLanguage(langCodes[which]);
                                        // The no-argument overload reads the setting back, so the
                                        // label shows what was stored rather than the tapped
                                        // string.
                                        refreshLibraryLanguageText();

                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
        });
    }

    private void initSubscriptionPaymentView() {
        final View subscriptionPaymentView = findViewById(R.id.settings_subscribe);

        // One-shot listener. It is registered on each tap of the subscribe row and removes itself
        // after the first sync-completed event. If payment ends without RESULT_OK,
        // onActivityResult removes it instead, and onDestroy when the screen goes first.
        broadcastReceiver =  new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refreshSubscribedUntilText();
                LocalBroadcastManager.getInstance(MainSettings.this).unregisterReceiver(this);
            }
        };

        subscriptionPaymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(LanvivanApp.EVENT_SYNC_COMPLETED);
                LocalBroadcastManager.getInstance(MainSettings.this).registerReceiver(broadcastReceiver, filter);

                MixpanelTracker.getInstance(MainSettings.this).trackEvent(new MixpanelEvent.SubscriptionButtonPressed(MixpanelEvent.SubscriptionButtonPressed.CONTEXT.settings));

                Intent intent = new Intent(MainSettings.this, PaymentScreen.class);
                // Tells PaymentScreen which part of the app started the payment, as the enum
                // constant's name.
                intent.putExtra("ru.lanvivan.reader.screens.PaymentScreen.paymentContext", MixpanelEvent.SubscriptionInitiated.CONTEXT.settings.name());
                intent.putExtra("is_from_settings", true);
                // The result comes back to onActivityResult under DIALOG_LOAD_BOOKS_ID, where a
                // non-OK result drops the receiver registered above.
                startActivityForResult(intent, DIALOG_LOAD_BOOKS_ID);
            }
        });
    }

    private void initEnterPromoCodeView() {
        View enterPromoCodeView = findViewById(R.id.settings_promo_code);

        enterPromoCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainSettings.this).setTitle(R.string.promo_code_dlg_title);

                final EditText input = new EditText(MainSettings.this);
                input.setHint(R.string.promo_code_hint);
                input.setSingleLine(true);

                builder.setNegativeButton(R.string.cancel, null);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // String.valueOf turns the Editable into text; an empty field is sent as
                        // an empty code.
                        String promoCode = String.valueOf(input.getText());
                        applyPromoCode(promoCode);
                    }
                });

                AlertDialog dialog = builder.create();
                // The input is set on the built dialog with 10-pixel spacing on each side, before
                // show.
                dialog.setView(input, 10, 10, 10, 10);
                dialog.show();
            }
        });
    }

    private void applyPromoCode(final String promoCode) {
        Task promoCodeRequestTask = new Task() {

            // Filled by perform and read by onFinish, so the two callbacks share the server reply
            // through this field.
            PromoCodeRequest.Result result = null;

            @Override
            public boolean perform(Progressor p) {
                boolean succeeded;
                try {
                    // Any exception from the request, network or parsing, is caught and reported
                    // as failure rather than reaching onFinish.
                    result = new PromoCodeRequest().perform(new Session(), promoCode);
                    succeeded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    succeeded = false;
                }
                return succeeded;
            }

            @Override
            protected void onFinish(boolean succeed) {
                super.onFinish(succeed);
                // Both the flag and a non-null result are needed before result's fields are read.
                if (succeed && result != null) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainSettings.this)
                            .setTitle(result.accepted ? R.string.promo_code_success : R.string.promo_code_fail)
                            .setMessage(result.accepted ? result.message : "")
                            .setPositiveButton(R.string.ok, null);
                    dialogBuilder.show();
                    // Only an accepted code can change the expiry, so only then is the
                    // subscribed-until line redrawn.
                    if (result.accepted) {
                        refreshSubscribedUntilText();
                    }
                } else {
                    new AlertDialog.Builder(MainSettings.this).setTitle(R.string.error).setMessage("Error!").show();
                }
            }
        };

        promoCodeRequestTask.launch();
    }

    private void initDownloadBooksView() {
        View settingsLoadBooksView = findViewById(R.id.settings_load_books);

        settingsLoadBooksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Managed dialog: the first call builds it through onCreateDialog, later calls
                // reuse it.
                showDialog(DIALOG_LOAD_BOOKS_ID);
            }
        });
    }

    private void initWifiOnlySettings() {
        final TextView descriptionView = (TextView) findViewById(R.id.settings_wifi_only_hint);

        // The hint is set from the stored value first, so it matches the check box before any
        // change.
        descriptionView.setText(Settings.getWiFiOnly() ? R.string.wifi_only_on_hint : R.string.wifi_only_off_hint);

        LayoutUtil.setCheckBoxHandler(
                this, R.id.check_box_wifi_only, R.id.settings_wifi_only_container, Settings.getWiFiOnly(),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stores the new state and swaps the hint text in the same step, keeping
                        // the two in step.
                        Settings.setWiFiOnly(isChecked);
                        descriptionView.setText(isChecked ? R.string.wifi_only_on_hint : R.string.wifi_only_off_hint);
                    }
                });
    }

    private void initAutorotationView() {
        View autorotationView = findViewById(R.id.settings_autorotation_container);

        autorotationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(MainSettings.this)
                        .setSingleChoiceItems(
                                R.array.settings_autorotation_modes,
                                Settings.getAutorotation(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The position in settings_autorotation_modes is stored as
                                        // is, then applied to this screen through
                                        // updateAutorotation.
                                        Settings.setAutorotation(i);
                                        updateAutorotation(i);
                                        dialogInterface.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .setTitle(R.string.settings_autorotation_dlg_title).show();
            }
        });
    }

    private void initAboutTheAppView() {
        View aboutProgram = findViewById(R.id.about_program);

        aboutProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = new AboutProgramSettingsDlg(MainSettings.this);
                dialog.show();
            }
        });
    }

    private void initLogoutView() {
        View logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built before the confirmation dialog so the logout task callbacks can reach it.
                final BMProgressDialog progress = new BMProgressDialog(
                        MainSettings.this, getString(R.string.exit), null, null);

                new AlertDialog.Builder(MainSettings.this)
                        .setTitle(R.string.exit)
                        .setMessage(R.string.books_will_be_deleted)
                        .setPositiveButton(R.string.exit_action, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CurrentBooks.NOTIFICATION_ID);

                                progress.show();
                                new Task("LogoutTask") {

                                    @Override
                                    public boolean perform(Progressor p) {
                                        // perform always returns false; onFinish does not look at
                                        // the flag and runs the same steps either way.
                                        app.logout();
                                        return false;
                                    }

                                    @Override
                                    protected void onFinish(boolean succeed) {
                                        if (progress != null) {
                                            progress.dismiss();
                                        }

                                        // Sent as a normal system broadcast, not through
                                        // LocalBroadcastManager, so receivers registered for
                                        // ACTION_LOGOUT in other screens get it before this one
                                        // closes.
                                        Intent intent = new Intent(ACTION_LOGOUT);
                                        sendBroadcast(intent);

                                        finish();
                                    }
                                }.launch();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            }
        });
    }

    /**
     * Returns the position of the stored code in lang_codes. The loop does not stop early, so with
     * duplicate codes the last match wins, and with no match it returns 0. For codes {a, b, c} and
     * stored b the result is 1, so the label shows the second entry of the languages array.
     */
    private int getSelectedLanguageIndex() {
        final String[] langCodes = getResources().getStringArray(R.array.lang_codes);
        String selectedLangCode = Settings.getLibraryLanguage();
        int result = 0;

        for (int i = 0; i < langCodes.length; i++) {
            if (selectedLangCode.equals(langCodes[i])) {
                result = i;
            }
        }

        return result;
    }

    /**
     * Public so code outside this screen can redraw the language label after the setting changes.
     */
    public void refreshLibraryLanguageText() {
        final String[] languagesArray = getResources().getStringArray(R.array.languages);
        int selectedIndex = getSelectedLanguageIndex();

        refreshLibraryLanguageText(languagesArray[selectedIndex]);
    }

    private void refreshLibraryLanguageText(String lang) {
        TextView selectedLanguage = (TextView) findViewById(R.id.settings_selected_library_language);
        selectedLanguage.setText(lang);
    }

    public void refreshSubscribedUntilText() {
        // Expiry is stored in Unix seconds; 0 means no subscription is known.
        long unixTime = Settings.getSubscriptionExpiration();

        // When the expiry is 0 the line is not touched, so any earlier text stays in place.
        if (unixTime != 0) {
            TextView subscribedText = (TextView) findViewById(R.id.settings_subscribed_until);
            // Seconds are turned into milliseconds for Date: 86,400 stored becomes 86,400,000.
            // unixTime is a long, so the product does not overflow int.
            Date date = new Date(unixTime * 1000);

            final StringBuilder subscribedStringBuilder = new StringBuilder(getString(R.string.subscribed_until))
                    .append(dateFormat.format(date));
            subscribedText.setText(subscribedStringBuilder.toString());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Only the download dialog is built here; any other id goes to the parent class.
            case DIALOG_LOAD_BOOKS_ID:
                dialog = new LoadBooksSettingsDlg(MainSettings.this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case DIALOG_LOAD_BOOKS_ID:
                // A non-OK result means no sync event is expected, so the receiver is removed now;
                // with RESULT_OK it stays until EVENT_SYNC_COMPLETED arrives.
                if (resultCode != RESULT_OK){
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A receiver still waiting for the sync after a payment goes with the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
