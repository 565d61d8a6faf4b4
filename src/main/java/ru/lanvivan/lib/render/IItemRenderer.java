package ru.lanvivan.lib.render;

public interface IItemRenderer {

	/*!\brief Рисует ранее отпарсенный текст. */
	void renderPage(DrawTarget dt, DrawContext dc, int page);
	
	/*!\brief Возвращает высоту текста. */
	int getTextHeight(DrawContext dc);

	/*!\brief Возвращает число страниц текста. */
	int getNumberOfPages(DrawContext dc);

	/*!\brief Возвращает номер страницы текста по позиции в отпарсенном представлении. */
	int getPageByPosition(DrawContext dc, float pos);

	/*!\brief Возвращает позицию начала страницы в отпарсенном представлении. */
	float getPositionByPage(DrawContext dc, int page);
	/*!\brief Рисует прокручеваемый текст. */
	void renderScroll(DrawTarget dt, DrawContext dc, int itemy, int srcy);
	float getPositionByY(DrawContext dc, int y);
	/**
	 * LockedPage also uses this paginated size for chunks shown in scroll mode.
	 */
	int getScreenRawSizePaginated(DrawContext dc, int page);
	String getChapterIdPaginated(DrawContext dc, int page);
	
	float getPositionByLabel(DrawContext dc, String label);
	int getScreenRawSizeScroll(DrawContext dc, int itemy, int srcy);
	/**
	 * LockedPage passes srcy 0 when it asks for the chapter of the first scroll chunk.
	 */
	String getChapterIdScroll(DrawContext dc, int itemy, int srcy);

	public String getParsedText();
	int getYByPosition(DrawContext dc, float pos);
}
