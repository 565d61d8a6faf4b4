/*
 * Posts reading records for a document, putting its id in place of :id.
 */
package ru.lanvivan.reader.api3;

public class PostDocReadingsRequest
    extends PostReadingsRequest
{
    private static final String REQUEST = "/a/3/d/:id/reading.json";

    @Override
    protected String getRequest() {
        return REQUEST;
    }
}
