/*
 * A RenderException subtype with no added fields or constructors, told apart only by its class.
 */
package ru.lanvivan.lib.render;

public class InvalidPositionException extends RenderException {
	private static final long serialVersionUID = 1L;
}
