/*
 * Runs the same search as GlobalSearchRequest but sends it to the local library path that getUrl
 * returns.
 */
package ru.lanvivan.reader.api3;

public class LocalSearchRequest
    extends GlobalSearchRequest
{
    private static final String REQUEST = "/a/3/l/search.json";

    public LocalSearchRequest(String query) {
        super(query);
    }

    @Override
    protected String getUrl() {
        return REQUEST;
    }
}
