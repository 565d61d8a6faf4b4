/*
 * Shows a full-screen panel about one book: author, title, cover and annotation, plus markers for
 * finished, private and paid books and for reading progress. The constructor stores the document
 * and fills every view once, so the panel shows the document's state at the time the dialog is
 * created. The decoded cover bitmap is kept in a field so that it can be recycled when the dialog
 * leaves its window. A page view is recorded every time show() runs.
 */
package ru.lanvivan.reader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ru.lanvivan.reader.R;
import ru.lanvivan.reader.analytics.AnalyticsTracker;
import ru.lanvivan.reader.data.BookDocument;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.general.Tools;

public class AboutBookDlg extends Dialog {
	Bitmap coverBook;
	private static final String PAGEVIEW = "/Reader/Info";
	private static final String TAG = "AboutBookDlg";
	private final Document document;

	public AboutBookDlg(Context context, Document document) {
		super(context, android.R.style.Theme);
		this.document = document;
		// initViews reads the document field, so it has to run after the assignment above.
		initViews();
	}
	
	private void initViews() {
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_book_dlg);
		
		TextView author = (TextView) findViewById(R.id.about_author_name);
		TextView title  = (TextView) findViewById(R.id.about_book_name);
		ImageView cover = (ImageView) findViewById(R.id.about_book_cover);
		TextView aboutBook = (TextView) findViewById(R.id.about_book_description);
		TextView readingStatus = (TextView) findViewById(R.id.read_status_about_dialog);
		final ImageView mFinishedBook = (ImageView) findViewById(R.id.about_finished_book);
		final ImageView mPrivateBook = (ImageView) findViewById(R.id.about_private_book);
		final View paidBookView = findViewById(R.id.about_book_paid_book);
		
		if (document.getLibraryCard() != null) {
			mFinishedBook
					.setVisibility(document.isFinished() ? View.VISIBLE
							: View.GONE);

			mPrivateBook
					.setVisibility(document.getLibraryCard().is_public ? View.GONE
							: View.VISIBLE);
			
			if (document.isReading()){
				// A started book at 0% is raised to 1%, and the value is written back into the
				// library card object itself.
				if (document.getLibraryCard().progress == 0){
					document.getLibraryCard().progress = 1;
				}
					// The percentage is set only for progress 1 to 98 when the finished marker is
					// hidden. For example, 99 or a finished book keep the layout's own text.
					if ((document.getLibraryCard().progress > 0) && 
							(document.getLibraryCard().progress < 99) &&
							(mFinishedBook.getVisibility() != View.VISIBLE)){
						readingStatus.setText(new StringBuilder().append(document.getLibraryCard().progress)
								.append("%").toString());
					}
				
				
			}
			else{
				readingStatus.setVisibility(View.GONE);
			}
		} else {
			mFinishedBook.setVisibility(View.GONE);
			mPrivateBook.setVisibility(View.GONE);
			readingStatus.setVisibility(View.GONE);
		}
		
		// The placeholder drawable is decoded only for its pixel height, which becomes the target
		// height for the book cover.
		Bitmap currentBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.about_cover);
		int height = currentBitmap.getHeight();
		
		// Kept in a field rather than a local so onDetachedFromWindow can recycle it.
		coverBook = document.createCoverImage();
		if (coverBook != null) {
			cover.setImageBitmap(Tools.scaleBitmapToFit(coverBook, height));
		}
		
		author.setText(document.getBookDoc().authors);
		title.setText(document.getBookDoc().title);
		
		BookDocument book = document.getBookDoc();
		assert(book != null);
		if (book != null && book.annotation != null) {
			aboutBook.setText(Html.fromHtml(book.annotation));
			// The paid marker can appear only together with an annotation, because this check is
			// nested inside the annotation check.
			if (!document.isFree()) {
				paidBookView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void show() {
		super.show();
		
		AnalyticsTracker.getInstance(getContext()).trackPageView(PAGEVIEW);
	}
	
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clearing the field after recycle makes a second detach do nothing.
		if ( coverBook != null ){
			coverBook.recycle();
			coverBook = null;
		}
	}
}
