/*
 * Builds a full-screen, transparent dialog whose panel holds three reading controls: a font face
 * spinner, six text size radio buttons, and a brightness seek bar with a day/night toggle. Each
 * control writes its value into the static Settings as soon as it changes, so there is no save
 * step. Font and size changes also set TextItemRenderer.lastDcTimeStamp to -2. The constructor
 * measures the display before anything is built, because padding, margins, panel size and button
 * sizes are all computed from those metrics. A tap outside the panel closes the dialog.
 */
package ru.lanvivan.reader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.render.IFontFactory;
import ru.lanvivan.lib.render.TextItemRenderer;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.texthighlight.MarkerConverter;

public class SettingsDialog extends Dialog {
	private static final String TAG = "SettingsDialog";

	/**
	 * Both values are in dp and are turned into pixels in the constructor, so at density 2.0 the 8
	 * dp here becomes 16 px.
	 */
	private static final int DEFAULT_PADDING = 8;
	private static final int DEFAULT_MARGIN = 8;
	private Context mContext;
	private RadioGroup textSizeGroup;
	private Spinner textFont;
	private SeekBar backgroundSelector;
	private LinearLayout mainSettingsLay;
	private LinearLayout outerLay;
	private SettingsOnCheckChangeListener changeListener;
	private int margin;
	private int padding;
	private int dialogWidth;
	private int fontSize;
	/**
	 * Filled once in the constructor, so all later size math uses the screen as it was when the
	 * dialog was created.
	 */
	DisplayMetrics displayMetrics;
	private int dialogHeight;

