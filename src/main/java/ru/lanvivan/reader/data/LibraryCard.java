/*
 * Stores one library entry for a book (identity, reading position, bookmark, state, timestamps,
 * cover and a sync counter) and converts it between two JSON forms. fromJSON fills the fields from
 * an org.json JSONObject and accepts the cover either as top-level url/width/height keys or as a
 * nested "cover" object, with the nested one winning. writeTo always writes the nested "cover"
 * form through the streaming writer, and readFrom reads that form back. All three use the same key
 * constants, so a rename in one constant changes every path at once.
 */
package ru.lanvivan.reader.data;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONObject;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.json.BMJsonWriter;

public class LibraryCard implements Serializable {

    public String uuid;
    public String title;
    public String authors;
    public String chapter_uuid;
    public String fragment;
    public String bookmark_chapter_uuid;
    public String bookmark_fragment;
    /**
     * Compared elsewhere against the STATE_READING, STATE_FINISHED and STATE_REMOVED constants;
     * any text received is stored as is.
     */
    public String state;
    public int progress;
    public String version;
    /**
     * All five timestamps are int, read with getIntValue or optInt and written as numbers; a
     * missing key leaves 0.
     */
    public int started_at;
    public int accessed_at;
    public int finished_at;
    public int created_at;
    public int updated_at;
    public boolean is_public;
    /**
     * Cover data is flattened into three fields here but kept as a nested "cover" object in the
     * streaming JSON.
     */
    public String coverUrl;
    public int coverWidth;
    public int coverHeight;
    /**
     * The only long field; it is read with getLongValue and optLong so values above the int range
     * survive.
     */
    public long sync_counter;

    private static final String UUID_KEY = "uuid";
    private static final String LOG_TAG = "LibraryCard";
    private static final String TITLE_KEY = "title";
    private static final String AUTHORS_KEY = "authors";
    private static final String CHAPTER_UUID_KEY = "chapter_uuid";
    private static final String FRAGMENT_KEY = "fragment";
    private static final String BOOKMARK_CHAPTER_UUID_KEY = "bookmark_chapter_uuid";
    private static final String BOOKMARK_FRAGMENT_KEY = "bookmark_fragment";
    private static final String STATE_KEY = "state";
    private static final String PROGRESS_KEY = "progress";
    private static final String VERSION_KEY = "version";
    private static final String STARTED_AT_KEY = "started_at";
    private static final String ACCESSED_AT_KEY = "accessed_at";
    private static final String FINISHED_AT_KEY = "finished_at";
    private static final String CREATED_AT_KEY = "created_at";
    private static final String UPDATED_AT_KEY = "updated_at";
    private static final String IS_PUBLIC_KEY = "is_public";
    private static final String COVER_KEY = "cover";
    private static final String COVER_URL_KEY = "url";
    private static final String COVER_WIDTH_KEY = "width";
    private static final String COVER_HEIGHT_KEY = "height";
    private static final String SYNC_COUNTER_KEY = "sync_counter";

    public static final String STATE_READING = "reading";
    public static final String STATE_FINISHED = "finished";
    public static final String STATE_REMOVED = "removed";

    /**
     * Overwrites every field on this instance and returns it for chaining. optString, optInt,
     * optLong and optBoolean give "", 0 and false for missing keys, so absent strings become empty
     * text, not null.
     */
    public LibraryCard fromJSON(JSONObject item) {
        uuid = item.optString(UUID_KEY);
        title = item.optString(TITLE_KEY);
        authors = item.optString(AUTHORS_KEY);
        chapter_uuid = item.optString(CHAPTER_UUID_KEY);
        // An explicit JSON null for "fragment" is checked first so that it leaves fragment as a
        // Java null instead of going through optString; the other string keys get no such check.
        if (JSONObject.NULL.equals(item.opt(FRAGMENT_KEY))) {
            fragment = null;
        } else {
            fragment = item.optString(FRAGMENT_KEY);
        }
        bookmark_chapter_uuid = item.optString(BOOKMARK_CHAPTER_UUID_KEY);
        bookmark_fragment = item.optString(BOOKMARK_FRAGMENT_KEY);
        state = item.optString(STATE_KEY);
        progress = item.optInt(PROGRESS_KEY);
        version = item.optString(VERSION_KEY);
        started_at = item.optInt(STARTED_AT_KEY);
        accessed_at = item.optInt(ACCESSED_AT_KEY);
        finished_at = item.optInt(FINISHED_AT_KEY);
        created_at = item.optInt(CREATED_AT_KEY);
        updated_at = item.optInt(UPDATED_AT_KEY);
        is_public = item.optBoolean(IS_PUBLIC_KEY);
        // Reads a flat cover first; if a "cover" object is present below, it replaces these three
        // values, and its width or height fall back to 0 when absent there.
        coverUrl = item.optString(COVER_URL_KEY);
        coverWidth = item.optInt(COVER_WIDTH_KEY);
        coverHeight = item.optInt(COVER_HEIGHT_KEY);
        JSONObject cover = item.optJSONObject(COVER_KEY);
        if (cover != null) {
            coverUrl = cover.optString(COVER_URL_KEY);
            coverWidth = cover.optInt(COVER_WIDTH_KEY, 0);
            coverHeight = cover.optInt(COVER_HEIGHT_KEY, 0);
        }
        sync_counter = item.optLong(SYNC_COUNTER_KEY);
        return this;
    }

