/*
 * Submits a promo code together with the library language and turns the JSON reply into a Result
 * holding the accepted flag and the server message. perform posts the two fields and hands the
 * reply reader to Result.readFromJson. readFromJson throws RequestError when there is no reader or
 * no top-level object; otherwise it reads fields until the object ends.
 */
package ru.lanvivan.reader.api3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;
import ru.lanvivan.reader.network.Session.RequestResponse;

public class PromoCodeRequest
{
    public static class Result
    {
        public boolean accepted;
        public String message;

        /**
         * Fields missing from the reply keep their defaults, accepted false and message null;
         * unknown fields are skipped.
         */
        static Result readFromJson(BMJsonReader reader) throws RequestError, IOException {
            if (reader == null)
                throw new RequestError();

            if (!reader.nextOnObjectStart())
                throw new RequestError();

            Result result = new Result();
            while (!reader.nextOnObjectEnd()) {
                String fieldName = reader.getCurrentName();
                // Moves from the field name to its value before reading it.
                reader.nextToken();

                if ("accepted".equals(fieldName))
                    result.accepted = reader.getBooleanValue();
                else if ("message".equals(fieldName))
                    result.message = reader.getText();
                else {
                    logger.debug("perform(): Unknown tag: " + fieldName);
                    reader.skipChildren();
                }
            }

            reader.close();
            return result;
        }
    }

    static private final Logger logger = Logger.getLogger(VerifyPurchaseRequest.class);
    static private final String REQUEST = "/a/3/billing/android/promo.json";

    public Result perform(Session session, String code) throws Exception {
        List<String> params = new ArrayList<String>();
        params.add("lang");
        params.add(Settings.getLibraryLanguage());

        params.add("code");
        params.add(code);

        RequestResponse resp = session.requestPostData(REQUEST, params.toArray(new String[0]));
        return Result.readFromJson(resp.getJsonReader());
    }
}
