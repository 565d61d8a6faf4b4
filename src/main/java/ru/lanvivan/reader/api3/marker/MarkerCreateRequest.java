/*
 * Creates a marker for an item on the server: it checks the item UUID, puts it into the path
 * template, posts the update's parameters through a new Session and parses the reply into a
 * Marker.
 */
package ru.lanvivan.reader.api3.marker;

import android.text.TextUtils;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.data.MarkerUpdate;
import ru.lanvivan.reader.network.Session;

public class MarkerCreateRequest {

	private static final String REQUEST_ADDRESS = "/a/3/i/:uuid/m.json";

	public static Marker perform(MarkerUpdate markerReq) throws Exception {
		if (TextUtils.isEmpty(markerReq.itemUuid)) {
			throw new IllegalArgumentException("Item UUID is empty.");
		}
		Session session = new Session();

		final String url = REQUEST_ADDRESS.replace(":uuid",
				markerReq.itemUuid);
		Session.RequestResponse response = session.requestPostData(url, markerReq.toParams());
		if (response.error != null) {
			throw response.error;
		}

		final BMJsonReader br = response.getJsonReader();
		try {
			return Marker.readFrom(br);
		} finally {
			// The reader is closed in finally, so it is released even when Marker.readFrom throws.
			br.close();
		}
	}
}
