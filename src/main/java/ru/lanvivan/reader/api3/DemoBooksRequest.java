/*
 * Requests the fixed demo book list in the library language. It builds parameters and hands the
 * response to retrieve the same way as the other InfiniteListRequest subclasses, and keeps no
 * state of its own.
 */
package ru.lanvivan.reader.api3;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.network.Session;

public class DemoBooksRequest extends InfiniteListRequest {

    //----------------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------------

    private static final String REQUEST = "/a/3/lists/demo.json";

    //----------------------------------------------------------------------------------------------------
    // Perform methods
    //----------------------------------------------------------------------------------------------------

    @Override
    public boolean perform(Session session, Callback callback) throws Exception {
        setCallback(callback);

        List<String> params = new ArrayList<String>();

        // The superclass parameters go first and the language last, each as a name followed by its
        // value.
        addMetaToRequestParams(params);

        // "lang"
        params.add("lang");
        params.add(Settings.getLibraryLanguage());

        // toArray(new String[0]) sizes the array itself, and Session receives the flat pairs in
        // list order.
        Session.RequestResponse response = session.requestGetData(REQUEST, params.toArray(new String[0]));
        return retrieve(response);
    }
}
