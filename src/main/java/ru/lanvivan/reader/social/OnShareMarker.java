/*
 * Callback invoked to share a marker through a given social provider.
 */
package ru.lanvivan.reader.social;

import ru.lanvivan.reader.api3.ShareRequest;
import ru.lanvivan.reader.data.Marker;

public interface OnShareMarker {
    public void onShareMarker(ShareRequest.Provider provider, Marker marker);
}
