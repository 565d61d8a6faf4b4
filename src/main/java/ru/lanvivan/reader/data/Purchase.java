/*
 * Parses a purchase's state string and creation time from one JSON object and reports whether that
 * state means paid.
 */
package ru.lanvivan.reader.data;

import java.io.IOException;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.logger.Logger;

public class Purchase {
    private final static Logger logger = Logger.getLogger(Purchase.class);

    private final static String PAID = "paid";
    private final static String VERIFYING_FAILED = "verifying_failed";

    public String state;
    public long createdAt;

    public boolean isPaid() {
        // True only for the exact string "paid"; null or any other state gives false.
        return state != null && state.length() > 0 && PAID.equals(state);
    }

    /**
     * Returns null unless the reader is at an object start; unknown fields are logged at debug
     * level and skipped with their children.
     */
    public static Purchase readFrom(BMJsonReader reader) throws IOException {
        if (!reader.onObjectStart()) return null;
        Purchase purchase = new Purchase();
        while (!reader.nextOnObjectEnd()) {
            String elName = reader.getCurrentName();
            reader.nextToken();
            if ("state".equals(elName)) {
                purchase.state = reader.getText();
            } else if ("created_at".equals(elName)) {
                purchase.createdAt = reader.getLongValue();
            } else {
                logger.debug("readFromJson(): Unknown tag: " + elName);
                reader.skipChildren();
            }
        }
        return purchase;
    }
}
