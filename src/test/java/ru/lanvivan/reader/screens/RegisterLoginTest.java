/*
 * Robolectric tests that take a user through sign-in. Each test opens MainScreen, taps the sign_in
 * button and works the RegistrationLoginScreen that tap started, using the Harness helpers start,
 * tap, find, startNext, awaitNext and waitFor. It then checks the next screen, the login stored in
 * Settings and the fake server's accounts. Errors arrive as toasts, so each attempt clears
 * ShadowToast first and awaitToast polls until a new one shows. A static counter gives every
 * registering test its own e-mail or phone.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.general.Settings;

/** J2: register or log in from MainScreen through RegistrationLoginScreen. */
public class RegisterLoginTest extends Harness {

    /**
     * Shared by every test in the class and only ever incremented. The first registering test to
     * run gets 1, the next 2, and this number is folded into the contact so no two tests type the
     * same one.
     */
    private static int contacts;

    /**
     * Starts MainScreen with no intent, taps the view showing the sign_in string and returns the
     * activity that tap started. That activity must be a RegistrationLoginScreen, or the cast
     * throws ClassCastException.
     */
    private RegistrationLoginScreen openLogin() {
        MainScreen main = start(MainScreen.class, null);
        tap(find(main, app.getString(R.string.sign_in)));
        return (RegistrationLoginScreen) startNext(app);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void enter(Activity screen, String contact, String password) {
        // Clearing toasts here lets the later check of the latest toast, or awaitToast, see only
        // what this attempt produced, not a message left by an earlier attempt on the same screen.
        ShadowToast.reset();
        type(screen, R.id.register_credentials, contact);
        type(screen, R.id.register_password, password);
        tap(screen.findViewById(R.id.btn_reister_login));
    }

    private void awaitToast() {
        // Any toast at all ends the wait, so this relies on enter, or an explicit
        // ShadowToast.reset, having cleared the previous one.
        waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void newEmailRegistersAndOpensTheLibrary() {
        String email = "new" + (++contacts) + "@example.com";
        enter(openLogin(), email, "pass1");
        assertTrue(awaitNext() instanceof CurrentBooks);
        assertEquals(email, Settings.getLogin());
        // Shows the account really exists on the server with this password, not just that the app
        // moved on to the library.
        assertNotNull(server().logIn(email, "pass1"));
    }

    @Test
    public void emailWithALongTopLevelDomainRegisters() {
        // The top-level domain here is six letters long, so the screen's e-mail check must accept
        // domains longer than the usual two or three letters.
        String email = "new" + (++contacts) + "@example.travel";
        enter(openLogin(), email, "pass1");
        assertTrue(awaitNext() instanceof CurrentBooks);
        assertEquals(email, Settings.getLogin());
    }

    @Test
    public void rightPasswordLogsInWrongOneShowsTheServersMessage() {
        RegistrationLoginScreen login = openLogin();
        // A wrong password must leave everything as it was: the server's text is shown verbatim,
        // the screen is not finishing, nothing was started and the app is not logged in.
        enter(login, "reader@example.com", "wrong");
        awaitToast();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.isLoggedIn());

        // The retry reuses the same screen instance, which shows that a failed attempt leaves it
        // usable.
        enter(login, "reader@example.com", "secret");
        Activity library = awaitNext();
        assertTrue(library instanceof CurrentBooks);
        assertEquals("reader@example.com", Settings.getLogin());
        waitFor("the user's shelves", () -> visibleTexts(library).contains("Favourites"));
    }

    @Test
    public void phoneRegistersWithTheCodeTheServerSent() {
        String phone = "+1555020" + (++contacts);
        enter(openLogin(), phone, "pass1");
        PhoneCodeValidationScreen codeScreen = (PhoneCodeValidationScreen) awaitNext();
        // Types a code that surely differs from the one sent: 111111 if the server sent 000000,
        // otherwise 000000. This makes the first confirm fail with the server's message.
        type(codeScreen, R.id.validation_code, "000000".equals(server().smsCode(phone)) ? "111111" : "000000");
        // This tap does not go through enter, so the toast is cleared by hand.
        ShadowToast.reset();
        tap(find(codeScreen, app.getString(R.string.confirm)));
        awaitToast();
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLoggedIn());

        // Now the code the server actually sent, which finishes registration and leads to the
        // library with the phone as login.
        type(codeScreen, R.id.validation_code, server().smsCode(phone));
        tap(find(codeScreen, app.getString(R.string.confirm)));
        assertTrue(awaitNext() instanceof CurrentBooks);
        assertEquals(phone, Settings.getLogin());
        assertNotNull(server().logIn(phone, "pass1"));
    }

    @Test
    public void screenChecksAndUnknownLoginAreRefused() {
        RegistrationLoginScreen login = openLogin();
        type(login, R.id.register_credentials, "someone@example.com");
        // With only the contact filled in, the button stays disabled, so the password field gates
        // the request.
        assertFalse(login.findViewById(R.id.btn_reister_login).isEnabled());
        // Three spaces count as an empty password. The check runs on the screen itself, so the
        // toast is there at once and no waiting is needed.
        enter(login, "someone@example.com", "   ");
        assertEquals(app.getString(R.string.error_empty_field), ShadowToast.getTextOfLatestToast());
        // A one-letter top-level domain is refused by the screen's own e-mail check, again without
        // a server call.
        enter(login, "someone@example.c", "pass");
        assertEquals(app.getString(R.string.incorrect_email), ShadowToast.getTextOfLatestToast());
        // This login is not stopped by the screen's checks, so it reaches the server. The refusal
        // arrives later, which is why awaitToast is needed.
        enter(login, "nobody", "pass");
        awaitToast();
        assertEquals("No user with this login", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entranceFetchesTheLibraryWithTheTokenItGot() {
        String[] user = newUser();
        server().addUserShelf(user[0], "Shelf", "bk-gull");
        // A one-element array lets the lambda write the value back. -1 marks that the callback has
        // not run yet, and waitFor stops on any value of zero or more.
        long[] counter = { -1 };
        // Calls the auth manager directly, bypassing the screens. The callback records the sync
        // counter at the moment the entrance completes, whatever its outcome.
        app.getAuthManager().asyncRegisterLogin(user[0], "secret", null, null,
                (success, hasToken, action, source, code, text) -> counter[0] = Settings.getSyncCounter());
        waitFor("the entrance", () -> counter[0] >= 0);
        // A counter above zero when the callback ran means the user's data had already been
        // fetched with the token this entrance obtained.
        assertTrue("the user's card came with the entrance", counter[0] > 0);
    }
}
