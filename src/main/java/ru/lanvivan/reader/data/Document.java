/*
 * Represents one book in the user's library and manages its folder on disk: the saved document
 * JSON, the item-info and chapter lists, and downloaded images. Access rights come from the
 * BookDocument rights map, and reading state comes from the LibraryCard. State changes are pushed
 * to the application through onLibraryCardChanged. Item infos and chapters are read from JSON
 * files in the storage folder and kept in soft-reference caches; when they are not on disk, one
 * server request fetches both, writes both files and refreshes the card and book document. load()
 * rebuilds an instance from its saved JSON and then restores the folder, uuid and demo flag, which
 * writeTo() does not store.
 */
package ru.lanvivan.reader.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.json.BMJsonWriter;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.general.Tools;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;

/**
 * Transient fields (the two caches and user) are left out of Java serialization; the caches are
 * rebuilt from disk on the next access.
 */
public class Document implements Serializable {

    private static final String TAG = "Document";

    private static final Logger logger = Logger.getLogger(Document.class);

    /**
     * Demo books live under the registry storage path in DEMO_FOLDER/uuid instead of storageDir;
     * the file names below are fixed inside each document folder.
     */
    private static final String DEMO_FOLDER = "demo";
    private static final String DOCUMENT_EXTENSION = ".document";
    private static final String ITEMINFOS_FILE_NAME = "iteminfos.json";
    private static final String CHAPTERS_FILE_NAME = "chapters.json";

    /**
     * Identifies the book both on the server, where it is substituted into the fetch URL, and on
     * disk, where it names the demo folder; load() overwrites any uuid stored in the JSON with the
     * value it is given.
     */
    public String uuid;

    /**
     * Per-user library entry holding the reading state, the public flag, the timestamps used by
     * the comparators and one of the cover URLs; it may be null, in which case the state queries
     * return false and the mutators do nothing.
     */
    private LibraryCard libraryCard;

    /**
     * Server-side book metadata, including the rights map consulted by hasRight() and the
     * language; a fetch replaces it only when the response carries a "document" entry.
     */
    private BookDocument bookDoc;

    /**
     * Switches the storage folder to the demo location; it is not written by writeTo(), so load()
     * takes it from its argument.
     */
    private boolean isDemoBook = false;

    /**
     * Set by the constructor or the setter; load() always resets it to false.
     */
    private boolean isSearchedBook = false;

    // folder where document should be

    private String storageDir;

    /**
     * Neither saved by writeTo() nor serialized; it is assigned from outside.
     */
    public transient User user;

    public boolean isDemoBook() {
        return isDemoBook;
    }

    public boolean isSearchedBook() {
        return isSearchedBook;
    }

    /**
     * Looks the right up in bookDoc.rights, where the value is an expiry in Unix seconds and 0
     * means no expiry. An absent right or a missing bookDoc gives false. Example: expires = 1000
     * is granted while the current time is 999, but not at 1000, because the comparison is
     * strictly greater.
     */
    private boolean hasRight(String right) {
        boolean hasRight = false;
        BookDocument bookDocument = getBookDoc();
        if (bookDocument != null) {
            Long expires = bookDocument.rights.get(right);
            if (null != expires) {
                if (0L == expires ) {
                    hasRight = true;
                } else {
                    long time = System.currentTimeMillis() / 1000;
                    if (expires > time) {
                        hasRight = true;
                    }
                }
            }
        }

        return hasRight;
    }

    /**
     * A book counts as expired when it is marked unavailable, or when neither full reading nor
     * preview is currently granted; one whose only preview right has lapsed is therefore expired.
     */
    public boolean isExpired() {
        return hasRight("unavailable") || (!hasRight("full_reading") && !hasRight("has_preview"));
    }

    public boolean hasPreview() {
        return hasRight("has_preview");
    }

