/*
 * Shows a document's chapter tree as one flat list and hands the tapped chapter back to the
 * activity that opened this screen. initLayout reads the document and the current chapter from the
 * launching intent. It then flattens the chapters depth-first through buildChapterItems into
 * ChapterListAdapter and scrolls to the current chapter. A tap sets RESULT_OK with the document
 * and the chosen chapter, then finishes. Rows show top-level chapters in bold and mark the current
 * chapter with a bookmark icon and its own background.
 */
package ru.lanvivan.reader.screens;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Chapter;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.views.ContentsViewHolder;

/**
 * Contents screen.
 */
public class TableOfContentScreen extends LanvivanActivity {

    public static final String EXTRA_DOCUMENT_KEY = "toc_document";
    public static final String EXTRA_SELECTED_CHAPTER_KEY = "toc_selected_chapter";
    /**
     * Package-private, so only callers in this package can supply the current chapter that the
     * list highlights.
     */
    static final String EXTRA_CURRENT_CHAPTER_KEY = "toc_current_chapter";

    /**
     * Stays null when getChapters throws, and the adapter then builds an empty list.
     */
    private Collection<Chapter> chapters;
    private ListView chaptersList;
    private Chapter currentChapter;
    private ChapterListAdapter adapter;

    @Override
    protected String getPageview() {
        return "/Reader/Contents";
    }

    @Override
	protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.table_of_content_layout);

        Intent intent = getIntent();

        // The launching intent must carry a Document under this key, because getChapters is called
        // on it right away.
        final Document doc = (Document) intent.getSerializableExtra(EXTRA_DOCUMENT_KEY);
        try {
            chapters = doc.getChapters();
        } catch (ReportableException e) {
            // Layout setup continues after the alert, with chapters still null.
            displayAlert(e);
        }

        currentChapter = (Chapter) intent.getSerializableExtra(EXTRA_CURRENT_CHAPTER_KEY);
        chaptersList = (ListView) findViewById(R.id.table_of_content_list_layout);

        adapter = new ChapterListAdapter();
        chaptersList.setAdapter(adapter);

        // getCurrentChapterPosition returns 0 both for a match in the first row and for no match
        // at all. The list already starts at row 0, so only positions above 0 need a scroll.
        int position = adapter.getCurrentChapterPosition();
        if (position > 0) {
            chaptersList.setSelection(position);
        }

        chaptersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long itemId) {
                ListAdapter chapterAdapter = TableOfContentScreen.this.chaptersList.getAdapter();
                ChapterItem tocItem = (ChapterItem) chapterAdapter.getItem(itemPosition);
                // Rows whose chapter has no itemUuid ignore taps: no result is set and the screen
                // stays open.
                if (tocItem != null && tocItem.chapter.itemUuid != null) {
                    Intent intent = new Intent();
                    // The document goes back with the chosen chapter, so the caller gets both from
                    // the one result intent.
                    intent.putExtra(EXTRA_DOCUMENT_KEY, doc);
                    intent.putExtra(EXTRA_SELECTED_CHAPTER_KEY, tocItem.chapter);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

	}

    /**
     * Adds each chapter before its children, one level deeper than its parent, so list order
     * matches reading order. Example: A with children A1 and A2, then B, gives A/0, A1/1, A2/1,
     * B/0.
     */
    private static void buildChapterItems(Collection<Chapter> chapters,
                                          ArrayList<ChapterItem> allChapters,
                                          int level) {
        for (Chapter chapter : chapters) {
            allChapters.add(new ChapterItem(chapter, level));
            if (!chapter.children.isEmpty()) {
                buildChapterItems(chapter.children, allChapters, level + 1);
            }
        }
    }

    /**
     * Pairs a chapter with its depth in the tree; level 0 means top level, which getView draws in
     * bold.
     */
    private static class ChapterItem {
        private Chapter chapter;
        private int level;

        private ChapterItem(Chapter chapter, int level) {
            this.chapter = chapter;
            this.level = level;
        }
    }

    private class ChapterListAdapter extends BaseAdapter implements ListAdapter {

        private ChapterItem[] allChapterItems;
        private int colorBookListItemOdd;
        private int colorBookListItemEven;

        public ChapterListAdapter() {
            ArrayList<ChapterItem> allChapters = new ArrayList<ChapterItem>();
            // Chapters that could not be read leave the list empty.
            if (chapters != null) {
                buildChapterItems(chapters, allChapters, 0);
            }
            // The rows are fixed when the adapter is built; it never rereads chapters.
            allChapterItems = allChapters.toArray(new ChapterItem[0]);

            colorBookListItemOdd = getResources().getColor(R.color.book_list_book_odd);
            colorBookListItemEven = getResources().getColor(R.color.book_list_book_even);
        }

        /**
         * Scans linearly by uuid and returns the first match. It returns 0 when currentChapter is
         * null or matches no row.
         */
        public int getCurrentChapterPosition() {
            int i = 0;
            for (; i < allChapterItems.length; i++) {
                Chapter chapter = allChapterItems[i].chapter;
                if (currentChapter != null && chapter.uuid.equals(currentChapter.uuid)) {
                    return i;
                }
            }

            return 0;
        }

        public int getCount() {
            return allChapterItems == null ? 0 : allChapterItems.length;
        }

        public ChapterItem getItem(int position) {
            return allChapterItems == null ? null : allChapterItems[position];
        }

        @Override
        public boolean isEnabled(int position) {
            ChapterItem item = this.getItem(position);
            return item != null;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentsViewHolder holder;

            // A recycled view is reused only if its tag is a ContentsViewHolder; otherwise a new
            // row is inflated and tagged.
            if (convertView == null
                    || !(convertView.getTag() instanceof ContentsViewHolder)) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.table_of_content_view, null);
                holder = this.viewHolderFactory(convertView);
                convertView.setTag(holder);
            }

            // The holder is read back from the tag, so new and recycled rows follow the same path.
            holder = (ContentsViewHolder) convertView.getTag();

            int level = allChapterItems[position].level;

            holder.chapterName.setText(allChapterItems[position].chapter.title);

            // NORMAL must be set explicitly, because a recycled row may still be bold from a
            // top-level chapter.
            if (level == 0) {
                holder.chapterName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            } else {
                holder.chapterName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }

            Chapter chapter = allChapterItems[position].chapter;
            if (currentChapter != null && chapter.uuid.equals(currentChapter.uuid)) {
                holder.bookmark.setVisibility(View.VISIBLE);
                // The current chapter overrides the striped colours with a fixed grey. The
                // bookmark is shown only on this row and hidden on every other.
                convertView.setBackgroundColor(Color.rgb(205, 204, 198));
            } else {
                holder.bookmark.setVisibility(View.GONE);
                // Rows at even positions (0, 2, …) use colorBookListItemOdd and the rest use
                // colorBookListItemEven. So position 0 gets colorBookListItemOdd.
                if (position % 2 == 0) {
                    convertView.setBackgroundColor(colorBookListItemOdd);
                } else {
                    convertView.setBackgroundColor(colorBookListItemEven);
                }
            }

            return convertView;
        }

        private ContentsViewHolder viewHolderFactory(View convertView) {
            ContentsViewHolder holder = new ContentsViewHolder();
            holder.chapterName = (TextView) convertView.findViewById(R.id.chapter_name);
            holder.bookmark = (ImageView) convertView.findViewById(R.id.bookmark_image);
            return holder;
        }
    }
}
