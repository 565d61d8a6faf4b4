/*
 * Deletes a marker by its UUID with a DELETE request and reports whether the reply body was a JSON
 * object; an "error" member inside that object is rethrown as a RequestError instead of being
 * returned.
 */
package ru.lanvivan.reader.api3.marker;

import android.text.TextUtils;

import java.io.IOException;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;

public class MarkerDeleteRequest {

	private static final Logger logger = Logger.getLogger(MarkerDeleteRequest.class);

	private static final String REQUEST_ADDRESS = "/a/3/m/:uuid.json";

	public static boolean perform(String markerUuid) throws Exception {
		if (TextUtils.isEmpty(markerUuid)) {
			throw new IllegalArgumentException("Marker UUID is empty.");
		}
		Session session = new Session();
		final String url = REQUEST_ADDRESS.replace(":uuid",
				markerUuid);
		// The request sends no parameters, because the marker is named only by its path.
		Session.RequestResponse response = session.requestDeleteData(url, null);
		if (response.error != null) {
			throw response.error;
		}

		final BMJsonReader br = response.getJsonReader();
		try {
			return readResults(br);
		} finally {
			br.close();
		}
	}

	/**
	 * Returns false when the reply does not begin with an object, and true when the object closes
	 * without an "error" member; other members are only logged, so a reply of {} gives true.
	 */
	private static boolean readResults(final BMJsonReader br) throws IOException, RequestError {
		if (br.nextOnObjectStart()) {
			while (!br.nextOnObjectEnd()) {
				final String tag = br.getCurrentName();
				br.nextToken();

				if ("error".equals(tag)) {
					// An error member ends parsing at once, so members after it are never read.
					throw RequestError.readFrom(br);
				}

				logger.debug("MarkerDeleteRequest.perform(): Unknown tag: " + tag);
			}
		} else {
			return false;
		}

		return true;
	}
}
