/*
 * Checked exception with no message or fields, serving as the base of render errors such as
 * InvalidPositionException.
 */
package ru.lanvivan.lib.render;

public class RenderException extends Exception {
	private static final long serialVersionUID = 1L;
}
