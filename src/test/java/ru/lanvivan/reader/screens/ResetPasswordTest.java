package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;

/** J3: reset the password from RegistrationLoginScreen and choose a new one. */
public class ResetPasswordTest extends Harness {

    /**
     * Only ever incremented, so each phone built from it differs. On its first use the phone is
     * +15550301.
     */
    private static int phones;

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * MainScreen → RegistrationLoginScreen → "Forgot your password?" → the contact, typed on the
     * login screen (it carries over) or else on the reset screen → "Reset my password".
     */
    private Activity requestReset(String contact, boolean typedOnLoginScreen) {
        MainScreen main = start(MainScreen.class, null);
        tap(find(main, app.getString(R.string.sign_in)));
        Activity login = startNext(app);
        if (typedOnLoginScreen) {
            type(login, R.id.register_credentials, contact);
        }
        tap(find(login, app.getString(R.string.forgot_password)));
        Activity reset = startNext(app);
        assertTrue(reset instanceof StartResetPasswordScreen);
        // When typed on the login screen, the contact must already stand in the reset screen's
        // field; otherwise it is typed there directly.
        if (typedOnLoginScreen) {
            assertEquals(contact, ((EditText) reset.findViewById(R.id.credentials)).getText().toString());
        } else {
            type(reset, R.id.credentials, contact);
        }
        // Cleared just before the reset tap, so any toast seen afterwards belongs to this request.
        ShadowToast.reset();
        tap(find(reset, app.getString(R.string.reset_my_password)));
        // Returns the reset screen itself rather than the screen the tap leads to, so callers can
        // check it stayed open. The next screen is taken with awaitNext.
        return reset;
    }

    private void awaitToast() {
        waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void phoneCodeResetSetsTheNewPassword() {
        String phone = "+1555030" + (++phones);
        // The account must exist before the reset, and its old password is checked later to be
        // gone.
        server().createUser(phone, "old-pass");
        requestReset(phone, false);
        Activity codeScreen = awaitNext();
        assertTrue(codeScreen instanceof PhoneCodeValidationScreen);
        type(codeScreen, R.id.validation_code, server().smsCode(phone));
        // On this path the code screen's button carries reset_my_password, not confirm as in
        // registration.
        tap(find(codeScreen, app.getString(R.string.reset_my_password)));
        Activity change = awaitNext();
        assertTrue(change instanceof ChangePasswordScreen);
        type(change, R.id.et_new_password, "new-pass");
        tap(find(change, app.getString(R.string.save)));
        assertTrue(awaitNext() instanceof CurrentBooks);
        // Together with the next line, this shows the password was replaced rather than a second
        // one added.
        assertNotNull(server().logIn(phone, "new-pass"));
        assertNull(server().logIn(phone, "old-pass"));
    }

    @Test
    public void chooserSendsTheChosenMethod() {
        requestReset("reader@example.com", false);
        Activity chooser = awaitNext();
        assertTrue(chooser instanceof ChooseResetMethodScreen);
        ListView methods = (ListView) chooser.findViewById(R.id.lv_methods);
        // For this contact the server offers a choice, so a chooser appears instead of a code
        // screen, and its list holds exactly two methods.
        assertEquals(2, methods.getAdapter().getCount());
        tap(find(chooser, app.getString(R.string.or_better_sms)));
        tap(find(chooser, app.getString(R.string.send)));
        Activity codeScreen = awaitNext();
        assertTrue(codeScreen instanceof PhoneCodeValidationScreen);
        // Choosing SMS sends the code to the phone +15550100, and that code equals the reset code
        // the server keeps for the e-mail login.
        assertEquals(server().resetCode("reader@example.com"), server().smsCode("+15550100"));
    }

    @Test
    public void emailResetReturnsToTheLoginScreen() {
        String email = newUser()[0];
        requestReset(email, true);
        Activity login = awaitNext();
        assertTrue(login instanceof RegistrationLoginScreen);
        assertEquals(app.getString(R.string.reset_email_sent), ShadowToast.getTextOfLatestToast());
        // The login screen comes back with the e-mail already filled in, because it was typed
        // there and carried through the reset screen.
        assertEquals(email, ((EditText) login.findViewById(R.id.register_credentials)).getText().toString());
        assertNotNull(server().resetCode(email));
    }

    @Test
    public void unknownContactAndBadCodeAreRefused() {
        Activity reset = requestReset("nobody-here@example.com", true);
        awaitToast();
        assertEquals("No account with this e-mail or phone", ShadowToast.getTextOfLatestToast());
        // After the server's refusal the reset screen must still be open, so the user can correct
        // the contact.
        assertFalse(reset.isFinishing());

        String phone = "+1555030" + (++phones);
        server().createUser(phone, "old-pass");
        // A second requestReset in the same test starts again from a fresh MainScreen.
        requestReset(phone, true);
        Activity codeScreen = awaitNext();
        String code = server().smsCode(phone);
        // Same trick as in registration: the typed code surely differs from the sent one, so the
        // server must answer Wrong code.
        type(codeScreen, R.id.validation_code, code.equals("000000") ? "111111" : "000000");
        ShadowToast.reset();
        tap(find(codeScreen, app.getString(R.string.reset_my_password)));
        awaitToast();
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLoggedIn());
    }
}
