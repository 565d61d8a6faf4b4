/*
 * Models a text highlight anchored in a document by start and end XPaths plus character offsets,
 * with its state, access level, kind, text, comment, color and timestamps. A Marker is either
 * parsed from a JSON object by readFrom or built from a SimpleMarker by
 * createMarkerFromSimpleMarker, which takes the document and item ids from
 * HighlightHelper.renderView. SimpleMarker goes the other way: it recovers paragraph numbers from
 * the XPaths and keeps screen bounds for hit-testing. The static currentColor is shared state.
 * setMarkerColor sets it, the Marker constructor falls back to it when given -1, and
 * SimpleMarker(Marker) copies it instead of the marker's own color.
 */
package ru.lanvivan.reader.data;

import android.graphics.Point;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.texthighlight.HighlightHelper;

public class Marker implements Serializable {

    public static final String TAG = "Marker";

    /**
     * Lifecycle state, where each constant maps to the string used in JSON; toString returns that
     * string, so it round-trips through fromString.
     */
    public enum State {
        EXISTS("exists"),
        REMOVED("removed");

        private final String state;
        /**
         * Filled by the static block below, which runs after every constant exists; an enum
         * constructor cannot write to this static map itself.
         */
        private static final Map<String, State> map = new HashMap<String, Marker.State>();

        static {
            State[] states = State.values();
            for (State state : states) map.put(state.state, state);
        }

        State(String state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return this.state;
        }

        public static State fromString(String state) {
            // Any unmapped string, null included, raises this unchecked exception; readFrom lets
            // it propagate, so one unknown value fails the whole marker read.
            if (!map.containsKey(state)) throw new EnumConstantNotPresentException(State.class, state);
            return map.get(state);
        }

    }

    /**
     * Visibility level with its JSON string, using the same lookup-map pattern as State.
     */
    public enum Access {
        PRIVATE("private"),
        PUBLIC("public"),
        SHARED("shared"),
        PUBLISHED("published"),
        HIDDEN("hidden");

        private final String access;
        private static final Map<String, Access> map = new HashMap<String, Marker.Access>();

        static {
            Access[] accesses = Access.values();
            for (Access access : accesses) map.put(access.access, access);
        }

        Access(String access) {
            this.access = access;
        }

        @Override
        public String toString() {
            return this.access;
        }

        public static Access fromString(String access) {
            if (!map.containsKey(access)) throw new EnumConstantNotPresentException(Access.class, access);
            return map.get(access);
        }

    }

    /**
     * Marker type with its JSON string; fromString throws for any string not listed here.
     */
    public enum Kind {
        QUOTE("quote"),
        SELECTION("selection"),
        BOOKMARK("bookmark"),
        COMMENT("comment"),
        REFERENCE("reference"),
        ERROR("error");

        private final String kind;
        private static final Map<String, Kind> map = new HashMap<String, Marker.Kind>();

        static {
            Kind[] kinds = Kind.values();
            for (Kind kind : kinds) map.put(kind.kind, kind);
        }

        Kind(String kind) {
            this.kind = kind;
        }

        @Override
        public String toString() {
            return this.kind;
        }

        public static Kind fromString(String kind) {
            if (!map.containsKey(kind)) throw new EnumConstantNotPresentException(Kind.class, kind);
            return map.get(kind);
        }
    }

    /**
     * Marks uuids created locally by generateTemporaryUuid; isUuidTemporary tests for it.
     */
    public static final String TMP_UUID_PREFIX = "TMP_UUID_";
    /**
     * ARGB color ints; DEFAULT_COLOR is the starting value of currentColor.
     */
    public static final int DEFAULT_COLOR = 0x1a33b5e5;
    public static final int IF_BLACK_BG_COLOR = 0x2a33b5e5;

    /**
     * Shared by all markers and changed only through setMarkerColor in this class.
     */
    public static int currentColor = DEFAULT_COLOR;

