/*
 * Lists the saved quotes (markers) of the Document passed under EXTRA_DOCUMENT_KEY, read from the
 * app database and sorted into reading order using the book's item list. Tapping a row opens
 * QuoteDialog, and the share results come back through one lazily created result receiver. A
 * MARKER_DB_UPDATED_ACTION local broadcast re-queries the markers and swaps in a new adapter. An
 * ACTION_VIEW intent delivered to the running screen is passed on to the second OAuth stage.
 */
package ru.lanvivan.reader.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.ShareRequest;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.ItemInfo;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.dialogs.QuoteDialog;
import ru.lanvivan.reader.dialogs.ShareUnsuccessfulDialog;
import ru.lanvivan.reader.services.SendMarkerUpdatesService;
import ru.lanvivan.reader.social.QuoteShareResultReceiver;
import ru.lanvivan.reader.social.SocialNetworkUtils;

public class QuoteListScreen extends LanvivanActivity{

    public static final String EXTRA_DOCUMENT_KEY   = QuoteListScreen.class.getName() + ".document";
    public static final String TAG = QuoteListScreen.class.getSimpleName();

    private Document book;

    private boolean noQuotes = true;

    /**
     * Row holder, stored as the row view's tag.
     */
    public class MarkerView {
        TextView content = null;
        TextView comment = null;
    }
    /**
     * The book's items in order, used as the primary sort key; it stays null if getItemInfos
     * throws.
     */
    private ItemInfo[] itemInfo;

    private ListView quotesList;
    private QuotesListAdapter adapter;
    private QuoteShareResultReceiver quoteShareResultReceiver = null;


    private class QuotesListAdapter extends BaseAdapter implements ListAdapter{

        /**
         * A copy of the given list, so sorting reorders this copy rather than the caller's list.
         */
        private ArrayList<Marker> allMarkers = new ArrayList<Marker>();
        private int colorOdd;
        private int colorEven;

        public QuotesListAdapter(List<Marker> markers) {

            allMarkers = new ArrayList<Marker>(markers);
            colorOdd = (getResources().getColor(R.color.book_list_book_odd));
            colorEven = (getResources().getColor(R.color.book_list_book_even));

        }

        @Override
        public int getCount() {
            return allMarkers ==null?0 : allMarkers.size();
        }

        @Override
        public Object getItem(int position) {
            return (allMarkers ==null?null : allMarkers.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quotes_list_view, null);
            view.setTag(this.markerViewFactory(view));

            MarkerView mView = (MarkerView) view.getTag();
            mView.content.setText(allMarkers.get(position).content);
            mView.comment.setText(allMarkers.get(position).comment);
            mView.comment.setTextColor(Color.LTGRAY);
            // An empty comment is collapsed to zero size, so the row shows only the quote.
            if (mView.comment.getText().length() == 0) {
                mView.comment.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            }


            // Rows alternate colours: positions 0 and 2 get the even colour, 1 and 3 the odd one.
            if (position%2 == 0) {
                view.setBackgroundColor(colorEven);
            } else {
                view.setBackgroundColor(colorOdd);
            }


            return view;
        }

        private MarkerView markerViewFactory(View view) {
                MarkerView mView = new MarkerView();
                mView.content = (TextView) view.findViewById(R.id.marker_content);
            // Long quotes are cut to three lines in the list.
            mView.content.setMaxLines(3);
                mView.comment = (TextView) view.findViewById(R.id.marker_comment);

                return mView;
        }

        /** Sorts all markers in the ascending reading order: item -> paragraph -> offset */
        public void sort() {
            sortByItems();
            sortByParagraphs();
            sortInParagraphs();
        }

        /**
         * For each i, every later j with a smaller item index is swapped in, which leaves
         * ascending item order. For example, indices [2,0,1] become [0,2,1] at i=0, then [0,1,2]
         * at i=1. Markers with unknown items (-1) end up first.
         */
        private void sortByItems() {
            for (int i = 0; i < allMarkers.size(); i++){
                for (int j = i; j < allMarkers.size(); j++){
                    Marker currentMarker = allMarkers.get(i);
                    Marker compareWithMarker = allMarkers.get(j);
                    int iIndex = getItemIndex(currentMarker.itemUuid);
                    int jIndex =  getItemIndex(compareWithMarker.itemUuid);
                    if (iIndex > jIndex){
                        flipMarkers(i, j);
                    }
                }
            }
        }

        /**
         * Swaps only markers with the same item index; sortByItems has already made those
         * contiguous, so each item block is ordered by start paragraph in place.
         */
        private void sortByParagraphs() {
            for (int i = 0; i < allMarkers.size(); i++){
                for (int j = i; j < allMarkers.size(); j++){
                    Marker currentMarker = allMarkers.get(i);
                    Marker compareWithMarker = allMarkers.get(j);
                    int iIndex = getItemIndex(currentMarker.itemUuid);
                    int jIndex =  getItemIndex(compareWithMarker.itemUuid);
                    if (iIndex == jIndex){
                        if (currentMarker.getStartParagraphNum() > compareWithMarker.getStartParagraphNum()){
                            flipMarkers(i, j);
                        }
                    }
                }
            }
        }


