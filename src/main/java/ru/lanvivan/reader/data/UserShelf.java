/*
 * Models a user-defined shelf that round-trips through JSON and can be loaded from a file.
 * readFrom and load both go through readUserShelf, which parses one JSON object field by field
 * into a new instance; writeTo emits the same field names back. load returns null when the file is
 * missing or anything fails while parsing. Equality and hashing rest on uuid plus sync_counter,
 * and FIRST_ADDED_COMPARATOR orders shelves by ascending sync_counter. getDefaultShelves supplies
 * a single built-in shelf whose counter of -1 sorts it before any shelf with a larger counter.
 */
package ru.lanvivan.reader.data;

import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.json.BMJsonWriter;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;

public class UserShelf extends Shelf implements Serializable {
	 private static final long serialVersionUID = 7281071125991682566L;

	/**
	 * Typed as Shelf but always yields a UserShelf, or null when the reader is not on an object
	 * start.
	 */
	public static Shelf readFrom(BMJsonReader sjp) throws IOException {
			return readUserShelf(sjp);
	}

    /**
     * Starts as an empty array so getSize and writeTo work for a shelf whose JSON had no lc_uuids
     * field or a non-array value there.
     */
    public String[] lc_uuids = new String[0];
    public String state;
    /**
     * Drives ordering in FIRST_ADDED_COMPARATOR and is half of the identity used by equals and
     * hashCode.
     */
    public long sync_counter;

    /**
     * The only state value isRemoved treats as removed.
     */
    private static final String STATE_REMOVED = "removed";

    /**
     * Private, so instances come only from readUserShelf and getDefaultShelves.
     */
    private UserShelf() {
        // do nothing
    }

    public static final Comparator<UserShelf> FIRST_ADDED_COMPARATOR = new Comparator<UserShelf>() {
        @Override
        public int compare(UserShelf lhs, UserShelf rhs) {
            // Returns 0 when either side is null; otherwise the counter difference, e.g. counters
            // 5 and 8 give -3, putting 5 first.
            return lhs != null && rhs != null ? (int) (lhs.sync_counter - rhs.sync_counter) : 0;
        }
    };

	/**
	 * The reader must already sit on the object's start token; otherwise nothing is consumed and
	 * null is returned. Each loop pass reads a field name, steps onto its value and stores it by
	 * name.
	 */
	public static UserShelf readUserShelf(BMJsonReader sjp) throws IOException {
        UserShelf result = null;

        if (sjp.onObjectStart()) {
            result = new UserShelf();

            while (!sjp.nextOnObjectEnd()) {
                String fieldName = sjp.getCurrentName();
                // Moves from the field name onto its value, so the getters below read the value
                // and not the name.
                sjp.nextToken();
                if ("uuid".equals(fieldName)) {
                    result.uuid = sjp.getText();
                } else if ("parent_uuid".equals(fieldName)) {
                    result.parentUuid = sjp.getText();
                } else if ("kind".equals(fieldName)) {
                    result.kind = sjp.getText();
                } else if ("name".equals(fieldName)) {
                    result.name = sjp.getText();
                } else if ("state".equals(fieldName)) {
                    result.state = sjp.getText();
                } else if ("sync_counter".equals(fieldName)) {
                    result.sync_counter = sjp.getLongValue();
                } else if ("lc_uuids".equals(fieldName)) {
                    // Only an array value is collected; any other value is skipped, so the field
                    // keeps its default.
                    if(sjp.onArrayStart()){
                        List<String> books = new ArrayList<String>();
                        while (!sjp.nextOnArrayEnd()) {
                            books.add(sjp.getText());
                        }
                        result.lc_uuids = books.toArray(new String[books.size()]);
                    }else{
                    	sjp.skipChildren();
                    }
                } else {
                    // Unknown fields are logged and skipped whole, so nested values cannot throw
                    // the parser out of step.
                    Log.d("Shelf", "readFromJson(): Unknown tag: " + fieldName);
                    sjp.skipChildren();
                }
            }
        }
        return result;
    }

    /**
     * Writes sync_counter after the lc_uuids array. readUserShelf matches fields by name, so order
     * does not matter when reading back.
     */
    public void writeTo(BMJsonWriter sjg) throws IOException {
        sjg.writeStartObject();
        sjg.writeStringField("uuid", this.uuid);
        sjg.writeStringField("parent_uuid", this.parentUuid);
        sjg.writeStringField("kind", this.kind);
        sjg.writeStringField("state", this.state);
        sjg.writeStringField("name", this.name);
        sjg.writeArrayFieldStart("lc_uuids");
        // Each id is written as a plain string element, matching how readUserShelf collects them
        // with getText.
        for (int i = 0; i < this.lc_uuids.length; i++) {
            sjg.writeString(this.lc_uuids[i]);
        }
        sjg.writeEndArray();

        sjg.writeNumberField("sync_counter", this.sync_counter);
        sjg.writeEndObject();
    }


    public int getSize(){
        return lc_uuids.length;
    }
    public boolean isRemoved(){
        // The constant sits on the left so a null state gives false instead of throwing.
        return STATE_REMOVED.equals(state);
    }

    static UserShelf load(String folder, String fileName){
        // Joins folder and name with the platform separator, e.g. "shelves" and "a.json" give
        // "shelves/a.json" on Android.
        return load(folder + File.separator + fileName);
    }
    static UserShelf load(String file){
        File f = new File(file);
        UserShelf result = null;
        // A missing file yields null without opening a reader.
        if(!f.exists()){
            return result;
        }
        BMJsonReader sjp = null;
        try{
            sjp = new BMJsonReader(f);
            // Steps onto the first token so readUserShelf sees the object start.
            sjp.nextToken();
            result = UserShelf.readUserShelf(sjp);
            if (result == null) {
                return null;
            }
        } catch (Exception e){
            e.printStackTrace();
            result = null;
        }finally{
            if(sjp != null){
                sjp.close();
            }
        }
        return result;
    }

    public static List<UserShelf> getDefaultShelves(){
        // Needs the LanvivanApp default instance to exist, because the shelf name comes from its
        // resources.
        Resources resources = LanvivanApp.getDefault().getBaseContext().getResources();
        List<UserShelf> shelfList = new ArrayList<UserShelf>();
        UserShelf shelf = new UserShelf();

        // Counter -1 places this shelf ahead of every shelf with a larger counter under
        // FIRST_ADDED_COMPARATOR; with no uuid it equals any other uuid-less shelf whose counter
        // is also -1.
        shelf.sync_counter = -1;
        shelf.shelfType = CATEGORY_ALL;
        shelf.name = resources.getString(R.string.category_all);
        shelfList.add(shelf);
        return shelfList;
    }

    @Override
	public int hashCode() {
        // Hashes the same two fields equals compares, so equal shelves share a hash.
        int hash = 17;
        hash = hash * 37 + ((uuid != null) ? uuid.hashCode() : 0);
        // Folds the 64-bit counter into 32 bits by XOR-ing its high and low halves.
        hash = hash * 37 + (int) (sync_counter ^ (sync_counter >>> 32));
        return hash;
    }

    @Override
	public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof UserShelf) {
            final UserShelf other = (UserShelf) obj;

            if (this == other) {
                result = true;
            } else {
                if (this.sync_counter == other.sync_counter) {
                    // Two null uuids count as equal; a null uuid never equals a non-null one.
                    if (this.uuid == null) {
                        if (other.uuid == null) {
                            result = true;
                        }
                    } else {
                        result = this.uuid.equals(other.uuid);
                    }
                }
            }
        }
        return result;
    }
}
