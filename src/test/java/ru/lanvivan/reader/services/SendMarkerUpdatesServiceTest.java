/*
 * Drives SendMarkerUpdatesService through Robolectric the way the app does. Each quote is handed
 * over in an Intent and the service is run at once. The tests then compare the device database,
 * the queue of pending marker updates, the enabled state of ConnectivityChangedReceiver and the
 * markers held by server(). An update is made to wait either by a lost network or by a refused
 * token. A CONNECTIVITY_ACTION broadcast or a fired alarm restarts the service, and app.sync()
 * brings the server's markers back. Every quote belongs to document bk-gull, which is the document
 * local() reads.
 */
package ru.lanvivan.reader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.receiver.ConnectivityChangedReceiver;
import ru.lanvivan.server.BookServer;

/** The rules quotes rest on: the outgoing queue, its retries, and the sync that brings markers back. */
public class SendMarkerUpdatesServiceTest extends Harness {

    /**
     * Builds a quote that covers one whole paragraph, from offset 0 to the content's length. For
     * example, quote(1, "the lamp at the point") gives pStart = pEnd = 1 and endOffset 21.
     */
    private static Marker quote(int paragraph, String content) {
        Marker.SimpleMarker at = new Marker.SimpleMarker();
        at.pStart = at.pEnd = paragraph;
        at.startOffset = 0;
        at.endOffset = content.length();
        return new Marker(at, "bk-gull", "bk-gull-i1", Marker.State.EXISTS, Marker.Access.PUBLISHED,
                Marker.Kind.QUOTE, content, "a note", -1, 1, 1);
    }

    /** Hands the marker to the service the way QuoteDialog does, and lets the host run it. */
    private void send(Marker marker, boolean delete) {
        Intent intent = new Intent(app, SendMarkerUpdatesService.class);
        intent.putExtra(SendMarkerUpdatesService.EXTRA_MARKER, marker);
        if (delete) {
            // The delete extra is added only when it is true, so a missing extra sends the marker
            // as a create or an edit.
            intent.putExtra(SendMarkerUpdatesService.EXTRA_DELETE_MARKER, true);
        }
        app.startService(intent);
        // Every assertion that follows a send() relies on the started service having already run
        // at this point.
        runStartedServices(app);
    }

    @Before
    public void screenInFront() {
        // Quotes are made on a screen in front; the service then sends as soon as it can.
        Settings.setIsAppInBackground(false);
    }

    /**
     * Only replaces the shadow's active network info and sends no broadcast, so tests that need
     * the receiver to react send CONNECTIVITY_ACTION themselves.
     */
    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private List<Marker> local() {
        return app.getDatabase().getMarkersForDocUuid("bk-gull");
    }

