/*
 * Describes an image by URL and pixel size and converts it to and from a JSON object. writeTo
 * wraps writeObjectFields in object start and end, so a subclass can add keys by overriding
 * writeObjectFields alone.
 */
package ru.lanvivan.reader.data;

import android.util.Log;

import java.io.IOException;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.json.BMJsonWriter;

public class ImageDescriptor {
    public int width;
    public int height;
    public String url;

    public void writeTo(BMJsonWriter writer) throws IOException {
        writer.writeStartObject();
        writeObjectFields(writer);
        writer.writeEndObject();
    }

    /**
     * Returns null if the reader is not at an object start. Missing width or height stay 0, and
     * unknown keys are logged and their values skipped.
     */
    public static ImageDescriptor readFromJson(BMJsonReader reader) throws IOException {
        ImageDescriptor result = null;
        if (reader.onObjectStart()) {
            result = new ImageDescriptor();
            while (!reader.nextOnObjectEnd()) {
                String name = reader.getCurrentName();
                reader.nextToken();
                if ("url".equals(name)) {
                    result.url = reader.getText();
                } else if ("width".equals(name)) {
                    result.width = reader.getIntValue();
                } else if ("height".equals(name)) {
                    result.height = reader.getIntValue();
                } else {
                    Log.d("ImageDescriptor", "readFromJson(): Unknown tag: " + name);
                    reader.skipChildren();
                }
            }
        }

        return result;
    }

    /**
     * Writes only the key/value pairs, with no surrounding braces, so overrides can put their own
     * fields before or after these.
     */
    protected void writeObjectFields(BMJsonWriter writer) throws IOException {
        writer.writeStringField("url", url);
        writer.writeNumberField("width", width);
        writer.writeNumberField("height", height);
    }
}
