/*
 * Updates an existing marker with a PUT to the marker's own path, while creation posts to the
 * item's path; the reply is parsed into the updated Marker.
 */
package ru.lanvivan.reader.api3.marker;

import android.text.TextUtils;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.data.MarkerUpdate;
import ru.lanvivan.reader.network.Session;

public class MarkerEditRequest {

    private static final String REQUEST_ADDRESS = "/a/3/m/:uuid.json";

    public static Marker perform(MarkerUpdate markerReq) throws Exception {
		// This request needs the marker UUID, not the item UUID, because the marker UUID forms the
		// path.
		if (TextUtils.isEmpty(markerReq.markerUuid)) {
			throw new IllegalArgumentException("Marker UUID is empty.");
		}

		Session session = new Session();
		final String url = REQUEST_ADDRESS.replace(":uuid", markerReq.markerUuid);
		Session.RequestResponse response = session.requestPutData(url, markerReq.toParams());
		if (response.error != null) {
            throw response.error;
        }

		final BMJsonReader br = response.getJsonReader();
		try {
			return Marker.readFrom(br);
		} finally {
			br.close();
		}
	}
}
