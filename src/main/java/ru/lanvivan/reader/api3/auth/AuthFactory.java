/*
 * Creates a new IAuth for the FACEBOOK, TWITTER and SIMPLE modes; any other mode, VK included,
 * raises IllegalArgumentException.
 */
package ru.lanvivan.reader.api3.auth;

public class AuthFactory {

	public static IAuth getAuth(AuthMode authMode) throws IllegalArgumentException {
		AbstractAuth auth = null;
		switch (authMode) {
		case FACEBOOK:
			auth = new FacebookAuth();
			break;
		case TWITTER:
			auth = new TwitterAuth();
			break;
		case SIMPLE:
			auth = new SimpleAuth();
			break;

		default:
			throw new IllegalArgumentException(
					"There is no auth implementation for " + authMode);
		}
		return auth;
	}
}
