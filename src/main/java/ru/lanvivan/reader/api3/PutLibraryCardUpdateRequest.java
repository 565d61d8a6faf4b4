/*
 * Builds the alternating name and value list from the card and sends it as a POST that carries
 * _method PUT, with the card's uuid in place of :id. The reply's top-level fields are then read:
 * "error", "lc" and "version". The version, or an error together with a server card, decides what
 * perform returns.
 */
package ru.lanvivan.reader.api3;

import android.util.Log;

import java.util.ArrayList;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.data.LibraryCard;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;
import ru.lanvivan.reader.network.Session.RequestResponse;

/**
 * Sends library card updates (fragment, progress, state, version) to the server.
 * Processes the server response and returns the updated library card.
 */
public class PutLibraryCardUpdateRequest
{
    private static final String REQUEST = "/a/3/l/:id.json";
    private static final String TAG = "PutLibraryCardUpdateRequest";

    private static ArrayList<String> buildLibraryCardUpdates(LibraryCard libraryCard) {
        ArrayList<String> postParams = new ArrayList<String>();
        postParams.add("version");
        postParams.add(libraryCard.version);

        postParams.add("lc[fragment]");
        postParams.add(libraryCard.fragment);

        postParams.add("lc[progress]");
        int progress = libraryCard.progress;

        // Progress is kept within 1 to 99: 0 becomes 1, 100 becomes 99, and 57 is sent unchanged.
        if (progress < 1)
            progress = 1;
        else if (progress > 99)
            progress = 99;

        postParams.add(String.valueOf(progress));

        postParams.add("lc[chapter_uuid]");
        postParams.add(String.valueOf(libraryCard.chapter_uuid));

        postParams.add("lc[state]");
        postParams.add(String.valueOf(libraryCard.state));

        postParams.add("lc[is_public]");
        postParams.add(String.valueOf(libraryCard.is_public));

        return postParams;
    }

    public LibraryCard perform(Session session, LibraryCard libraryCard) throws Exception {
        ArrayList<String> postParams = buildLibraryCardUpdates(libraryCard);
        postParams.add("_method");
        postParams.add("PUT");

        RequestResponse response =
            session.requestPostData(REQUEST.replaceFirst(":id", libraryCard.uuid),
                                    postParams.toArray(new String[0]));

        String version = null;
        RequestError error = null;
        LibraryCard serverCard = null;

        BMJsonReader reader = response.getJsonReader();

        // With no reader, the result is null and the card is left unchanged.
        if (reader == null)
            return serverCard;

        if (reader.nextOnObjectStart()) {
            while (!reader.nextOnObjectEnd()) {
                String fieldName = reader.getCurrentName();

                reader.nextToken();

                if ("error".equals(fieldName))
                    error = RequestError.readFrom(reader);
                else if ("lc".equals(fieldName))
                    serverCard = LibraryCard.readFrom(reader);
                else if ("version".equals(fieldName))
                    version = reader.getText();
                else {
                    Log.d(TAG, "fetchUserDocuments(): Unknown tag: " + fieldName);
                    reader.skipChildren();
                }
            }

            reader.close();

            Log.w("LOG PutLibraryCardUpdateRequest.perform() ", "sendLcUpdates finished");

            // With an error, the server's card is returned only if it has a non-empty uuid,
            // otherwise null. Without an error, a version updates the caller's card in place and
            // that same object is returned; any "lc" in the reply is then ignored. With neither an
            // error nor a version, the result is null.
            if (error != null) {
                if (serverCard == null || serverCard.uuid == null || serverCard.uuid.length() == 0)
                    return null;
                return serverCard;
            } else if (version != null)
                libraryCard.version = version;
            else
                return null;

            return libraryCard;
        }

        // A reply that does not open with an object gives null.
        reader.close();
        return null;
    }
}
