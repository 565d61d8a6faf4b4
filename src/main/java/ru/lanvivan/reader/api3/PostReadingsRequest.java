/*
 * Uploads reading records in batches of at most CHUNK_SIZE. perform cuts the list into slices and
 * calls doPost for each one. doPost encodes every reading as indexed form fields, posts them to
 * the subclass path with :id replaced, and only checks that the reply is a JSON object. Any
 * failure throws and stops the remaining batches, while batches already posted stay sent.
 */
package ru.lanvivan.reader.api3;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.util.Calc;
import ru.lanvivan.reader.data.Reading;
import ru.lanvivan.reader.network.Session;
import ru.lanvivan.reader.network.Session.RequestResponse;

abstract public class PostReadingsRequest
{
    private static final int CHUNK_SIZE = 500;

    protected abstract String getRequest();

    public void perform(Session session, String id, List<Reading> readings) throws Exception {
        final int N = readings.size();
        int previous = 0;
        // Example: N = 1200 gives slices 0–500, 500–1000 and 1000–1200; N = 0 sends no request.
        while (previous < N) {
            int to = previous + CHUNK_SIZE;
            if (N < to)
                to = N;
            doPost(session, id, readings.subList(previous, to));
            previous += CHUNK_SIZE;
        }
    }

    private void doPost(Session session, String id, List<Reading> readings) throws Exception {
        if (readings == null)
            throw new IllegalArgumentException();
        List<String> params = new ArrayList<String>();
        // The index restarts at 0 for each batch, so every request numbers its readings from
        // readings[0].
        int i = 0;
        for (Reading reading : readings) {
            params.add("readings[" + i + "][ts]");
            params.add(String.valueOf(reading.timestamp));
            params.add("readings[" + i + "][from]");
            params.add(Calc.to4digitDouble(reading.from));
            params.add("readings[" + i + "][to]");
            params.add(Calc.to4digitDouble(reading.to));
            params.add("readings[" + i + "][size]");
            params.add(String.valueOf(reading.size));
            params.add("readings[" + i + "][item_uuid]");
            params.add(reading.itemUuid);
            ++i;
        }

        RequestResponse response = session.requestPostData(getRequest().replaceFirst(":id", id), params.toArray(new String[0]));

        if (response.error != null)
            throw response.error;

        BMJsonReader reader = response.getJsonReader();

        // skip everything and wait for the successful response header
        if (!reader.nextOnObjectStart()) {
            reader.close();
            throw new Exception("Invalid response");
        }

        // skip everything and wait for the successful response end
        if (!reader.nextOnObjectEnd()) {
            reader.close();
            throw new Exception("Invalid response");
        }
        reader.close();
    }
}
