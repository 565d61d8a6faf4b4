/*
 * Holds static values shared by the reader: intent extra keys and method names, rendering values
 * (bullet characters, heading scale and bold tables, footnote alpha, attribute and class names,
 * em-based spacings, pixel borders, uppercase tag names), and per-device tables of font sizes,
 * line spacing and margins. The private constructor keeps the class from being instantiated.
 */
package ru.lanvivan.lib.render;

public class Constants {
	private Constants() {}
	//Logic
	public static final String EXTRA_AUTH_RESULT = "ru.lanvivan.reader.screens.RegistrationScreen.authResult";
	public static final String EXTRA_LOGIN = "ExtraLogin";
	public static final String EXTRA_TOKEN = "ExtraToken";
	public static final String EXTRA_METHODS = "ExtraMethods";
	public static final String EXTRA_CREDENTIALS = "ExtraContactData";
	public static final String EXTRA_FLAG_RESET_PASSWORD = "ExtraFlagResetPassword";
	public static final String EXTRA_PASSWORD = "ExtraPassword";
	public static final String INTENT_FROM_REGISTRATION_SCREEN = "INTENT_FROM_REGISTRATION_SCREEN";
	public static final String METHOD_EMAIL = "email";
	public static final String METHOD_PHONE = "phone_number";

	/**
	 * The two characters are the bullet (U+2022) and the white bullet (U+25E6).
	 */
	public static char[] bullets = { '\u2022', '\u25E6' };
	
	/**
	 * headingSizes and headingBold both have seven entries and run parallel, so one index reads a
	 * scale factor and its bold flag together.
	 */
	public static final float[] headingSizes = { 1, 1.5f, 1.4f, 1.2f, 1.1f, 1.05f, 1 };
	public static final boolean[] headingBold = { false, false, false, false, false, true, true };
	/**
	 * DrawTarget uses this as the weight when it mixes text and background colors into the
	 * footnote color.
	 */
	public static final float footnoteAlpha = 0.2f;

	/**
	 * Attribute and class names are lowercase, while the tag names below are uppercase.
	 */
	public static final String attrHREF = "href";
	public static final String attrID = "id";
	public static final String attrClass = "class";
	public static final String attrUUID = "uuid";
	
	public static final String classFootnote = "footnote";
	public static final String classCenter = "center";
	public static final String classRight = "right";

	// Тут разместим все размеры в единицах эта шрифта для корректного их изменения 
	public static final float emRightDivBottomVMargin = 1.3f;
	public static final float emEmWithRightSize = 0.8f;
	public static final float emSubSupSize = 0.83f;
	public static final float emRightParagraphVMargin = 0.3f;
	public static final float emParagraphVMargin = 0.0f;
	public static final float emParagraphHMargin = 2.0f;
	public static final float percentRightAlignedBodyHMargin = 0.2f;
	public static final float emTopHeadingVMargin = 1f;
	public static final float emBottomHeadingVMargin = 0.5f;

	/**
	 * These two are in pixels, not em, so they do not scale with the text size.
	 */
	public static final int pxBoundingRectXBorder = 1;
	public static final int pxImageVMargin = 8;

	public static final String tagDIV = "DIV";
	public static final String tagP = "P";
	public static final String tagPRE = "PRE";
	public static final String tagCODE = "CODE";
	public static final String tagSPAN = "SPAN";
	public static final String tagSTRONG = "STRONG";
	public static final String tagH1 = "H1";
	public static final String tagH2 = "H2";
	public static final String tagH3 = "H3";
	public static final String tagH4 = "H4";
	public static final String tagH5 = "H5";
	public static final String tagH6 = "H6";
	public static final String tagA = "A";
	public static final String tagB = "B";
	public static final String tagI = "I";
	public static final String tagEM = "EM";
	public static final String tagBR = "BR";
	public static final String tagIMG = "IMG";
	public static final String tagSUP = "SUP";
	public static final String tagSUB = "SUB";
	public static final String tagUL = "UL";
	public static final String tagLI = "LI";
	public static final String tagOL = "OL";

	/**
	 * The phone font-size and line-spacing tables both have six entries, so one index selects
	 * matching values from each.
	 */
	public static final int[] PHONE_FONT_SIZE_SP = new int[] { 16, 19, 22, 27, 32, 34 }; 
	public static final int[] PHONE_INTERLINE_SPACE_SP = new int[] { 3, 3, 3, 3, 3, 3 };
	public static final int[] PHONE_MARGINS_DIP = new int[] { 18, 28 }; // горизонталь, вертикаль

	public static final int[] TABLET_10_FONT_SIZE_SP = new int[] { 18, 21, 26, 31, 38, 45 }; 
	public static final int[] TABLET_10_INTERLINE_SPACE_SP = new int[] { 7, 7, 7, 7, 7, 7 };
	/**
	 * The tablet left/right margin tables have six entries, matching the font-size tables, while
	 * top/bottom margins are one value for every step.
	 */
	public static final int[] TABLET_10_MARGINS_DIP_VERTICAL_LEFT_RIGHT = new int[] { 114, 100, 90, 80, 80, 54 }; // все одновременно
	public static final int TABLET_10_MARGINS_DIP_VERTICAL_TOP_BOTTOM = 104;
	public static final int[] TABLET_10_MARGINS_DIP_HORIZONTAL_LEFT_RIGHT = new int[] { 322, 266, 246, 182, 124, 96 }; // все одновременно
	public static final int TABLET_10_MARGINS_DIP_HORIZONTAL_TOP_BOTTOM = 82;

	public static final int[] TABLET_7_FONT_SIZE_SP = new int[] { 18, 21, 26, 31, 38, 45 }; 
	public static final int[] TABLET_7_INTERLINE_SPACE_SP = new int[] { 7, 7, 7, 7, 7, 7 };
	/**
	 * On the 7-inch table the vertical left/right margin is the same 36 for all six steps.
	 */
	public static final int[] TABLET_7_MARGINS_DIP_VERTICAL_LEFT_RIGHT = new int[] { 36, 36, 36, 36, 36, 36 }; 
	public static final int TABLET_7_MARGINS_DIP_VERTICAL_TOP_BOTTOM = 48;  
	public static final int[] TABLET_7_MARGINS_DIP_HORIZONTAL_LEFT_RIGHT = new int[] { 208, 178, 108, 76, 52, 36 }; // все одновременно
	public static final int TABLET_7_MARGINS_DIP_HORIZONTAL_TOP_BOTTOM = 36;  
}