    /**
     * Downloading needs a live full_reading right and no live unavailable right; a preview right
     * alone is not enough.
     */
    public boolean isDownloadable() {
        return !hasRight("unavailable") && hasRight("full_reading");
    }
    
    public boolean isFullReading() {
        return hasRight("full_reading");
    }

    public boolean isFree() {
        return hasRight("free");
    }

    public boolean isUnavailable() {
        return hasRight("unavailable");
    }

    public void setSearchedBook(boolean searchedBook) {
        isSearchedBook = searchedBook;
    }

    public BookDocument getBookDoc() {
        return bookDoc;
    }

    public void setBookDoc(BookDocument bookDoc) {
        this.bookDoc = bookDoc;
    }

    public LibraryCard getLibraryCard() {
        return libraryCard;
    }

    public void setLibraryCard(LibraryCard libraryCard) {
        this.libraryCard = libraryCard;
    }

    /**
     * Returns the empty string instead of failing when bookDoc has not been loaded or fetched yet.
     */
    public String getLang() {
        assert(bookDoc != null);

        return bookDoc != null ? bookDoc.lang : "";
    }
    
    // cache list of chapters
    private transient SoftReference<Collection<Chapter>> refChapters = null;

    /**
     * Soft-reference caches for the chapter list and the item infos, so the VM can drop them under
     * memory pressure; when get() returns null they are rebuilt from the JSON files.
     */
    private transient SoftReference<ItemInfo[]> refItemInfos = null;
    
    // constructor
    private Document() {

    }

    /**
     * Public constructor for a new document; the folder is not created here but on the first call
     * that goes through getStorageFolder().
     */
    public Document(String storageDir, String uuid, boolean isDemoBook, boolean isSearchedBook) {
        this();
        this.storageDir = storageDir;
        this.uuid = uuid;
        this.isDemoBook = isDemoBook;
        this.isSearchedBook = isSearchedBook;
    }

    /**
     * Orders the most recently accessed document first: with lhs.accessed_at 100 and
     * rhs.accessed_at 200 the result is 100, so rhs sorts ahead. Documents without a library card
     * sort after those with one, and two card-less documents compare equal.
     */
    public static final Comparator<Document> LAST_READ_COMPARATOR = new Comparator<Document>() {
        @Override
        public int compare(Document lhs, Document rhs) {
            return (lhs.libraryCard == null) ? (rhs.libraryCard == null ? 0 : 1) : (rhs.libraryCard == null ? -1
                    : (rhs.libraryCard.accessed_at - lhs.libraryCard.accessed_at));
        }
    };
    
    /**
     * Same rule as LAST_READ_COMPARATOR but applied to created_at, so the newest addition comes
     * first.
     */
    public static final Comparator<Document> LAST_ADDED_COMPARATOR = new Comparator<Document>() {
        @Override
        public int compare(Document lhs, Document rhs) {
            return (lhs.libraryCard == null) ? (rhs.libraryCard == null ? 0 : 1) : (rhs.libraryCard == null ? -1
                    : (rhs.libraryCard.created_at - lhs.libraryCard.created_at));
        }
    };

    /**
     * Access time decides first; only when both cards exist and their access times are equal does
     * the newer created_at win. Two card-less documents still compare as 0.
     */
    public static final Comparator<Document> LAST_READ_OR_ADDED_COMPARATOR = new Comparator<Document>() {
        @Override
        public int compare(Document lhs, Document rhs) {

            int res = (lhs.libraryCard == null) ? (rhs.libraryCard == null ? 0 : 1) : (rhs.libraryCard == null ? -1
                    : (rhs.libraryCard.accessed_at - lhs.libraryCard.accessed_at));

            if (res == 0 && lhs.libraryCard != null && rhs.libraryCard != null) {
                res = rhs.libraryCard.created_at - lhs.libraryCard.created_at;
            }

            return res;
        }
    };

