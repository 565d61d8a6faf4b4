/*
 * Holds the table and column names shared by the marker schema and its queries in BMDatabase.
 * Marker describes stored markers, and MarkerUpdate describes pending changes tied to a marker
 * through marker_uuid. Both inherit the _ID primary-key column from BaseColumns.
 */
package ru.lanvivan.reader.db;

import android.provider.BaseColumns;

/**
 * Table and column names of the markers database.
 */
public class BMContract {
	// To prevent someone from accidentally instantiating the contract class,
	// make the constructor private.
    private BMContract() {
    }

    /**
     * Marker table
     */
    public static abstract class Marker implements BaseColumns {
        /**
         * Table that BMDatabase creates with a UNIQUE uuid column, so replacing by uuid overwrites
         * an existing row.
         */
        public static final String TABLE_NAME = "marker";
	    public static final String COLUMN_NAME_UUID = "uuid";
        public static final String COLUMN_NAME_KIND = "kind";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_COMMENT = "comment";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_CREATED_AT = "created_at";
        public static final String COLUMN_NAME_UPDATED_AT = "updated_at";
        public static final String COLUMN_NAME_ITEM_UUID = "item_uuid";
	    public static final String COLUMN_NAME_ACCESS = "access";
        public static final String COLUMN_NAME_START_NODE_XPATH = "start_node_xpath";
        public static final String COLUMN_NAME_START_NODE_OFFSET = "start_node_offset";
        public static final String COLUMN_NAME_FINISH_NODE_XPATH = "finish_node_xpath";
        public static final String COLUMN_NAME_FINISH_NODE_OFFSET = "finish_node_offset";
        /**
         * The constant name says DOC while the stored column is document_uuid; queries use the
         * constant, so renaming the string changes the schema.
         */
        public static final String COLUMN_NAME_DOC_UUID = "document_uuid";
        /**
         * BMDatabase reads the MAX of this column to get the current marker sync counter.
         */
        public static final String COLUMN_NAME_SYNC_COUNTER = "sync_counter";
        public static final String COLUMN_NAME_STATE = "state";
    }

    /**
     * Marker_update table
     */
    public static abstract class MarkerUpdate implements BaseColumns{
        /**
         * Each row holds one pending change for the marker named in marker_uuid.
         */
        public static final String TABLE_NAME = "marker_update";
        public static final String COLUMN_NAME_START_NODE_XPATH = "start_node_xpath";
        public static final String COLUMN_NAME_START_NODE_OFFSET = "start_node_offset";
        public static final String COLUMN_NAME_FINISH_NODE_XPATH = "finish_node_xpath";
        public static final String COLUMN_NAME_FINISH_NODE_OFFSET = "finish_node_offset";
        public static final String COLUMN_NAME_KIND = "kind";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_COMMENT = "comment";
        public static final String COLUMN_NAME_CONTENT = "content";
        /**
         * Declared UNIQUE in BMDatabase, so there is at most one pending row per marker.
         */
        public static final String COLUMN_NAME_MARKER_UUID = "marker_uuid";
        public static final String COLUMN_NAME_ITEM_UUID = "item_uuid";
        /**
         * Stored as an integer, and read back as true for any value above 0.
         */
        public static final String COLUMN_NAME_IS_REMOVED = "is_removed";
    }
}
