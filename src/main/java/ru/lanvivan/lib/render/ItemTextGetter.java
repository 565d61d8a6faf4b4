/*
 * Loads one item's ParsedText, reporting progress and possibly failing with ReportableException.
 */
package ru.lanvivan.lib.render;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.ReportableException;

public interface ItemTextGetter {
	ParsedText load(Progressor progressor) throws ReportableException;
}
