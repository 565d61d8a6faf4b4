package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.dialogs.DeleteLoadedBooksDlg;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.general.Tools;

/** J20: background download of library books by the chosen mode, the stored books list, Wi-Fi only. */
public class BackgroundDownloadTest extends Harness {

    private Document doc(String uuid) {
        for (Document doc : app.getDocuments()) {
            if (doc.uuid.equals(uuid)) {
                return doc;
            }
        }
        throw new AssertionError("no " + uuid + " in the library");
    }

    private boolean whole(String uuid) {
        return LanvivanApp.getRegistry().isWholeDocument(doc(uuid));
    }

    /** A new user with these books, none of them stored on this install yet. */
    private void signInWith(String... uuids) {
        server().addUserShelf(signIn(), "Shelf", uuids);
        for (String uuid : uuids) {
            Tools.clearFolder(new File(LanvivanApp.getRegistry().getFolderForDocument(uuid, false)));
        }
    }

    private static Dialog shown(Class<? extends Dialog> cls) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (cls.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " shows");
    }

    private static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void chosenModeDownloadsBooksWholeAndDeletingFreesThem() {
        signInWith("bk-gull", "bk-pristan");
        Settings.setAutoDownloadMode(Settings.PREF_AUTODOWNLOAD_ON_OPEN);
        CurrentBooks library = start(CurrentBooks.class, null);
        waitFor("the library", () -> visibleTexts(library).contains("Тихая пристань"));

        // Settings -> Loading of books -> All books, then back in the library a refresh downloads them.
        tap(find(library, "Settings"));
        MainSettings settings = (MainSettings) awaitNext();
        tap(find(settings, app.getString(R.string.settings_loading_of_books)));
        Dialog loading = ShadowDialog.getLatestDialog();
        tap(find(decor(loading), app.getString(R.string.autodownload_mode_on_open_hint)));
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        waitFor("the modes", () -> find(modes.getListView(), "All books") != null);
        tap(find(modes.getListView(), "All books"));
        assertEquals(Settings.PREF_AUTODOWNLOAD_ALL, Settings.getAutoDownloadMode());
        assertEquals(CurrentBooks.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap(find(library, "Refresh"));
        waitFor("both books stored whole", () -> whole("bk-gull") && whole("bk-pristan"));

        // The stored books are listed for deletion; deleting one frees it and leaves the other.
        tap(find(settings, app.getString(R.string.settings_loading_of_books)));
        tap(find(decor(loading), app.getString(R.string.delete_loaded_dlg_title)));
        Dialog delete = shown(DeleteLoadedBooksDlg.class);
        ListView list = (ListView) delete.findViewById(R.id.delete_loaded_list);
        waitFor("the stored books", () -> find(list, "Тихая пристань") != null && find(list, "The Keeper of Gull Point") != null);
        // The row takes the touch itself (it has its own click listener), as a finger's tap does.
        View row = find(list, "Тихая пристань");
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        assertTrue(row.performClick());
        tap(delete.findViewById(R.id.delete_btn_ok));
        waitFor("the deletion", () -> !delete.isShowing());
        assertFalse(whole("bk-pristan"));
        assertTrue(whole("bk-gull"));
    }

    /** Runs the task for the mode as the library does, and returns the books it got stored whole. */
    private Set<String> storedByMode(int mode, String... uuids) {
        for (String uuid : uuids) {
            LanvivanApp.getRegistry().deleteAllDocumentContent(uuid);
        }
        Settings.setAutoDownloadMode(mode);
        GetDocsToDownloadTask task = new GetDocsToDownloadTask();
        assertTrue(task.perform(null));
        task.onFinish(true);
        waitFor("the download", () -> !app.isDownloadWorking());
        Set<String> stored = new TreeSet<String>();
        for (String uuid : uuids) {
            if (whole(uuid)) {
                stored.add(uuid);
            }
        }
        return stored;
    }

    @Test
    public void modesPickOnlyReadableLibraryBooksAndOnOpenLeavesARunningDownloadAlone() {
        signInWith("bk-gull", "bk-pristan", "bk-clock");
        app.sync();
        doc("bk-gull").markAsRead(false);
        doc("bk-pristan").markAsRead(true);
        String[] all = { "bk-gull", "bk-pristan", "bk-clock" };

        assertEquals(set("bk-gull"), storedByMode(Settings.PREF_AUTODOWNLOAD_READING, all));
        assertEquals(set("bk-gull"), storedByMode(Settings.PREF_AUTODOWNLOAD_UNREAD, all));
        assertEquals(set("bk-gull", "bk-pristan"), storedByMode(Settings.PREF_AUTODOWNLOAD_ALL, all));
        assertEquals(set(), storedByMode(Settings.PREF_AUTODOWNLOAD_ON_OPEN, all));

        // The book opened in the reader keeps downloading when the library then runs the task in
        // on-open mode: nothing is handed on, so nothing stops it.
        LanvivanApp.getRegistry().deleteAllDocumentContent("bk-pristan");
        final String[] last = lastProgressText();
        app.addBookToDownloads(doc("bk-pristan"));
        GetDocsToDownloadTask task = new GetDocsToDownloadTask();
        task.perform(null);
        task.onFinish(true);
        waitFor("the opened book's download", () -> !app.isDownloadWorking());
        assertEquals(app.getResources().getQuantityString(R.plurals.download_succeeded, 1), last[0]);
        assertTrue(whole("bk-pristan"));
    }

    @Test
    public void aBookWhoseItemsCannotBeFetchedIsNotReportedDownloaded() throws Exception {
        signInWith("bk-gull");
        app.sync();
        // The book's structure is stored, as on opening it; then only Wi-Fi may fetch, and there is none.
        doc("bk-gull").getItemInfos();
        onMobileDataWithWifiUnjoined(app);
        Settings.setWiFiOnly(true);
        final String[] last = lastProgressText();
        app.addBookToDownloads(doc("bk-gull"));
        waitFor("the download to end", () -> !app.isDownloadWorking());
        assertFalse(whole("bk-gull"));
        assertEquals(app.getString(R.string.download_failed), last[0]);
    }

    /** Holds the last text that the app's background download reports. */
    private String[] lastProgressText() {
        final String[] last = new String[1];
        app.setBackgroundDownloadProgressor(new Progressor() {
            @Override
            public void onProgress(float done, String text) {
                last[0] = text;
            }
        });
        return last;
    }

    private static Set<String> set(String... uuids) {
        return new HashSet<String>(Arrays.asList(uuids));
    }

    @Test
    public void wifiOnlyWithoutWifiRefusesWithTheAppsMessage() {
        signInWith("bk-gull");
        app.sync();
        onMobileDataWithWifiUnjoined(app);
        Settings.setWiFiOnly(true);
        CurrentBooks library = start(CurrentBooks.class, null);
        tap(find(library, "Refresh"));
        assertTrue(visibleTexts(decor(ShadowDialog.getLatestDialog())).contains(app.getString(R.string.download_over_wifi_only_dlg_msg)));

        // The background download is refused too, and ends rather than waiting on the refusal.
        GetDocsToDownloadTask task = new GetDocsToDownloadTask();
        task.perform(null);
        task.onFinish(true);
        waitFor("the refused download to end", () -> !app.isDownloadWorking());
        assertFalse(whole("bk-gull"));
    }
}
