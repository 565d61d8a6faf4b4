/*
 * Posts a request to share a document or marker through a social provider and reports whether the
 * server answered with a JSON object. perform builds the provider, resource UUID and resource type
 * as parameters, sends them through a new Session and rethrows any transport error. readResults
 * then walks the top-level object. An "error" key becomes a thrown RequestError; a body that does
 * not start with an object yields false.
 */
package ru.lanvivan.reader.api3;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;

/**
 * Shares object to Facebook or Twitter.
 */
public class ShareRequest {

    private static final String REQUEST_ADDRESS = "/a/3/share.json";

    private static final Logger logger = Logger.getLogger(ShareRequest.class);

    /**
     * Each constant carries the lower-case string sent as the "provider" parameter.
     */
    public static enum Provider {
        FACEBOOK("facebook"),
        TWITTER("twitter");

        private String provider;

        Provider(String provider) {
            this.provider = provider;
        }

        public String getProvider() {
            return provider;
        }
    }

    /**
     * Each constant carries the capitalised string sent as "resource_type".
     */
    public static enum ResourceType {
        DOCUMENT("Document"),
        MARKER("Marker");

        private String resourceType;

        ResourceType(String resourceType) {
            this.resourceType = resourceType;
        }

        public String getResourceType() {
            return resourceType;
        }
    }

    public static boolean shareMarker(Provider provider, String objectUuid) throws Exception {
        return perform(provider, ResourceType.MARKER, objectUuid);
    }

    /**
     * Rejects a null or empty UUID before any network call. The reader is closed in the finally
     * block whether parsing returns or throws.
     */
    public static boolean perform(Provider provider, ResourceType resourceType, String objectUuid) throws Exception {

        if (TextUtils.isEmpty(objectUuid)) {
            throw new IllegalArgumentException("Object UUID is empty.");
        }

        ArrayList<String> params = new ArrayList<String>();
        params.add("provider");
        params.add(provider.getProvider());

        params.add("resource_uuid");
        params.add(objectUuid);

        params.add("resource_type");
        params.add(resourceType.getResourceType());

        Session session = new Session();

        Session.RequestResponse response = session.requestPostData(REQUEST_ADDRESS, params.toArray(new String[0]));

        if (response.error != null) {
            throw response.error;
        }

        BMJsonReader reader = response.getJsonReader();
        try {
            return readResults(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Returns true only after the whole top-level object has been read without an "error" key.
     * Other keys are skipped with their children, so nested values do not upset the loop.
     */
    private static boolean readResults(BMJsonReader reader) throws IOException, RequestError {
        if (reader.nextOnObjectStart()) {
            while (!reader.nextOnObjectEnd()) {

                String tag = reader.getCurrentName();
                reader.nextToken();

                if ("error".equals(tag)) {
                    throw RequestError.readFrom(reader);
                } else {
                    logger.debug("ShareRequest.perform(): Unknown tag: " + tag);
                    reader.skipChildren();
                }
            }
            return true;
        }
        return false;
    }
}
