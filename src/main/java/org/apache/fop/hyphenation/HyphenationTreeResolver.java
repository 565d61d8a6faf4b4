package org.apache.fop.hyphenation;

import java.io.InputStream;

/**
 * Resolves names to input streams for HyphenationTree.
 */
public interface HyphenationTreeResolver {

    /**
     * Resolve a name to a stream.
     *
     * @param name name to resolve
     * @return InputStream to read
     */
    public InputStream resolve(String name);
}