    /**
     * Writes {"iteminfos":[...]} to iteminfos.json and replaces any existing file, which is only
     * logged. Write failures are logged and swallowed, so the cache that setItemInfos fills
     * afterwards can hold data that never reached disk.
     */
    private void saveItemInfos(ItemInfo[] itemInfos) {
        String documentPath = getStorageFolder() + File.separator + ITEMINFOS_FILE_NAME;

        File file = new File(documentPath);
        if (file.exists()) {
            logger.debug("Iteminfos already saved!");
        }

        BMJsonWriter out;
        try {
            out = new BMJsonWriter(file);
            out.writeStartObject();

            out.writeArrayFieldStart("iteminfos");

            for (ItemInfo itemInfo : itemInfos) {
                itemInfo.writeTo(out);
            }

            out.writeEndArray();

            out.writeEndObject();
            out.close();
        } catch (Exception e) {
            logger.error("saveItemInfos() problem with storing document: " + uuid, e);
        }
    }

    /**
     * Static, so the result depends only on the folder path. Returns null when the file is
     * missing, when the top-level value is not an object, or on any read error. An object without
     * an "iteminfos" array yields an empty array.
     */
    private static ItemInfo[] loadItemInfos(final String storageFolder) {
        ItemInfo[] itemInfos = null;

        if (storageFolder == null) {
            logger.debug("loadItemInfos(): getStorageFolder() is null");
            return itemInfos;
        }

        final String documentPath = storageFolder + File.separator + ITEMINFOS_FILE_NAME;
        File file = new File(documentPath);
        if (!file.exists()) {
            return null;
        }

        BMJsonReader json = null;
        Collection<ItemInfo> readItemInfos = null;
        try {
            readItemInfos = new ArrayList<>();
            json = new BMJsonReader(file);
            if (json.nextOnObjectStart()) {
                while (!json.nextOnObjectEnd()) {
                    final String name = json.getCurrentName();
                    // Moves from the field name onto its value, which is what onArrayStart() and
                    // skipChildren() inspect; skipping a whole unknown value keeps nested content
                    // from derailing the loop.
                    json.nextToken();
                    if ("iteminfos".equals(name)) {
                        if (json.onArrayStart()) {
                            readItemInfos.addAll(ItemInfo.readArrayFrom(json));
                        } else {
                            json.skipChildren();
                        }
                    } else {
                        Log.d(TAG, "loadItemInfos(): Unknown tag: " + name);
                        json.skipChildren();
                    }
                }
                itemInfos = readItemInfos.toArray(new ItemInfo[0]);
            }
        } catch (Exception e) {
            logger.error("loadItemInfos() failed to load", e);
            e.printStackTrace();
        } finally {
            if (json != null) json.close();
        }
        return itemInfos;
    }

    /**
     * Reads from the cache first and from disk second, and never from the network. A null load
     * result is also wrapped in a soft reference, so the next call finds null again and retries
     * the disk read.
     */
    public ItemInfo[] getItemInfosLocally() {
        ItemInfo[] itemInfos = null;
        if (refItemInfos != null) {
            itemInfos = refItemInfos.get();
        }
        if (itemInfos == null) {
            itemInfos = loadItemInfos(getStorageFolder());
            refItemInfos = new SoftReference<ItemInfo[]>(itemInfos);
        }
        return itemInfos;
    }

    /**
     * Linear search that returns the item's position in the item-info array, which serves as its
     * item number; gives -1 for a null uuid, when there are no item infos, or when nothing
     * matches.
     */
    public int getItemNoByUuid(String itemUuid) {
        int itemNo = -1;

        if (itemUuid == null) {
            return itemNo;
        }

        ItemInfo itemInfos[] = getItemInfosLocally();
        if (itemInfos != null) {
            for (int i = 0; i < itemInfos.length; i++) {
                if (itemUuid.equals(itemInfos[i].uuid)) {
                    itemNo = i;
                    break;
                }
            }
        }
        return itemNo;
    }

