/*
 * Shows details for one book, such as its authors, title, cover, annotation and status icons, and
 * lets the user start reading it. initLayout inflates the layout and caches view references, and
 * onCreate and onNewIntent both call getBook and then fillViews. getBook resolves the book from
 * the intent: first a serialized Document, otherwise a uuid looked up in the application registry.
 * If no book can be found, fillViews hides the whole content and shows an unavailable title. The
 * read button launches ReadingScreen with the resolved book.
 */
package ru.lanvivan.reader.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.analytics.AnalyticsTracker;
import ru.lanvivan.reader.data.BookDocument;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.general.Tools;

public class BookDetailsActivity extends LanvivanActivity {
    
    private static final String TAG = "BookDetailsActivity";
    /**
     * Intent key for a book identified only by uuid; used when DOCUMENT is absent.
     */
    public static final String DOCUMENT_UUID = "ru.lanvivan.reader.screens.BookDetailsActivity.document_uuid";
    /**
     * Intent key for a serialized Document; it takes precedence over DOCUMENT_UUID.
     */
    public static final String DOCUMENT = "ru.lanvivan.reader.screens.BookDetailsActivity.document";
   
    /**
     * Written by getBook only when no serialized Document was supplied, so it can keep a value
     * from an earlier intent.
     */
    private String uuid = null;
    private Document book = null;
    private Bitmap cover = null; 
    
    private LinearLayout container = null;
    private TextView authorNameView = null;
    private TextView bookNameView = null;
    private ImageView coverView = null;
    private TextView aboutBookView = null;
    private TextView readStatusView = null;
    private ImageView finishedStatusView = null;
    private ImageView privateStatusView = null;
    private View paidBookView = null;
    private ActionBar actionBar = null;
    private Button readButton = null;
    
    private final static String GOOGLE_ANALYTICS_TAG = "/Reader/Info";

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance(this).trackPageView(GOOGLE_ANALYTICS_TAG);
        // Relies on super.onCreate having run initLayout, since fillViews and the next line use
        // the cached views and readButton.
        book = getBook();
        fillViews(book);
        
        readButton.setOnClickListener(onReadListener);
    }
    
    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.about_book_dlg);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        authorNameView = (TextView) findViewById(R.id.about_author_name);
        bookNameView = (TextView) findViewById(R.id.about_book_name);
        coverView = (ImageView) findViewById(R.id.about_book_cover);
        aboutBookView = (TextView) findViewById(R.id.about_book_description);
        readStatusView = (TextView) findViewById(R.id.read_status_about_dialog);
        finishedStatusView = (ImageView) findViewById(R.id.about_finished_book);
        privateStatusView = (ImageView) findViewById(R.id.about_private_book);
        paidBookView = findViewById(R.id.about_book_paid_book);
        readButton = (Button) findViewById(R.id.read_button);
        container = (LinearLayout) findViewById(R.id.about_book_container);
        
    }
    
    /**
     * Extract book from the Intent.
     * First looking for serialized Document object with DOCUMENT, then looking for DOCUMENT_UUID in book registry.
     * Assigns uuid member when no serialized object is given.
     * 
     * @return Book object or null if it is unavail
     */
    private Document getBook() {
        Intent intent = getIntent();
        Document document = (Document) intent.getSerializableExtra(DOCUMENT);
        if (document == null) {
            uuid = intent.getStringExtra(DOCUMENT_UUID);
            Log.d(TAG, "getSerializableExtra returns null so trying to load from  file " + uuid);
            assert uuid != null;
            // The registry is queried with false first and, only if that returns null, again with
            // true.
            document = LanvivanApp.getRegistry().getDocument(uuid, false);
            if (document == null) {
                document = LanvivanApp.getRegistry().getDocument(uuid, true);
            }
        }
        // A null result is logged but still returned; fillViews and the read listener both handle
        // null.
        if (document == null) {
            Log.e(TAG, "Can't access book by uuid " + uuid);
        }
        return document;
    }

    /**
     * Puts info from book to GUI elements
     * @param book the book to show, or null if it is unavailable
     */
    private void fillViews(Document book) {
        if (book == null) {
            container.setVisibility(View.GONE);
            actionBar.setTitle(R.string.book_unavailable);
        } else {
            container.setVisibility(View.VISIBLE);
            if (book.getLibraryCard() != null) {
                finishedStatusView.setVisibility(book.isFinished() ? View.VISIBLE : View.GONE);
                privateStatusView.setVisibility(book.getLibraryCard().is_public ? View.GONE : View.VISIBLE);
                if (book.isReading()) {
                    // A reading book at 0% is shown as 1%. This writes to the library card object
                    // itself, so progress 0 becomes 1 and the view reads "1%".
                    if (book.getLibraryCard().progress == 0) {
                        book.getLibraryCard().progress = 1; // we need not 0%
                    }
                    // Text is set only for 1 to 98 and only when the finished icon is not shown;
                    // at 99 or above, or for a finished book, readStatusView keeps whatever text
                    // it already had.
                    if (book.getLibraryCard().progress > 0 && book.getLibraryCard().progress < 99
                            && finishedStatusView.getVisibility() != View.VISIBLE) {
                        readStatusView.setText(book.getLibraryCard().progress + "%");
                    }
                } else {
                    readStatusView.setVisibility(View.GONE);
                }
            } else {
                finishedStatusView.setVisibility(View.GONE);
                privateStatusView.setVisibility(View.GONE);
                readStatusView.setVisibility(View.GONE);
            }
            
            
            // The about_cover drawable is decoded only to read its height, which becomes the
            // target height passed to Tools.scaleBitmapToFit.
            int prefferedHeight = BitmapFactory.decodeResource(getResources(), R.drawable.about_cover).getHeight();
            cover = book.createCoverImage();
            // If the document has no cover bitmap, coverView keeps its layout image.
            if (cover != null) {
                coverView.setImageBitmap(Tools.scaleBitmapToFit(cover, prefferedHeight));
            }
            
            String authors = book.getBookDoc().authors;
            authorNameView.setText(authors);
            String bookTitle = book.getBookDoc().title;
            bookNameView.setText(bookTitle);
            actionBar.setTitle(authors);
            actionBar.setSubtitle(bookTitle);
            
            BookDocument bookDocument = book.getBookDoc();
            assert bookDocument != null;
            // The paid-book marker is shown only for a non-free book that also has an annotation;
            // without an annotation neither the text nor the marker changes.
            if (bookDocument != null) {
                if (bookDocument.annotation != null) {
                    aboutBookView.setText(Html.fromHtml(bookDocument.annotation));
                    if (!book.isFree()) {
                        paidBookView.setVisibility(View.VISIBLE);
                    }
                }
            }
            
        }
    }
    
    /**
     * Handler for launch reading of this book
     */
    private View.OnClickListener onReadListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // While the book is unavailable, the button does nothing.
            if (book != null)
                ReadingScreen.launch(BookDetailsActivity.this, book, null);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getBook reads getIntent, which keeps the first intent unless replaced here.
        setIntent(intent);
        // Repeats the onCreate sequence for the new intent: the page view is tracked again and the
        // views are refilled for the newly resolved book, reusing the existing view references.
        AnalyticsTracker.getInstance(this).trackPageView(GOOGLE_ANALYTICS_TAG);
        book = getBook();
        fillViews(book);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
          case android.R.id.home:
              finish();
              return true;
          default:
              return super.onOptionsItemSelected(item);
          }
    }
    
}
