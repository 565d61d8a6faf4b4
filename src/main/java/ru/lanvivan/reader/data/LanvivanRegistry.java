/*
 * Keeps a reader's books on external storage under a "lanvivan" root: each document folder holds
 * its metadata file, an items folder with JSON item files and XOR-ciphered texts, and an images
 * folder, while the user folder also holds shelf files. getBookItem is the main entry: it checks
 * access rights, returns a locally stored item when its preview flag still matches those rights,
 * and otherwise downloads it through an ItemGetter kept per item path in a map guarded by the
 * registry's lock. A download runs fetchItem, which stores each image, then storeItem writes the
 * text and JSON, and onItemDownloaded drops the getter so later calls read from disk.
 */
package ru.lanvivan.reader.data;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.json.BMJsonWriter;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.lib.util.SubscriptionRequiredException;
import ru.lanvivan.lib.util.XorCipherInputStream;
import ru.lanvivan.lib.util.XorCipherOutputStream;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.general.Tools;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;

public class LanvivanRegistry {

    public static final String DEMO_FOLDER = "demo";
    public static final String USER_FOLDER = "user";

    private static final String IMAGE_FOLDER = "images";
    private static final String ITEM_FOLDER = "items";
    private static final String ITEM_EXTENSION = ".item";
    private static final String DOCUMENT_EXTENSION = ".document";
    private static final String IMAGE_EXTENSION = ".bmp";
    private static final String ITEM_TEXT_EXTENSION_PLAIN = ".html";
    private static final String ITEM_TEXT_EXTENSION_XOR_CIPHER = ".it1";
    private static final String SHELF_EXTENSION = ".shelf";
    /**
     * Android's media scanner skips any folder holding a file of this name, so stored book images
     * stay out of gallery apps.
     */
    private static final String DONT_SHOW_THIS_FOLDER_IN_GALLERY_FILE_NAME = ".nomedia";

    public static final int PRIORITY_BACKGROUND = 20;
    public static final int PRIORITY_INTERACTIVE = 10;
    
    private static final boolean useEncryption = true;
    /**
     * storeItemText and openItemTextReader both use this key, so texts written under one key can
     * only be read back with the same key.
     */
    private static final String xorKey = "Secure from the honest people";

    public static final String STORAGE_PATH = Environment.getExternalStorageDirectory() + "/lanvivan";
    public static final String USER_STORAGE_PATH = LanvivanRegistry.STORAGE_PATH + File.separator + USER_FOLDER;

    private static final Logger logger = Logger.getLogger(LanvivanRegistry.class);

    /**
     * Root for non-demo data: the demo folder when constructed for demo, otherwise
     * USER_STORAGE_PATH; demo books always resolve their paths from STORAGE_PATH instead.
     */
    private final String folderName;

    /**
     * Keyed by item file path and guarded by this registry's lock; holding one getter per item in
     * flight lets concurrent callers for the same item share one download.
     */
    private Map<String, ItemGetter> mapItemGetters = new HashMap<String, ItemGetter>();

    public LanvivanRegistry(boolean isDemo) {
        File oldUserFolder ;
        if (isDemo) {
            folderName = STORAGE_PATH + File.separator + DEMO_FOLDER;
        } else {
            folderName = USER_STORAGE_PATH;
	        oldUserFolder = new File(STORAGE_PATH + File.separator + Settings.getLogin());
	        if(oldUserFolder.exists() && oldUserFolder.isDirectory()) {
		        //sdcard/lanvivan/<login> -> sdcard/lanvivan/user
		        oldUserFolder.renameTo(new File(folderName));
	        }
        }
    }

