/*
 * Supplies a ListView with one row per Document, binding title, authors, status badges and a cover
 * image. It also exposes the row actions (read, details, mark read, remove, add to library, table
 * of contents) that screens call by position. Rows are recycled through view holders stored as
 * view tags, with separate holder types for book rows and an empty-list placeholder. A scroll
 * listener toggles a shared flag that makes fillHolder skip cover downloads while scrolling, then
 * rebinds the visible rows when scrolling stops. Actions that change library state refresh the
 * host when it is a CurrentBooks activity.
 */
package ru.lanvivan.reader;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.lanvivan.reader.data.Chapter;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.LibraryCard;
import ru.lanvivan.reader.general.Tools;
import ru.lanvivan.reader.screens.BookDetailsActivity;
import ru.lanvivan.reader.screens.LanvivanActivity;
import ru.lanvivan.reader.screens.CurrentBooks;
import ru.lanvivan.reader.screens.ReadingScreen;
import ru.lanvivan.reader.screens.TableOfContentScreen;
import ru.lanvivan.reader.views.PlaceholderViewHolder;
import ru.lanvivan.reader.views.ViewHolder;

public class BookListAdapter extends BaseAdapter {
    public static final int ITEM_TYPE_BOOK = 0;
    public static final int ITEM_TYPE_PLACEHOLDER = 1;

    private static final int VIEW_TYPES_COUNT = 2;

    static public interface ContextMenuListener {
        void onContextMenuButtonClicked(View view);
    };

    private ContextMenuListener ctxMenuListener = null;
    private float density;

    /**
     * Read by fillHolder on every bind and written only by onScrollListener.
     */
    private boolean isScrolling = false;
    
    /**
     * Tracks whether the list is scrolling, so covers are not loaded meanwhile
     */
    public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The adapter never registers this listener itself; it has an effect only once the
            // owning screen attaches it to its list.
            int firstVisibleItem = view.getFirstVisiblePosition();
            int visibleItemCount = view.getChildCount();

