/*
 * Image resolver that finds nothing: every lookup returns null.
 */
package ru.lanvivan.lib.render;

import java.io.InputStream;

class NullImageResolver implements IImageResolver {

	@Override
	public InputStream openImageById(String ref) {
		return null;
	}

}