	public SettingsDialog(Context context) {
		super(context, R.style.Theme_Transparent_NoActionBar);
		mContext = context;
		Window window = getWindow();
		// Android requires window features to be requested before content is set, and
		// setContentView runs inside initNewViews, so this call must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PADDING, displayMetrics);
		margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MARGIN, displayMetrics);
		fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Constants.PHONE_FONT_SIZE_SP[Settings.textIndexInUse], displayMetrics);
		// The fixed panel size is used on tablets only. At density 1.5 it comes to 675 x 412 px,
		// since 275 x 1.5 = 412.5 and the cast truncates it.
		dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 450, displayMetrics);
		dialogHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, displayMetrics);
		// Must run last, because the builders read padding, margin, dialogHeight and
		// displayMetrics.
		initNewViews();
	}



	/**
	 * Builds outerLay, the outer layout anchored bottom-right, holding mainSettingsLay. The
	 * create calls below add rows in their call order: font, then size, then brightness.
	 */
	private void initNewViews() {
		View.OnClickListener clickListener = new SettingsOnClickListener();
		outerLay = new LinearLayout(mContext);
		LinearLayout.LayoutParams outerLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		outerLay.setLayoutParams(outerLayParams);
		outerLay.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
		outerLay.setOnClickListener(clickListener);
		mainSettingsLay = new LinearLayout(mContext);
		mainSettingsLay.setOrientation(LinearLayout.VERTICAL);
		mainSettingsLay.setGravity(Gravity.CENTER);
		// The panel gets the same listener so taps on its background are consumed there. Only a
		// tap that reaches outerLay dismisses the dialog.
		mainSettingsLay.setOnClickListener(clickListener);
		LinearLayout.LayoutParams lp;
		// Tablets get a fixed-size panel. Phones get a full-width panel whose negative margins
		// push it margin pixels past the left, right and bottom edges of outerLay.
		if (Settings.isTablet()) {
			mainSettingsLay.setBackgroundResource(R.drawable.abs__dialog_full_holo_light);
			lp = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
		} else {
			mainSettingsLay.setBackgroundResource(R.drawable.abs__dialog_full_holo_light);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(-margin, 0, -margin, -margin);
		}
		mainSettingsLay.setLayoutParams(lp);
		// Must exist before createAndAddTextSizeLay, which registers it on the radio group.
		changeListener = new SettingsOnCheckChangeListener();
		outerLay.addView(mainSettingsLay);
		createAndAddTextFontLay();
		createAndAddTextSizeLay();
		createBackgroundSelector();
		setContentView(outerLay);
	}

	private void createAndAddTextSizeLay() {
		LinearLayout textSizeLay = new LinearLayout(mContext);
		textSizeLay.setOrientation(LinearLayout.HORIZONTAL);
		textSizeLay.setGravity(Gravity.CENTER_HORIZONTAL);
		// A button's position in this array is the size index that the check listener passes to
		// Settings.setFontSize, so the drawables must stay in size order.
		RadioButton[] sizeButtons = new RadioButton[6];
		textSizeGroup = new RadioGroup(mContext);
		textSizeGroup.setOrientation(RadioGroup.HORIZONTAL);
		sizeButtons[0] = createRadioButton(R.drawable.settings_font_1_rb);
		sizeButtons[1] = createRadioButton(R.drawable.settings_font_2_rb);
		sizeButtons[2] = createRadioButton(R.drawable.settings_font_3_rb);
		sizeButtons[3] = createRadioButton(R.drawable.settings_font_4_rb);
		sizeButtons[4] = createRadioButton(R.drawable.settings_font_5_rb);
		sizeButtons[5] = createRadioButton(R.drawable.settings_font_6_rb);
		for (int i = 0; i < sizeButtons.length; i++) {
			textSizeGroup.addView(sizeButtons[i]);
			// The stored size is checked before the listener is attached below, so this initial
			// check does not call setFontSize. An index outside 0..5 leaves every button
			// unchecked.
			if (i == Settings.textIndexInUse) {
				sizeButtons[i].setChecked(true);
			}
		}
		textSizeGroup.setOnCheckedChangeListener(changeListener);
		textSizeGroup.setOrientation(RadioGroup.HORIZONTAL);
		textSizeGroup.setGravity(Gravity.CENTER);
		// The negative left padding shifts the group left by three paddings, for example -48 px
		// when padding is 16 px.
		textSizeGroup.setPadding(padding*-3, 0, 0, 0);
		TextView tv = createTextView(R.string.font_size);
		tv.setPadding(padding*2, padding*2, 0, 0);
		mainSettingsLay.addView(tv);
		mainSettingsLay.addView(textSizeGroup);
	}
	
	private void createAndAddTextFontLay() {
		textFont = new Spinner(mContext);
		// The adapter starts with the stored typeface index marked as checked, which matches the
		// selection set below.
		final FontFaceAdapter fontFaceAdapter = new FontFaceAdapter(Settings.getTypefaceIndex());
		textFont.setAdapter(fontFaceAdapter);
		textFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				fontFaceAdapter.onItemClick(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Called after the listener is attached. Any onItemSelected that results writes the same
		// stored index back through onItemClick.
		textFont.setSelection(Settings.getTypefaceIndex());
		textFont.setPadding(padding*2, 0, 0, 0);
		TextView tv = createTextView(R.string.font_type);
		tv.setPadding(padding*2, padding*2, 0, 0);
		mainSettingsLay.addView(tv);
		mainSettingsLay.addView(textFont);
	}

	private TextView createTextView(int resource) {
		TextView tv = new TextView(mContext);
		tv.setText(resource);
		tv.setTextColor(Color.LTGRAY);
		return tv;
	}

	private void createBackgroundSelector() {
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		backgroundSelector = new SeekBar(mContext);
		// The stored brightness therefore ranges from 0 to 100. Only 0 switches markers to the
		// black-background colour.
		backgroundSelector.setMax(100);
		backgroundSelector.setProgress(Settings.getTextBrightness());
		backgroundSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {			
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {			
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is not checked, so programmatic progress changes are also written to
				// Settings and recolour the markers.
				Settings.setTextBrightness(progress);
				setupMarkerColor(progress);
			}
		});
		backgroundSelector.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,7f));
		final ImageButton dayNightModeBtn = new ImageButton(mContext);
		dayNightModeBtn.setBackgroundColor(Color.TRANSPARENT);
		int w;
		int h;
		// square button sized from the shorter screen side
		if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
			// For example, a 1920 x 1080 landscape screen gives h = 1080 / 8 = 135, and the button
			// is 135 px square.
			w = displayMetrics.widthPixels/8;
			h = displayMetrics.heightPixels/8;
		} else {
			w = displayMetrics.heightPixels/8;
			h = displayMetrics.widthPixels/8;
		}
		dayNightModeBtn.setLayoutParams(new LinearLayout.LayoutParams(h, h));
		if (!Settings.isTablet()) {
			// With 16 px padding the bottom padding is 36 px, since 16 x 2.3 = 36.8 and the cast
			// truncates it.
			dayNightModeBtn.setPadding(padding, 0, padding, (int) (padding*2.3));
		} else {
			// For example, a 412 px dialog height gives 412 / 4.5 = 91.5, so the bottom padding is
			// 91 px.
			dayNightModeBtn.setPadding(0, 0, 0, (int) (dialogHeight/4.5));
		}
		if (Settings.getNightMode())
			dayNightModeBtn.setImageResource(R.drawable.ic_night_mode);
		else
			dayNightModeBtn.setImageResource(R.drawable.ic_day_mode);
		dayNightModeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final boolean newNightModeValue = !Settings
						.getNightMode();
				// The new value must be stored before updateNightMode, which reads it back from
				// Settings.
				Settings.setNightMode(newNightModeValue);
				updateNightMode();
				((ImageButton)v).setImageResource(newNightModeValue ? R.drawable.ic_night_mode : R.drawable.ic_day_mode);
				if (newNightModeValue)
					Toast.makeText(mContext, R.string.night, Toast.LENGTH_SHORT)
					.show();
				else
					Toast.makeText(mContext, R.string.day, Toast.LENGTH_SHORT)
					.show();
			}
		});
		ll.addView(backgroundSelector);
		ll.addView(dayNightModeBtn);
		TextView tv = createTextView(R.string.background_brightness);
		tv.setPadding(padding*2, 0, 0, 0);
		mainSettingsLay.addView(tv);
		mainSettingsLay.addView(ll);
	}
	
	private void updateNightMode() {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Night mode dims only this dialog's window to 0.2. A value of -1 means there is no
		// override, so the window follows the normal screen brightness.
		layoutParams.screenBrightness = Settings.getNightMode() ? (float) 0.2
				: -1;
		getWindow().setAttributes(layoutParams);
	}

	private ViewGroup.LayoutParams createLayoutParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, margin, margin);
		return lp;
	}

	private void setupMarkerColor(int brightness) {
		// Only exactly 0 selects the black-background marker colour; any value from 1 to 100 uses
		// the default. Both branches reload the item markers so existing highlights take the new
		// colour.
		if (brightness == 0) {
			Marker.setMarkerColor(Marker.IF_BLACK_BG_COLOR);
			MarkerConverter.loadItemMarkers();
		} else {
			Marker.setMarkerColor(Marker.DEFAULT_COLOR);
			MarkerConverter.loadItemMarkers();
		}
	}

	private RadioButton createRadioButton(int res) {
		RadioButton radioButton = new RadioButton(mContext);
		// The radio indicator is replaced by a transparent drawable, so only the size image set as
		// the background is visible.
		radioButton.setButtonDrawable(android.R.drawable.screen_background_light_transparent);
		radioButton.setBackgroundResource(res);
		int h;
		int w;
		// square button sized from the shorter screen side
		if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
			// For example, a 1080 x 1920 portrait screen gives h = 1080 / 7 = 154, so each button
			// is 154 px square.
			w = displayMetrics.widthPixels/7;
			h = displayMetrics.heightPixels/7;
		} else {
			w = displayMetrics.heightPixels/7;
			h = displayMetrics.widthPixels/7;
		}
		// On tablets the button keeps the layout's default sizing.
		if (!Settings.isTablet())
			radioButton.setLayoutParams(new LinearLayout.LayoutParams(h, h));
		return radioButton;
	}

	private void createInterlineSpaceSelector() {
		SeekBar interlineSelector = new SeekBar(mContext);
		interlineSelector.setMax(50);
		interlineSelector.setProgress(Settings.getTextBrightness());
		interlineSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {			
			}

			public void onStartTrackingTouch(SeekBar seekBar) {			
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Settings.setInterlineSpace(progress, true);
			}
		});
		interlineSelector.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,7f));
		interlineSelector.setLayoutParams(createLayoutParams());
		Button getInterlineBtn = new Button(mContext);
		getInterlineBtn.setText("Press to know interline space value");
		getInterlineBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(mContext, "Interline space: " + Settings.getInterlineSpace(), Toast.LENGTH_SHORT)
				.show();
			}
		});
		mainSettingsLay.addView(interlineSelector);
		mainSettingsLay.addView(getInterlineBtn);
	}
	
	class SettingsOnCheckChangeListener implements RadioGroup.OnCheckedChangeListener {
		
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group == textSizeGroup) {
				for (int i = 0; i < textSizeGroup.getChildCount(); i++) {
					// RadioGroup gives each child without an ID a generated one when it is added,
					// so checkedId matches a single child and that child's position i is the size
					// index.
					if (textSizeGroup.getChildAt(i).getId() == checkedId) {
						// The same -2 assignment comes before the typeface change in
						// FontFaceAdapter.onItemClick.
						TextItemRenderer.lastDcTimeStamp = -2;
						Settings.setFontSize(i);
					}
				}
			}
		}
	}
	/**
	 * Dropdown over LanvivanApp's font list, read afresh on every call. A list position is the
	 * typeface index stored in Settings.
	 */
	class FontFaceAdapter extends BaseAdapter implements ListAdapter {
		private int checkedItem = -1;

		public FontFaceAdapter(int checkedItem) {
			this.checkedItem = checkedItem;
		}

		public int getCheckedItem() {
			return this.checkedItem;
		}

		@Override
		public int getCount() {
			// The count follows the live font list, and positions index the same list in getItem
			// and getView.
			return LanvivanApp.getDefault().getFonts().size();
		}

		@Override
		public String getItem(int position) {
			IFontFactory ff = LanvivanApp.getDefault().getFonts()
					.get(position);
			return ff.getName();
		}

		@Override
		public long getItemId(int position) {
			// The ID is simply the list position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles convertView when one is given. The platform dropdown layout's root is a
			// CheckedTextView, and the casts below depend on that.
			if (convertView == null) {
				convertView = LayoutInflater.from(SettingsDialog.this.getContext())
						.inflate(
								android.R.layout.simple_spinner_dropdown_item,
								null);
			}
			IFontFactory ff = LanvivanApp.getDefault().getFonts()
					.get(position);
			((CheckedTextView) convertView).setTypeface(ff.getTypeface(false,
					false));
			((CheckedTextView) convertView).setText(getItem(position));
			((CheckedTextView) convertView).setChecked(position == checkedItem);
			convertView.setPadding(padding*2, padding*2, padding*2, padding*2);
			return convertView;
		}

		public void onItemClick(int position) {
			// Updates the check mark for later getView calls before the typeface index is written
			// to Settings.
			this.checkedItem = position;

			TextItemRenderer.lastDcTimeStamp = -2;
			Settings.setTypefaceIndex(position);
		}
	}
	
	class SettingsOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// a tap on the outer layout closes the dialog
			if (v == outerLay) {
				// Taps on mainSettingsLay also reach this listener but fail this check, so they do
				// not close the dialog.
				dismiss();
			}
		}
	}
}
