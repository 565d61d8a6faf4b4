package ru.lanvivan.reader;

import android.util.Log;

import java.util.Map;

import ru.lanvivan.lib.json.BMJsonReader;

/**
 * Helper class for parsing JSON objects and arrays in a coherent way.
 */
public class Parser {
	/** Reusable inner interface for handling an array. */
	public interface ArrayItemHandler<Target> {
		/**
		 * Handle an item of the inner array.
		 * @param jp JsonParser
		 * @param target the {@code Target} object to fill with info about the inner array
		 * @throws Exception
		 */
		public void onArrayItem(BMJsonReader jp, Target target) throws Exception;
	}

	/** Reusable inner interface for handling a field in the JSON hash. */
	public interface FieldHandler<Target> {
		/**
		 * Handle the field.
		 * @param jp JsonParser
		 * @param target the {@code Target} object to fill with info from the JSON object
		 * @throws Exception
		 */
		public void onField(BMJsonReader jp, Target target) throws Exception;
	}
	
	private static final String TAG = "Parser";
	
	/**
	 * Parser handling objects (aka hashes) in a coherent way.
	 * @param jp JsonParser
	 * @param target The {@code Target} object to fill with info from the JSON object.
	 * @param handlers Mapping JSON keys to field handlers to use for parsing.
	 * @throws Exception
	 */
	public static <Target> void parseHash(final BMJsonReader jp, Target target, final Map<String, FieldHandler<Target>> handlers)
			throws Exception {
		// Input that does not start an object is left untouched, unlike parseArray, which skips
		// it.
		if (jp.onObjectStart()) {
			while (!jp.nextOnObjectEnd()) {
				// The key is read before nextToken moves to its value; the handler or skipChildren
				// must then consume that whole value.
				String name = jp.getCurrentName();
				FieldHandler<Target> handler = handlers.get(name);
				jp.nextToken();
				if (handler == null) {
					Log.d(TAG, "parse(...): Unknown tag: " + name);
					// Unknown keys are skipped along with any nested content, so parsing resumes
					// at the next key.
					jp.skipChildren();
				} else {
					handler.onField(jp, target);
				}
			}
		}
	}

	/**
	 * Parser handling arrays in a coherent way.
	 * @param jp JsonParser
	 * @param target The {@code Target} object to fill with info from the inner JSON array per single item.
	 * @param handler The inner array item handler to use.
	 * @throws Exception
	 */
	public static <Target> void parseArray(BMJsonReader jp, Target target, ArrayItemHandler<Target> handler)
			throws Exception {
		if (jp.onArrayStart()) {
			while (!jp.nextOnArrayEnd()) {
				// Each call must consume exactly one array item before the loop checks for the
				// array end.
				handler.onArrayItem(jp, target);
			}
		} else {
			// A non-array value is skipped entirely, so the caller continues after it.
			jp.skipChildren();
		}
	}
}
