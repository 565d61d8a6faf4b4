/*
 * A deferred page request: getBookPage builds the LockedPage, reporting progress through the given
 * Progressor.
 */
package ru.lanvivan.lib.render;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.ReportableException;

public interface IBookPageGetter {
	LockedPage getBookPage(Progressor p) throws RenderException, ReportableException;
}
