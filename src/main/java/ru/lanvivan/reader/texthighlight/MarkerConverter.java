/*
 * Keeps a static list of simple markers for the item currently shown in the render view and
 * answers hit tests against it. initialize must run first to set the render view and marker color.
 * refreshMarkers reloads the list from the database only when the shown item id changed or
 * scheduleRefresh forced it. During layout isQuotedText gives matching markers their screen
 * bounds, and touchInMarkerBounds later finds the marker under a touch; takeAPause forgets the
 * current item so the next refresh reloads.
 */
package ru.lanvivan.reader.texthighlight;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.views.RenderView;

public class MarkerConverter {

  public static final String TAG = "MarkerConverter";

  public static RenderView renderView;
  /**
   * Cleared and refilled by loadItemMarkers and edited in place by addANewOne and deleteTheOldOne.
   */
  public static ArrayList<Marker.SimpleMarker> sMarkers = new ArrayList<>();

  private static String currentItem = null;
  /**
   * -1 after takeAPause or when the item has no markers; otherwise the render view's index for
   * currentItem.
   */
  public static int currentItemRenderedId = -1;
  private static boolean isForcedRefreshingScheduled = false;

  public static void loadItemMarkers() {
    // The list is cleared first, so each early return below leaves it empty.
    sMarkers.clear();

    String currentItemId = null;

    if (renderView != null) {
      try {
        currentItemId = renderView.getCurrentItemId();
      } catch (ReportableException e) {
        e.printStackTrace();
      }
    } else {
      return;
    }

    if (currentItemId == null) {
      return;
    }

    List<Marker> itemMarkers = LanvivanApp.getDefault().getDatabase().getMarkersForItemUuid(currentItemId);

    if (itemMarkers == null || itemMarkers.isEmpty()) {
      currentItemRenderedId = -1;
      return;
    }

    for (Marker m : itemMarkers) {
      sMarkers.add(new Marker.SimpleMarker(m));
    }
  }

  public static void initialize(RenderView renderViewInst) {
    // The marker color depends on whether the text brightness setting is zero.
    if (Settings.getTextBrightness() == 0) {
      Marker.setMarkerColor(0x2A33B5E5);
    } else {
      Marker.setMarkerColor(0x1A33B5E5);
    }
    renderView = renderViewInst;
  }

  public static void refreshMarkers() {
    if (isRefreshingNeeded()) {
      // A forced refresh does not update currentItem, so this index uses the last recorded item
      // id.
      currentItemRenderedId = renderView.itemId2index(currentItem);
      loadItemMarkers();
    }
  }

  /**
   * Checks whether the word in paragraph pNum lies in a marker. If yes, updates the
   * marker's bound points to the word.
   */

  public static boolean isQuotedText(
      int pNum,
      int start,
      int end,
      int x,
      int y,
      int lenght) {
    boolean isQuoted = false;

    if (sMarkers.isEmpty()) {
      return isQuoted;
    }

    for (Marker.SimpleMarker simpleMarker : sMarkers) {
      // Stops at the first marker containing the word, so later overlapping markers keep their old
      // bounds.
      if (simpleMarker.isWordInMarker(pNum, start, end)) {
        simpleMarker.setBoundPoints(x, y, lenght);
        isQuoted = true;
        break;
      }
    }

    return isQuoted;
  }

  public static Marker.SimpleMarker touchInMarkerBounds(int x, int y) {
    if (sMarkers.isEmpty()) {
      return null;
    }

    for (Marker.SimpleMarker simpleMarker : sMarkers) {
      // The first hit in list order wins.
      Marker.SimpleMarker found = simpleMarker.inMarkerBounds(x, y);
      if (found != null) {
        return found;
      }
    }
    return null;
  }



  private static boolean isRefreshingNeeded() {
    boolean isNeeded = true;

    // A forced refresh is one-shot: the flag is cleared and both the null render view and item
    // checks are skipped, so initialize must already have run.
    if (isForcedRefreshingScheduled) {
      isForcedRefreshingScheduled = false;
    } else {
      if (renderView == null) {
        isNeeded = false;
        return isNeeded;
      }

      String itemId = null;
      try {
        itemId = renderView.getCurrentItemId();
      } catch (ReportableException e) {
        e.printStackTrace();
      }

      if (itemId == null) {
        isNeeded = false;
        return isNeeded;
      }

      // E.g. currentItem "a" with the view now on "b" records "b" and returns true; a second call
      // still on "b" returns false.
      if (currentItem == null || !itemId.equals(currentItem)) {
        currentItem = itemId;
      } else {
        if (currentItem.equals(itemId)) {
          isNeeded = false;
          return isNeeded;
        }
      }
    }

    return isNeeded;
  }

  public static void resetOnTheSCreenStatus() {
    for (Marker.SimpleMarker simpleMarker : sMarkers) {
      simpleMarker.resetOnTheScreenStatus();
    }
  }

  public static void takeAPause() {
    currentItem = null;
    currentItemRenderedId = -1;
  }

  public static void addANewOne(Marker.SimpleMarker sMarker) {
    // A new marker counts as on screen right away, without waiting for isQuotedText to see it.
    sMarker.onTheScreen = true;
    sMarkers.add(sMarker);
  }


  public static void deleteTheOldOne(Marker.SimpleMarker sMarker) {

    // Removal depends on SimpleMarker equality; the log shows whether anything was removed.
    boolean result = sMarkers.remove(sMarker);
    Log.v(TAG, sMarker + "   " + result);
  }

  public static void scheduleRefresh() {
    isForcedRefreshingScheduled = true;
  }
}
