/*
 * Loads up to four typefaces of one font family from an asset directory when the object is built,
 * and returns the one that matches a bold/italic request. The regular face must load. Each styled
 * face falls back to the regular one if its file fails to load.
 */
package ru.lanvivan.lib.render;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.File;

public class BMFontFactory implements IFontFactory {
	private final Typeface normalTypeface;
	private Typeface boldTypeface;
	private Typeface italicTypeface;
	private Typeface boldItalicTypeface;
	private final String name;
	public BMFontFactory(String name, AssetManager assets, String path, String regularFN, String boldFN, String italicFN, String boldItalicFN) {
		this.name = name;
		// This call is not guarded: if the regular file fails, the exception leaves the
		// constructor, because every fallback below reuses this face.
		normalTypeface = Typeface.createFromAsset(assets, path + File.separator + regularFN);
		try{
			boldTypeface = Typeface.createFromAsset(assets, path + File.separator + boldFN);
		}catch(RuntimeException e){
			boldTypeface = normalTypeface;
		}
		try{
			italicTypeface = Typeface.createFromAsset(assets, path + File.separator + italicFN);
		}catch(RuntimeException e){
			italicTypeface = normalTypeface;
		}
		try{
			boldItalicTypeface = Typeface.createFromAsset(assets, path + File.separator + boldItalicFN);
		}catch(RuntimeException e){
			boldItalicTypeface = normalTypeface;
		}
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public Typeface getTypeface(boolean bold, boolean italic) {
		return bold?(italic?boldItalicTypeface:boldTypeface):(italic?italicTypeface:normalTypeface);
	}

}
