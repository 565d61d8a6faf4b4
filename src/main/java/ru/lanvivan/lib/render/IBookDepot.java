/*
 * Contract for a source of book pages: setters configure the layout (surface size, text size and
 * spacing, margins, pagination, hyphenation, fonts), and the getters hand back deferred page
 * getters for the current, neighbouring, labelled or scrolled position.
 */
package ru.lanvivan.lib.render;

public interface IBookDepot {
	void setSurfaceSize(int width, int height);
	void setTextSize(float textSize);
	void setInterlineSpace(float interlineSpace);
	void setTextHMargin(int marg);
	void setTextVMargin(int marg);
	void setPaginated(boolean paginated);
	void setHyphenated(boolean hyph);
	void setFitToWidth(boolean fitToWidth);
	void setFont(IFontFactory f);
	void setMonospaceFont(IFontFactory f);
	void touch();
	int getDCTimestamp();
	IBookPageGetter getCurrentPage(Position pos);
	/**
	 * Only the previous and next lookups declare RenderException.
	 */
	IBookPageGetter getPrevPage(Position pos) throws RenderException;
	IBookPageGetter getNextPage(Position pos) throws RenderException;
	IBookPageGetter getLabelPage(int item, String label);
	IBookPageGetter getScrolledPage(Position pos, int px);
}