    /**
     * return null if file doesn't exist or was not able to retrieve from
     * server
     *
     * @return item infos stored locally or fetched from the server
     * @throws ReportableException if the server request fails
     */
    public ItemInfo[] getItemInfos() throws ReportableException {
        // Falls back to the server only when nothing is on disk; fetchChaptersAndItemInfos() also
        // stores both files and fills both caches, so later calls stay local.
        ItemInfo[] itemInfos = getItemInfosLocally();
        if (itemInfos == null) {
            itemInfos = fetchChaptersAndItemInfos();
        }
        return itemInfos;
    }

    /**
     * Saves to disk first and then updates the cache, so getItemInfosLocally() returns the new
     * array without re-reading the file.
     */
    private void setItemInfos(ItemInfo[] itemInfos) {
        saveItemInfos(itemInfos);
        refItemInfos = new SoftReference<ItemInfo[]>(itemInfos);
    }

    /**
     * Same layout as saveItemInfos, with a "chapters" array in chapters.json, plus a log of the
     * time spent in milliseconds.
     */
    private void saveChapters(Collection<Chapter> chapters) {
        long time = System.currentTimeMillis();

        String documentPath = getStorageFolder() + File.separator + CHAPTERS_FILE_NAME;

        File file = new File(documentPath);
        if (file.exists()) {
            logger.debug("Chapters already saved!");
        }

        BMJsonWriter out;
        try {
            out = new BMJsonWriter(file);
            out.writeStartObject();

            out.writeArrayFieldStart("chapters");
            for (Chapter chapter : chapters) {
                chapter.writeTo(out);
            }
            out.writeEndArray();

            out.writeEndObject();
            out.close();
        } catch (Exception e) {
            logger.error("saveChapters() problem with storing document: " + uuid, e);
        }

        logger.debug("time spent for storing chapters=" + (System.currentTimeMillis() - time));
    }

    /**
     * A non-object top level or a read error sets the result to null, so a partly filled list is
     * never returned; an object without a "chapters" array gives an empty list.
     */
    private static Collection<Chapter> loadChapters(final String storageFolder) {
        Collection<Chapter> chapters = null;

        if (storageFolder == null) {
            logger.debug("loadChapters(): getStorageFolder() is null");
            return chapters;
        }

        final String documentPath = storageFolder + File.separator + CHAPTERS_FILE_NAME;
        File file = new File(documentPath);
        if (!file.exists()) {
            logger.debug("loadChapters() file does not exist");
            return null;
        }

        BMJsonReader json = null;
        try {
            chapters = new ArrayList<>();
            json = new BMJsonReader(file);
            if (json.nextOnObjectStart()) {
                while (!json.nextOnObjectEnd()) {
                    final String name = json.getCurrentName();
                    json.nextToken();
                    if ("chapters".equals(name)) {
                        if (json.onArrayStart()) {
                            chapters.addAll(Chapter.readArrayFrom(json));
                        } else {
                            json.skipChildren();
                        }
                    } else {
                        Log.d(TAG, "loadChapters(): Unknown tag: " + name);
                        json.skipChildren();
                    }
                }
            } else {
                chapters = null;
            }
        } catch (Exception e) {
            logger.error("loadChapters() failed to load", e);
            e.printStackTrace();
            chapters = null;
        } finally {
            if (json != null) json.close();
        }
        return chapters;
    }

    /**
     * Same cache-then-disk lookup as getItemInfosLocally, and it also caches a null result.
     */
    public Collection<Chapter> getChaptersLocally() {
        Collection<Chapter> chapters = null;
        if (refChapters != null) {
            chapters = refChapters.get();
        }
        if (chapters == null) {
            chapters = loadChapters(getStorageFolder());
            refChapters = new SoftReference<Collection<Chapter>>(chapters);
        }
        return chapters;
    }