    /**
     * Makes sure the root is a directory, deleting a plain file at that path first so mkdirs can
     * succeed, then creates the empty .nomedia marker if it is absent.
     */
    public void prepare() {
        String mainStorage = STORAGE_PATH;
        File fl = new File(mainStorage);

        if (fl.exists() && !fl.isDirectory()) {
            fl.delete();
   		}
        if (!fl.exists()) {
        	fl.mkdirs();
        }

        fl = new File(mainStorage + File.separator + DONT_SHOW_THIS_FOLDER_IN_GALLERY_FILE_NAME);
        if (!fl.exists()) {
        	try {
        		fl.createNewFile();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
    }
    
    /**
     * Writes an image once: when the target file already exists the method returns at once, so the
     * first stored copy of an image id is kept and later ones are ignored.
     */
    public void storeImage(Bitmap bitmap, String drawableImageId, Document document) {

    	long startTime = System.currentTimeMillis();
		
    	logger.debug("storeImage() folderName: " + folderName + (document.isDemoBook() ? ", demo" : ""));
    	
        // Demo books pass this check because prepareImageFile builds their path from STORAGE_PATH
        // rather than folderName.
        if (folderName == null && !document.isDemoBook()) {
            logger.error("storeImage() storage path isn't specified. Abort.");
            return;
        }

        String path = prepareImageFile(drawableImageId, document.uuid, document.isDemoBook());

        File fl = new File(path);
        if(fl.exists()) {
            return;
        }

        try {
            fl.createNewFile();

            FileOutputStream fos = new FileOutputStream(fl);
            // Quality 100 has no effect for PNG, which is lossless; the bitmap's full pixel data
            // is written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

        } catch(IOException e) {
            logger.error("storeImage() io problems, path= "+path, e);
        }

        logger.debug("time spent for store image = " + (System.currentTimeMillis() - startTime));
    }
    
    /**
     * Clears only the items folder of the document; its images folder and document file are left
     * in place.
     */
    public void deleteAllDocumentContent(String documentID) {
    	
		String path = folderName + File.separator + documentID + File.separator + ITEM_FOLDER;
		logger.debug("clear folder: " + path);
		Tools.clearFolder(new File(path));
    }

    /**
     * Builds <root>/<bookId>/images/<imageId>.bmp and creates the folder on the way; for example
     * bookId "b1" and imageId "img7" give ".../b1/images/img7.bmp".
     */
    private String prepareImageFile(String drawableImageId, String bookId, boolean demoBook) {
        String path;

        if(demoBook) {
            path = STORAGE_PATH + File.separator + DEMO_FOLDER +
                    File.separator + bookId + File.separator + IMAGE_FOLDER;
        } else {
            path = folderName + File.separator + bookId + File.separator + IMAGE_FOLDER;
        }
        File fl = new File(path);
        // A plain file at the folder path is removed so mkdirs can create the folder; when nothing
        // exists there, delete just returns false.
        if (!fl.isDirectory()) {
        	fl.delete();
        }
        if (!fl.exists()) {
            fl.mkdirs();
            logger.debug("prepareImageFile() folder isn't created. Creating " + fl.getAbsolutePath());
        }

        path += File.separator + drawableImageId + IMAGE_EXTENSION;

        return path;
    }

    /**
     * Writes item.text as UTF16 through the XOR stream to <uuid>.it1; openItemTextReader reverses
     * this with the same key and charset.
     */
    private void storeItemText(Item item, String folderOfItem) {
        File fl = new File(folderOfItem);
        if (fl.exists() && !fl.isDirectory()) {
            fl.delete();
        }
        if (!fl.exists()) {
            fl.mkdirs();   // make sure the folder is created
            logger.debug("storeItemText() folder isn't created. Creating " + fl.getAbsolutePath());
        }

        try {
            String path = folderOfItem + File.separator + item.uuid + ITEM_TEXT_EXTENSION_XOR_CIPHER;
            fl = new File(path);

            // An existing text is written over, so a preview text gives way to the full one.
            fl.createNewFile();
            OutputStream fos = new FileOutputStream(fl);
            OutputStream os = new XorCipherOutputStream(fos, xorKey);
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF16");
            osw.write(item.text);
            osw.close();
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when neither text file exists or opening fails; otherwise the caller owns the
     * returned reader and must close it.
     */
    private Reader openItemTextReader(Document document, String itemUUID) {
        String folderOfItem = getItemFolderPath(document);
        Reader r = null;
        String charset = null;

        try {
            // The encrypted text file is preferred when both files exist.
            File encryptedTextFile = new File(getCipheredItemTextFilePath(folderOfItem, itemUUID));
            File plainTextFile = new File(getPlainItemTextFilePath(folderOfItem, itemUUID));
            if (encryptedTextFile.exists()) {
                FileInputStream fin = new FileInputStream(encryptedTextFile);
                InputStream is = new BufferedInputStream(new XorCipherInputStream(fin, xorKey));
                // Each charset must match how its file type was written: ciphered texts are
                // written here as UTF16, plain .html texts are read as UTF8.
                charset = "UTF16";
                r = new InputStreamReader(is, charset);
            } else if (plainTextFile.exists()) {
                InputStream is = new BufferedInputStream(new FileInputStream(plainTextFile));
                charset = "UTF8";
                r = new InputStreamReader(is, charset);
            }
        } catch (Exception e) {
            logger.error("Failed to open item text reader", e);
        }

        return r;
    }

    private boolean isItemTextFileExists(Document document, String itemUUID) {
        String folderOfItem = getItemFolderPath(document);

        File encryptedTextFile = new File(getCipheredItemTextFilePath(folderOfItem, itemUUID));
        File plainTextFile = new File(getPlainItemTextFilePath(folderOfItem, itemUUID));

        return encryptedTextFile.exists() ||
                plainTextFile.exists();
    }

    private String getPlainItemTextFilePath(String folderOfItem, String itemUUID) {
        return folderOfItem + File.separator + itemUUID + ITEM_TEXT_EXTENSION_PLAIN;
    }

    private String getCipheredItemTextFilePath(String folderOfItem, String itemUUID) {
        return folderOfItem + File.separator + itemUUID + ITEM_TEXT_EXTENSION_XOR_CIPHER;
    }

    /**
     * Makes sure the item is stored locally, downloading it if needed, and then opens a fresh
     * reader on its text; returns null when getBookItem yields no item.
     */
    public Reader getItemTextReader(Document document, ItemInfo itemInfo, int priority) throws ReportableException {
        Item item = getBookItem(document, itemInfo, priority);
        return item == null ? null : openItemTextReader(document, itemInfo.uuid);
    }

    /**
     * An item with empty text is not written at all, so it stays absent locally and is fetched
     * again on the next request.
     */
    private void storeItem(String folderOfItem, Item item) {
        assert folderOfItem != null;
        assert item != null;
        assert item.text != null;
	    // Java assertions are disabled unless explicitly enabled, so this check is what actually
	    // stops null or empty input.
	    if(folderOfItem == null || item == null || item.text == null || item.text.length == 0) {
		    return;
	    }
        File fl = new File(folderOfItem);
        if (fl.exists() && !fl.isDirectory()) {
            fl.delete();
        }
        if (!fl.exists()) {
            fl.mkdirs();   // make sure the folder is created
        }
        
        // The text is written before the .item file; itemExists needs both, so a store interrupted
        // between the two leaves the item counted as absent.
        storeItemText(item, folderOfItem);
        
        try {
            // The temporary file is created inside the item folder with the uuid as its name
            // prefix, then renamed to <uuid>.item.
            File flTemp = File.createTempFile(item.uuid, ".tmp", fl);
            String path = getItemFilePath(folderOfItem, item.uuid);
            fl = new File(path);
            if(fl.exists()) {
                logger.debug("storeItem() Item file already exist: " + path);
            }
            BMJsonWriter w = new BMJsonWriter(flTemp);
            flTemp.renameTo(fl);
            item.writeTo(w);
            w.close();
        } catch (Exception e) {
            logger.error("storeItem() problem with storing item", e);
        }
    }

    /**
     * Uses only the ciphered text file; File.length returns 0 for a missing file, so an item
     * stored only as plain .html reports size 0.
     */
    private long getItemFileSize(Document document, ItemInfo itemInfo) {
        String path = getItemFolderPath(document) +
                File.separator + itemInfo.uuid + ITEM_TEXT_EXTENSION_XOR_CIPHER;
        File fl = new File(path);
        return fl.length();
    }

    private String getItemFilePath(String folderOfItem, String itemUUID) {
        return folderOfItem + File.separator + itemUUID + ITEM_EXTENSION;
    }

    private String getItemFilePath(Document document, String itemUUID) {
    	return getItemFilePath(getItemFolderPath(document), itemUUID);
    }
    
	/**
	 * Returns null when the document has no uuid or, for a non-demo document, when folderName is
	 * unset; for demo document "d1" it gives STORAGE_PATH/demo/d1/items.
	 */
	private String getItemFolderPath(Document document) {
		String folderOfItem = null;
		if (document.uuid != null) {

            if (document.isDemoBook()) {
                folderOfItem = STORAGE_PATH + File.separator + DEMO_FOLDER +
                        File.separator + document.uuid + File.separator + ITEM_FOLDER;
            } else {
                assert folderName != null;
                if (folderName != null) {
                    folderOfItem = folderName + File.separator + document.uuid + File.separator + ITEM_FOLDER;
                }
            }
		}
		return folderOfItem;
	}

    /**
     * An item counts as stored only when both its .item file and one of its text files exist.
     */
    private boolean itemExists(Document document, String itemUUID) {

        String path = getItemFilePath(document, itemUUID);
        File fl = new File(path);
        if (!fl.exists()) {
            return false;
        }

        return isItemTextFileExists(document, itemUUID);
    }

    /**
     * True only when every item with a non-empty preview range (preview_from < preview_to) is
     * stored locally; items with an empty range, such as from 0 to 0, are not checked, and a null
     * document or item list gives false.
     */
    public boolean isWholeDocument(Document document) {
        if(document != null) {
            ItemInfo[] itemInfos = document.getItemInfosLocally();
            if(itemInfos != null) {
                for (ItemInfo itemInfo : itemInfos) {
                    if (itemInfo.preview_from < itemInfo.preview_to && !itemExists(document, itemInfo.uuid)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure while parsing the stored JSON returns null, which makes getBookItem download the
     * item again.
     */
    private Item getItemLocally(Document document, ItemInfo itemInfo) {
        if(folderName == null && !document.isDemoBook()) {
            logger.error("getItem() storage path isn't specified. Abort.");
            return null;
        }
        if (!itemExists(document, itemInfo.uuid)) {
            return null;
        }

        Item item;

        try {
	        String path = getItemFilePath(document, itemInfo.uuid);
	        File fl = new File(path);
            BMJsonReader r = new BMJsonReader(fl);
            r.nextToken();
            item = Item.readFrom(r, itemInfo);
            r.close();

        } catch (Exception e) {
            return null;
        }
        return item;
    }

    public Document getDocument(String downloadUUID, boolean isDemo) {

        if(folderName == null && !isDemo) {
            logger.error("getDocument() storage path isn't specified. Abort.");
            return null;
        }
        String folderOfDownload = getFolderForDocument(downloadUUID, isDemo);
        return Document.load(folderOfDownload, downloadUUID, isDemo);
    }
    
    /**
     * Deletes only the document.document metadata file; the items and images folders of the
     * document remain on disk.
     */
    public void removeDocument(Document doc) {
        String path;


        if(doc.isDemoBook()) {
            path = STORAGE_PATH + File.separator + DEMO_FOLDER +
                    File.separator + doc.uuid + File.separator + "document" + DOCUMENT_EXTENSION;
        } else {
            path = folderName + File.separator + doc.uuid + File.separator + "document" + DOCUMENT_EXTENSION;
        }
        logger.debug("removeDocument() doc.uuid: " + doc.uuid + ", from: " + path);
        File fl = new File(path);
        if (fl.exists()) {
	        fl.delete();
        }
    }

    /**
     * Null when the demo folder does not exist, an empty array when it exists but holds no
     * loadable documents.
     */
    public Document[] getDemoBooks() {

        String fname = STORAGE_PATH + File.separator + DEMO_FOLDER;
        ArrayList<Document> downloads = loadDocuments(fname, true);
        return downloads != null ? downloads.toArray(new Document[0]) : null;
    }

    public Document[] getAccountBooks() {
        if(folderName == null) {
            logger.error("getAccountBooks() storage path isn't specified. Abort.");
            return null;
        }

        Document[] result = null;
        logger.debug("user folder="+folderName);
        ArrayList<Document> downloads = loadDocuments(folderName, false);
        if (downloads != null) {
	        result =  downloads.toArray(new Document[0]);
        }
        return result;
    }

    /**
     * Every entry name in the folder, shelf files included, is passed to getDocument as a document
     * uuid; only entries that load to a non-null Document are kept.
     */
    private ArrayList<Document> loadDocuments(String folderName, boolean demoBook) {
        File fl = new File(folderName);
        ArrayList<Document> result;

        if (fl.exists() && fl.isDirectory()) {

            String[] items = fl.list();

            result = new ArrayList<Document>();

            for (int i = 0; i < items.length; i++) {
                Document d = getDocument(items[i], demoBook);
                if (d != null) {
                    result.add(d);
                }
            }
        } else {
            result = null;
        }

        return result;
    }

	public String getFolderForDocument(String uuid, boolean isDemoBook) {
        return isDemoBook ?
                STORAGE_PATH + File.separator + DEMO_FOLDER + File.separator + uuid :
                folderName + File.separator + uuid;
	}

    /**
     * Decodes the downloaded bytes scaled to the requested size; size records the downloaded byte
     * count, not the bitmap's memory. OutOfMemoryError yields null, so one failing image is
     * skipped instead of failing the whole item.
     */
    private static BitmapWithSize fetchImage(Session s, String imageUrl, int decodeWidth, int decodeHeight) {
        BitmapWithSize bs;
        try {
            byte[] data = LanvivanApp.fetchImage(s, imageUrl);

            if (data == null) {
                bs = null;
            } else {
                bs = new BitmapWithSize();
                bs.bitmap = Tools.getBitmap(new ByteArrayInputStream(data), decodeWidth, decodeHeight);
                bs.size = data.length;
            }

        } catch (OutOfMemoryError e) {
            Log.d("LanvivanApp", "fetchImage(" + imageUrl + "): OutOfMemory ");
            e.printStackTrace();
            bs = null;
        }
        return bs;
    }

    /**
     * Returns true for full access when the document is downloadable and false when only a preview
     * is allowed; it throws when the document is unavailable, or when it is not downloadable and
     * has no preview or an item range such as from 5 to 5 is empty.
     */
    public boolean checkItemRights(Document document, ItemInfo itemInfo) throws ReportableException {
        boolean fullAccess;

        if (document.isUnavailable()) {
            throw new ReportableException(
                    R.string.book_unavailable,
                    R.string.book_unavailable_msg);
        } else if (document.isDownloadable()) {
            fullAccess = true;
        } else {
            assert itemInfo != null;
	        // With a null itemInfo and a non-downloadable document this falls through to false, so
	        // the caller treats the item as a preview.
	        if(itemInfo != null && (!document.hasPreview() || itemInfo.preview_from >= itemInfo.preview_to)) {
                throw new SubscriptionRequiredException(
                        R.string.subscription,
                        R.string.subscription_required);
	        } else {
	            fullAccess = false;
	        }
        }
        return fullAccess;
    }

	/**
	 * Requires network, decides preview mode from the rights, requests the item by uuid, and
	 * parses a response object whose "item", "footnotes", "images" and "error" keys are handled in
	 * any order.
	 */
	private Item fetchItem(Document document, ItemInfo itemInfo) throws ReportableException {

		assert itemInfo != null;
		assert itemInfo.uuid != null;
		assert itemInfo.uuid.length() != 0;
		assert itemInfo.size != 0;

		if (itemInfo == null || itemInfo.uuid == null || itemInfo.uuid.length() == 0) {
			return null;
		}

		if (!LanvivanApp.getDefault().isNetworkAvailable()) {
			throw new ReportableException(R.string.error, R.string.error_internet_unavailable);
		}

        // checkItemRights may throw here, so a request without rights fails before any network
        // call is made.
        boolean preview = !checkItemRights(document, itemInfo);

		Session session = new Session();
		String url = "/a/3/i/:id".replaceFirst(":id", itemInfo.uuid);
		Session.RequestResponse rr = session.requestGetData(url, null);
		if (rr.error != null) {
			throw new ReportableException(R.string.fetch_item_error, rr.error.message);
		}

		Item item = null;

		try {
        	BMJsonReader r = rr.getJsonReader();
        	if(!r.nextOnObjectStart()) {
        		return null;
        	}

        	ArrayList<Item.Footnote> footnotes = new ArrayList<Item.Footnote>();
        	ArrayList<Item.ItemImageDescriptor> images = new ArrayList<Item.ItemImageDescriptor>();

        	// Each pass reads a field name, moves onto its value and handles it; values that are
        	// not arrays for "footnotes" or "images", and any unknown key, are skipped whole.
        	while(!r.nextOnObjectEnd()) {
        		String fn = r.getCurrentName();
        		r.nextToken();
        		// A server error object ends parsing with null, which ItemGetter.getItem turns
        		// into a ReportableException.
        		if("error".equals(fn)) {
        			RequestError.readFrom(r);
        			return null;
        		}
        		if("item".equals(fn)) {
        			item = Item.readFrom(r, itemInfo);
        			continue;
        		}
        		if("footnotes".equals(fn)) {
        			if(!r.onArrayStart()) {
        				r.skipChildren();
        				continue;
        			}
        			while(!r.nextOnArrayEnd()) {
        				footnotes.add(Item.Footnote.readFrom(r));
        			}
        			continue;
        		}
        		if("images".equals(fn)) {
        			if(!r.onArrayStart()) {
        				r.skipChildren();
        				continue;
        			}
        			while(!r.nextOnArrayEnd()) {
        				images.add(Item.ItemImageDescriptor.readFrom(r));
        			}
        			continue;
        		}
        		Log.d("LanvivanApp", "fetchItem(): Unknown tag: "+fn);
        		r.skipChildren();
        	}
        	r.close();

			// Footnotes and images are attached only when an item was parsed; byteSize takes the
			// response length.
			if(item != null) {
				item.footnotes = footnotes;
				item.images = images;
				item.byteSize = rr.length;
			}

		} catch(IOException e) {
			e.printStackTrace();
		}

        if (item == null) {
        	item = null;
        } else if (itemInfo.size != 0 && item.text.length == 0) {
	        item = null;
        } else {
	        // getBookItem later compares this flag with the current rights, so an item stored as a
	        // preview is fetched again once full access is granted, and the other way round.
	        item.preview = preview;
	        if (item.images != null) {
		        for (Item.ItemImageDescriptor id : item.images) {
                    // Each image uses its own Session and is written into the document's images
                    // folder; imagesSize sums the downloaded byte counts, and recycle frees the
                    // pixels since only the file copy is needed.
                    BitmapWithSize resultBitmap = fetchImage(new Session(), id.url, id.width, id.height);
                    if (resultBitmap != null) {
                        final Bitmap bitmap = resultBitmap.bitmap;
                        item.imagesSize += resultBitmap.size;
                        if (bitmap != null) {
                            storeImage(bitmap, id.uuid, document);
                            bitmap.recycle();
                        }
                    }
		        }
	        }
        }

		return item;
	}

	private static final class BitmapWithSize {
        public Bitmap bitmap;
        public long size;
    }

	/**
	 * Runs after a successful store, under the same lock as the map section of getBookItem, so the
	 * next request finds no getter and reads the item from disk.
	 */
	private synchronized void onItemDownloaded(Document document, String itemUUID) {
		String path = getItemFilePath(document, itemUUID);
		assert path != null;
		if (path != null) {
            ItemGetter ig = mapItemGetters.remove(path);
            assert ig != null;
		}
	}

    /**
     * An item is used locally only when both its JSON parses and its text opens; the reader is
     * closed at once, because it only proves that the text exists.
     */
    public Item getBookItem(Document document, ItemInfo itemInfo, int priority)
            throws ReportableException {

        boolean preview = !checkItemRights(document, itemInfo);

        Item item = getItemLocally(document, itemInfo);
        Reader r = openItemTextReader(document, itemInfo.uuid);
        if(item != null && r != null) {
            try {
                r.close();
            } catch (IOException e) {}
	        // byteSize is refreshed from the ciphered text file, replacing whatever was stored in
	        // the JSON.
	        item.byteSize = getItemFileSize(document, itemInfo);
	        if(item.preview == preview) {
		        return item;
	        }
        }

	    ItemGetter ig;
        // The registry lock is held only while the getter is looked up or inserted; the download
        // itself runs under the getter's own lock, so other items are not blocked.
        synchronized (this) {
            String path = getItemFilePath(document, itemInfo.uuid);
            assert path != null;
            if (path == null) {
                return null;
            }
            ig = mapItemGetters.get(path);
            if (ig == null) {
                ig = new ItemGetter(document, itemInfo);
                mapItemGetters.put(path, ig);
            }
        }
	    // Called outside the registry lock; callers asking for the same item block here until the
	    // first download finishes and then get its cached result.
	    return ig.getItem();
    }

	public UserShelf[] getAccountUserShelves() {
		if(folderName == null) {
			logger.error("getAccountUserShelves() storage path isn't specified. Abort.");
			return null;
		}

		UserShelf[] shelves = null;
		ArrayList<UserShelf> shelfList = loadUserShelves(folderName);
		if(shelfList != null) {
			shelves = shelfList.toArray(new UserShelf[0]);
		}

		return shelves;
	}

	/**
	 * Only names ending in .shelf are loaded; shelves that fail to load are dropped, and a missing
	 * folder gives null rather than an empty list.
	 */
	private ArrayList<UserShelf> loadUserShelves(String folderName) {
		File fl = new File(folderName);
		ArrayList<UserShelf> result;

		if (fl.exists() && fl.isDirectory()) {
			String[] items = fl.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(SHELF_EXTENSION);
				}
			});

			result = new ArrayList<UserShelf>();

			for (int i = 0; i < items.length; i++) {
				UserShelf d = UserShelf.load(folderName, items[i]);
				if(d != null) {
					result.add(d);
				}
			}
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * Writes or overwrites <uuid>.shelf in the account folder, creating the folder first; errors
	 * are only printed.
	 */
	public void saveShelf(UserShelf shelf) {
		File fl = new File(folderName);
		if(!fl.exists()) {
			fl.mkdirs();
		}
		String filename = shelf.uuid + SHELF_EXTENSION;
		fl = new File(fl, filename);

		try {
			BMJsonWriter w = new BMJsonWriter(fl);
			shelf.writeTo(w);
			w.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void removeShelf(UserShelf shelf) {
		String path = folderName + File.separator + shelf.uuid + SHELF_EXTENSION; 
		File fl = new File(path);
		if(fl.exists()) {
			fl.delete();
		}
	}

	/**
	 * One per item path while a download is pending; it caches the fetched item so callers that
	 * waited on it get the stored result without a second fetch.
	 */
	private class ItemGetter {

        final Document document;
		final ItemInfo itemInfo;
		Item item;

		ItemGetter(Document document, ItemInfo itemInfo) {
            this.document = document;
			this.itemInfo = itemInfo;
			item = null;
		}

		/**
		 * Synchronized on the getter, so only the first caller fetches. On any failure nothing is
		 * cached and the getter stays in the map, so the next call retries the fetch.
		 */
		synchronized Item getItem() throws ReportableException {
			if(item != null) {
				return item;
			}
			Item it = null;
            try {
                it = fetchItem(document, itemInfo);
            } catch (OutOfMemoryError e) {
                throw new ReportableException(R.string.error, R.string.out_of_memory);
            }
            // The exception message depends on connectivity at the time of failure: no network
            // gives the internet-unavailable text, otherwise the generic fetch error.
            if (it == null || it.text == null || it.text.length == 0) {
				throw new ReportableException(
					R.string.error,
					LanvivanApp.getDefault().isNetworkAvailable() ?
						R.string.fetch_item_error :
						R.string.error_internet_unavailable);
			}

			// The item is stored before the getter is removed, so a caller that misses the map
			// afterwards already finds the files on disk.
			storeItem(getItemFolderPath(document), it);
			item = it;
			onItemDownloaded(document, itemInfo.uuid);

			return item;
		}
	}
}
