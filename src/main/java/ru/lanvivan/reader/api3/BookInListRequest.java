/*
 * Requests the books of one list by putting the list uuid into the path. It sends the parameters
 * from addMetaToRequestParams plus the library language as GET parameters, and leaves response
 * handling to retrieve.
 */
package ru.lanvivan.reader.api3;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.network.Session;

public class BookInListRequest extends InfiniteListRequest {

    //----------------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------------

    private static final String REQUEST = "/a/3/lists/:uuid.json";

    //----------------------------------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------------------------------

    private String listUuid;

    //----------------------------------------------------------------------------------------------------
    // Perform method
    //----------------------------------------------------------------------------------------------------
    private BookInListRequest() {
    }

    public BookInListRequest(String listUuid) {
        this();
        this.listUuid = listUuid;
    }

    @Override
    public boolean perform(Session session, Callback callback) throws Exception {
        setCallback(callback);

        // Flat name/value list in which each parameter name is immediately followed by its value.
        List<String> params = new ArrayList<String>();

        addMetaToRequestParams(params);

        // "lang"
        params.add("lang");
        params.add(Settings.getLibraryLanguage());

        // For uuid "abc" the path becomes /a/3/lists/abc.json; a null uuid makes replaceFirst
        // throw before any request is sent.
        Session.RequestResponse response = session.requestGetData(REQUEST.replaceFirst(":uuid", listUuid), params.toArray(new String[0]));
        return retrieve(response);
    }
}
