package ru.lanvivan.reader.network;

import java.io.IOException;

import ru.lanvivan.lib.json.BMJsonReader;

/**
 * A failed request: the server's {"code","message"} error, or a transport or HTTP failure
 * (code is then the HTTP status, or 0 when no answer came).
 */
public class RequestError extends Exception {

    private static final long serialVersionUID = 1L;

    public int code;
    public String message;

    public RequestError() {
        this(0, null);
    }

    public RequestError(int code, String message) {
        super(code + ": " + message);
        this.code = code;
        this.message = message;
    }

    /**
     * Reads the value of an "error" member, the reader standing on it, up to its end.
     * A value that is not an object is skipped and gives an empty error.
     */
    public static RequestError readFrom(BMJsonReader reader) throws IOException {
        int code = 0;
        String message = null;
        if (reader.onObjectStart()) {
            while (!reader.nextOnObjectEnd()) {
                String name = reader.getCurrentName();
                reader.nextToken();
                if ("code".equals(name)) {
                    code = reader.getValueAsInt(600);
                } else if ("message".equals(name)) {
                    message = reader.getText();
                } else {
                    reader.skipChildren();
                }
            }
        } else {
            reader.skipChildren();
        }
        return new RequestError(code, message);
    }
}
