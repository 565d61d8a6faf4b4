/*
 * Sends a search query as a GET to the list search path, with the query first and the superclass
 * parameters after it, and leaves response handling to retrieve.
 */
package ru.lanvivan.reader.api3;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.reader.network.Session;

public class GlobalSearchRequest extends InfiniteListRequest {

    //----------------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------------

    private static final String REQUEST = "/a/3/lists/search.json";

    //----------------------------------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------------------------------

    private String      query;

    //----------------------------------------------------------------------------------------------------
    // Perform methods
    //----------------------------------------------------------------------------------------------------
    private GlobalSearchRequest() {
    }

    /**
     * The only public constructor, so every instance carries a query.
     */
    public GlobalSearchRequest(String query) {
        this();
        this.query = query;
    }

    /**
     * Protected so that a subclass can target another path while reusing perform unchanged.
     */
    protected String getUrl() {
        return REQUEST;
    }

    @Override
    public boolean perform(Session session, Callback callback) throws Exception {
        setCallback(callback);

        // Name/value pairs in send order: the query, then whatever addMetaToRequestParams appends.
        List<String> params = new ArrayList<String>();

        // "query"
        params.add("query");
        params.add(query);

        addMetaToRequestParams(params);

        Session.RequestResponse response = session.requestGetData(getUrl(), params.toArray(new String[0]));
        return retrieve(response);
    }
}