            // Scrolling counts as over when the list is idle, at the top, or showing its last row;
            // with 20 items, first visible 15 and 5 children, 15 + 5 >= 20 counts as the end.
            // invalidateViews then rebinds every visible row, so fillHolder downloads the covers
            // it skipped.
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || firstVisibleItem == 0
                    || (firstVisibleItem + visibleItemCount >= getCount())) {
                isScrolling = false;
                view.invalidateViews();
                
            } else {
                isScrolling = true;
            }
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // do nothing.
        }
    };

    protected LanvivanActivity activity;
    private LayoutInflater mInflater;
    private ImageDownloader downloader;

    /**
     * May be null or empty; isDocumentsEmpty treats both as having no books.
     */
    private Document[] documents;

	private BookListAdapter(){}

    /**
     * Initialize the parameters for BookListAdapter
     * 
     * @param activity - activity from where a list of books are displayed
     * @param documents - a list of the books to display
     */
    public BookListAdapter(LanvivanActivity activity, Document[] documents){
        this();
        this.documents = documents;
        this.activity = activity;
        mInflater = LayoutInflater.from(activity);

        Resources res = activity.getResources();
        downloader = new ImageDownloader();
        density = res.getDisplayMetrics().density;
    }

    private boolean isDocumentsEmpty(){
        return this.documents == null || this.documents.length == 0;
    }
    
    
	/**
	 * Replace the list of books
	 * 
	 * @param documents - the new list of books
	 */
	public void setDocuments(Document[] documents) {
        this.documents = documents;
        this.notifyDataSetChanged();
    }

    /**
     * Add books to a list
     * 
     * @param documents - a list of books to add
     */
    public void addDocuments(Document[] documents) {
        // Arrays.asList gets the current array directly, so addDocuments needs both it and the
        // argument to be non-null; a new ArrayList is built because the asList view cannot grow.
        List<Document> documentList = new ArrayList<Document>(Arrays.asList(this.documents));
        documentList.addAll(Arrays.asList(documents));

        this.documents = documentList.toArray(new Document[0]);
        this.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 of an empty list maps to the placeholder and positions inside the array to
        // book rows; anything else gives -1, for which getItem returns null and getView hands back
        // convertView untouched.
        if(isDocumentsEmpty() && position == 0){
            return ITEM_TYPE_PLACEHOLDER;

        } else if(documents.length > position) {
            return ITEM_TYPE_BOOK;
        }

        return -1;
    }

    @Override
    public int getCount() {
        return isDocumentsEmpty() ? 0 : documents.length;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
	public Object getItem(int position) {
        switch (getItemViewType(position)) {
            case ITEM_TYPE_BOOK:
                return getDocument(position);
        }
        return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when documents are replaced or added.
		return position;
	}


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case ITEM_TYPE_BOOK:
                convertView = initBookView(position, convertView);
                break;

            case ITEM_TYPE_PLACEHOLDER:
                convertView = initPlaceholderView(position, convertView);
                break;
        }
        
        return convertView;
    }

    private View initPlaceholderView(int position, View convertView) {
        PlaceholderViewHolder holder;

        // A recycled view is reused only when it carries a placeholder holder; any other view is
        // replaced by a new inflation.
        if (convertView != null && convertView.getTag() instanceof PlaceholderViewHolder) {
            holder = (PlaceholderViewHolder) convertView.getTag();

        } else {
            holder = new PlaceholderViewHolder();
            convertView = mInflater.inflate(R.layout.placeholder, null);
            convertView.setVisibility(View.VISIBLE);
            
            // Adds 15dp of top padding and 20dp of bottom padding, scaled by density (30 and 40 px
            // at density 2); this runs only on inflation, so recycled views do not gain extra
            // padding.
            convertView.setPadding(convertView.getPaddingLeft(),
                                   convertView.getPaddingTop() + (int)(15*density),
                                   convertView.getPaddingRight(),
                                   convertView.getPaddingBottom() + (int)(20*density));

            holder.image = (ImageView) convertView.findViewById(R.id.placeholder_image);
            holder.mainText = (TextView) convertView.findViewById(R.id.placeholder_text);
            holder.hintText = (TextView) convertView.findViewById(R.id.placeholder_text_hint);
            
            // Placeholder content is fixed, so it is set once here and not rebound on reuse.
            holder.image.setImageResource(R.drawable.ic_empty_reading);
            holder.mainText.setText(R.string.no_reading_books);
            holder.hintText.setText(R.string.no_reading_books_hint);
            
            convertView.setTag(holder);
        }

        return convertView;
    }

    private View initBookView(int position, View convertView) {
        ViewHolder holder;
        /*
         * When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
         * We only inflate a new View when the convertView supplied by ListView is null.
         * 
         * Optimize the list performance
         */

        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();

        } else {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.books_list_view, null);

            holder.cover = (ImageView) convertView.findViewById(R.id.book_cover);
            holder.user = (TextView) convertView.findViewById(R.id.user_is_reading);
            holder.title = (TextView) convertView.findViewById(R.id.book_name);
            holder.author = (TextView) convertView.findViewById(R.id.author_name);
            holder.readStatus = (TextView) convertView.findViewById(R.id.read_status);
            holder.privacy = (ImageView) convertView.findViewById(R.id.private_book);
            holder.finishedStatus = (ImageView) convertView.findViewById(R.id.finished_book);
        
            holder.contextMenuBtn = convertView.findViewById(R.id.context_menu);
            // The click handler is attached once per inflated row and passes the button view, not
            // the position, to the context menu listener.
            holder.contextMenuBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callContextMenu(v);
					}
				});

            convertView.setTag(holder);
        }

        fillHolder(holder, position, convertView);

        return convertView;
    }

    protected Document getDocument(int position){
        return this.documents[position];
    }

	/**
	 * Set book's items in a list
	 * 
	 * @param holder - book's item
	 * @param position - a certain position in a list of books
	 * @param convertView - the row view of the book
	 */
	protected synchronized void fillHolder(ViewHolder holder, int position, View convertView) {
        String title;
        String authors;

        // Runs synchronized on the adapter; when a library card is present, it takes precedence
        // over the book document for title and authors.
        Document doc = getDocument(position);

        if(doc.getLibraryCard() != null){
            title = doc.getLibraryCard().title;
            authors = doc.getLibraryCard().authors;

        } else {
            title = doc.getBookDoc().title;
            authors = doc.getBookDoc().authors;
        }

        holder.title.setText(title);
        holder.author.setText(authors);

        // The free and paid badges are looked up on the row view on each bind and are set only for
        // searched books.
        if(doc.isSearchedBook()) {
            boolean isFree = doc.isFree();
            convertView.findViewById(R.id.is_free).setVisibility(isFree ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.is_paid).setVisibility(isFree ? View.GONE : View.VISIBLE);
        }

        // if the book is from library, and is not the demo book.
        if (doc.getLibraryCard() == null || doc.isDemoBook() || doc.isSearchedBook()) {
            // Books without a library card, demo books and searched books show none of the three
            // status indicators.
            holder.finishedStatus.setVisibility(View.GONE);
            holder.privacy.setVisibility(View.GONE);
            holder.readStatus.setVisibility(View.GONE);
            
        } else {
            holder.finishedStatus.setVisibility(doc.isFinished() ? View.VISIBLE : View.GONE);
            holder.privacy.setVisibility(doc.getLibraryCard().is_public ? View.GONE : View.VISIBLE);

            LibraryCard card = doc.getLibraryCard();
            if(!doc.isReading()) {
                holder.readStatus.setVisibility(View.GONE);
            } else {
                // Clamps non-negative progress to 1..99 and writes the result back into the card:
                // 0 shows 1% and 150 shows 99%; negative values are left as they are.
                if (card.progress == 0) {
                    card.progress = 1;
                } else if (card.progress > 99) {
                    card.progress = 99;
                }

                holder.readStatus.setText(card.progress + "%");
                holder.readStatus.setVisibility(View.VISIBLE);
            }
            
            // The finished mark takes precedence: when it is visible, the progress label is hidden
            // even for a book still being read.
            if (holder.finishedStatus.getVisibility() == View.VISIBLE)
                holder.readStatus.setVisibility(View.GONE);
        }

        // While scrolling, the cover is cleared instead of downloaded, and the rebind when
        // scrolling stops loads it. If the downloader rejects the task, the blank cover stands in.
        if(!isScrolling) {
            try {
                downloader.download(doc, holder.cover);
                
            } catch (RejectedExecutionException e) {
                holder.cover.setImageResource(R.drawable.blank_book);
            }
        } else {
            holder.cover.setImageDrawable(null);
        }
    }


    public void actionRead(int position, View unused) {
        // The view argument is ignored and the position indexes the array directly, so it must be
        // a valid book index; getItem's null guard is not applied here.
        actionRead(getDocument(position));
    }

    private void actionRead(Document doc) {
        // An unavailable document gets the unavailability dialog instead of being opened.
        if(doc.isUnavailable()) {
            activity.showDialog(R.id.unavailability_dialog);

        } else {
            ReadingScreen.launch(activity, doc, null);
        }
    }

	public void actionShowAboutbookDlg(int position) {
		 // getItem returns null for positions outside the books, so this and the following actions
		 // do nothing for such positions.
		 Document doc = (Document) getItem(position);
		 if(doc != null) {
			Intent i = new Intent(activity, BookDetailsActivity.class);
			i.putExtra(BookDetailsActivity.DOCUMENT, doc);
			activity.startActivity(i);
		 }
	}
	
	public void actionMarkAsRead(int position) {
		 Document doc = (Document) getItem(position);
		 if(doc != null) {
			doc.markAsRead(true);
			// The list is refreshed only when the host is a CurrentBooks screen; other hosts must
			// reload themselves.
			if(activity instanceof CurrentBooks) {
				((CurrentBooks) activity).refresh();
			}
		 }
	}

    public void actionDeleteFromLibrary(int position) {
        Document doc = (Document) getItem(position);
        if (doc != null) {
            doc.removeFromLibrary();
            if (activity instanceof CurrentBooks) {
                ((CurrentBooks) activity).refresh();
            }
        }
    }

    public void actionDeleteFromReadingList(int position) {
        Document doc = (Document) getItem(position);
        if (doc != null) {
            doc.removeFromReadingBooks();
            if (activity instanceof CurrentBooks) {
                ((CurrentBooks) activity).refresh();
            }
        }
    }

    public void actionAddToLibrary(int position) {
        Document doc = (Document) getItem(position);
        if(doc != null) {
            // The Runnable is handed to the task helper, which decides when it runs; when run, it
            // refreshes only a CurrentBooks host.
            Tools.launchAddToLibraryTask(doc, activity, new Runnable() {
                @Override
                public void run() {
                    if (activity instanceof CurrentBooks) {
                        ((CurrentBooks) activity).refresh();
                    }
                }
            });
        }
    }

    public void actionShowTableOfContents(int position) {
        Document doc = (Document) getItem(position);
        if(doc != null) {
            if (doc.isUnavailable()) {
                activity.showDialog(R.id.unavailability_dialog);

            } else {
                Intent i = new Intent(activity, TableOfContentScreen.class);
                i.putExtra(TableOfContentScreen.EXTRA_DOCUMENT_KEY, doc);
                activity.startActivityForResult(i, RequestCode.TABLE_OF_CONTENTS);
            }
        }
    }

    public void actionShowTableOfContents(Fragment owner, int position) {
        Document doc = (Document) getItem(position);
        if(doc != null) {
            if (doc.isUnavailable()) {
                activity.showDialog(R.id.unavailability_dialog);

            } else {
                Intent i = new Intent(activity, TableOfContentScreen.class);
                i.putExtra(TableOfContentScreen.EXTRA_DOCUMENT_KEY, doc);
                // Started from the fragment so the TABLE_OF_CONTENTS result goes to that
                // fragment's onActivityResult; the unavailability dialog still goes through the
                // activity.
                owner.startActivityForResult(i, RequestCode.TABLE_OF_CONTENTS);
            }
        }
    }

    /**
	 * @param document - the document to open
	 * @param chapter - the chapter to open the document at
	 */
	public void displaySelectedChapter(Document document, Chapter chapter) {
        // Unlike actionRead, this makes no availability check; chapter must be non-null, and its
        // itemUuid is where reading starts.
        ReadingScreen.launch(activity, document, chapter.itemUuid);
	}
	
	public void setContextMenuListener(ContextMenuListener listener) {
		ctxMenuListener = listener;
	}

	private void callContextMenu(View v) {
		// Clicks made before a listener is set are dropped.
		if(ctxMenuListener != null) {
			ctxMenuListener.onContextMenuButtonClicked(v);
		}
	}
}
