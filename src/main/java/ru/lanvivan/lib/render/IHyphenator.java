package ru.lanvivan.lib.render;

public interface IHyphenator {
	
	/**
	 * Finds the nearest left hyphenation position<br>
	 * begin <= result < end, ASSERT(result == 0 || characters[result - 1] == '-').
	 * If hyphenation fails or is impossible the result is less than begin.
	*/
	int hyphenate(char[] characters, int begin, int end, int maxWidth);
}
