package ru.lanvivan.reader.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.ImageDownloader;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.views.BookCoverView;

/**
 * The landing screen for a user who is not logged in: registration or log-in, and the demo
 * books, which open in the reader. Once the user is logged in it gets out of the way.
 */
public class MainScreen extends LanvivanActivity {

    private LinearLayout demoBooks;
    private final ImageDownloader downloader = new ImageDownloader();

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.main_screen);
        demoBooks = (LinearLayout) findViewById(R.id.demo_books);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (app.isLoggedIn()) {
            finish();
        }
    }

    @Override
    protected void initViews() {
        // Stored demo books show at once; the server's list replaces them when it arrives.
        showDemoBooks(LanvivanApp.getRegistry().getDemoBooks());
        new Task() {
            private Document[] docs;

            @Override
            public boolean perform(Progressor progressor) {
                docs = app.fetchAndStoreDemoBooks();
                return docs != null;
            }

            @Override
            protected void onFinish(boolean isSucessFull) {
                if (isSucessFull && !isFinishing()) {
                    showDemoBooks(docs);
                }
            }
        }.launch();
    }

    private void showDemoBooks(Document[] docs) {
        if (docs == null) {
            return;
        }
        demoBooks.removeAllViews();
        for (final Document doc : docs) {
            BookCoverView cover = new BookCoverView(this);
            downloader.download(doc, cover);
            cover.setContentDescription(doc.getBookDoc().title);
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReadingScreen.launch(MainScreen.this, doc, null);
                }
            });
            demoBooks.addView(cover);
        }
    }

    public void onLoginClick(View v) {
        startActivity(new Intent(this, RegistrationLoginScreen.class));
    }
}
