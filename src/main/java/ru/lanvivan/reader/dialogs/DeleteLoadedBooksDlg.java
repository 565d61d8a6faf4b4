/*
 * Lets the user pick fully downloaded books and remove their stored content. show() launches a
 * Task that keeps the documents which have a library card and which the registry reports as whole.
 * onFinish then fills the list adapter with them. Each row toggles a checked flag held in a
 * per-document wrapper. Every toggle recomputes the checked set to enable the delete button and
 * show the total size. Delete launches a second Task that removes each checked document's content
 * by uuid and then cancels this dialog.
 */
package ru.lanvivan.reader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.ImageDownloader;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.analytics.AnalyticsTracker;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.data.LanvivanRegistry;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.LibraryCard;
import ru.lanvivan.reader.general.Tools;

public class DeleteLoadedBooksDlg extends Dialog{
	
	private static final String PAGEVIEW = "/Library/Settings/Download/Remove";
	private LanvivanApp app;
	private List<Document> loadedDocs;
	private Button deleteButton;
	/**
	 * Pixel padding applied to the right edge of each newly inflated row.
	 */
	private int rightPadding;
	
	public DeleteLoadedBooksDlg(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_DarkActionBar);		
		setContentView(R.layout.delete_loaded_dlg);
		setTitle(R.string.delete_loaded_dlg_title);
		app = LanvivanApp.getDefault();
		// getDimension returns a float pixel value, and the cast truncates it. For example, 12.75
		// becomes 12.
		rightPadding = (int) (app.getResources().getDimension(R.dimen.bookListItemRightPadding));
	}

	@Override
	public void show() {
		super.show();
		final Context context = this.getContext();
		// Created before the task, so onFinish and the delete listener both refer to this one
		// instance.
		final LoadedDocsAdapter adapter = new LoadedDocsAdapter(getContext());
		final BMProgressDialog progressDialog = new BMProgressDialog(context, context.getString(R.string.loading), "", null);
		progressDialog.show();
		
		new Task(){

			@Override
			public boolean perform(Progressor progressor) {
				Document[] documents =app.getDocuments();
				// A fresh list on every show(). onFinish reads the list that perform has just
				// built.
				loadedDocs = new ArrayList<Document>();
				for (int i = 0; i < documents.length; i++) {
					// The card check comes first. Later, fillHolder relies on every listed
					// document having a library card.
					if ((documents[i].getLibraryCard() != null) &&
							(LanvivanApp.getRegistry().isWholeDocument(documents[i]))){
							loadedDocs.add(documents[i]);
						
					}
				}
				return true;
			}

			@Override
			protected void onFinish(boolean succeed) {
				if ( progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}
				adapter.setDocuments(loadedDocs);
				// The adapter is attached only after loading, so the list stays empty while the
				// progress dialog is up.
				ListView list = (ListView) DeleteLoadedBooksDlg.this.findViewById(R.id.delete_loaded_list);
				list.setAdapter(adapter);
			}
		}.launch(progressDialog.buildProgressor());
		
		deleteButton = (Button) findViewById(R.id.delete_btn_ok);
		// The button stays disabled until the adapter's row click leaves at least one book
		// checked.
		deleteButton.setEnabled(false);
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context = getContext();
				final BMProgressDialog  progressDialog = new BMProgressDialog(context, context.getString(R.string.delete_in_progress), null, null);
				progressDialog.show();

				
				// A snapshot taken at click time. Rows toggled after this point do not change what
				// this task deletes.
				final List<Document> docs = adapter.getChecked();
				
				new Task(){
	
					@Override
					public boolean perform(Progressor progressor) {
						final LanvivanRegistry registry = LanvivanApp.getRegistry();
						for (Document doc : docs) {
							registry.deleteAllDocumentContent(doc.uuid);
						}
						return true;
					}
	
					@Override
					protected void onFinish(boolean succeed) {
						super.onFinish(succeed);
						progressDialog.dismiss();
						// cancel() rather than dismiss() fires the OnCancelListener, which
						// LoadBooksSettingsDlg uses to track its own page again.
						DeleteLoadedBooksDlg.this.cancel();		
					}
				}.launch(progressDialog.buildProgressor());
			}
		});
		findViewById(R.id.delete_btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Also goes through cancel(), so the caller's cancel listener runs on this path
				// too.
				cancel();
			}
		});
		
		AnalyticsTracker.getInstance(context).trackPageView(PAGEVIEW);
	}
	
	/**
	 * Supplies the rows and also serves as the click listener for each whole row.
	 */
	private class LoadedDocsAdapter extends BaseAdapter implements
			View.OnClickListener {
		
		private List<DocumentWrapper> mItems;
		private LayoutInflater mInflater;
		private int resourceId;
		private ImageDownloader downloader;

		/**
		 * Keeps the checked state with the document, because row views are recycled and cannot
		 * hold it.
		 */
		private class DocumentWrapper{
			public DocumentWrapper(Document doc){
				value = doc;
			}
			public Document value;
			public boolean isChecked = false;
		}
		
		public LoadedDocsAdapter(Context context) {
			mItems = new ArrayList<DocumentWrapper>();
			mInflater = LayoutInflater.from(context);
			resourceId = R.layout.delete_list_item;
			downloader = new ImageDownloader();
		}
		
		/**
		 * Replaces all items, and every new wrapper starts unchecked.
		 */
		public void setDocuments(List<Document> objects) {
			mItems.clear();
			for (Document doc : objects) {
				mItems.add(new DocumentWrapper(doc));
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A recycled view is reused only if its tag is a ViewHolder. Otherwise a new row is
			// inflated.
			if ((convertView != null) && (convertView.getTag() instanceof ViewHolder)) {
				holder = (ViewHolder) convertView.getTag();
			}
			else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(resourceId, null);
				holder.cover = (ImageView) convertView.findViewById(R.id.book_cover);
				holder.title = (TextView) convertView.findViewById(R.id.book_name);
				holder.author = (TextView) convertView.findViewById(R.id.author_name);
				holder.readStatus = (TextView) convertView.findViewById(R.id.read_status);
				holder.privacy = (ImageView) convertView.findViewById(R.id.private_book);
				holder.finishedStatus = (ImageView) convertView.findViewById(R.id.finished_book);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.delete_list_checkbox);
				// Hiding the menu and setting padding happen only at inflation. Recycled rows
				// already carry both.
				convertView.findViewById(R.id.context_menu).setVisibility(View.GONE);
				convertView.setPadding(0, 0, rightPadding, 0);
				convertView.setTag(holder);
			}
			fillHolder(holder, position, convertView);
			return convertView;
		}
		
		/**
		 * Titles and authors from the library card override those from the book document. Every
		 * item has a card, because the loading task filtered on it.
		 */
		private synchronized void fillHolder(ViewHolder holder, int position, View convertView){
			DocumentWrapper dw = (DocumentWrapper) getItem(position);
			Document document = dw.value;
			String bookName = document.getBookDoc().title;
			String authorName = document.getBookDoc().authors;

			if (document.getLibraryCard() != null) {
				bookName = document.getLibraryCard().title;
				authorName = document.getLibraryCard().authors;
			}
			holder.title.setText(bookName);
			holder.author.setText(authorName);
			holder.finishedStatus.setVisibility(document.isFinished() ? View.VISIBLE
					: View.GONE);

			holder.privacy.setVisibility(document.getLibraryCard().is_public ? View.GONE
					: View.VISIBLE);

			LibraryCard card = document.getLibraryCard();
			if (!document.isReading()) {
				holder.readStatus.setVisibility(View.GONE);
			} else {
				// Progress is clamped to 1 to 99 and written back into the card. For example, 0
				// shows "1%" and 100 shows "99%".
				if (card.progress == 0) {
					card.progress = 1;
				}
				if (card.progress > 99) {
					card.progress = 99;
				}
				holder.readStatus.setText(new StringBuilder().append(
						card.progress).append("%").toString());
				holder.readStatus.setVisibility(View.VISIBLE);
			}

			// A finished book hides the percentage even when it is also marked as reading.
			if (holder.finishedStatus.getVisibility() == View.VISIBLE) {
				holder.readStatus.setVisibility(View.GONE);
			}
			holder.checkBox.setChecked(dw.isChecked);
			// The wrapper is stored on the checkbox so that onClick can reach it through the row's
			// ViewHolder.
			holder.checkBox.setTag(dw);
			convertView.setOnClickListener(this);
			
			// Clearing the cover first stops a recycled row from showing the previous book's cover
			// while the download is pending.
			holder.cover.setImageDrawable(null);
			downloader.download(document, holder.cover);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public List<Document> getChecked() {
			List<Document> res = new ArrayList<Document>();
			for (DocumentWrapper dw : mItems) {
				if (dw.isChecked) {
					res.add(dw.value);
				}
			}
			return res;
		}

		private class ViewHolder {
			ImageView cover, privacy,  finishedStatus;
			TextView title, author, readStatus;
			CheckBox checkBox;
		}

		@Override
		public void onClick(View v) {
			// Row views carry the ViewHolder set in getView. Views without a tag are ignored.
			if (v.getTag() != null) {
				ViewHolder holder = (ViewHolder) v.getTag();
				DocumentWrapper dw = (DocumentWrapper) holder.checkBox.getTag();
				dw.isChecked = !dw.isChecked;
				holder.checkBox.setChecked(dw.isChecked);
				
				List<Document> checkedList = getChecked();
				if (checkedList.size() > 0){
					deleteButton.setEnabled(true);
					// Sizes of the checked books are summed. For example, books of 1,000,000 and
					// 500,000 give 1,500,000 before formatting. A document without a book document
					// adds nothing.
					long size = 0;
					for (Document doc : checkedList) {
						if (doc.getBookDoc() != null) {
							size += doc.getBookDoc().size;
						}
					}
					final Context context = getContext();
					deleteButton.setText(context.getString(R.string.delete_btn_label_with_size, Tools.getSizeString(context, size)));
				}
				else{
					deleteButton.setEnabled(false);
					// With nothing checked, the button goes back to its plain label without a
					// size.
					deleteButton.setText(R.string.delete_btn_label);
				}
			}
		}
	}
}
