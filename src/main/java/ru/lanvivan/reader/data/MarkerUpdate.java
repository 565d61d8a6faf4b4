/*
 * Holds the editable fields of a Marker for sending to the server as form parameters. The Marker
 * constructor copies position, kind, text, comment, color and item id, and turns the removed state
 * into a boolean. toParams then flattens the position and content fields into one key/value array
 * in a fixed order, leaving out the uuid, item id, id and removed flag.
 */
package ru.lanvivan.reader.data;

import java.io.Serializable;

public class MarkerUpdate implements Serializable {
    /**
     * Bracketed form keys, each placed directly before its value in toParams.
     */
    private final static String START_NODE_XPATH_KEY = "marker[start_node_xpath]";
    private final static String START_NODE_OFFSET_KEY = "marker[start_node_offset]";
    private final static String FINISH_NODE_XPATH_KEY = "marker[finish_node_xpath]";
    private final static String FINISH_NODE_OFFSET_KEY = "marker[finish_node_offset]";
    private final static String KIND_KEY = "marker[kind]";
    private final static String CONTENT_KEY = "marker[content]";
    private final static String COMMENT_KEY = "marker[comment]";
    private final static String COLOR_KEY = "marker[color]";

    /**
     * Neither constructor sets this, so it stays -1 until assigned by a caller.
     */
    public int id = -1;
    public boolean isRemoved = false;
    public String markerUuid;
    public String startNodeXpath;
    public int startNodeOffset;
    public String finishNodeXpath;
    public int finishNodeOffset;
    public Marker.Kind kind;
    public String content;
    public String comment;
    public int color;
    public String itemUuid;

    public MarkerUpdate() {
    }

    public MarkerUpdate(Marker marker) {
        markerUuid = marker.uuid;
        startNodeXpath = marker.startNodeXpath;
        startNodeOffset = marker.startNodeOffset;
        finishNodeXpath = marker.finishNodeXpath;
        finishNodeOffset = marker.finishNodeOffset;
        kind = marker.kind;
        content = marker.content;
        comment = marker.comment;
        color = marker.color;
        itemUuid = marker.itemUuid;
        isRemoved = marker.isRemoved();
    }

    /**
     * Returns 16 strings alternating key, value, starting with the start XPath and ending with the
     * color. Numbers go through String.valueOf, content and comment may be null entries, and kind
     * must be non-null because its toString is called.
     */
    public String[] toParams() {
        return new String[]{
                START_NODE_XPATH_KEY, startNodeXpath, START_NODE_OFFSET_KEY, String.valueOf(startNodeOffset),
                FINISH_NODE_XPATH_KEY, finishNodeXpath, FINISH_NODE_OFFSET_KEY, String.valueOf(finishNodeOffset),
                KIND_KEY, kind.toString(), CONTENT_KEY, content, COMMENT_KEY, comment, COLOR_KEY, String.valueOf(color)
        };
    }
}
