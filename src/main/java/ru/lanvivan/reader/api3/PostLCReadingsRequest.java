/*
 * Posts reading records for a library card, putting its id in place of :id.
 */
package ru.lanvivan.reader.api3;

public class PostLCReadingsRequest
    extends PostReadingsRequest
{
    private static final String REQUEST = "/a/3/l/:id/reading.json";

    @Override
    protected String getRequest() {
        return REQUEST;
    }
}
