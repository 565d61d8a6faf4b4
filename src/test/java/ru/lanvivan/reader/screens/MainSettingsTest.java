/*
 * Checks the main settings screen in two flows. In the first, a full library session changes the
 * language and the Wi-Fi option, returns to the library and checks the result there, then confirms
 * the values on a second settings instance before logging out. In the second, logout runs straight
 * after signIn, with no library opened.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import android.app.Activity;
import android.widget.CheckBox;

import org.junit.Test;

import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.LanvivanRegistry;

public class MainSettingsTest extends LibraryHarness {

	/** J21: library language and Wi-Fi only persist; logout returns to the start with local data cleared. */
	@Test
	public void settingsPersistAndLogoutClearsTheLocalData() throws IOException {
		newReader("bk-gull");
		CurrentBooks books = open(CurrentBooks.class, null);
		tap(find(books, "Unread"));
		waitFor("the stored book", () -> shows(tabPage(books, 1), "The Keeper of Gull Point"));
		tap(find(books, "Library"));
		waitFor("the English lists", () -> shows(tabPage(books, 3), "Free books"));
		tap(find(books, "Settings"));
		// Pausing the library here lets back() resume it as the host would, and the Russian lists
		// are then expected after that resume alone, without Refresh.
		Activity settings = awaitNextOver(books);
		tap(find(settings, "Library language"));
		// The always-true condition serves only as a pause so that the language list is on screen
		// before its item is looked up.
		waitFor("the languages", () -> true);
		tap(findOnTop(settings, "Russian"));
		tap(find(settings, "Download over Wi-Fi only"));
		back(settings, books);
		waitFor("the Russian lists without a refresh", () -> shows(tabPage(books, 3), "Бесплатные книги"));

		// A new settings instance must read the stored values, so these checks prove that they
		// persisted and were not just kept by the first screen.
		MainSettings again = open(MainSettings.class, null);
		assertTrue(visibleTexts(again).contains("Russian"));
		assertTrue(((CheckBox) again.findViewById(R.id.check_box_wifi_only)).isChecked());

		tap(find(again, "Log out"));
		waitFor("the question", () -> true);
		// "Log out" appears twice: first as the settings item, then as the confirming button,
		// found on the topmost window.
		tap(findOnTop(again, "Log out"));
		Activity start = awaitNext();
		assertTrue(start instanceof MainScreen);
		assertFalse(app.isLoggedIn());
		waitFor("the stored books deleted", () -> !new File(LanvivanRegistry.USER_STORAGE_PATH).exists());
	}

	/** Logout also works before the library has loaded anything. */
	@Test
	public void logoutBeforeAnythingLoadedStillLogsOut() {
		signIn();
		MainSettings settings = open(MainSettings.class, null);
		tap(find(settings, "Log out"));
		waitFor("the question", () -> true);
		tap(findOnTop(settings, "Log out"));
		// With no start screen awaited in this flow, the settings screen finishing is the sign of
		// logout that the test waits for.
		waitFor("the logout", () -> settings.isFinishing());
		assertFalse(app.isLoggedIn());
	}
}