    /**
     * After a fetch the chapters are read back through getChaptersLocally(), which normally hits
     * the soft reference that setChapters() has just filled. It can still return null when the
     * response had an "error" entry or was not an object, because nothing is saved in those cases.
     */
    public Collection<Chapter> getChapters() throws ReportableException {
        Collection<Chapter> chapters = getChaptersLocally();
        if (chapters == null) {
            fetchChaptersAndItemInfos();
            chapters = getChaptersLocally();
        }
        return chapters;
    }

    private void setChapters(Collection<Chapter> chapters) {
        saveChapters(chapters);
        refChapters = new SoftReference<Collection<Chapter>>(chapters);
    }
    
    /**
     * Resolves the document folder and makes sure it exists as a directory: a plain file at that
     * path is deleted, then missing directories are created. Demo books ignore storageDir. Every
     * file helper calls this, so each save, each item-info or chapter load and each image path
     * lookup has this side effect.
     */
    private String getStorageFolder() {
        String storageFolder = storageDir;
        if (isDemoBook()) {
            storageFolder = LanvivanRegistry.STORAGE_PATH + File.separator + DEMO_FOLDER + File.separator + uuid;
        }

        File folder = new File(storageFolder);
        if (folder.exists() && !folder.isDirectory()) {
            folder.delete();
        }

        if (!folder.exists()) {
            folder.mkdirs();
        }
        return storageFolder;
    }

    /**
     * Writes only uuid, bookDoc and libraryCard. The folder and the demo and searched flags are
     * left for load() to supply, and chapters and item infos live in their own files.
     */
    public void writeTo(BMJsonWriter json) throws IOException {
        json.writeStartObject();

        json.writeStringField("uuid", uuid);

        if (bookDoc != null) {
            json.writeFieldName("bookDoc");
            bookDoc.writeTo(json);
        }

        if (libraryCard != null) {
            json.writeFieldName("libraryCard");
            libraryCard.writeTo(json);
        }

        json.writeEndObject();
    }

    /**
     * Expects the reader to be positioned on the object start, which load() arranges by calling
     * nextToken() first; otherwise it returns null. The instance comes from the private
     * constructor, so storageDir and the flags stay unset until the caller fills them.
     */
    public static Document readFrom(BMJsonReader json) throws IOException {
        Document document = null;
        if (json.onObjectStart()) {
            Log.i("LOG Document", "readFrom() " + json.getText());
            document = new Document();

            Collection<ItemInfo> itemInfos = new ArrayList<ItemInfo>();

            // Each pass reads a field name, advances to its value and consumes that value
            // completely before the next name is read.
            while (!json.nextOnObjectEnd()) {
                final String name = json.getCurrentName();
                json.nextToken();
                if ("uuid".equals(name)) {
                    document.uuid = json.getText();
                } else if ("bookDoc".equals(name)) {
                    document.bookDoc = BookDocument.readFrom(json);
                } else if ("libraryCard".equals(name)) {
                    document.libraryCard = LibraryCard.readFrom(json);
                } else if ("chapters".equals(name)) {
                    json.nextToken();
                    document.setChapters(Chapter.readArrayFrom(json));
                } else if ("items".equals(name)) {
                    if (json.onArrayStart()) {
                        while (!json.nextOnArrayEnd()) {
                            itemInfos.add(ItemInfo.readFrom(json));
                        }
                    } else {
                        json.skipChildren();
                    }
                } else {
                    Log.d(TAG, "readFromJson(): Unknown tag: " + name);
                    json.skipChildren();
                }
            }
        }
        return document;
    }

   
    /**
     * Serialises this document through writeTo() into document.document in the storage folder.
     * Errors are logged rather than thrown, and the elapsed time is logged afterwards.
     */
    public void save() {
        Log.d("Reader Document ", "save() ");

        long time = System.currentTimeMillis();

        // A new file is written beside the old one and renamed over it, so that a reader never
        // sees it half-written. An existing file is only logged.
        String documentPath = getStorageFolder() + File.separator + "document" + DOCUMENT_EXTENSION;

        File file = new File(documentPath);
        if (file.exists()) {
            logger.debug("Document already saved!");
        }

        BMJsonWriter out;
        try {
            File written = new File(documentPath + ".new");
            out = new BMJsonWriter(written);

            writeTo(out);

            out.close();
            written.renameTo(file);

        } catch (Exception e) {
            logger.error("storeDocumet() problem with storing document: " + uuid, e);
        }

        logger.debug("time spent for storing documents=" + (System.currentTimeMillis() - time));
    }