    public void writeTo(BMJsonWriter writer) throws IOException {
        writer.writeStartObject();
        writer.writeStringField(UUID_KEY, uuid);
        writer.writeStringField(TITLE_KEY, title);
        writer.writeStringField(AUTHORS_KEY, authors);
        writer.writeStringField(CHAPTER_UUID_KEY, chapter_uuid);
        writer.writeStringField(FRAGMENT_KEY, fragment);
        writer.writeStringField(BOOKMARK_CHAPTER_UUID_KEY, bookmark_chapter_uuid);
        writer.writeStringField(BOOKMARK_FRAGMENT_KEY, bookmark_fragment);
        writer.writeStringField(STATE_KEY, state);
        writer.writeNumberField(PROGRESS_KEY, progress);
        writer.writeStringField(VERSION_KEY, version);
        writer.writeNumberField(STARTED_AT_KEY, started_at);
        writer.writeNumberField(ACCESSED_AT_KEY, accessed_at);
        writer.writeNumberField(FINISHED_AT_KEY, finished_at);
        writer.writeNumberField(CREATED_AT_KEY, created_at);
        writer.writeNumberField(UPDATED_AT_KEY, updated_at);
        writer.writeBooleanField(IS_PUBLIC_KEY, is_public);
        // The cover is always written as a nested object, even when coverUrl is null and both
        // sizes are 0.
        writer.writeFieldName(COVER_KEY);
        writer.writeStartObject();
        writer.writeStringField(COVER_URL_KEY, coverUrl);
        writer.writeNumberField(COVER_WIDTH_KEY, coverWidth);
        writer.writeNumberField(COVER_HEIGHT_KEY, coverHeight);
        writer.writeEndObject();
        writer.writeNumberField(SYNC_COUNTER_KEY, sync_counter);
        writer.writeEndObject();
    }

    /**
     * Returns null unless the reader is at an object start. Each field name is read, the reader
     * moves to its value, and the value is stored by key; unknown keys are logged and skipped.
     */
    public static LibraryCard readFrom(BMJsonReader reader) throws IOException {

        LibraryCard result = null;
        if (reader.onObjectStart()) {
            Log.d("Reader LibratyCard", "readFrom() ");

            result = new LibraryCard();
            while (!reader.nextOnObjectEnd()) {
                String name = reader.getCurrentName();
                reader.nextToken();

                if (UUID_KEY.equals(name)) {
                    result.uuid = reader.getText();
                } else if (TITLE_KEY.equals(name)) {
                    result.title = reader.getText();
                } else if (AUTHORS_KEY.equals(name)) {
                    result.authors = reader.getText();
                } else if (CHAPTER_UUID_KEY.equals(name)) {
                    result.chapter_uuid = reader.getText();
                } else if (FRAGMENT_KEY.equals(name)) {
                    result.fragment = reader.getText();
                } else if (BOOKMARK_CHAPTER_UUID_KEY.equals(name)) {
                    result.bookmark_chapter_uuid = reader.getText();
                } else if (BOOKMARK_FRAGMENT_KEY.equals(name)) {
                    result.bookmark_fragment = reader.getText();
                } else if (STATE_KEY.equals(name)) {
                    result.state = reader.getText();
                } else if (PROGRESS_KEY.equals(name)) {
                    // Unlike the timestamps, progress is read with getValueAsInt and a 0 argument
                    // instead of getIntValue.
                    result.progress = reader.getValueAsInt(0);
                } else if (VERSION_KEY.equals(name)) {
                    result.version = reader.getText();
                } else if (STARTED_AT_KEY.equals(name)) {
                    result.started_at = reader.getIntValue();
                } else if (ACCESSED_AT_KEY.equals(name)) {
                    result.accessed_at = reader.getIntValue();
                } else if (FINISHED_AT_KEY.equals(name)) {
                    result.finished_at = reader.getIntValue();
                } else if (CREATED_AT_KEY.equals(name)) {
                    result.created_at = reader.getIntValue();
                } else if (UPDATED_AT_KEY.equals(name)) {
                    result.updated_at = reader.getIntValue();
                } else if (IS_PUBLIC_KEY.equals(name)) {
                    result.is_public = reader.getBooleanValue();
                } else if (COVER_KEY.equals(name)) {
                    // Only a nested cover object is parsed. A flat top-level "url", "width" or
                    // "height" in this stream counts as an unknown key.
                    if (reader.onObjectStart()) {
                        while (!reader.nextOnObjectEnd()) {
                            String coverName = reader.getCurrentName();
                            reader.nextToken();
                            if (COVER_URL_KEY.equals(coverName)) {
                                result.coverUrl = reader.getText();
                            } else if (COVER_WIDTH_KEY.equals(coverName)) {
                                result.coverWidth = reader.getIntValue();
                            } else if (COVER_HEIGHT_KEY.equals(coverName)) {
                                result.coverHeight = reader.getIntValue();
                            } else {
                                // The message includes the outer key, which is always "cover"
                                // here, followed by the unknown inner key.
                                Log.d("LibraryCard", "readFromJson(): Unknown tag: " + name + " " + coverName);
                                reader.skipChildren();
                            }
                        }
                    }
                } else if (SYNC_COUNTER_KEY.equals(name)) {
                    result.sync_counter = reader.getLongValue();
                } else {
                    Log.d("LibraryCard", "readFromJson(): Unknown tag: " + name);
                    reader.skipChildren();
                }
            }
        }

        return result;
    }
}
