/*
 * Holds one node of a table of contents as a tree of chapters and reads or writes it as JSON
 * through the project's streaming reader and writer. readFrom parses one object and, for a
 * "children" array, calls readArrayFrom, which calls readFrom again for each element, so nesting
 * of any depth becomes nested children lists. writeTo walks the same tree depth-first and emits
 * the same keys, so its output can be read back by readFrom.
 */
package ru.lanvivan.reader.data;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.json.BMJsonWriter;

public class Chapter implements Serializable {
    public String uuid;
    public String title;
    public String fragment;
    public String itemUuid;
    /**
     * Starts as an empty list, so a chapter parsed without a "children" key still serializes with
     * an empty "children" array.
     */
    public ArrayList<Chapter> children = new ArrayList<Chapter>();

    private Chapter() {}

    /**
     * Returns null, not an empty list, when the current token is not an array start; that value is
     * skipped first. Elements for which readFrom yields null are dropped, so the result may be
     * shorter than the JSON array.
     */
    public static Collection<Chapter> readArrayFrom(BMJsonReader reader) throws IOException {
        Collection<Chapter> result = null;
        if (!reader.onArrayStart()) {
            reader.skipChildren();
        } else {
            result = new ArrayList<Chapter>();
            while (!reader.nextOnArrayEnd()) {
                Chapter chapter = readFrom(reader);
                if (chapter != null) {
                    result.add(chapter);
                }
            }
        }

        return result;
    }

    public static Chapter readFrom(BMJsonReader reader) throws IOException {
        Chapter result = null;
        if (reader.onObjectStart()) {
            result = new Chapter();
            while (!reader.nextOnObjectEnd()) {
                String name = reader.getCurrentName();
                reader.nextToken();
                if ("uuid".equals(name)) {
                    result.uuid = reader.getText();
                } else if ("title".equals(name)) {
                    result.title = reader.getText();
                } else if ("fragment".equals(name)) {
                    result.fragment = reader.getText();
                } else if ("item".equals(name)) {
                    result.itemUuid = reader.getText();
                } else if ("children".equals(name)) {
                    if (!reader.onArrayStart()) {
                        reader.skipChildren();
                    } else {
                        result.children.addAll(readArrayFrom(reader));
                    }
                } else {
                    Log.d("Chapter", "Unknown tag: " + name);
                    reader.skipChildren();
                }
            }

            // These checks run only when assertions are enabled. They require that a uuid was
            // present and is not the literal text "null".
            assert result.uuid != null;
            assert !"null".equals(result.uuid);
        }

        return result;
    }

    public void writeTo(BMJsonWriter writer) throws IOException {
        writer.writeStartObject();
        writer.writeStringField("uuid", uuid);
        writer.writeStringField("title", title);
        writer.writeStringField("fragment", fragment);
        writer.writeStringField("item", itemUuid);
        if (children != null) {
            writer.writeArrayFieldStart("children");
            for (Chapter child : children) {
                child.writeTo(writer);
            }
            writer.writeEndArray();
        }
        writer.writeEndObject();
    }

    @Override
    public String toString() {
        return "u: " + uuid + ", f: " + fragment;
    }
}