    /**
     * getStorageFolder() creates the folder if it is missing, and then Tools.clearFolder is
     * applied to it.
     */
    public void remove() {
        String folderPath = getStorageFolder();

        logger.debug("clear folder+" + folderPath);
        Tools.clearFolder(new File(folderPath));
    }

    // load from json
    static Document load(String folderPath, String uuid, boolean isDemoBook) {
        // Package-private loader that reads the document.document file written by save() from the
        // given folder. Returns null when the file is missing, when the JSON does not start with
        // an object, or when reading throws.
        String documentPath = folderPath + File.separator + "document" + DOCUMENT_EXTENSION;

        Log.w("LOG Document", "load() path " + documentPath);

        long time = System.currentTimeMillis();

        File file = new File(documentPath);
        if (!file.exists()) {
            logger.debug("getDocument() file does not exist");
            return null;
        }

        Document document = null;

        BMJsonReader json = null;
        try {
            json = new BMJsonReader(file);

            // Advances onto the first token so that readFrom() finds the object start.
            json.nextToken();
            document = Document.readFrom(json);

            json.close();

            if (document == null) {
                logger.debug("getDocument() Document.readFromJson() failed");
            } else {
                // These values are not in the file, so they come from the arguments; the uuid
                // argument overrides any stored uuid, and the searched flag is always cleared.
                document.storageDir = folderPath;
                document.uuid = uuid;
                document.isDemoBook = isDemoBook;
                document.isSearchedBook = false;

                long size = 0;
                if (document.bookDoc != null) {
                    size = document.bookDoc.size;
                }

                logger.debug("getDocument() complete. path: " + documentPath + ", finished in: "
                        + (System.currentTimeMillis() - time) + " ms, Size: " + size);

            }
        } catch (Exception e) {
            logger.error("getDocument() failed to restore document: " + uuid, e);
            e.printStackTrace();
            document = null;
        }

        return document;
    }

