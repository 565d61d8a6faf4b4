/*
 * Finds hyphenation points through a shared static map of HyphenationTree objects keyed by locale.
 * hyphenate asks the synchronized loader for a tree, and the loader answers from the map or else
 * reads one serialized tree from the resolver's stream and stores the outcome. A missing or
 * unreadable stream is stored as null, so hyphenate then returns null without asking the resolver
 * again.
 */
package org.apache.fop.hyphenation;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds hyphenation points with the serialized HyphenationTree that the resolver opens for a
 * language. Trees are loaded once per language; a language without patterns gives null.
 */
public class Hyphenator {

    private static final Map<String, HyphenationTree> trees = new HashMap<String, HyphenationTree>();

    private static synchronized HyphenationTree getHyphenationTree(String lang, String country,
            HyphenationTreeResolver resolver) {
        // The map key joins language and country with an underscore, for example "de" and "AT"
        // give "de_AT", and a null country gives just "de".
        String key = country == null ? lang : lang + "_" + country;
        if (trees.containsKey(key)) {
            return trees.get(key);
        }
        InputStream is = resolver.resolve(key);
        // When the language-only stream is used, the tree is still stored under the full key, so
        // "de_AT" maps to the tree read from "de".
        if (is == null && country != null) {
            is = resolver.resolve(lang);
        }
        HyphenationTree tree = null;
        if (is != null) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(is));
                tree = (HyphenationTree) ois.readObject();
            } catch (IOException e) {
                tree = null;
            } catch (ClassNotFoundException e) {
                tree = null;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
        }
        trees.put(key, tree);
        return tree;
    }

    public static Hyphenation hyphenate(String lang, String country, HyphenationTreeResolver resolver,
            char[] word, int offset, int len, int leftMin, int rightMin) {
        HyphenationTree tree = getHyphenationTree(lang, country, resolver);
        return tree == null ? null : tree.hyphenate(word, offset, len, leftMin, rightMin);
    }
}
