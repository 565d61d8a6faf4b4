package ru.lanvivan.reader.screens;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.general.Settings;

/**
 * Picks the library books that the auto-download mode asks for and hands them to the
 * background download. Only books on a library card that are readable in full are taken.
 * Nothing is handed on when nothing is picked, so a running download is left alone.
 */
public class GetDocsToDownloadTask extends Task {

    private final List<Document> docs = new ArrayList<Document>();

    @Override
    public boolean perform(Progressor progressor) {
        int mode = Settings.getAutoDownloadMode();
        Document[] documents = LanvivanApp.getDefault().getDocuments();
        if (mode == Settings.PREF_AUTODOWNLOAD_ON_OPEN || documents == null) {
            return true;
        }
        for (Document document : documents) {
            if (document.getLibraryCard() == null || document.isRemoved() || !document.isFullReading()) {
                continue;
            }
            if ((mode == Settings.PREF_AUTODOWNLOAD_READING && !document.isReading())
                    || (mode == Settings.PREF_AUTODOWNLOAD_UNREAD && document.isFinished())) {
                continue;
            }
            docs.add(document);
        }
        return true;
    }

    @Override
    protected void onFinish(boolean isSucessFull) {
        if (!docs.isEmpty()) {
            LanvivanApp.getDefault().downloadInBackground(docs);
        }
    }
}