    /**
     * Fetches the item infos, chapters, book document and library card in one GET to "/a/3/d/:id"
     * with the uuid in place of :id. A transport error becomes a ReportableException, and an
     * "error" key in the body returns null with nothing saved. On success both lists are written
     * to disk and cached, even when empty, while the card and book document are replaced only if
     * present. Returns null when uuid is null or the body is not an object.
     */
    private ItemInfo[] fetchChaptersAndItemInfos() throws ReportableException {

        Log.v("Reader Document ", "fetchChaptersAndItemInfos");
        
        assert (uuid != null);

        if (uuid == null) {
            return null;
        }

        final String url = "/a/3/d/:id".replaceFirst(":id", uuid);
        Session.RequestResponse res = new Session().requestGetData(url, null);
        if (res.error != null) {
            throw new ReportableException(R.string.fetch_item_error, res.error.message);
        }

        ItemInfo[] itemInfos = null;

        try {

            BMJsonReader json = res.getJsonReader();
            if (json.nextOnObjectStart()) {
                ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
                ArrayList<Chapter> chapters = new ArrayList<Chapter>();
                BookDocument doc = null;
                LibraryCard lc = null;
                while (!json.nextOnObjectEnd()) {
                    final String name = json.getCurrentName();
                    json.nextToken();
                    if ("error".equals(name)) {
                        RequestError.readFrom(json);
                        return null;
                    } else if ("items".equals(name)) {
                        if (json.onArrayStart()) {
                            while (!json.nextOnArrayEnd()) {
                                // Null results from ItemInfo.readFrom are dropped, so the item
                                // numbers from getItemNoByUuid count only the items that were
                                // kept.
                                ItemInfo item = ItemInfo.readFrom(json);
                                if (item != null) {
                                    items.add(item);
                                }
                            }
                        } else {
                            json.skipChildren();
                        }
                    } else if ("document".equals(name)) {
                        doc = BookDocument.readFrom(json);
                    } else if ("lc".equals(name)) {
                        lc = LibraryCard.readFrom(json);
                    } else if ("chapters".equals(name)) {
                        if (json.onArrayStart()) {
                            chapters.addAll(Chapter.readArrayFrom(json));
                        } else {
                            json.skipChildren();
                        }
                    } else {
                        Log.d("LanvivanApp", "Unknown tag: " + name);
                        json.skipChildren();
                    }

                }
                json.close();

                itemInfos = items.toArray(new ItemInfo[0]);
                setItemInfos(itemInfos);

                setChapters(chapters);

                if (lc != null) {
                    // A card with a different uuid is still adopted; the change is only logged.
                    if (this.libraryCard != null && !this.libraryCard.uuid.equals(lc.uuid)) {
                        Log.d(TAG, "libraryCard uuid changed from " + this.libraryCard.uuid + " to " + lc.uuid);
                    }
                    this.libraryCard = lc;
                }
                if (doc != null) {
                    bookDoc = doc;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return itemInfos;
    }

    /**
     * Builds images/<imageId>.bmp under the document folder. It creates the images folder if
     * needed and first deletes a plain file standing in its place; the image file itself is not
     * created here.
     */
    public String getImagePath(String imageId) {
        String IMAGE_FOLDER = "images";
        String IMAGE_EXTENSION = ".bmp";
        // get book document path
        String folderPath = getStorageFolder() + File.separator + IMAGE_FOLDER;

        File folder = new File(folderPath);
        if (folder.exists() && !folder.isDirectory()) {
            folder.delete();
        }

        if (!folder.exists()) {
            folder.mkdirs();
        }

        return folderPath + File.separator + imageId + IMAGE_EXTENSION;
    }

    /**
     * Decodes the bytes and stores them re-encoded as PNG, for which the quality argument has no
     * effect. The first copy is kept, because an existing file is left untouched, and data that
     * does not decode writes nothing. Synchronized with loadImage, so on the same instance a read
     * never overlaps a write.
     */
    private synchronized void saveImage(String imageId, byte imageData[]) {

        assert (imageData != null);

        if (imageData == null) {
            return;
        }

        String imagePath = getImagePath(imageId);
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            Log.d("Document", "Image file already exists: " + imagePath);
        } else {

            // create image file in folder
            try {
                Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (bm != null) {
                    FileOutputStream outputFileStream = new FileOutputStream(imageFile);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, outputFileStream);
                    bm.recycle();
                    outputFileStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored file's bytes exactly as they are on disk, or null when the file is absent
     * or cannot be opened; errors on close are ignored.
     */
    private synchronized byte[] loadImage(String imageId) {
        String imagePath = getImagePath(imageId);
        File imageFile = new File(imagePath);
        byte data[] = null;

        if (imageFile.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(imageFile);
                data = Tools.extractData(inputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return data;
    }

    /**
     * Looks for a saved "cover" image first. If there is none, or it is empty, it downloads from
     * the library card's cover URL and then from the book document's URL, and saves a successful
     * download for next time. Only a null result from the first download triggers the second; an
     * empty array does not.
     */
    private byte[] getCoverImageBytes() {
        byte[] coverImageData = loadImage("cover");
        if (coverImageData == null || coverImageData.length <= 0) {
            if (libraryCard != null && libraryCard.coverUrl != null && libraryCard.coverUrl.length() > 0) {
                coverImageData = LanvivanApp.fetchImage(new Session(), libraryCard.coverUrl);
            }
            if (coverImageData == null) {
                if (bookDoc != null && bookDoc.coverUrl != null && bookDoc.coverUrl.length() > 0) {
                    coverImageData = LanvivanApp.fetchImage(new Session(), bookDoc.coverUrl);
                }
            }
            if (coverImageData == null) {
                return null;
            }
            saveImage("cover", coverImageData);
        }
        return coverImageData;
    }

    /**
     * Returns null when no bytes are available, when decoding fails, or when decoding runs out of
     * memory; the OutOfMemoryError is caught so that a large cover does not crash the caller.
     */
    public Bitmap createCoverImage() {
        Bitmap coverBitmap = null;
        byte[] coverImageBytes = getCoverImageBytes();
        if (coverImageBytes == null) {
            logger.debug("Failed to get cover image for " + uuid);
        } else {
            try {
                coverBitmap = BitmapFactory.decodeByteArray(coverImageBytes, 0, coverImageBytes.length);
            } catch (java.lang.OutOfMemoryError e) {
            }
        }
        return coverBitmap;
    }

    /**
     * Compares against the exact state strings set by markAsRead and the removal methods below.
     */
    public boolean isReading() {
        assert (libraryCard != null);
        if (libraryCard == null) {
            return false;
        }
        return "reading".equals(libraryCard.state);
    }

    public boolean isFinished() {
        if (libraryCard == null) {
            return false;
        }
        return "finished".equals(libraryCard.state);
    }

    /**
     * Sets "finished" for true and "reading" for false, and notifies the app only when the state
     * actually changes, so repeated calls cause no extra update. Without a library card nothing
     * happens.
     */
    public void markAsRead(boolean read) {
        if (libraryCard != null) {
            final String prevState = libraryCard.state;

            if (read) {
                libraryCard.state = "finished";
            } else {
                libraryCard.state = "reading";
            }

            if (!libraryCard.state.equals(prevState)) {
                LanvivanApp.getDefault().onLibraryCardChanged(this);
            }
        }
    }

    public boolean isPublic() {
        assert (libraryCard != null);
        if (libraryCard == null) {
            return false;
        }
        return libraryCard.is_public;
    }

    /**
     * Flips the value reported by isPublic(), which is false without a card; markPublic then does
     * nothing in that case.
     */
    public void togglePublicStatus() {
        markPublic(!isPublic());
    }

    /**
     * As in markAsRead, the change listener fires only when the flag really changes.
     */
    public void markPublic(boolean is_public) {

        assert (libraryCard != null);

        if (libraryCard != null) {
            final boolean wasPublic = libraryCard.is_public;
            libraryCard.is_public = is_public;

            if (wasPublic != libraryCard.is_public) {
                LanvivanApp.getDefault().onLibraryCardChanged(this);
            }
        }
    }

    public boolean isRemoved() {
        assert (libraryCard != null);
        if (libraryCard == null) {
            return false;
        }
        return "removed".equals(libraryCard.state);
    }

    /**
     * Unlike markAsRead, this notifies the app on every call, even when the state was already
     * "removed".
     */
    public void removeFromLibrary() {

        assert (libraryCard != null);

        if (libraryCard != null) {
            libraryCard.state = "removed";

            LanvivanApp.getDefault().onLibraryCardChanged(this);

        }
    }

    /**
     * Moves the card back to "pending" and always notifies the app, whatever the previous state
     * was.
     */
    public void removeFromReadingBooks() {

        assert (libraryCard != null);

        if (libraryCard != null) {
            libraryCard.state = "pending";

            LanvivanApp.getDefault().onLibraryCardChanged(this);

        }
    }

    @Override
    public String toString() {
        return String.format("UUID = %s", uuid);
    }
}
