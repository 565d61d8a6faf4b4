/*
 * Writes JSON as UTF-8 to a file through one Jackson generator, with each method passing straight
 * to it. Callers must balance object and array starts with their ends, and inside an object they
 * must write a field name before each value. The generator enforces that order. close flushes and
 * ends output, and finalize also closes the generator if the object is collected.
 */
package ru.lanvivan.lib.json;

import java.io.File;
import java.io.IOException;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class BMJsonWriter {

    private final JsonGenerator generator;

    public BMJsonWriter(final File file) throws IOException {
        generator = new JsonFactory().createJsonGenerator(file, JsonEncoding.UTF8);
    }

    @Override
    protected void finalize() throws Throwable {
        // A finalizer can run on an object whose constructor threw, which leaves generator unset,
        // so the null check avoids a NullPointerException there.
        if (null != generator) {
            generator.close();
        }

        super.finalize();
    }

    /**
     * @see JsonGenerator#writeStartObject()
     */
    public void writeStartObject() throws IOException {
        generator.writeStartObject();
    }

    /**
     * @see JsonGenerator#writeEndObject()
     */
    public void writeEndObject() throws IOException {
        generator.writeEndObject();
    }

    /**
     * Метод для записи имени JSON-свойства, что дает возможность выполнить следующие действия:
     * 
     * <pre>
     * writeFieldName("Имя поля");
     * writeString("значение поля");
     * </pre>
     * 
     * @see JsonGenerator#writeFieldName(String)
     */
    public void writeFieldName(final String name) throws IOException {
        generator.writeFieldName(name);
    }

    public void writeString(final char[] text, final int offset, final int len) throws IOException {
        // The assert only fires when assertions are enabled. Otherwise a null array is skipped and
        // nothing is written. offset and len pick a slice, so offset 2 and len 3 over "abcdef"
        // write "cde".
        assert null != text;

        if (null != text) {
            generator.writeString(text, offset, len);
        }
    }

    public final void writeStringField(final String fieldName, final String value) throws IOException {
        // Writes the name and the string value in one step, the same as calling writeFieldName and
        // then writeString.
        generator.writeStringField(fieldName, value);
    }

    public final void writeNumberField(final String fieldName, final int value) throws IOException {
        generator.writeNumberField(fieldName, value);
    }

    public final void writeNumberField(final String fieldName, final long value) throws IOException {
        generator.writeNumberField(fieldName, value);
    }

    public final void writeBooleanField(final String fieldName, final boolean value) throws IOException {
        generator.writeBooleanField(fieldName, value);
    }

    public final void writeArrayFieldStart(final String fieldName) throws IOException {
        // Writes the field name and opens an array. It must later be matched by writeEndArray.
        generator.writeArrayFieldStart(fieldName);
    }

    public void writeEndArray() throws IOException {
        generator.writeEndArray();
    }

    public void writeString(final String text) throws IOException {
        generator.writeString(text);
    }

    public void close() {
        try {
            generator.close();
        } catch (final IOException e) {
            // A failed close is only printed as a stack trace and is not thrown to the caller.
            e.printStackTrace();
        }
    }
}
