/*
 * Checks that a login stored before the app starts sends the launcher straight to the library with
 * that user's books. The class setup puts the login into the system property that StoredLoginApp,
 * the configured application, reads in onCreate. It clears the property after the class so later
 * tests start as a fresh install.
 */
package ru.lanvivan.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;

import ru.lanvivan.reader.screens.CurrentBooks;

/** J1: with a login and token stored by an earlier session the launcher opens the library. */
@Config(application = StoredLoginApp.class)
public class StartLoggedInTest extends Harness {

    @BeforeClass
    public static void storeLogin() {
        String login = newUser()[0];
        server().addUserShelf(login, "Shelf", "bk-gull");
        System.setProperty("launch.login", login);
    }

    @AfterClass
    public static void forgetLogin() {
        System.clearProperty("launch.login");
    }

    @Test
    public void storedLoginStartOpensTheLibraryWithTheUsersBooks() {
        start(LoaderScreen.class, null);
        Activity screen = awaitNext();
        assertTrue(screen instanceof CurrentBooks);
        // The books arrive after the screen opens, hence the wait.
        waitFor("the user's book", () -> visibleTexts(screen).contains("The Keeper of Gull Point"));
        assertTrue(visibleTexts(screen).contains(app.getString(R.string.tab_library)));
    }
}
