/*
 * Reads one page of a paged list reply and tracks where the next page starts. retrieve parses the
 * top-level JSON object with topFieldHandlers: an "error" field is thrown, "meta" is stored, and
 * each entry of "results" and "results_unavailable" is handed to the callback as soon as it is
 * read. After parsing, meta decides the paging state: if meta is present and not last, next keeps
 * meta.uuid and meta.to, and addMetaToRequestParams sends them with the following request as "in"
 * and "from". Subclasses implement perform and must set the callback before retrieve runs, because
 * the array handlers call request.callback directly.
 */
package ru.lanvivan.reader.api3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.Parser;
import ru.lanvivan.reader.Parser.ArrayItemHandler;
import ru.lanvivan.reader.Parser.FieldHandler;
import ru.lanvivan.reader.data.BookDocument;
import ru.lanvivan.reader.data.LibraryCard;
import ru.lanvivan.reader.data.ListExtension;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;
import ru.lanvivan.reader.network.Session.RequestResponse;

public abstract class InfiniteListRequest
{
    /**
     * Holds one parsed results entry; resultsHandlers fill it, and a key missing from the entry
     * leaves its field null.
     */
    private static class Item
    {
        BookDocument bookDocument;
        LibraryCard libraryCard;
        ListExtension extension;
    }

    public interface Callback
    {
        void onDocument(BookDocument book_document, LibraryCard libraryCard, ListExtension extension);
    }

    /**
     * These handlers are static and shared by all requests; each one acts only on the request
     * object that parseHash passes in.
     */
    private static final Map<String, FieldHandler<InfiniteListRequest>> topFieldHandlers = new HashMap<String, FieldHandler<InfiniteListRequest>>() {

        private static final long serialVersionUID = 1L;

        {
            put("error", new FieldHandler<InfiniteListRequest>() {
                @Override
                public void onField(BMJsonReader jsonReader, InfiniteListRequest request) throws Exception {
                    // Throwing stops parseHash and retrieve before next is updated, so hasMoreData
                    // keeps the value from the previous page.
                    throw RequestError.readFrom(jsonReader);
                }
            });

            put("meta", new FieldHandler<InfiniteListRequest>() {
                @Override
                public void onField(BMJsonReader jsonReader, InfiniteListRequest request) throws Exception {
                    request.meta = InfiniteListMeta.readFrom(jsonReader);
                }
            });

            put("results", new FieldHandler<InfiniteListRequest>() {
                @Override
                public void onField(BMJsonReader jsonReader, final InfiniteListRequest request) throws Exception {
                    Parser.parseArray(jsonReader, request, new ArrayItemHandler<InfiniteListRequest>() {
                        @Override
                        public void onArrayItem(BMJsonReader jsonReader, InfiniteListRequest request) throws Exception {
                            // A fresh Item for each array entry keeps fields from an earlier entry
                            // from leaking into one that lacks them.
                            Item item = new Item();
                            Parser.parseHash(jsonReader, item, resultsHandlers);

                            // The callback fires while the reply is still being parsed, so entries
                            // before a later "error" field are already delivered when it throws.
                            request.callback.onDocument(item.bookDocument,
                                                        item.libraryCard,
                                                        item.extension);
                        }
                    });
                }
            });

            put("results_unavailable", new FieldHandler<InfiniteListRequest>() {
                @Override
                public void onField(BMJsonReader jsonReader, final InfiniteListRequest request) throws Exception {
                    Parser.parseArray(jsonReader, request, new ArrayItemHandler<InfiniteListRequest>() {
                        @Override
                        public void onArrayItem(BMJsonReader jsonReader, InfiniteListRequest request) throws Exception {
                            Item item = new Item();
                            // Unavailable entries are a bare document with no lc or extensions, so
                            // the callback gets null for both; an "unavailable" key is put into
                            // the document's rights map.
                            item.bookDocument = BookDocument.readFrom(jsonReader);
                            item.bookDocument.rights.put("unavailable", 0L);

                            request.callback.onDocument(item.bookDocument,
                                                        item.libraryCard,
                                                        item.extension);
                        }
                    });
                }
            });
        }
    };

    /**
     * Maps the keys of one results entry onto Item fields; if a key repeats, the later value
     * overwrites the earlier one.
     */
    static final Map<String, FieldHandler<Item>> resultsHandlers = new HashMap<String, FieldHandler<Item>>() {

        private static final long serialVersionUID = 1L;

        {
            put("document", new FieldHandler<Item>() {
                @Override
                public void onField(BMJsonReader jsonReader, Item item) throws Exception {
                    item.bookDocument = BookDocument.readFrom(jsonReader);
                }
            });

            put("lc", new FieldHandler<Item>() {
                @Override
                public void onField(BMJsonReader jsonReader, Item item) throws Exception {
                    item.libraryCard = LibraryCard.readFrom(jsonReader);
                }
            });

            put("extensions", new FieldHandler<Item>() {
                @Override
                public void onField(BMJsonReader jsonReader, Item item) throws Exception {
                    item.extension = ListExtension.readFrom(jsonReader);
                }
            });
        }
    };

    InfiniteListMeta meta = null;
    /**
     * Cursor for the next page; null before the first retrieve and after the last page.
     */
    private Next next = null;
    Callback callback = null;

    protected InfiniteListRequest() {
    }

    protected void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Adds nothing on the first request; after a page with meta uuid "u1" and to "40", it appends
     * "in", "u1", "from", "40" as alternating name and value entries.
     */
    protected void addMetaToRequestParams(List<String> params) {
        if (next != null) {
            if (next.in != null) {
                params.add("in");
                params.add(next.in);
            }
            if (next.from != null) {
                params.add("from");
                params.add(next.from);
            }
        }
    }

    protected boolean retrieve(RequestResponse response) throws Exception {
        if (response.error != null) {
            throw response.error;
        }

        BMJsonReader reader = response.getJsonReader();
        // Moves onto the opening brace before parseHash reads the fields. Each page brings its own
        // meta; the previous page's is dropped first.
        reader.nextToken();
        meta = null;
        Parser.parseHash(reader, this, topFieldHandlers);

        reader.close();

        // Example: meta.last false, uuid "u1", to "40" gives next in "u1" from "40" and returns
        // true. A missing meta or a last page clears next and returns false, so a reply without
        // meta ends paging.
        boolean hasMore = false;
        if (meta != null && !meta.last) {
            hasMore = true;
            next = new Next();
            next.in = meta.uuid;
            next.from = meta.to;
        } else
            next = null;

        return hasMore;
    }

    public boolean hasMoreData() {
        return next != null;
    }

    public abstract boolean perform(Session session, Callback callback) throws Exception;

    private static class Next
    {
        public String from;
        public String in;
    }
}