    public String documentUuid;
    public String itemUuid;
    public State state;
    public Access access;
    /**
     * When built from a SimpleMarker this has the form "p[N]/text()[1]", and getParagraphNum
     * parses N back out of it.
     */
    public String startNodeXpath;
    public String finishNodeXpath;
    public int startNodeOffset;
    public int finishNodeOffset;
    public Kind kind;
    public String content;
    public String comment;
    public int color;
    public long createdAt;
    public long updatedAt;
    /**
     * Stays -1 unless readFrom finds a sync_counter field.
     */
    public long syncCounter = -1;
    public String uuid;

    public Marker() {
    }

    /**
     * Builds both XPaths from paragraph indices, so pStart 3 gives "p[3]/text()[1]", which
     * getStartParagraphNum turns back into 3. A color of -1 means "use currentColor". uuid is left
     * untouched when the SimpleMarker has none.
     */
    public Marker(SimpleMarker simpleMarker, String documentUuid, String itemUuid, State state, Access access, Kind kind, String content, String comment, int color, long createdAt, long updatedAt) {
        this.documentUuid = documentUuid;
        this.itemUuid = itemUuid;
        this.state = state;
        this.access = access;
        this.kind = kind;
        this.content = content;
        this.comment = comment;
        this.color = color == -1 ? currentColor : color;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.startNodeXpath = "p[" + simpleMarker.pStart + "]/text()[1]";
        this.finishNodeXpath = "p[" + simpleMarker.pEnd + "]/text()[1]";
        this.startNodeOffset = simpleMarker.startOffset;
        this.finishNodeOffset = simpleMarker.endOffset;
        if (simpleMarker.markerUuid != null) this.uuid = simpleMarker.markerUuid;
    }

    public static void setMarkerColor(int colorId) {
        currentColor = colorId;
    }

    /**
     * On-screen form of a marker: paragraph indices and offsets, where -1 means unset, plus
     * boundPoints, a top-left and bottom-right screen corner filled during layout by
     * setBoundPoints.
     */
    public static class SimpleMarker {
        public int endOffset, startOffset, pEnd, pStart;
        public boolean onTheScreen = false;
        public Point[] boundPoints;
        public String content;
        public String markerUuid;
        public int color;
        public String comment;

        public SimpleMarker() {
            this.pStart = this.pEnd = this.endOffset = this.startOffset = -1;
            this.boundPoints = new Point[2];
        }

        /**
         * Paragraph numbers come from parsing the marker's XPaths and are -1 when no "p[" step is
         * found. color is taken from currentColor, not from marker.color.
         */
        public SimpleMarker(Marker marker) {
            this.pStart = marker.getStartParagraphNum();
            this.pEnd = marker.getEndParagraphNum();
            this.startOffset = marker.startNodeOffset;
            this.endOffset = marker.finishNodeOffset;
            this.boundPoints = new Point[2];
            this.content = marker.content;
            this.markerUuid = marker.uuid;
            this.color = currentColor;
            this.comment = marker.comment;
        }

        /**
         * Checks whether a word spanning startIndex..endIndex in paragraph pNum lies inside the
         * marker. For a single-paragraph marker, both ends get one character of slack: with
         * offsets 10..20, a word 9..21 still counts. In the first paragraph of a longer marker
         * only the start is checked, in the last only the end, and paragraphs strictly between
         * count as fully inside.
         */
        public boolean isWordInMarker(int pNum, int startIndex, int endIndex) {
            if (pNum == pStart) {
                if (pStart == pEnd) {
                    return startIndex >= startOffset - 1 && endIndex <= endOffset + 1;
                }
                return startIndex >= startOffset;
            } else if (pNum == pEnd) {
                return endIndex <= endOffset + 1;
            } else {
                return pNum > pStart && pNum < pEnd;
            }
        }

