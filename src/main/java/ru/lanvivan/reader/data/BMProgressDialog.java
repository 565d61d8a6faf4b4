/*
 * Shows a spinner-style progress dialog that the user cannot dismiss, and starts the given worker
 * thread once the dialog is shown, so the work begins only after the dialog is visible.
 */
package ru.lanvivan.reader.data;

import android.app.ProgressDialog;
import android.content.Context;

import ru.lanvivan.lib.util.Progressor;

public class BMProgressDialog extends ProgressDialog {

    private Thread thread;

    public BMProgressDialog(Context context, String message, String title, Thread thread) {
        super(context);
        if (message != null) {
            setMessage(message);
        }
        if (title != null) {
            setTitle(title);
        }

        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.thread = thread;
    }

    @Override
    public void show() {
        super.show();
        // A null thread is allowed; the dialog then just shows and waits for something else to
        // close it.
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * Returns a callback that passes progress text and a fraction to this dialog; a fraction of
     * 0.427 is scaled and rounded to 43.
     */
    public Progressor buildProgressor() {
        return new Progressor() {
            @Override
            public void onProgress(float percent, String message) {
                setMessage(message);
                setProgress(Math.round(percent * 100));
            }
        };
    }
}
