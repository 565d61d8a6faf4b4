/*
 * Keeps the global state of text selection on the reading view: two selection handles, their
 * snapped word positions, the selected range as a marker, and the floating action bar. Touch input
 * arrives through setCoords, setMoveCoords and onActionUp, word positions through setFitCoords and
 * refreshMarker, and drawHighlightPoints paints the handles. All state is static and shared, so
 * setRenderViewInstance must run before setBarPointer, and setBarPointer before any method that
 * touches the bar or buttons. A coordinate of -1 marks an unset point.
 */
package ru.lanvivan.reader.texthighlight;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.social.OnShareMarker;
import ru.lanvivan.reader.views.RenderView;

public class HighlightHelper {
    public final static int LONGTOUCHTRESHOLD = 500;
    private static FrameLayout.LayoutParams barParams; // parameters for bar "BAR" positioning
    private static LinearLayout barContainer;
    public static LinearLayout highlightLay;
    public static HighlightButton copyBtn;
	public static HighlightButton translateBtn;
	public static HighlightButton shareBtn;
	public static HighlightButton quoteBtn;
	public static HighlightButton fbShareBtn;
	public static HighlightButton twShareBtn;
	public static RenderView renderView;
	public static String TAG = "HighlightHelper";
	public static boolean firstTap = true;
	/**
	 * Raw handle positions in view pixels, already shifted by textYShift; while dragging,
	 * flipPoints keeps x_1/y_1 above x_2/y_2.
	 */
	public static int x_1 = -1;
	public static int y_1 = -1;
	public static int x_2 = -1;
	public static int y_2 = -1;
	private static boolean firstPointSet = false;
	private static boolean secondPointSet = false;
	public static boolean firstPointPressed = false;
	public static boolean secondPointPressed = false;
	/**
	 * Half-size in pixels of the box used to grab a handle; setBarPointer replaces it with 25 dp
	 * in pixels.
	 */
	private static int touchSensetivity = 25;
	/**
	 * Handle circle radius in pixels, recomputed from a font size in setBarPointer.
	 */
	private static int radius = 50;
	public static int textYShift = -1;
	public static int textHeight = -1;
	public static final int HIGHLIGHT_COLOR = 0x2F33B5E5;
	private static int labelFillColor = 0xFFFFFFFF;
	private static int labelStrokeColor = 0xFF33B5E5;
	/**
	 * Selected text buffer, emptied whenever either handle is set.
	 */
	public static StringBuilder stringBuilder = new StringBuilder();
	public static boolean highlightMode = false;
	/**
	 * Snapped positions of the first and last selected word; an x of -1 means setFitCoords has not
	 * reported it yet.
	 */
	public static Point[] firstAndLast = {new Point(), new Point()};
	public static int lastWordLenght = -1;
	private static int[] margins = new int[4];
	/**
	 * A single listener instance serves every button made by createButton.
	 */
	private static HighlightOnClickListener highlightListener = new HighlightOnClickListener(null);
	/**
	 * Range of the current selection as paragraph indices and offsets, rebuilt by refreshMarker
	 * and cleared to -1 on every new tap or flip.
	 */
	private static Marker.SimpleMarker simpleMarker = new Marker.SimpleMarker();
	
	/**
	 * Instance method over the static buffer, so every instance returns the same text.
	 */
	public String getText() {
		return stringBuilder.toString();
	}
	
	public static void setOnShareMarkerListener(OnShareMarker onShareMarkerListener) {
		highlightListener.setOnShareMarkerListener(onShareMarkerListener);
	}

	/**
	 * Draws a handle only once its point is set, preferring the snapped word position over the raw
	 * touch. The second handle sits at the end of the last word: x plus lastWordLenght and y plus
	 * textYShift.
	 */
	public static void drawHighlightPoints(Canvas canvas) {

		if (firstPointSet) {
			if (firstAndLast[0].x < 0)
				drawCircleLabel(canvas, x_1, y_1);
			else {
				drawCircleLabel(canvas, firstAndLast[0].x, firstAndLast[0].y);
			}
			if (secondPointSet) {
				if (firstAndLast[1].x < 0)
					drawCircleLabel(canvas, x_2, y_2);
				else {
					drawCircleLabel(canvas, firstAndLast[1].x + lastWordLenght, firstAndLast[1].y + textYShift);
				}
			}
		}
	}

