/*
 * Holds a book's metadata and converts it to and from JSON through the BMJson reader and writer.
 * readFrom walks an object one member at a time and logs and skips unknown members. It accepts the
 * cover either as a nested object or as a bare URL string, and it maps each right name to its
 * expires_at number. writeTo always writes the cover as an object and writes rights only when
 * there are some, so its output takes a shape that readFrom accepts.
 */
package ru.lanvivan.reader.data;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.json.BMJsonWriter;

public class BookDocument implements Serializable {

	private static final String KEY_UUID = "uuid";
	private static final String KEY_TITLE = "title";
    private static final String KEY_AUTHORS = "authors";
	private static final String KEY_ANNOTATION = "annotation";
	private static final String KEY_LANG = "lang";
	private static final String KEY_SIZE_APPROX = "size_approx";
	private static final String KEY_COVER = "cover";
    private static final String KEY_COVER_URL = "url";
    private static final String KEY_COVER_WIDTH = "width";
    private static final String KEY_COVER_HEIGHT = "height";
    private static final String KEY_RIGHTS = "rights";
    private static final String KEY_EXPIRESAT = "expires_at";

	// right schemes
	public static final String RIGHT_FREE = "free";
	public static final String RIGHT_FULL_READING = "full_reading";
	public static final String RIGHT_DOWNLOADABLE = "downloadable";
	public static final String RIGHT_HAS_PREVIEW = "has_preview";
	public static final String RIGHT_UNAVAILABLE = "unavailable";

	public String uuid;
	public String title;
	public String authors;
	public String annotation;
	public String lang;
	public long size;
	public String coverUrl;
    public int coverWidth;
    public int coverHeight;
	/**
	 * Keys are right names such as "free" or "downloadable", and values are the expires_at
	 * numbers; a freshly built document starts with an empty map.
	 */
	public Map<String, Long> rights = new HashMap<String, Long>();

	/**
	 * Private, so code outside this class gets instances only through readFrom or through
	 * deserialization.
	 */
	private BookDocument() {
	}

	public static BookDocument readFrom(BMJsonReader br) throws IOException {
		// Returns null when the reader is not on an object start, so callers must handle a missing
		// document.
		if (br.onObjectStart()) {
			final BookDocument bdoc = new BookDocument();
			// Each pass reads a member name, moves to its value and then stores that value in the
			// matching field.
			while (!br.nextOnObjectEnd()) {
				final String tag = br.getCurrentName();
				br.nextToken();

				if (KEY_UUID.equals(tag)) {
					bdoc.uuid = br.getText();

				} else if (KEY_TITLE.equals(tag)) {
					bdoc.title = br.getText();

				} else if (KEY_AUTHORS.equals(tag)) {
                    bdoc.authors = br.getText();

				} else if (KEY_ANNOTATION.equals(tag)) {
					bdoc.annotation = br.getText();

				} else if (KEY_LANG.equals(tag)) {
					bdoc.lang = br.getText();

				} else if (KEY_SIZE_APPROX.equals(tag)) {
					bdoc.size = br.getLongValue();

				} else if (KEY_COVER.equals(tag)) {
                    // The cover may come as an object holding url, width and height; unknown
                    // nested members are skipped along with their children.
                    if (br.onObjectStart()) {
                        while (!br.nextOnObjectEnd()) {
                            String attr = br.getCurrentName();
                            br.nextToken();

                            if (KEY_COVER_URL.equals(attr)) {
                                bdoc.coverUrl = br.getText();

                            } else if (KEY_COVER_WIDTH.equals(attr)) {
                                bdoc.coverWidth = br.getIntValue();

                            } else if (KEY_COVER_HEIGHT.equals(attr)) {
                                bdoc.coverHeight = br.getIntValue();

                            } else {
                                Log.d("BookDocument", "readFromJson(): Unknown tag: cover " + attr);
                                br.skipChildren();
                            }
                        }
                    } else {
                        // Otherwise, unless the value is an object end, the value is taken as the
                        // URL text with each backslash turned into a slash, so a\b.jpg becomes
                        // a/b.jpg; width and height stay 0.
                        if (!br.onObjectEnd()) {
                            bdoc.coverUrl = br.getText();
                            if (bdoc.coverUrl != null) {
                                bdoc.coverUrl = bdoc.coverUrl.replace('\\', '/');
                            }
                        }
                    }

				} else if (KEY_RIGHTS.equals(tag)) {
                    if (br.onObjectStart()) {
                        while (! br.nextOnObjectEnd()) {
                            String right = br.getCurrentName();
                            // A right whose value is not an object is skipped and adds nothing to
                            // the map.
                            if (! br.nextOnObjectStart()) {
                                br.skipChildren();
                                continue;
                            }

                            while (! br.nextOnObjectEnd()) {
                                String attr = br.getCurrentName();
                                br.nextToken();

                                // Only expires_at is kept: a right object without it never enters
                                // the map, and if it appears twice the later value wins.
                                if (KEY_EXPIRESAT.equals(attr)) {
                                    long expiresAt = br.getLongValue();
                                    bdoc.rights.put(right, expiresAt);

                                } else {
                                    Log.d("BookDocument", "readFromJson(): Unknown tag: " + attr);
                                    br.skipChildren();
                                }
                            }
                        }
                    } else
                        br.skipChildren();

				} else {
                    Log.d("BookDocument", "readFromJson(): Unknown tag: " + tag);
                    // Skipping the whole value keeps the loop on the next member name.
                    br.skipChildren();
                }
			}
			return bdoc;
		}
		return null;
	}

	/**
	 * The scalar fields are written first, then the cover as a nested object, so a cover that was
	 * read as a bare string is written back as an object with its width and height.
	 */
	public void writeTo(BMJsonWriter bw) throws IOException {
        bw.writeStartObject();

        bw.writeStringField(KEY_UUID, uuid);
        bw.writeStringField(KEY_TITLE, title);
        bw.writeStringField(KEY_AUTHORS, authors);
        bw.writeStringField(KEY_ANNOTATION, annotation);
        bw.writeStringField(KEY_LANG, lang);
        bw.writeNumberField(KEY_SIZE_APPROX, size);

        bw.writeFieldName(KEY_COVER);
        {
            bw.writeStartObject();
            bw.writeStringField(KEY_COVER_URL, coverUrl);
            bw.writeNumberField(KEY_COVER_WIDTH, coverWidth);
            bw.writeNumberField(KEY_COVER_HEIGHT, coverHeight);
            bw.writeEndObject();
        }

        // Rights are left out when the map is empty; readFrom then keeps an empty map, so the
        // round trip gives the same result.
        if (!rights.isEmpty()) {
            bw.writeFieldName(KEY_RIGHTS);
            {
                bw.writeStartObject();
                for (Map.Entry<String, Long> right : rights.entrySet()) {
                    bw.writeFieldName(right.getKey());
                    {
                        bw.writeStartObject();
                        // Each right is written as its name mapped to an object holding
                        // expires_at, so downloadable with 0 gives "downloadable": {"expires_at":
                        // 0}.
                        bw.writeNumberField(KEY_EXPIRESAT, right.getValue().longValue());
                        bw.writeEndObject();
                    }
                }
                bw.writeEndObject();
            }
        }

		bw.writeEndObject();
	}
}
