package ru.lanvivan.reader;

import java.lang.ref.WeakReference;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import ru.lanvivan.reader.data.Document;

/**
 * Loads book covers off the UI thread. The view shows a placeholder until its cover arrives;
 * a recycled view that has moved on to another book is left alone.
 */
public class ImageDownloader {

    public void download(Document document, ImageView imageView) {
        CoverTask task = new CoverTask(imageView);
        imageView.setImageDrawable(new DownloadedDrawable(task));
        // Not the serial executor: background book downloads hold it for long.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, document);
    }

    private static class CoverTask extends AsyncTask<Document, Void, Bitmap> {
        private final WeakReference<ImageView> viewReference;

        CoverTask(ImageView imageView) {
            viewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Document... documents) {
            return documents[0].createCoverImage();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = viewReference.get();
            if (imageView == null || !(imageView.getDrawable() instanceof DownloadedDrawable)
                    || ((DownloadedDrawable) imageView.getDrawable()).task.get() != this) {
                return;
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.blank_book);
            }
        }
    }

    /** The placeholder a view shows while its cover loads. */
    public static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<CoverTask> task;

        DownloadedDrawable(CoverTask task) {
            super(Color.LTGRAY);
            this.task = new WeakReference<CoverTask>(task);
        }
    }
}