    private int queued() {
        // Null selection arguments count every queued update, whatever its marker. The finally
        // block closes the cursor even when getCount throws.
        Cursor c = app.getDatabase().queryMarkerUpdates(null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * The tests expect ENABLED while updates wait and DEFAULT once the queue has drained.
     */
    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ConnectivityChangedReceiver.class));
    }

    @Test
    public void markerMadeOfflineWaitsThenTheServersReplacesItsTemporaryOne() {
        String login = signIn();
        network(false);
        send(quote(1, "the lamp at the point"), false);
        assertEquals(1, local().size());
        // Until the server answers, the stored marker keeps a temporary uuid.
        assertTrue(Marker.isUuidTemporary(local().get(0).uuid));
        assertEquals(1, queued());
        assertTrue(server().markers(login).isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        // Connectivity returns: the receiver sends what waited and steps back.
        network(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until a started service has been recorded, so that runStartedServices finds
        // something to run.
        waitFor("the receiver to start the service", () -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices(app);
        List<BookServer.Marker> held = server().markers(login);
        assertEquals(1, held.size());
        assertEquals(1, local().size());
        // The uuid the server assigned has replaced the temporary one in the local row.
        assertEquals(held.get(0).uuid, local().get(0).uuid);
        assertEquals(0, queued());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, receiverState());
    }

    @Test
    public void refusedUpdateIsRetriedByTheAlarm() {
        String login = signIn();
        String token = Settings.getToken();
        // The server's need() answers 401 for a token it never issued, so the create is refused
        // and stays in the queue.
        Settings.setToken("stale");
        send(quote(2, "the glass was falling"), false);
        assertEquals(1, queued());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The refusal must leave a scheduled alarm, and this same alarm is fired once the real
        // token is back.
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(retry);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        Settings.setToken(token);
        shadowOf(alarms).fireAlarm(retry);
        waitFor("the retry to start the service", () -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices(app);
        assertEquals(1, server().markers(login).size());
        assertEquals(0, queued());
    }

    @Test
    public void deletedMarkerStaysDeletedAndAnotherInstallGetsTheRestBySync() {
        String login = signIn();
        send(quote(1, "the lamp at the point"), false);
        send(quote(3, "the wind had gone round"), false);
        assertEquals(2, local().size());
        // The test asserts later that the kept quote is "the wind had gone round", so this row is
        // the first quote.
        Marker gone = local().get(0);
        send(gone, true);
        assertEquals(1, local().size());

        app.sync();
        assertEquals(1, local().size());
        // The sync does not bring the deleted marker back, although the server still keeps it with
        // state "removed".
        assertFalse(gone.uuid.equals(local().get(0).uuid));

        // An install with no markers yet gets the kept one, not the deleted one.
        app.getDatabase().clearDatabase();
        app.sync();
        assertEquals(1, local().size());
        assertEquals("the wind had gone round", local().get(0).content);
        // markers(login) also lists removed markers, so both quotes still count here.
        assertEquals(2, server().markers(login).size());
    }

    /** The sync counter stored with the device's only marker. */
    private long storedSyncCounter() {
        // Reads the column straight from the database file. If the table is empty, moveToFirst
        // returns false and the assertion fails the test instead of getLong throwing.
        Cursor c = app.openOrCreateDatabase("lanvivan.db", Context.MODE_PRIVATE, null).rawQuery("select sync_counter from marker", null);
        try {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void editingASyncedMarkerKeepsItsSyncCounter() {
        String login = signIn();
        send(quote(1, "the lamp at the point"), false);
        // The server's create answer leaves sync_counter out, so the stored counter matches the
        // server's only after this sync.
        app.sync();
        long counter = server().markers(login).get(0).syncCounter;
        assertEquals(counter, storedSyncCounter());

        // The marker is taken from the database, given another note and stored again.
        network(false);
        Marker edited = local().get(0);
        edited.comment = "another note";
        send(edited, false);
        assertEquals("another note", local().get(0).comment);
        assertEquals(counter, storedSyncCounter());
    }

    @Test
    public void markerDeletedBeforeItsCreateWasSentLeavesNothingToSend() {
        String login = signIn();
        network(false);
        send(quote(1, "the lamp at the point"), false);
        // The marker is deleted while its create is still waiting, before anything has been sent.
        send(local().get(0), true);
        assertTrue(local().isEmpty());
        network(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the receiver to start the service", () -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices(app);
        assertEquals(0, queued());
        assertTrue(local().isEmpty());
        // The queue drained without sending the create, because the server holds no marker at all,
        // not even a removed one.
        assertTrue(server().markers(login).isEmpty());

        // Online too: the create was refused, and the marker is deleted before a retry.
        String token = Settings.getToken();
        Settings.setToken("stale");
        // With the stale token the create is refused while online and stays queued.
        send(quote(2, "the glass was falling"), false);
        assertEquals(1, queued());
        Settings.setToken(token);
        send(local().get(0), true);
        // Deleting the marker while its refused create waits removes that create from the queue,
        // so the server never receives it.
        assertEquals(0, queued());
        assertTrue(local().isEmpty());
        assertTrue(server().markers(login).isEmpty());
    }
}
