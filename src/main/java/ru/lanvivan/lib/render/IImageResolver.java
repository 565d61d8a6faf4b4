package ru.lanvivan.lib.render;

import java.io.InputStream;

public interface IImageResolver {
	/*!\brief Возвращает InputStream для референса. Откуда извлечен InputStream неважно.  */
	InputStream openImageById(String ref);
}