        /**
         * The first call fixes the top-left corner at (x, y). Every call moves the bottom-right
         * corner to x + length and to y plus fontSize minus fontSize/3 in integer math; font 30 at
         * y 100 gives 130 - 10 = 120. It does nothing while paragraph indices are unset.
         */
        public void setBoundPoints(int x, int y, int length) {
            if (pStart < 0 || pEnd < 0) return;
            if (boundPoints[0] == null) boundPoints[0] = new Point(x, y);
            if (boundPoints[1] == null) boundPoints[1] = new Point(x, y);
            boundPoints[1].x = x + length;
            boundPoints[1].y = Settings.getFontSize() + y - Settings.getFontSize() / 3;
            onTheScreen = true;
        }

        /**
         * Hit-tests only vertically: x is ignored. It returns this when y lies strictly between
         * the two corners and the marker has been laid out; otherwise it returns null.
         */
        public SimpleMarker inMarkerBounds(int x, int y) {
            if (boundPoints[0] == null || boundPoints[1] == null) return null;
            if (boundPoints[0].y < y && boundPoints[1].y > y) return onTheScreen ? (this) : null;
            return null;
        }

        /**
         * Clears the bounds so the next setBoundPoints call starts a new top-left corner.
         */
        public void resetOnTheScreenStatus() {
            this.onTheScreen = false;
            this.boundPoints[0] = null;
            this.boundPoints[1] = null;
        }

        public String toString() {
            return "[ " + pStart + ", " + startOffset + " -> " + pEnd + ", " + endOffset + " " + boundPoints[0] + " " + boundPoints[1] + " ]";
        }
    }

    /**
     * Reads one JSON object field by field and returns null for a null reader or when the reader
     * is not at an object start. "user" and unknown fields are skipped along with their children.
     * Fields that are absent keep Java defaults, except syncCounter, which stays -1.
     */
    public static Marker readFrom(BMJsonReader reader) throws IOException, RequestError {
        if (reader == null || !reader.nextOnObjectStart()) return null;
        String elName;
        Marker marker = new Marker();
        while (!reader.nextOnObjectEnd()) {
            elName = reader.getCurrentName();
            // Moves from the field name to its value before any getter reads it.
            reader.nextToken();
            if ("uuid".equals(elName)) {
                marker.uuid = reader.getText();
            } else if ("user".equals(elName)) {
                reader.skipChildren();
            } else if ("item_uuid".equals(elName)) {
                marker.itemUuid = reader.getText();
            } else if ("document_uuid".equals(elName)) {
                marker.documentUuid = reader.getText();
            } else if ("state".equals(elName)) {
                marker.state = State.fromString(reader.getText());
            } else if ("access".equals(elName)) {
                marker.access = Access.fromString(reader.getText());
            } else if ("start_node_xpath".equals(elName)) {
                marker.startNodeXpath = reader.getText();
            } else if ("start_node_offset".equals(elName)) {
                marker.startNodeOffset = reader.getIntValue();
            } else if ("finish_node_xpath".equals(elName)) {
                marker.finishNodeXpath = reader.getText();
            } else if ("finish_node_offset".equals(elName)) {
                marker.finishNodeOffset = reader.getIntValue();
            } else if ("kind".equals(elName)) {
                marker.kind = Kind.fromString(reader.getText());
            } else if ("content".equals(elName)) {
                marker.content = reader.getText();
            } else if ("comment".equals(elName)) {
                marker.comment = reader.getText();
            } else if ("color".equals(elName)) {
                marker.color = reader.getIntValue();
            } else if ("created_at".equals(elName)) {
                marker.createdAt = reader.getLongValue();
            } else if ("updated_at".equals(elName)) {
                marker.updatedAt = reader.getLongValue();
            } else if ("sync_counter".equals(elName)) {
                marker.syncCounter = reader.getLongValue();
            } else if ("error".equals(elName)) {
                // When onObjectStart is false for an "error" value, the field is passed over and
                // parsing continues.
                if (!reader.onObjectStart()) continue;
                // code and message stay 0 and empty when the error object lacks them.
                int code = 0;
                String message = "";
                while (!reader.nextOnObjectEnd()) {
                    elName = reader.getCurrentName();
                    reader.nextToken();
                    if ("code".equals(elName)) {
                        code = reader.getValueAsInt(600);
                    } else if ("message".equals(elName)) {
                        message = reader.getText();
                    } else {
                        reader.skipChildren();
                    }
                }
                // An error object always aborts parsing here, even if marker fields were already
                // read.
                throw new RequestError(code, message);

            } else {
                reader.skipChildren();
            }
        }
        return marker;
    }

