/*
 * Holds the loaded content of one book item (its text, preview flag, footnotes and images) and
 * converts it to and from JSON. An Item always takes its uuid from an ItemInfo: readFrom needs
 * that info and checks the uuid in the JSON against it instead of storing it. Footnote and
 * ItemImageDescriptor are parsed per array element inside readFrom and written back per element by
 * writeTo. Not every field makes the round trip: text, imagesSize and byteSize are read or set
 * elsewhere but never written by writeTo.
 */
package ru.lanvivan.reader.data;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.json.BMJsonWriter;

public class Item {
    public final String uuid;
    /**
     * Filled from the reader's character buffer for the "text" key; writeTo never emits it.
     */
    public char[] text;
    public boolean preview;
    /**
     * Neither imagesSize nor byteSize is read or written by the JSON methods; the constructor only
     * resets imagesSize to 0.
     */
    public long imagesSize;
    public long byteSize;
    public Collection<Footnote> footnotes = new ArrayList<Footnote>();
    public Collection<ItemImageDescriptor> images = new ArrayList<ItemImageDescriptor>();


    public static class Footnote {
        public String uuid;
        public String text;

        public void writeTo(BMJsonWriter writer) throws IOException {
            writer.writeStartObject();
            writer.writeStringField("uuid", uuid);
            writer.writeStringField("text", text);
            writer.writeEndObject();
        }

        /**
         * Returns null if the reader is not at an object start; otherwise a footnote whose uuid or
         * text stays null when its key is absent.
         */
        public static Footnote readFrom(BMJsonReader reader) throws IOException {
            Footnote result = null;
            if (reader.onObjectStart()) {
                result = new Footnote();
                while (!reader.nextOnObjectEnd()) {
                    String name = reader.getCurrentName();
                    reader.nextToken();
                    if ("uuid".equals(name)) {
                        result.uuid = reader.getText();
                    } else if ("text".equals(name)) {
                        result.text = reader.getText();
                    } else {
                        Log.d("Item.Footnote", "readFromJson(): Unknown tag: " + name);
                        reader.skipChildren();
                    }
                }
            }

            return result;
        }
    }


    public static class ItemImageDescriptor extends ImageDescriptor {
        public String uuid;

        @Override
        public void writeTo(BMJsonWriter writer) throws IOException {
            writer.writeStartObject();
            writeObjectFields(writer);
            writer.writeEndObject();
        }

        /**
         * Parses the inherited url, width and height here as well as uuid, because
         * ImageDescriptor.readFromJson would build a plain ImageDescriptor, not this subclass.
         */
        public static ItemImageDescriptor readFrom(BMJsonReader reader) throws IOException {
            ItemImageDescriptor result = null;
            if (reader.onObjectStart()) {
                result = new ItemImageDescriptor();
                while (!reader.nextOnObjectEnd()) {
                    String name = reader.getCurrentName();
                    reader.nextToken();
                    if ("uuid".equals(name)) {
                        result.uuid = reader.getText();
                    } else if ("url".equals(name)) {
                        result.url = reader.getText();
                    } else if ("width".equals(name)) {
                        result.width = reader.getIntValue();
                    } else if ("height".equals(name)) {
                        result.height = reader.getIntValue();
                    } else {
                        Log.d("ItemImageDescriptor", "readFromJson(): Unknown tag: " + name);
                        reader.skipChildren();
                    }
                }
            }

            return result;
        }

        @Override
        protected void writeObjectFields(BMJsonWriter writer) throws IOException {
            writer.writeStringField("uuid", uuid);
            // The uuid goes first, then the parent's url, width and height, giving one flat JSON
            // object.
            super.writeObjectFields(writer);
        }

    }

    /**
     * Only the uuid comes from info. The item starts as a preview with no image size until JSON
     * says otherwise.
     */
    public Item(ItemInfo info) {
        this.uuid = info.uuid;
        preview = true;
        imagesSize = 0;
    }

    public void writeTo(BMJsonWriter writer) throws IOException {
        writer.writeStartObject();
        writer.writeStringField("uuid", uuid);
        writer.writeBooleanField("preview", preview);
        // Empty or null collections produce no key at all, and readFrom then leaves the default
        // empty lists in place.
        if (footnotes != null && !footnotes.isEmpty()) {
            writer.writeArrayFieldStart("footnotes");
            for (Footnote fn : footnotes) {
                fn.writeTo(writer);
            }
            writer.writeEndArray();
        }
        if (images != null && !images.isEmpty()) {
            writer.writeArrayFieldStart("images");
            for (ItemImageDescriptor image : images) {
                image.writeTo(writer);
            }
            writer.writeEndArray();
        }
        writer.writeEndObject();
    }

    public static Item readFrom(BMJsonReader reader, ItemInfo info) throws IOException {
        Item result = null;
        if (reader.onObjectStart()) {
            result = new Item(info);
            while (!reader.nextOnObjectEnd()) {
                String name = reader.getCurrentName();
                reader.nextToken();
                if ("uuid".equals(name)) {
                    String uuid = reader.getText();
                    // The uuid in JSON is only compared with the one from info, and only when
                    // assertions are enabled, because the field is final and was already set by
                    // the constructor.
                    assert (result.uuid.equals(uuid));
                } else if ("preview".equals(name)) {
                    result.preview = reader.getBooleanValue();
                } else if ("text".equals(name)) {
                    // Takes the current value as a char array, so text is never turned into a
                    // String here.
                    result.text = reader.getTextCharacters();
                } else if ("footnotes".equals(name)) {
                    if (!reader.onArrayStart()) {
                        reader.skipChildren();
                    } else {
                        // Each array element is handed to Footnote.readFrom and its result is
                        // appended as returned.
                        while (!reader.nextOnArrayEnd()) {
                            result.footnotes.add(Footnote.readFrom(reader));
                        }
                    }
                } else if ("images".equals(name)) {
                    if (!reader.onArrayStart()) {
                        reader.skipChildren();
                    } else {
                        while (!reader.nextOnArrayEnd()) {
                            result.images.add(ItemImageDescriptor.readFrom(reader));
                        }
                    }
                } else {
                    Log.d("Item", "readFromJson(): Unknown tag: " + name);
                    reader.skipChildren();
                }
            }
        }

        return result;
    }
}
