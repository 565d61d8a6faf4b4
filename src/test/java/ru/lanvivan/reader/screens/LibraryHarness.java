package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import org.apache.commons.io.FileUtils;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.LanvivanRegistry;
import ru.lanvivan.reader.general.Settings;

/** A logged-in reader with a library on the book server, and the library screens it uses. */
abstract class LibraryHarness extends Harness {

	protected static final int RED = 0, GREEN = 1, BLUE = 2;

	protected String login;
	protected String token;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	/**
	 * A new user, logged in on a fresh install (nothing stored from an earlier test), whose
	 * library holds these books (added on another install).
	 */
	protected void newReader(String... docUuids) throws IOException {
		FileUtils.deleteDirectory(new File(LanvivanRegistry.USER_STORAGE_PATH));
		String[] user = newUser();
		login = user[0];
		token = user[1];
		for (String docUuid : docUuids) {
			call("/a/3/d/" + docUuid + "/l.json");
		}
		app.setLoginCredentials(token, login);
	}

	/** One call of another install of the same user to the book server. */
	protected void call(String path, String... form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
		StringBuilder body = new StringBuilder("auth_token=" + token);
		for (int i = 0; i < form.length; i += 2) {
			body.append('&').append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		connection.setDoOutput(true);
		try (OutputStream os = connection.getOutputStream()) {
			os.write(body.toString().getBytes("UTF-8"));
		}
		assertEquals(200, connection.getResponseCode());
		connection.getInputStream().close();
	}

	/** Changes a card of the reader on another install, as the reader screens do. */
	protected void changeCard(String docUuid, String field, String value) throws IOException {
		call("/a/3/l/" + server().card(login, docUuid).uuid + ".json", "_method", "PUT", "lc[" + field + "]", value);
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Creates the screen that the app started over this one, which the host pauses first. */
	protected Activity awaitNextOver(Activity under) {
		controllerOf(under).pause();
		return awaitNext();
	}

	/** Leaves the screen on top, as the back key does, and comes back to the one under it. */
	protected void back(Activity top, Activity under) {
		top.finish();
		controllerOf(under).resume();
	}

	protected ActivityController<?> controllerOf(Activity activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new AssertionError("not opened here: " + activity);
	}

	/** Activities the tests create are destroyed, so each test starts the library afresh. */
	@After
	public void destroyScreens() {
		for (ActivityController<?> controller : controllers) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	/** The page of the library's tab at this position (0 reading, 1 unread, 2 my books, 3 library). */
	protected static View tabPage(CurrentBooks books, int position) {
		ViewPager pager = (ViewPager) books.findViewById(R.id.library_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == position * (pager.getWidth() + pager.getPageMargin())) {
				return page;
			}
		}
		return null;
	}

	/** Syncs with the refresh button and waits until the sync is done. */
	protected static void refresh(CurrentBooks books) {
		View decor = books.getWindow().getDecorView();
		waitFor("the refresh button", () -> shows(decor, "Refresh"));
		long before = Settings.getLastSyncTime();
		tap(find(books, "Refresh"));
		waitFor("the sync", () -> Settings.getLastSyncTime() > before && shows(decor, "Refresh"));
	}

	/** Whether the picture shown is a book cover of the given main colour (not a placeholder). */
	protected static boolean showsCover(ImageView view, int colour) {
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		if (shadowOf(bitmap).getCreatedFromBitmap() != null) {
			// The host keeps no pixels in a scaled copy; the picture it was scaled from has them.
			bitmap = shadowOf(bitmap).getCreatedFromBitmap();
		}
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		int[] rgb = { Color.red(pixel), Color.green(pixel), Color.blue(pixel) };
		int max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
		return rgb[colour] == max && max - Math.min(rgb[0], Math.min(rgb[1], rgb[2])) > 40;
	}

	protected static boolean shows(View root, String text) {
		return root != null && find(root, text) != null;
	}

	/** The list row that shows this text. */
	protected static View row(View root, String text) {
		View view = find(root, text);
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Opens the menu of the row that shows this text and chooses the item. */
	protected static void choose(Activity screen, View root, String rowText, String item) {
		tap(row(root, rowText).findViewById(R.id.context_menu));
		waitFor("the menu", () -> true);
		tap(findOnTop(screen, item));
	}
}
