/*
 * Builds the list of typefaces a reader can pick by index: four bundled families loaded from the
 * "fonts" asset folder, then the platform's system font. Each bundled family becomes one
 * BMFontFactory holding its regular, bold, italic and bold-italic files. A monospace face and a
 * position-indicator face are built the same way but kept out of the list, so they do not count in
 * size() and cannot be reached by index.
 */
package ru.lanvivan.reader;

import android.content.res.AssetManager;

import java.util.AbstractList;
import java.util.ArrayList;

import ru.lanvivan.lib.render.BMFontFactory;
import ru.lanvivan.lib.render.IFontFactory;
import ru.lanvivan.lib.render.SystemFontFactory;

public class BMFonts extends AbstractList<IFontFactory> {
    public final static String TAG = "BMFonts";

    /**
     * These indices follow the pair order in fontNamesAndFiles; reordering that array without
     * updating them makes each constant name a different face.
     */
    public static final int ROBOTO_LIGHT = 0;
    public static final int GEORGIA      = 1;
    public static final int PT_SERIF     = 2;
    public static final int PT_SANS      = 3;
    public static final int DEFAULT_TYPEFACE_INDEX = PT_SERIF;

    /**
     * Flat array of display-name and file-stem pairs; its length must stay even because the
     * constructor reads element i*2 as the name and i*2+1 as the stem.
     */
    private static final String[] fontNamesAndFiles = new String[] { "Roboto Light", "RobotoLight",
                                                                     "Georgia", "Georgia",
                                                                     "PT Serif", "PTSerif",
                                                                     "PT Sans", "PTSans"};

    private static final String monospaceFontName = "Courier";
    private static final String monospaceFontFileName = "Courier";

    private static final String positionIndicatorFontName = "PT Sans Narrow";
    private static final String positionIndicatorFontFileName = "PTSansNarrow";

    private static final String fontExt  = ".ttf";
    private static final String bold     = "Bold";
    private static final String italic   = "Italic";
    private static final String basePath = "fonts";

    private ArrayList<IFontFactory> fonts = new ArrayList<IFontFactory>();
    private IFontFactory monospaceFont;
    private IFontFactory positionIndicatorFont;
    private IFontFactory systemFont;

    private IFontFactory initFont(AssetManager aManager, String fontName, String fontFileName) {
        // Each file name is the stem plus a style suffix, so stem "PTSerif" gives PTSerif.ttf,
        // PTSerifBold.ttf, PTSerifItalic.ttf and PTSerifBoldItalic.ttf.
        return new BMFontFactory(fontName,
                                 aManager,
                                 basePath,
                                 fontFileName + fontExt,
                                 fontFileName + bold + fontExt,
                                 fontFileName + italic + fontExt,
                                 fontFileName + bold + italic + fontExt);
    }

    public BMFonts(AssetManager aManager) {
        for (int i = 0; i < fontNamesAndFiles.length/2; ++i) {
            fonts.add(initFont(aManager, fontNamesAndFiles[i*2], fontNamesAndFiles[i*2 + 1]));
        }

        monospaceFont = initFont(aManager, monospaceFontName, monospaceFontFileName);
        positionIndicatorFont = initFont(aManager, positionIndicatorFontName, positionIndicatorFontFileName);

        // Added after the loop, so the system font sits at index 4, after the four bundled faces.
        systemFont = new SystemFontFactory();
        fonts.add(systemFont);
    }

    @Override
    public IFontFactory get(int location) {
        // An index at or past size(), such as 7, returns the DEFAULT_TYPEFACE_INDEX face (PT
        // Serif) instead of throwing.
        return (location < fonts.size()) ? fonts.get(location) : fonts.get(DEFAULT_TYPEFACE_INDEX);
    }

    @Override
    public int size() {
        return fonts.size();
    }

    public IFontFactory getMonospaceFont() {
        return monospaceFont;
    }

    public IFontFactory getPositionIndicatorFont() {
        return positionIndicatorFont;
    }
}
