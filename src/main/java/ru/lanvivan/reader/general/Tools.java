/*
 * Static helpers for the reader, with no shared mutable state beyond the logger and the size
 * constants. They delete storage folders on background threads and walk a document's chapter tree.
 * They also locate items and sum their sizes, and build and parse the "d=…&i=uuid:progress"
 * fragment. The rest decode and scale bitmaps, read streams into byte arrays, write files under
 * collision-free names, hash text to MD5 hex, format byte sizes and launch the add-to-library
 * task. buildFragment produces the text that extractItemId and extractItemProgress read back
 * through extractUriParams, and every bitmap resize ends in scaleBitmap.
 */
package ru.lanvivan.reader.general;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.LanvivanRegistry;
import ru.lanvivan.reader.data.Chapter;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.ItemInfo;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.screens.LanvivanActivity;

public class Tools {

    private static final Logger logger = Logger.getLogger(Tools.class);

    public static void clearRegistry() {
        removeFolder(LanvivanRegistry.STORAGE_PATH);
    }

    public static void clearUserFolder() {
        removeFolder(LanvivanRegistry.USER_STORAGE_PATH);
    }

    /**
     * Work runs on a new thread, so the method returns before anything is deleted and callers
     * cannot wait for it; a plain file is deleted directly.
     */
    private static void removeFolder(final String folderPath) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                File file = new File(folderPath);

