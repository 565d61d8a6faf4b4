/*
 * Reads JSON token by token from a file or stream through one Jackson streaming parser, which
 * every method reads or advances. Callers step forward with nextToken, nextValue or a nextOn*
 * check, then read the current token with getText, the numeric getters or getTextCharacters. The
 * on* checks only test the current token, while each nextOn* check first advances one token and
 * then tests it, so a false result still consumes that token. close ends the parser and hides any
 * IO failure.
 */
package ru.lanvivan.lib.json;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BMJsonReader {

    private final JsonParser parser;

    public BMJsonReader(final File file) throws IOException {
        parser = new JsonFactory().createJsonParser(file);
    }

    public BMJsonReader(final InputStream is) throws IOException {
        parser = new JsonFactory().createJsonParser(is);
    }

    /**
     * @see JsonParser#nextToken()
     */
    public void nextToken() throws IOException {
        parser.nextToken();
    }

    /**
     * Извлекает значение следующего элемента. <br>
     * Subset of JsonToken
     * 
     * @return String | Integer | Float | null.
     */
    public Object nextValue() throws IOException {
        final JsonToken token = parser.nextValue();

        // Only strings, integers and floats map to Java values (String, Integer, Float). Booleans,
        // JSON null, object or array bounds and end of input all return null. Because
        // parser.nextValue skips a field name to reach its value, for {"a":1.5} the first call
        // returns null for the object start and the second returns Float 1.5.
        return (JsonToken.VALUE_STRING == token)? parser.getText() : ((JsonToken.VALUE_NUMBER_INT == token)? (Object) Integer.valueOf(parser.getIntValue()) : ((JsonToken.VALUE_NUMBER_FLOAT == token)? (Object) Float.valueOf(parser.getFloatValue()) : null));
    }

    /**
     * @see JsonParser#getCurrentName()
     */
    public String getCurrentName() throws IOException {
        return parser.getCurrentName();
    }

    public char[] getTextCharacters() throws IOException {
        // The parser's character buffer is shared and holds other data around the token. So
        // exactly getTextLength chars are copied from getTextOffset into a new array that stays
        // valid after the parser moves on. For example, offset 5 and length 3 copy buffer
        // positions 5 to 7.
        final char[] text = new char[parser.getTextLength()];
        System.arraycopy(parser.getTextCharacters(), parser.getTextOffset(), text, 0, parser.getTextLength());

        return text;
    }

    /**
     * @return строковое значение текущего элемента.
     */
    public String getText() throws IOException {
        String value;
        if (isCurrentTokenNull()) {
            value = null;
        } else {
            value = parser.getText();

            // Besides a real JSON null token, the text "null" in any letter case, such as "NULL",
            // also yields null. This means such a string value can never be returned as text.
            value = ("null".equalsIgnoreCase(value))? null : value;
        }

        return value;
    }

    public int getIntValue() throws IOException {
        return parser.getIntValue();
    }

    public long getLongValue() throws IOException {
        return parser.getLongValue();
    }

    public int getValueAsInt(final int defaultValue) throws IOException {
        return parser.getValueAsInt(defaultValue);
    }

    public boolean getBooleanValue() throws IOException {
        return parser.getBooleanValue();
    }

    /**
     * @see JsonParser#skipChildren()
     */
    public void skipChildren() throws IOException {
        parser.skipChildren();
    }

    public boolean onObjectStart() throws IOException {
        return JsonToken.START_OBJECT == parser.getCurrentToken();
    }

    public boolean onObjectEnd() throws IOException {
        return JsonToken.END_OBJECT == parser.getCurrentToken();
    }

    public boolean onArrayStart() throws IOException {
        return JsonToken.START_ARRAY == parser.getCurrentToken();
    }

    public boolean onArrayEnd() throws IOException {
        return JsonToken.END_ARRAY == parser.getCurrentToken();
    }

    public boolean nextOnObjectStart() throws IOException {
        // Each nextOn* method advances the parser before testing, so it must not be repeated on
        // the same token.
        return JsonToken.START_OBJECT == parser.nextToken();
    }

    public boolean nextOnObjectEnd() throws IOException {
        return JsonToken.END_OBJECT == parser.nextToken();
    }

    public boolean nextOnArrayStart() throws IOException {
        return JsonToken.START_ARRAY == parser.nextToken();
    }

    public boolean nextOnArrayEnd() throws IOException {
        return JsonToken.END_ARRAY == parser.nextToken();
    }

    public void close() {
        try {
            // Any IOException on close is dropped, so this method never reports a failure to the
            // caller.
            parser.close();
        } catch (final IOException e) {}
    }

    public boolean isCurrentTokenNull() {
        final JsonToken token = parser.getCurrentToken();

        return JsonToken.VALUE_NULL == token;
    }
}
