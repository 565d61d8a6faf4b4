package ru.lanvivan.lib.util;

import java.util.Locale;

public class Calc 
{
	public static String to4digitDouble(double d)
	{
		return String.format(Locale.US, "%.4f", d);
	}
	
	/** Смешивание двух цветов с использованием дополнительного параметра - уровня смешения.
	 * @param c1 - первый цвет
	 * @param c2 - второй цвет
	 * @param alpha - уровень смешения
	 * [0.0f .. 1.0f], где 0 это 0% первого цвета и 100% второго цвета, а 1 это 100% первого, 0% второго;
	 * @return - результат смешения двух цветов с использованием уровня смешения
	 */
	public static int mixColorsWithAlpha(int c1, int c2, float alpha) 
	{
	    int a = (int)(256*alpha);
	    long pix = a*(0x00ff00ff & c1 | (long)c1<<24 & 0x00ff00ff00000000L) + (256-a)*(0x00ff00ff & c2 | (long)c2<<24 & 0x00ff00ff00000000L);
	    return (int)(pix>>8 & 0x00ff00ffL | pix>>32 & 0xff00ff00L);
	}
}
