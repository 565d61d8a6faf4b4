/*
 * Describes one item by uuid, size and a preview range, and converts it to and from JSON objects.
 * readArrayFrom parses a JSON array by calling readFrom per element, and writeTo emits the same
 * four keys, so a written object reads back unchanged. The private constructor leaves readFrom as
 * the only way to create an instance.
 */
package ru.lanvivan.reader.data;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.json.BMJsonWriter;

public class ItemInfo implements Serializable {
    public String uuid;
    public int size;
    /**
     * preview_from and preview_to are plain ints read from and written under the same keys;
     * missing keys leave them 0.
     */
    public int preview_from;
    public int preview_to;


    private ItemInfo() {}

    public void writeTo(BMJsonWriter writer) throws IOException {
        writer.writeStartObject();
        writer.writeStringField("uuid", uuid);
        writer.writeNumberField("size", size);
        writer.writeNumberField("preview_from", preview_from);
        writer.writeNumberField("preview_to", preview_to);
        writer.writeEndObject();
    }

    /**
     * Returns null unless the reader is at an object start. Unknown keys are logged and their
     * values skipped, so extra fields in newer data do not stop parsing.
     */
    public static ItemInfo readFrom(BMJsonReader reader) throws IOException {
        ItemInfo result = null;
        if (reader.onObjectStart()) {
            result = new ItemInfo();
            while (!reader.nextOnObjectEnd()) {
                String name = reader.getCurrentName();
                reader.nextToken();
                if ("uuid".equals(name)) {
                    result.uuid = reader.getText();
                } else if ("size".equals(name)) {
                    result.size = reader.getIntValue();
                } else if ("preview_from".equals(name)) {
                    result.preview_from = reader.getIntValue();
                } else if ("preview_to".equals(name)) {
                    result.preview_to = reader.getIntValue();
                } else {
                    Log.d("ItemInfo", "readFromJson(): Unknown tag: " + name);
                    reader.skipChildren();
                }
            }
        }

        return result;
    }

    /**
     * Yields null when the current value is not an array, after skipping it; otherwise a list in
     * array order without the elements for which readFrom returned null.
     */
    public static Collection<ItemInfo> readArrayFrom(BMJsonReader reader) throws IOException {
        Collection<ItemInfo> result = null;
        if (!reader.onArrayStart()) {
            reader.skipChildren();
        } else {
            result = new ArrayList<ItemInfo>();
            while (!reader.nextOnArrayEnd()) {
                ItemInfo info = readFrom(reader);
                if (info != null) {
                    result.add(info);
                }
            }
        }

        return result;
    }
}