    public boolean isRemoved() {
        return (state == State.REMOVED);
    }

    public void setRemoved() {
        state = State.REMOVED;
    }

    public String toString() {
        return "MarkerUuid: " + uuid +
                "\nItemUuid: " + itemUuid +
                "\nDocumentUuid: " + documentUuid +
                "\nState: " + state +
                "\nAccess: " + access +
                "\nKind: " + kind +
                "\n[ " + startNodeXpath + ", " + startNodeOffset + " -> " + finishNodeXpath + ", " + finishNodeOffset + " ]" +
                "\nComment: " + comment +
                "\nContent: " + content +
                "\nColor: " + color +
                "\nCreated at: " + createdAt +
                "\tUpdated at: " + updatedAt;
    }

    public int getStartParagraphNum() {
        // Returns -1 when the XPath has no "p[" step.
        return getParagraphNum(startNodeXpath);
    }

    public int getEndParagraphNum() {
        return getParagraphNum(finishNodeXpath);
    }

    /**
     * @param XPath row like:
     *              /body/section/p[5]/span[9]
     * @return 5
     */
    private int getParagraphNum(String XPath) {
        // startPos points just past the first "p[", and endPos at the first "]/" anywhere in the
        // string. For "/body/section/p[5]/span[9]", "p[" is at 14, so startPos is 16; "]/" is at
        // 17, and substring(16, 17) is "5". Integer.parseInt throws NumberFormatException if the
        // text in between is not an integer.
        int startPos = XPath.indexOf("p[") == -1 ? -1 : (XPath.indexOf("p[") + 2);
        int endPos = XPath.indexOf("]/");
        if (startPos < 0 || endPos < 0 || endPos - startPos < 0) return -1;
        return Integer.parseInt(XPath.substring(startPos, endPos));
    }

    public static String generateTemporaryUuid() {
        return TMP_UUID_PREFIX + UUID.randomUUID().toString();
    }

    public static boolean isUuidTemporary(String uuid) {
        // Null or empty uuids count as not temporary.
        return TextUtils.isEmpty(uuid) ? false : uuid.startsWith(TMP_UUID_PREFIX);
    }

    /**
     * Creates a published, existing quote for the current document. itemUuid stays null if
     * getCurrentItemId throws ReportableException, which is only printed. Color -1 makes the
     * constructor use currentColor. The two timestamps come from separate Calendar calls, so they
     * can differ by a millisecond.
     */
    public static Marker createMarkerFromSimpleMarker(SimpleMarker simpleMarker, String content, String comment) {
        String documentUuid = HighlightHelper.renderView.getCurrentDocument().uuid;
        String itemUuid = null;
        try {
            itemUuid = HighlightHelper.renderView.getCurrentItemId();
        } catch (ReportableException ex) {
            ex.printStackTrace();
        }
        Marker.State state = Marker.State.EXISTS;
        Marker.Access access = Marker.Access.PUBLISHED;
        Marker.Kind kind = Marker.Kind.QUOTE;
        int color = -1;
        long createdAt = Calendar.getInstance().getTimeInMillis();
        long updatedAt = Calendar.getInstance().getTimeInMillis();
        return new Marker(simpleMarker, documentUuid, itemUuid, state, access, kind, content, comment, color, createdAt, updatedAt);
    }
}