	/**
	 * Paints a white filled disc, then a ring of width radius/3 in the stroke colour; with integer
	 * division, radius 50 gives a 16 px ring.
	 */
	private static void drawCircleLabel(Canvas canvas, float x, float y) {
		canvas.getWidth();
		canvas.getHeight();
		Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
		eraser.setColor(labelFillColor);
		eraser.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, radius, eraser);
		eraser.setStyle(Paint.Style.STROKE);
		eraser.setStrokeWidth(radius / 3);
		eraser.setColor(HighlightHelper.labelStrokeColor);
		canvas.drawCircle(x, y, radius, eraser);
	}
	
	@SuppressWarnings("unused")
	private static void drawCoords(Canvas canvas, float x, float y, boolean right) {
		String coords = "[" + x + ", " + y + "]";
		int i = right ? textHeight * 1 : -textHeight * 1;
		Paint p = new Paint();
		p.setTextSize(30);
		p.setColor(Color.RED);
        canvas.drawText(coords, x - coords.length() / 2, i + y, p);
        
	}

	public static void resetFirstAndLastPoints() {
		if(firstAndLast[0] != null && firstAndLast[1] != null) {
			firstAndLast[0].x = firstAndLast[0].y = firstAndLast[1].x = firstAndLast[1].y = -1;
		}
	}

	/**
	 * Handles a touch-down. The first tap sets the first point and the second tap sets the second;
	 * because a freshly set point lies within touchSensetivity of itself, that same tap also marks
	 * it as pressed. Once both points exist, a tap must land near a handle to grab it, otherwise
	 * onBackPressed leaves highlight mode.
	 */
	public static void setCoords(int x, int y) {
		y = y - textYShift;
		resetFirstAndLastPoints();
		resetSimpleMarker();
		if (!firstPointSet) {
			setFirstPointCoords(x, y);
		} else if (!secondPointSet) {
			setSecondPointCoords(x, y);
		}
		// The second handle is tested first, so when both handles are within reach the second one
		// wins.
		if(HighlightHelper.touchNearSecondPoint(x, y, touchSensetivity)) {
			setSecondPointCoords(x, y);
            secondPointPressed = true;
		} else if(HighlightHelper.touchNearFirstPoint(x, y, touchSensetivity)) {
			setFirstPointCoords(x, y);
            firstPointPressed = true;
        } else {
            onBackPressed();
        }
        updateParentLayout();
	}
	
	/**
	 * Drags whichever handle was grabbed. If the second handle ends up above the first, flipPoints
	 * swaps both the points and the pressed flags, so the same finger keeps dragging what is now
	 * the first handle.
	 */
	public static void setMoveCoords(int x, int y) {
		y = y - textYShift;
		if(firstPointPressed) {
			setFirstPointCoords(x, y);
		} else if(secondPointPressed) {
			setSecondPointCoords(x, y);
		}
		if (y_2 < y_1 && firstPointSet && secondPointSet) {
			flipPoints();
		}
		updateParentLayout();
	}

	/**
	 * Tests whether a point falls inside the selection. Handles less than textHeight apart
	 * vertically count as one line and use a plain rectangle: with textHeight 40, y_1 100 and y_2
	 * 130, 120 > 110, so it is one line. Otherwise the lines between the handles count at full
	 * width, the first line band only right of x_1, and the last line band only left of x_2.
	 */
	public static boolean isHighlighted(int x, int y) {
		boolean highlighted = false;
		if (secondPointSet) {
			boolean inOneLine;
			inOneLine = (y_1 + textHeight / 2 > y_2 - textHeight / 2) ? true : false;
			if (inOneLine) {
				if (x >= x_1 && x <= x_2 && y >= y_1 && y <= y_2)
					highlighted = true;
			} else {
				if ((y >= y_1 + textHeight && y <= y_2 - textHeight)
						|| (y < y_1 + textHeight && y >= y_1 && x >= x_1)
						|| (y > y_2 - textHeight && y <= y_2 && x <= x_2))
					highlighted = true;
			}
		}
		return highlighted;
	}

    private static void flipPoints() {
        int temp_x1 = x_1;
        int temp_y1 = y_1;
        x_1 = x_2;
        y_1 = y_2;
        x_2 = temp_x1;
        y_2 = temp_y1;
        firstPointPressed = !firstPointPressed;
        secondPointPressed = !secondPointPressed;
        resetSimpleMarker();
	}

    /**
     * Clears both handles but leaves firstAndLast and the marker, which the next setCoords resets.
     */
    public static void reset() {
		x_1 = y_1 = x_2 = y_2 = -1;
        firstPointSet = false;
        secondPointSet = false;
		updateParentLayout();
	}
    
    /**
     * Hides the bar before redrawing so that onActionUp can place it again. When not in highlight
     * mode, the next tap counts as a first tap again.
     */
    public static void updateParentLayout() {
		if(barContainer.getVisibility() == View.VISIBLE) {
			barContainer.setVisibility(View.INVISIBLE);
		}
		if(!highlightMode) {
			firstTap = true;
		}
		renderView.update();
    }
    
    /**
     * Builds the horizontal bar layout and the four default buttons once, using renderView for its
     * Context.
     */
    private static void createAndAddTheButtons() {
    	
		// Highlight Menu Layout
		highlightLay = new LinearLayout(renderView.getContext());
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		highlightLay.setLayoutParams(layParams);
		highlightLay.setOrientation(LinearLayout.HORIZONTAL);
		
		// Create buttons
		shareBtn = createButton(R.drawable.hb_share_btn);
		quoteBtn = createButton(R.drawable.hb_quote_btn);
		copyBtn = createButton(R.drawable.hb_copy_btn);
		translateBtn = createButton(R.drawable.hb_translate_btn);
		
		switchToDefaultButtons();
    }
    
    private static void createShareButtons() {
    	fbShareBtn = createButton(R.drawable.hb_fb_share_btn);
    	twShareBtn = createButton(R.drawable.hb_tw_share_btn);
    }
    
    /**
     * Rebuilds the bar as quote, share and copy with gray separators between them. Resetting the
     * background first lets the fade end of each newly attached button restore the frame.
     */
    public static void switchToDefaultButtons() {
		highlightLay.removeAllViews();
		changeBackgroundBeforeAnimation();
		
		highlightLay.addView(quoteBtn);
		
		highlightLay.addView(createGrayLine());
		highlightLay.addView(shareBtn);
		
		// Add gray lines
		highlightLay.addView(createGrayLine());
		
		highlightLay.addView(copyBtn);
		
		// Check if device has lingvo dictionary installed
		Intent i = new Intent("com.abbyy.mobile.lingvo.intent.action.TRANSLATE");
		
		// The translate button is appended only when some installed activity resolves the
		// translate intent action.
		if (i.resolveActivity(HighlightHelper.renderView.getContext().getPackageManager()) != null) {
			// Add gray lines
			highlightLay.addView(createGrayLine());
			highlightLay.addView(translateBtn);
		}
		Log.v(TAG, "switchToDefaultButtons");
    }
    
    /**
     * Replaces the bar content with the two social share buttons; switchToDefaultButtons brings
     * the normal set back, as onBackPressed does.
     */
    public static void switchToShareButtons() {
    	highlightLay.removeAllViews();
    	changeBackgroundBeforeAnimation();
    	
    	highlightLay.addView(fbShareBtn);
    	highlightLay.addView(createGrayLine());
    	highlightLay.addView(twShareBtn);
    	Log.v(TAG, "switchToShareButtons");
    }

	/**
	 * Buttons are 60 by 48 dp, which is 120 by 96 px at density 2, and all of them use the shared
	 * highlightListener.
	 */
	private static HighlightButton createButton(int imageResourceID) {
		HighlightButton newBtn = new HighlightButton(renderView.getContext());
		newBtn.setBackgroundResource(imageResourceID);
		DisplayMetrics metrics = renderView.getContext().getResources().getDisplayMetrics();
		float sizeInDp = 60;
		int btnWidthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, metrics);
		sizeInDp = 48;
		int btnHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, metrics);
		newBtn.setLayoutParams(new AbsListView.LayoutParams(btnWidthPixels, btnHeightPixels));
		newBtn.setOnClickListener(highlightListener);
		return newBtn;
	}
	
	/**
	 * Separator: a 1 px light gray strip holding a darker inner line, inset top and bottom by 1%
	 * of the shorter screen side, which is 10 px on a 1080 by 1920 screen.
	 */
	private static LinearLayout createGrayLine() {
		LinearLayout dummyLay = new LinearLayout(renderView.getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1,
				LinearLayout.LayoutParams.MATCH_PARENT);
		dummyLay.setLayoutParams(lp);
		dummyLay.setBackgroundColor(0xFFCCCCCC);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(1,
				LinearLayout.LayoutParams.MATCH_PARENT);
		DisplayMetrics metrics = renderView.getContext().getResources().getDisplayMetrics();
		int maxHeight;
        if(metrics.widthPixels > metrics.heightPixels)
            maxHeight = metrics.heightPixels;
        else
            maxHeight = metrics.widthPixels;

		lp1.setMargins(0, maxHeight / 100, 0,
				maxHeight / 100);
		LinearLayout grayLine = new LinearLayout(renderView.getContext());
		grayLine.setLayoutParams(lp1);
		grayLine.setBackgroundColor(0xFF888888);
		
		dummyLay.addView(grayLine);
		return dummyLay;
	}
	
	/**
	 * Records a reported word position. The first report after resetFirstAndLastPoints fills both
	 * snapped points; later reports move only the last point, so the final call decides the end
	 * word and its length. The y stored for the last point gains textYShift/3, and y_1 and y_2 are
	 * widened to cover the reported line.
	 */
	public static void setFitCoords(int x, int y, int length) {
		
		if (firstAndLast[0] == null) {
			firstAndLast[0] = new Point(x, y);
		} else if (firstAndLast[0].x == -1) {
			firstAndLast[0].x = x;
			firstAndLast[0].y = y;
			firstAndLast[1].x = x;
			firstAndLast[1].y = (textYShift / 3) + y;
		} else if (firstAndLast[1] == null) {
			firstAndLast[1] = new Point(x, (textYShift / 3) + y);
		} else {
			firstAndLast[1].x = x;
			firstAndLast[1].y = (textYShift / 3) + y;
		}
		
		lastWordLenght = length;
		if (textYShift + y > y_2) {
			y_2 = textYShift + y;
		}
		if (y - textYShift < y_1)
			y_1 = y;
	}
	
	public static void setTextYShift(int shift) {
		textYShift = shift;
	}
	
	public static void setTextHeight(int height) {
		textHeight = height;
	}
	
	public static void setRenderViewInstance(RenderView r) {
		renderView = r;
	}

	/**
	 * Must follow setRenderViewInstance, because button creation and the dp conversions need its
	 * Context. It creates all buttons, adds the bar layout to the given container hidden, copies
	 * the container's layout params for later placement, and converts the touch sensitivity and
	 * handle radius to pixels for this screen.
	 */
	public static void setBarPointer(LinearLayout bar) {
		barContainer = bar;
		createAndAddTheButtons();
		createShareButtons();
		barContainer.addView(highlightLay);
		barContainer.setVisibility(View.INVISIBLE);
		barParams = new FrameLayout.LayoutParams(barContainer.getLayoutParams());
		DisplayMetrics metrics = renderView.getContext().getResources().getDisplayMetrics();
		float sizeInDp = 25;
		touchSensetivity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp,
				metrics);
		if(Settings.isTablet()) {
			// The radius is a quarter of the chosen font size entry, converted from sp so that it
			// follows the user's text scaling.
			radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Constants.TABLET_10_FONT_SIZE_SP[3] / 4, metrics);
		} else {
			radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Constants.PHONE_FONT_SIZE_SP[3] / 4, metrics);
		}
	}
	
	/**
	 * Square hit test, not a circle: both axes must be strictly within radius of the touch, so
	 * radius 50 at touch (200, 300) accepts x_1 from 151 to 249.
	 */
	private static boolean touchNearFirstPoint(int x, int y, int radius) {
		boolean nearFirst = false;
		if(HighlightHelper.x_1 > x - radius && HighlightHelper.x_1 < x + radius
				&& HighlightHelper.y_1 < y + radius && HighlightHelper.y_1 > y - radius) {
			nearFirst = true;
		}
		return nearFirst;
	}
	private static boolean touchNearSecondPoint(int x, int y, int radius) {
		boolean nearSecond = false;
		if(HighlightHelper.x_2 > x - radius && HighlightHelper.x_2 < x + radius
				&& HighlightHelper.y_2 < y + radius && HighlightHelper.y_2 > y - radius) {
			nearSecond = true;
		}
		return nearSecond;
	}
     
    private static void setFirstPointCoords(int x, int y) {
		x_1 = x;
		y_1 = y;
		firstPointSet = true;
		stringBuilder.setLength(0);
	}

	private static void setSecondPointCoords(int x, int y) {
		x_2 = x;
		y_2 = y;
		secondPointSet = true;
		stringBuilder.setLength(0);
	}

	/**
	 * On finger lift, copies the snapped word positions to the raw points when both have been
	 * reported (x > 0), so the handles jump to word boundaries; in highlight mode it then places
	 * and shows the bar. The pressed flags are always cleared, so later moves drag nothing until a
	 * new tap.
	 */
	public static void onActionUp() {
		if(firstAndLast[0] != null && firstAndLast[1] != null 
				&& firstAndLast[0].x > 0 && firstAndLast[1].x > 0) {
        	x_1 = firstAndLast[0].x;
        	x_2 = firstAndLast[1].x + lastWordLenght;
        	y_1 = firstAndLast[0].y;
        	y_2 = firstAndLast[1].y;
        	if (highlightMode) {
        		setBarParams();
        		showBar();
        	}
        }
		firstPointPressed = false;
		secondPointPressed = false;
	}

	/**
	 * Returns true when it consumed the back action by leaving highlight mode, restoring the
	 * default buttons and hiding the bar, and false when there was nothing to close.
	 */
	public static boolean onBackPressed() {
		boolean res = true;
    	if(highlightMode) {
    		reset();
    		highlightMode = false;
    		renderView.update();
    		barContainer.setVisibility(View.INVISIBLE);
    		firstTap = true;
    		switchToDefaultButtons();
    	} else {
    		res = false;
    	}
		return res;
	}
	
    /**
     * Grows the marker as selected spans are reported. The start keeps the lowest paragraph, while
     * the end takes the latest call's values, so the last span reported sets the end. Calls (3,
     * 10, 15), (3, 16, 20) and (4, 0, 5) leave pStart 3, startOffset 10, pEnd 4 and endOffset 5.
     */
    public static void refreshMarker(int p, int start, int end) {
    	if(simpleMarker.pStart == -1) simpleMarker.pStart = p;
    	if(simpleMarker.pStart > p) simpleMarker.pStart = p;
    	if(simpleMarker.startOffset == -1) simpleMarker.startOffset = start;
    	if(simpleMarker.startOffset > start && simpleMarker.pStart == p) simpleMarker.startOffset = start;
    	simpleMarker.pEnd = p;
    	simpleMarker.endOffset = end;
    }
    
    private static void resetSimpleMarker() {
    	simpleMarker.pStart = simpleMarker.pEnd = simpleMarker.startOffset = simpleMarker.endOffset = -1;
    }
    
    /**
     * Returns the live shared instance, which later taps reset in place.
     */
    public static Marker.SimpleMarker getSimpleMarker() {
    	return simpleMarker;
    }

    /**
     * The margins from setBarParams are applied as layout params from API 11 on, and as padding on
     * older versions.
     */
    public static void showBar() {
        if(Build.VERSION.SDK_INT >= 11) {
            barContainer.setLayoutParams(barParams);
        } else {
            barContainer.setPadding(barParams.leftMargin, barParams.topMargin, barParams.rightMargin, barParams.bottomMargin);
        }
    	barContainer.setVisibility(View.VISIBLE);
    }

	/**
	 * Centres the bar horizontally. It goes above the selection when y_1 leaves room for twice the
	 * bar height plus a text line, below it when the space under y_2 exceeds the bar height, and
	 * otherwise midway. With bar height 100, textHeight 40 and y_1 300, 300 > 240, so the top
	 * margin is 300 - 100 - 40 = 160. Right and bottom margins stay 0 because nothing here writes
	 * them.
	 */
	public static void setBarParams() {
		if(x_1 < 0 || y_1 < 0 || x_2 < 0 || y_2 < 0) {
			return;
		}
		margins[0] = (renderView.getWidth() / 2) - (barContainer.getWidth() / 2);
		if(y_1 > barContainer.getHeight() * 2 + textHeight) {
			margins[1] = y_1 - barContainer.getHeight() - textHeight;
		} else if(renderView.getHeight() - y_2 > barContainer.getHeight()) {
			margins[1] = y_2 + textHeight;
		} else {
			margins[1] = (y_1 + y_2) / 2;
		}
		barParams.setMargins(margins[0], margins[1], margins[2], margins[3]);
	}

	/**
	 * Sets the flat background shown while buttons fade in, with padding of truncated density
	 * times 7 px; HighlightButton later swaps in the frame with the same padding.
	 */
	private static void changeBackgroundBeforeAnimation() {
		highlightLay.setBackgroundResource(R.drawable.abs__activated_background_holo_light);
		DisplayMetrics metrics = renderView.getContext().getResources().getDisplayMetrics();
		int shadowSize = ((int)  metrics.density) * 7;
		highlightLay.setPadding(shadowSize, shadowSize, shadowSize, shadowSize);
	}
}