                if (file.exists()) {

                    if (!file.isDirectory()) {
                        file.delete();
                    } else {
                        // Renaming the directory to a ".old" sibling before clearing it frees the
                        // original path at once. If the rename fails, the folder is cleared and
                        // deleted under its original name instead.
                        File renamedFile = new File(folderPath + ".old");
                        boolean renamed = file.renameTo(renamedFile);
                        if (renamed) {
                            file = renamedFile;
                        }
                        Tools.clearFolder(file);
                        file.delete();
                    }

                }
            }
        });
        t.start();

    }

    /**
     * Deletes depth-first, emptying each subdirectory before deleting it, because File.delete does
     * not remove a non-empty directory. The folder passed in is emptied but not itself deleted. A
     * null folder, or a listing that returns null, does nothing.
     */
    public static void clearFolder(File folder) {
        if (folder != null) {
            File[] listFiles = folder.listFiles();

            if (listFiles != null) {
                for (int i = 0; i < listFiles.length; i++) {
                    File file = listFiles[i];
                    if (file.isDirectory()) {
                        clearFolder(file);
                    }
                    logger.debug("delete file: " + file);
                    file.delete();
                }
            }
        }

    }

    /**
     * Callback for enumChapters, called once for each non-null chapter in the tree.
     */
    public static interface ChapterHandler {

        void onChapter(Chapter chapter);
    }

    /**
     * Enumerates all chapters
     * @param document
     *            document to enumerate it's chapters
     * @param handler
     *            callback that receives each chapter
     */
    public static void enumChapters(Document document, ChapterHandler handler) throws ReportableException {
        assert document != null;
        if (document != null) {
            assert handler != null;
            if (handler != null) {
                Collection<Chapter> chapters = document.getChapters();
                if (chapters != null && !chapters.isEmpty()) {
                    // An explicit stack replaces recursion. Pop takes the last pushed chapter, so
                    // siblings come out in reverse order and a parent is handled before its
                    // children. Example: top-level [A, B] where A has children [A1, A2] is visited
                    // as B, A, A2, A1.
                    Stack<Chapter> restChapters = new Stack<Chapter>();
                    restChapters.addAll(chapters);
                    while (!restChapters.isEmpty()) {
                        Chapter chapter = restChapters.pop();
                        assert chapter != null;
                        if (chapter != null) {
                            if (chapter.children != null) {
                                // Children are pushed before the handler runs, so a handler that
                                // changes chapter.children does not affect this visit.
                                restChapters.addAll(chapter.children);
                            }
                            handler.onChapter(chapter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets number of item by item id
     * @param doc
     *            The document
     * @param itemUuid
     *            item UUID
     * @return number of item or -1
     */
    public static int getItemNo(Document doc, String itemUuid) throws ReportableException {
        // A linear scan that returns the index of the first ItemInfo whose uuid equals itemUuid.
        // It returns -1 when itemUuid, doc or the info array is null, or when nothing matches.
        int res = -1;
        if (itemUuid != null) {
            if (doc != null) {
                ItemInfo[] infos = doc.getItemInfos();
                if (infos != null) {
                    for (int i = 0; i < infos.length; i++) {
                        ItemInfo itemInfo = infos[i];
                        if (itemUuid.equals(itemInfo.uuid)) {
                            return i;
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Calculates total size of items from number k to number k+n-1
     * @param itemInfos
     *            the array of ItemInfos
     * @param fromItem
     *            k
     * @param itemCount
     *            n
     * @return total size of items: SUMMA(itemInfos [ fromItem + i ].size), i=0..itemCount-1
     */
    public static int getItemsBytes(ItemInfo[] itemInfos, int fromItem, int itemCount) {
        // No bounds checks: fromItem + itemCount must not exceed the array length, or an
        // ArrayIndexOutOfBoundsException is thrown. An itemCount of zero or less gives 0. Example:
        // sizes [10, 20, 30], fromItem 1, itemCount 2 gives 20 + 30 = 50.
        int result = 0;
        for (int i = 0; i < itemCount; i++) {
            result += itemInfos[fromItem + i].size;
        }
        return result;
    }

    /**
     * Builds document Uri fragment part
     */
    public static String buildFragment(Document doc, String itemUuid, float itemProgress) {
        // Example: "d=<doc uuid>&i=<item uuid>:0.25". Float string concatenation always uses '.',
        // which extractItemProgress also accepts.
        return "d=" + doc.uuid + "&i=" + itemUuid + ":" + itemProgress;
    }

    /**
     * Extracts item ID from document Uri fragment part
     */
    public static String extractItemId(String fragment) {
        // Returns the text of the "i" value before its first ':', or the whole value if it has no
        // ':'. Example: "d=x&i=abc:0.5" gives "abc". A null fragment or a missing "i" key gives an
        // empty string, never null.
        String itemValue;
        if (fragment != null) {
            HashMap<String, String> pairs = extractUriParams(fragment);
            if (pairs != null) {
                itemValue = pairs.get("i");
                if (itemValue != null) {
                    int pos = itemValue.indexOf(":");
                    if (pos >= 0) {
                        itemValue = itemValue.substring(0, pos);
                    }
                } else {
                    itemValue = "";
                }
            } else {
                itemValue = "";
            }
        } else {
            itemValue = "";
        }
        return itemValue;
    }

    /**
     * Extracts item position from document Uri fragment part
     */
    public static float extractItemProgress(String fragment) {
        // Returns 0 when the fragment or the "i" value is null, when the value has no ':', or when
        // the part after it does not parse.
        assert fragment != null;
        if (fragment != null) {
            String itemValue = extractUriParams(fragment).get("i");
            assert itemValue != null;
            if (itemValue != null) {
                int separatorIdx = itemValue.indexOf(":");
                if (separatorIdx >= 0) {
                    // Commas become dots so that a locale-formatted progress such as "0,75" parses
                    // as 0.75.
                    String progressValue = itemValue.substring(separatorIdx + 1).replaceAll(",", ".");
                    try {
                        return Float.valueOf(progressValue);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Splits on '&', then splits each part at its first '='. So a value may itself contain '=',
     * parts without '=' are dropped, and a later duplicate key overwrites an earlier one. The
     * input is used as is; no percent-decoding is done. The map is never null.
     */
    private static HashMap<String, String> extractUriParams(String decodedParams) {
        HashMap<String, String> pairs = new HashMap<String, String>();
        assert decodedParams != null;
        if (decodedParams != null) {
            String[] parts = decodedParams.split("&");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] != null) {
                    int indexOf = parts[i].indexOf("=");
                    if (indexOf >= 0) {
                        String key = parts[i].substring(0, indexOf);
                        String value = parts[i].substring(indexOf + 1);
                        pairs.put(key, value);
                    }
                }
            }
        }
        return pairs;
    }

    /**
     * Decodes the stream and stretches it to exactly widthToFit by heightToFit, so the aspect
     * ratio can change. Any exception is logged and gives null. The stream is not closed.
     */
    public static Bitmap getBitmap(InputStream is, int widthToFit, int heightToFit) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(is);
            if (bitmap == null) {
                bitmap = null;
            } else if (bitmap.getWidth() != widthToFit || bitmap.getHeight() != heightToFit) {
                Bitmap scaled = scaleBitmapToFit(bitmap, widthToFit, heightToFit);
                // createBitmap may return the source itself when no change is needed. The original
                // is recycled only when a distinct scaled copy exists.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
        } catch (Exception e) {
            logger.error("fetchBitmap() problem is occured: ", e);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Keeps the aspect ratio by deriving the width from the height ratio. Example: 400x600 to
     * height 300 gives ratio 2, width 200, and both scales 0.5. The source bitmap is not recycled.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int newHeight) {
        float ratio = (float) bitmap.getHeight() / (float) newHeight;
        int newWidth = Math.round(bitmap.getWidth() / ratio);
        float xScale = (float) newWidth / bitmap.getWidth();
        float yScale = (float) newHeight / bitmap.getHeight();
        return scaleBitmap(bitmap, xScale, yScale);
    }

    private static Bitmap scaleBitmapToFit(Bitmap srcBitmap, int newWidth, int newHeight) {
        return scaleBitmap(srcBitmap, (float) newWidth / srcBitmap.getWidth(), (float) newHeight / srcBitmap.getHeight());
    }

    /**
     * Scales the whole source through a Matrix, and the final true enables bilinear filtering for
     * smoother results.
     */
    static Bitmap scaleBitmap(Bitmap srcImage, float xScale, float yScale) {
        Matrix matrix = new Matrix();
        matrix.postScale(xScale, yScale);
        return Bitmap.createBitmap(srcImage, 0, 0, srcImage.getWidth(), srcImage.getHeight(), matrix, true);
    }

    public static Bitmap scaleCoverToRect(Bitmap bitmap, int width, int height) {
        Bitmap result;
        if (bitmap == null) {
            // A null cover becomes a blank ARGB_4444 placeholder at the full width with a 2:3
            // aspect, unlike the scaled branches below.
            result = Bitmap.createBitmap(width, (int) (width * 1.5), Bitmap.Config.ARGB_4444);
        } else {
            int newWidth;
            int newHeight;
            // Portrait areas size the cover to a third of the width and landscape or square areas
            // to half the height, keeping the cover's aspect ratio. Example: width 720 and height
            // 1280 give newWidth 240, so a 480x720 cover (ratio 2) becomes 240x360.
            if (height > width) {
                newWidth = width / 3;
                float ratio = (float) bitmap.getWidth() / (float) newWidth;
                newHeight = Math.round(bitmap.getHeight() / ratio);
            } else {
                newHeight = height / 2;
                float ratio = (float) bitmap.getHeight() / (float) newHeight;
                newWidth = Math.round(bitmap.getWidth() / ratio);
            }
            float xScale = (float) newWidth / bitmap.getWidth();
            float yScale = (float) newHeight / bitmap.getHeight();
            result = scaleBitmap(bitmap, xScale, yScale);
        }
        return result;
    }

    /**
     * Pretty-prints JSONObject or JSONArray with an indent of 4. A JSONException, or any other
     * type including null, falls back to String.valueOf, so null gives "null".
     */
    public static String toStringJSON(Object jsonOrJsonArr) {
        if (jsonOrJsonArr instanceof JSONObject) {
            try {
                return ((JSONObject) jsonOrJsonArr).toString(4);
            } catch (JSONException e) {
            }
        } else if (jsonOrJsonArr instanceof JSONArray) {
            try {
                return ((JSONArray) jsonOrJsonArr).toString(4);
            } catch (JSONException e) {
            }
        }
        return String.valueOf(jsonOrJsonArr);
    }

    public static byte[] extractData(InputStream is) {
        // Reads in chunks of 2048 bytes.
        return extractData(is, 2048);
    }

    /**
     * An IOException ends reading and returns null, so a truncated read is not taken for the whole
     * data. The stream is not closed.
     */
    public static byte[] extractData(InputStream is, int bufferLength) {
        // Reads until read returns -1; bufferLength only sets the chunk size, not a limit on the
        // total.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[bufferLength];
        int nRead;
        try {
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
        } catch (IOException e) {
            return null;
        }
        return buffer.toByteArray();
    }

    public static void dropToFile(byte[] data, String proposedName, String extension) {
        // proposedName is joined under STORAGE_PATH, so a name containing separators creates
        // matching subfolders through mkdirs.
        String basePath = LanvivanRegistry.STORAGE_PATH + File.separator + proposedName;
        File resultFile = new File(basePath + "." + extension);
        File parentFolder = resultFile.getParentFile();
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }
        // On a clash it tries "name-1" up to "name-999" and stops at the first free one. If every
        // candidate exists, the loop ends on "name-999" and that file is overwritten.
        if (resultFile.exists()) {
            for (int i = 1; i < 1000; i++) {
                resultFile = new File(basePath + "-" + i + "." + extension);
                if (!resultFile.exists()) {
                    break;
                }
            }
        }
        try {
            FileOutputStream fos = new FileOutputStream(resultFile);
            try {
                fos.write(data, 0, data.length);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            logger.error("dropToFile() problem: ", e);
        }
    }

    public static String md5(String text) {
        String hash;
        try {
            final MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text can hash differently
            // under different default charsets.
            md.update(text.getBytes());
            // Produces 32 uppercase hex characters for the 16-byte digest; null is returned only
            // if MD5 is unavailable.
            hash = bufferToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            logger.error("md5() problem: ", e);
            hash = null;
        }
        return hash;
    }

    private static final char[] kHexChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static String bufferToHex(byte[] buffer) {
        return bufferToHex(buffer, 0, buffer.length);
    }

    private static String bufferToHex(byte[] buffer, int startOffset, int length) {
        final StringBuilder hexString = new StringBuilder(2 * length);
        final int endOffset = startOffset + length;
        for (int i = startOffset; i < endOffset; i++) {
            appendHexPair(buffer[i], hexString);
        }
        return hexString.toString();
    }

    private static void appendHexPair(byte b, StringBuilder hexString) {
        // Masking with 0xF0 and 0x0F keeps table indices in 0..15 even for negative bytes, which
        // are sign-extended to int. Example: byte -1 (0xFF) yields "FF".
        final char highNibble = kHexChars[(b & 0xF0) >> 4];
        final char lowNibble = kHexChars[b & 0x0F];
        hexString.append(highNibble);
        hexString.append(lowNibble);
    }

    private static int SIZE_GB = 1024 * 1024 * 1024;
    private static int SIZE_MB = 1024 * 1024;
    private static int SIZE_KB = 1024;

    /**
     * Uses strict greater-than comparisons, so exactly 1024 bytes is shown through book_size_b.
     * Example: 1536 bytes is passed to book_size_kb as 1.5f.
     */
    public static String getSizeString(Context context, long size) {
        Resources res = context.getResources();
        return size > SIZE_GB ? res.getString(R.string.book_size_gb, (float) size / SIZE_GB) : size > SIZE_MB ? res.getString(R.string.book_size_mb, (float) size / SIZE_MB) : size > SIZE_KB ? res.getString(R.string.book_size_kb, (float) size / SIZE_KB) : res.getString(R.string.book_size_b, size);
    }

    /**
     * Launches "Add to library" asynchronous task
     * @param document
     *            The document to be added
     */
    public static void launchAddToLibraryTask(final Document document, final LanvivanActivity activity, final Runnable onFinish) {
        assert document != null;
        if (document != null) {
            // The DownloadDeniedException is kept in the dde field rather than propagated, so
            // onFinish can show it as an alert. A null document launches nothing, and onFinish is
            // then never run.
            new Task("AddToLibraryTask") {

                DownloadDeniedException dde = null;

                @Override
                public boolean perform(Progressor progressor) {
                    boolean addUserDocument;
                    try {
                        addUserDocument = LanvivanApp.getDefault().addUserDocument(document);
                    } catch (DownloadDeniedException e) {
                        dde = e;
                        addUserDocument = false;
                    }
                    return addUserDocument;
                }

                @Override
                protected void onFinish(boolean succeed) {
                    // The toast appears on both success and failure. The alert appears only when
                    // the add failed because of a denial. The onFinish runnable runs even when
                    // activity is null.
                    if (activity != null) {
                        activity.displayToast(succeed ? R.string.book_added : R.string.book_adding_failed);
                        if (!succeed && dde != null) {
                            activity.displayAlert(dde);
                        }
                    }
                    if (onFinish != null) {
                        onFinish.run();
                    }
                }
            }.launch();
        }
    }
}