        /**
         * The last tie-break: startNodeOffset, compared only between markers that share both item
         * and start paragraph.
         */
        private void sortInParagraphs() {
            for (int i = 0; i < allMarkers.size(); i++){
                for (int j = i; j < allMarkers.size(); j++){
                    Marker currentMarker = allMarkers.get(i);
                    Marker compareWithMarker = allMarkers.get(j);
                    int iIndex = getItemIndex(currentMarker.itemUuid);
                    int jIndex =  getItemIndex(compareWithMarker.itemUuid);
                    if (iIndex == jIndex){
                        if (currentMarker.getStartParagraphNum() == compareWithMarker.getStartParagraphNum()){
                            if (currentMarker.startNodeOffset > compareWithMarker.startNodeOffset){
                                flipMarkers(i, j);
                            }
                        }
                    }
                }
            }
        }

        private void flipMarkers(int i, int j) {
            Marker iMarker = allMarkers.get(i);
            Marker jMarker = allMarkers.get(j);
            allMarkers.set(i, jMarker);
            allMarkers.set(j, iMarker);
        }

        /**
         * Returns the marker's item position in the book's itemInfo order, or -1 when no item has
         * this uuid or the item infos could not be read.
         */
        private int getItemIndex(String uuid) {
            // When itemInfo is null the loop never runs, so every marker gets -1 and the item pass
            // changes nothing.
            for (int i = 0; itemInfo != null && i < itemInfo.length; i++){
                if (itemInfo[i].uuid.equals(uuid)){
                    return i;
                }
            }
            return -1;
        }

        /**
         * Debug text with one line per marker giving its item index, start paragraph, offset and
         * content.
         */
        public String toLogString(){
            String logString ="";
            for (int i = 0; i<allMarkers.size(); i++){
                Marker marker = allMarkers.get(i);
                logString += "\nItem index: " + getItemIndex(marker.itemUuid) + " startP: " + marker.getStartParagraphNum() + "   startOffset: " + marker.startNodeOffset + " Content: " + marker.content;
            }
            return logString;
        }


    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.quotes_list_layout);
        book = (Document)getIntent().getSerializableExtra(EXTRA_DOCUMENT_KEY);
        try {
            // On failure the trace is printed and itemInfo stays null, so ordering falls back to
            // paragraph and then offset across the whole book.
            this.itemInfo = book.getItemInfos();
        } catch (ReportableException e) {
            e.printStackTrace();
        }
        final List<Marker> markers = LanvivanApp.getDefault().getDatabase().getMarkersForDocUuid(this.book.uuid);
        if (markers.size() > 0) {
        	noQuotes = false;
        }

        adapter = new QuotesListAdapter(markers);

        quotesList = (ListView) findViewById(R.id.qoutes_list_layout);
        quotesList.setAdapter(adapter);

        // Sorts in place the same list the adapter serves, so the ListView reads the sorted order.
        adapter.sort();

        quotesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position refers to the sorted order, so the marker matches the tapped row.
                Marker marker = (Marker) adapter.getItem(position);
                if (marker != null) {
                    QuoteDialog qd = new QuoteDialog(QuoteListScreen.this, marker.content, new Marker.SimpleMarker(marker), getQuoteShareResultReceiver());
                    qd.show();
                }

            }
        });


        getSupportActionBar().setTitle(this.book.getBookDoc().title);
        getSupportActionBar().setSubtitle(this.book.getBookDoc().authors);
        // Enables the home button handled in onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setHomeButtonEnabled(true);
        
        IntentFilter filter = new IntentFilter (SendMarkerUpdatesService.MARKER_DB_UPDATED_ACTION);
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(markersChangedReceiver, filter);
    }

	@Override
	protected void onDestroy() {
		// Registered in initLayout, so kept until the screen is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(markersChangedReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

    /**
     * Each update re-queries the database, replaces the adapter and sorts again, so edits made
     * elsewhere show up here.
     */
    BroadcastReceiver markersChangedReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            final List<Marker> markers = LanvivanApp.getDefault().getDatabase().getMarkersForDocUuid(QuoteListScreen.this.book.uuid);

            adapter = new QuotesListAdapter(markers);
            quotesList.setAdapter(adapter);
            adapter.sort();
        }
        
    };

    private QuoteShareResultReceiver.OnSharingComplete sharingListener = new QuoteShareResultReceiver.OnSharingComplete() {

        @Override
        public void onSuccess(ShareRequest.Provider provider, String markerUuid) {
            // Only Facebook and Twitter get a confirmation toast; any other provider succeeds
            // silently.
            if (provider.equals(ShareRequest.Provider.FACEBOOK)) {
                Toast.makeText(QuoteListScreen.this, R.string.quote_added_to_facebook, Toast.LENGTH_SHORT).show();
            } else if (provider.equals(ShareRequest.Provider.TWITTER)) {
                Toast.makeText(QuoteListScreen.this, R.string.quote_added_to_twitter, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFail(ShareRequest.Provider provider) {
            // A failure shows a dialog naming the provider.
            ShareUnsuccessfulDialog dialog = new ShareUnsuccessfulDialog(QuoteListScreen.this, provider);
            dialog.show();
        }
    };

    /**
     * Built on the first tap and reused for all later dialogs; its Handler is tied to the looper
     * of the thread that first calls this method.
     */
    private ResultReceiver getQuoteShareResultReceiver(){
        if (quoteShareResultReceiver == null) {
            quoteShareResultReceiver = new QuoteShareResultReceiver(new Handler(), sharingListener);
        }
        return quoteShareResultReceiver;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A VIEW intent that reaches this running screen carries a data URI, which goes to the
        // second OAuth stage.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            SocialNetworkUtils.doSecondStageOauth(uri);
        }
    }
}
