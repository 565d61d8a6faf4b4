package ru.lanvivan.reader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;

import com.yotadevices.sdk.BSActivity;
import com.yotadevices.sdk.BSDrawer;
import com.yotadevices.sdk.BSMotionEvent;
import com.yotadevices.sdk.Constants;
import com.yotadevices.sdk.utils.RotationAlgorithm;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Chapter;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.eink_yotaphone.YotaReadingView;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.screens.ReadingScreen;

/**
 * Service to control back screen.
 *
 * @see ru.lanvivan.reader.screens.ReadingScreen
 */
public class BackScreenService extends BSActivity {

    @SuppressWarnings("unused")
    private static final String TAG = BackScreenService.class.getSimpleName();

    /**
     * Yota app's intent ACTION used to request drawing on the back screen.
     */
    public static final String ACTION_DRAW_IMAGE = "com.yotadevices.apps.ACTION_DRAW_IMAGE";
    public static final String PREV_PAGE_ACTION = "ru.lanvivan.reader.services.BackScreenService.flipPageToPrevious";
    public static final String NEXT_PAGE_ACTION = "ru.lanvivan.reader.services.BackScreenService.flipPageToNext";
    public static final String JUMP_TO_CHAPTER_ACTION = "ru.lanvivan.reader.services.BackScreenService.jumpToChapter";
    public static final String ACTION_CHECK_STATE = "ru.lanvivan.reader.services.BackScreenService.ACTION_CHECK_STATE";
    public static final String ACTION_CHECK_STATE_RESULT = "ru.lanvivan.reader.services.BackScreenService.ACTION_CHECK_STATE_RESULT";

    public static final String ACTION_PARTIAL_UPDATE_FINISHED =
            "ru.lanvivan.reader.services.BackScreenService.ACTION_PARTIAL_UPDATE_FINISHED";

    public static final String ACTION_SHOW_COVER_IF_ANOTHER_BOOK_OPENED =
            "ru.lanvivan.reader.services.BackScreenService.ACTION_SHOW_COVER_IF_ANOTHER_BOOK_OPENED";

    public static final String EXTRA_REQUEST_PARTIAL_UPDATE =
            "ru.lanvivan.reader.services.BackScreenService.EXTRA_REQUEST_PARTIAL_UPDATE";
    public static final String EXTRA_CHAPTER =
            "ru.lanvivan.reader.services.BackScreenService.EXTRA_CHAPTER";
    public static final String EXTRA_DOC_UUID =
            "ru.lanvivan.reader.services.BackScreenService.EXTRA_DOC_UUID";
    public static final String EXTRA_IS_SHOWING_BOOK =
            "ru.lanvivan.reader.services.BackScreenService.EXTRA_IS_SHOWING_BOOK";

    public static final String EXTRA_SHOW_COVER =
            "ru.lanvivan.reader.services.BackScreenService.EXTRA_SHOW_COVER";

    public static final String EXTRA_IS_DEMO =
            "ru.lanvivan.reader.services.BackScreenService.EXTRA_IS_DEMO";

    public static final String EXTRA_OPEN_BOOK =
            "ru.lanvivan.reader.services.BackScreenService.EXTRA_OPEN_BOOK";

    /**
     * Width and height in pixels of the view that renders the book.
     */
    private static final int LCD_WIDTH = 720;
    private static final int LCD_HEIGHT = 1280;

    /**
     * Instance of {@link YotaReadingView} which should be current book's view. Book's text and format which
     * will be shown on back screen based on state from this view.
     */
    private YotaReadingView readingView;

    /**
     * Static so isShowingBook() can be read without an instance; the value is shared by all
     * instances.
     */
    private static boolean isShowingBook = false;
    private EpdOrientationChangeListener orientationListener;

    private Orientation currentOrientation = Orientation.PORTRAIT;

    /**
     * Receiver to handle page flip and chapter jump broadcasts addressed to the back screen.
     */
    BroadcastReceiver lcdEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (JUMP_TO_CHAPTER_ACTION.equals(action)) {
                // Can't check isShowingBook, because after chapter jump we always don't show it
                if (readingView != null) {
                    Chapter chapter = (Chapter) intent.getSerializableExtra(EXTRA_CHAPTER);
                    readingView.jumpToChapter(chapter);
                }
            } else {
                String uuid = intent.getStringExtra(EXTRA_DOC_UUID);
                String currentUuid = null;
                if (readingView != null) {
                    currentUuid = readingView.getCurrentDocUuid();
                }
                // Only flip pages for the document currently shown, or when no document is specified
                if (uuid == null || uuid.equals(currentUuid)) {
                    if (NEXT_PAGE_ACTION.equals(action)) {
                        flipPage(true);
                    } else if (PREV_PAGE_ACTION.equals(action)) {
                        flipPage(false);
                    }
                }
            }
        }
    };

    @Override
    protected void onBSCreate() {
        super.onBSCreate();
        // Gesture mask for the back screen
        enableGestures(51);

        // Initialize back screen broadcast receiver
        IntentFilter lcdEventsIntentFilter = new IntentFilter();
        lcdEventsIntentFilter.addAction(NEXT_PAGE_ACTION);
        lcdEventsIntentFilter.addAction(PREV_PAGE_ACTION);
        lcdEventsIntentFilter.addAction(JUMP_TO_CHAPTER_ACTION);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(lcdEventsReceiver, lcdEventsIntentFilter);

        // Listen to changes of screen rotation for EPD.
        orientationListener = new EpdOrientationChangeListener(this);
        // 0 means automatic rotation, 2 fixed landscape
        if (Settings.getAutorotation() == Settings.PREF_AUTOROTATION_SYSTEM) {
            orientationListener.enable();
        } else if (Settings.getAutorotation() == Settings.PREF_AUTOROTATION_LOCK_IN_LANDSCAPE) {
            currentOrientation = Orientation.LANDSCAPE;
        }

        // Enable/disable EPD screen notifications.
        setFullScreenMode(!Settings.getEpdNotificationsEnabled());

        // This key must match the one checked in autorotationPrefListener.
        Settings.addListener(Settings.PREF_AUTOROTATION2, autorotationPrefListener);
    }

    @Override
    protected void onBSResume() {
        super.onBSResume();
    }

    @Override
    protected void onBSDestroy() {
        // Detach all listeners
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(lcdEventsReceiver);
        orientationListener.disable();
        Settings.removeListener(autorotationPrefListener);
        if (readingView != null) {
            readingView.removeSettingsListener();
        }
        super.onBSDestroy();
    }

    private void drawBookOrCoverOnBackScreen(Intent intent) {
        // Only the presence of the extra is checked; its value is ignored.
        if (intent.hasExtra(EXTRA_SHOW_COVER)) {
            drawCoverOnBackScreen();
        } else {
            drawBookOnBackScreen(intent);
        }
    }

    private void drawCoverOnBackScreen() {
        Bitmap image = bitmapFromLoader(BSDrawer.SCREEN_WIDTH, BSDrawer.SCREEN_HEIGHT);
        // Clearing the flag stops orientation redraws and page flips until the book is drawn
        // again. The cover always uses the full waveform.
        isShowingBook = false;
        getBSDrawer().drawBitmap(0, 0, image, BSDrawer.Waveform.WAVEFORM_GC_FULL);
    }

    /**
     * Main method to refresh view on back screen.
     *
     * @param intent extras in intent can specify some actions like partial screen update
     */
    private synchronized void drawBookOnBackScreen(Intent intent) {
        // The intent is null for orientation and autorotation redraws, which always use the full
        // waveform. Only the presence of the extra counts, not its value.
        boolean doPartialRedraw = intent != null && intent.hasExtra(EXTRA_REQUEST_PARTIAL_UPDATE);
        isShowingBook = true;
        BSDrawer.Waveform waveform =
                (doPartialRedraw ? BSDrawer.Waveform.WAVEFORM_GC_PARTIAL
                        : BSDrawer.Waveform.WAVEFORM_GC_FULL);

        // In case of vertical orientation the view is 720 wide and 1280 high.
        // In horizontal orientation the view is 1280 wide and 720 high.
        // Below code calculates width and height for ReadingView in vertical and horizontal modes.

        // Render, view, generate screenshot, send it to back screen's canvas.
        // For horizontal screen orientation scale it to fill the whole screen on EPD
        int renderViewWidth, renderViewHeight;
        int epdScreenshotWidth, epdScreenshotHeight;
        switch (currentOrientation) {
            case LANDSCAPE:
            case LANDSCAPE_REVERSE:
                // Landscape renders the view 1280 wide and 720 high, the same pixel count as
                // portrait. The EPD dimensions are swapped to match, so scaling keeps the aspect
                // ratio before rotation.
                renderViewWidth = LCD_HEIGHT;
                renderViewHeight = LCD_WIDTH;
                epdScreenshotWidth = BSDrawer.SCREEN_HEIGHT;
                epdScreenshotHeight = BSDrawer.SCREEN_WIDTH;
                break;
            case PORTRAIT_REVERSE:
            case PORTRAIT:
            default:
                renderViewWidth = LCD_WIDTH;
                renderViewHeight = LCD_HEIGHT;
                epdScreenshotWidth = BSDrawer.SCREEN_WIDTH;
                epdScreenshotHeight = BSDrawer.SCREEN_HEIGHT;
                break;
        }

        // Take screenshot from the reading view which renders book
        Bitmap screenShot = bitmapFromView(readingView, renderViewWidth, renderViewHeight);
        if (screenShot != null) {
            // Scale it to fill the whole screen
            screenShot = Bitmap.createScaledBitmap(screenShot, epdScreenshotWidth,
                    epdScreenshotHeight, true);
            // Last step for non-portrait orientations is to rotate screenshot
            if (currentOrientation != Orientation.PORTRAIT) {
                // Scaling happens before rotation. In landscape the bitmap is first scaled to
                // SCREEN_HEIGHT x SCREEN_WIDTH, and the 90 or 270 degree turn brings it back to
                // SCREEN_WIDTH x SCREEN_HEIGHT. LANDSCAPE turns by 270, LANDSCAPE_REVERSE by 90
                // and PORTRAIT_REVERSE by 180; PORTRAIT never reaches this switch.
                int angle = 0;
                switch (currentOrientation) {
                    case PORTRAIT_REVERSE:
                        angle = 180;
                        break;
                    case LANDSCAPE:
                        angle = 270;
                        break;
                    case LANDSCAPE_REVERSE:
                        angle = 90;
                        break;
                }
                Matrix matrix = new Matrix();
                matrix.setRotate(angle);
                screenShot = Bitmap.createBitmap(screenShot, 0, 0,
                        screenShot.getWidth(), screenShot.getHeight(), matrix, false);
            }
            getBSDrawer().drawBitmap(0, 0, screenShot, waveform);
        }

        // This is sent whenever a partial update was requested, even if nothing was drawn because
        // readingView was null.
        if (doPartialRedraw) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(ACTION_PARTIAL_UPDATE_FINISHED));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action == null || ACTION_DRAW_IMAGE.equals(action)) {

            String lastDocUuid = Settings.getLastDocUuid();

            // Create new reading view if one of the conditions
            // 1. initial initialization of view (when service starts)
            // 2. view was removed
            // 3. new book is opened
            if(action == null || intent.hasExtra(EXTRA_OPEN_BOOK)) {
                if (readingView == null ||
                        (lastDocUuid != null && !lastDocUuid.equals(readingView.getCurrentDocUuid()))) {
                    // When the intent doesn't say, demo mode is used exactly when the user is not
                    // logged in.
                    boolean isDemo = intent.getBooleanExtra(EXTRA_IS_DEMO, !LanvivanApp.getDefault().isLoggedIn());
                    initRenderView(LCD_WIDTH, LCD_HEIGHT, isDemo);
                }
            }

            // Recreate the reading view if it is missing or has no document.
            if ((readingView == null || TextUtils.isEmpty(readingView.getCurrentDocUuid()))) {
                boolean isDemo = intent.getBooleanExtra(EXTRA_IS_DEMO, !LanvivanApp.getDefault().isLoggedIn());
                initRenderView(LCD_WIDTH, LCD_HEIGHT, isDemo);
            }
            drawBookOrCoverOnBackScreen(intent);
        } else if (ACTION_CHECK_STATE.equals(action)) {
            sendCheckStateResult(checkState());
        } else if(ACTION_SHOW_COVER_IF_ANOTHER_BOOK_OPENED.equals(action)) {
            String docUuid = intent.getStringExtra(EXTRA_DOC_UUID);
            // A null docUuid never equals the current uuid, so the cover is drawn. Without a
            // reading view nothing is drawn.
            if (readingView != null && !readingView.getCurrentDocUuid().equals(docUuid)) {
                drawCoverOnBackScreen();
            }
        }
    }

    /**
     * Handles back screen swipes: single swipes flip pages, double swipes open the current
     * book on the front screen. Other gestures are passed to the superclass.
     * Hardware buttons are handled in {@link #onVolumeButtonsEvent}.
     */
    @Override
    protected void onBSTouchEvent(BSMotionEvent motionEvent) {
        final Context context = getApplicationContext();
        Constants.Gestures action = motionEvent.getBSAction();
        switch (action) {
            case GESTURES_BS_LR:
                goToPrevPage(context);
                break;
            case GESTURES_BS_RL:
                goToNextPage(context);
                break;
            case GESTURES_BS_LRL:
            case GESTURES_BS_RLR:
                // Turn off screen before opening ReadingScreen
                RotationAlgorithm.getInstance(this).turnScreenOffIfRotated(6);
                if (readingView != null) {

                    LanvivanApp app = LanvivanApp.getDefault();
                    final String currentDocUuid = readingView.getCurrentDocUuid();
                    Document doc = app.getDocument(currentDocUuid, !app.isLoggedIn());
                    Intent i = new Intent(this, ReadingScreen.class);
                    i.putExtra(ReadingScreen.EXTRA_IS_DEMO, doc.isDemoBook());
                    i.putExtra(ReadingScreen.EXTRA_DOCUMENT, doc);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Open the current book on the front screen
                    this.startActivity(i);
                }
                break;
            default:
                super.onBSTouchEvent(motionEvent);
        }
    }

    private void goToPrevPage(final Context context) {
        // The back screen flips first, then ReadingScreen is told to flip the same document so
        // both screens move together. Gestures and volume keys pass true for showFootnotesOnLcd,
        // while broadcast flips pass false. Without a reading view, flipPage does nothing and the
        // cover is drawn instead.
        flipPage(false, true);
        // Reading view may be missing, then only the cover is shown
        Intent i = new Intent(ReadingScreen.PREV_PAGE_ACTION);
        if (readingView == null) {
            drawCoverOnBackScreen();
            return;
        }
        i.putExtra(ReadingScreen.EXTRA_DOC_UUID, readingView.getCurrentDocUuid());
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void goToNextPage(final Context context) {
        // Same order as goToPrevPage, in the forward direction.
        flipPage(true, true);
        // Reading view may be missing, then only the cover is shown
        Intent i = new Intent(ReadingScreen.NEXT_PAGE_ACTION);
        if (readingView == null) {
            drawCoverOnBackScreen();
            return;
        }
        i.putExtra(ReadingScreen.EXTRA_DOC_UUID, readingView.getCurrentDocUuid());
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    protected void onVolumeButtonsEvent(Constants.VolumeButtonsEvent event) {
        super.onVolumeButtonsEvent(event);
        switch (event) {
            // Volume plus goes back and volume minus forward, acting on key release after the
            // superclass has seen the event.
            case VOLUME_PLUS_UP:
                goToPrevPage(getApplicationContext());
                break;
            case VOLUME_MINUS_UP:
                goToNextPage(getApplicationContext());
                break;
        }
    }

    private void flipPage(boolean next) {
        flipPage(next, false);
    }

    /**
     * Flip text of back screen to next or previous page and then redraw the screen
     * with a partial update.
     *
     * @param next true if user want to go to next page
     */
    private void flipPage(boolean next, boolean showFootnotesOnLcd) {
        // Flips are ignored while the cover is shown or no view exists. On ReportableException the
        // trace is printed and the screen is not redrawn.
        if (isShowingBook && readingView != null) {
            try {
                readingView.flipPage(next, showFootnotesOnLcd);
                // Quick hack to initiate partial screen updates
                Intent i = new Intent(BackScreenService.this, BackScreenService.class);
                i.putExtra(EXTRA_REQUEST_PARTIAL_UPDATE, true);
                drawBookOnBackScreen(i);
            } catch (ReportableException e) {
                e.printStackTrace();
            }
        }
    }

    public static void sendStopIntent(final Context context) {
        Intent intent = new Intent(context, BackScreenService.class);
        context.stopService(intent);
    }

    public static void sendDrawIntent(final Context context) {
        Intent intent = new Intent(context, BackScreenService.class);
        intent.setAction(ACTION_DRAW_IMAGE);
        context.startService(intent);
    }

    public static void sendPartialRedrawIntent(final Context context) {
        Intent intent = new Intent(context, BackScreenService.class);
        intent.setAction(ACTION_DRAW_IMAGE);
        intent.putExtra(EXTRA_REQUEST_PARTIAL_UPDATE, true);
        context.startService(intent);
    }

    private boolean checkState() {
        boolean result = false;
        if (readingView != null) {
            // True only while the book, not the cover, is drawn and it is the last opened
            // document.
            if (isShowingBook && readingView.getCurrentDocUuid().equals(Settings.getLastDocUuid())) {
                result = true;
            }
        }
        return result;
    }

    private void sendCheckStateResult(boolean isShowing) {
        Intent intent = new Intent(ACTION_CHECK_STATE_RESULT);
        intent.putExtra(EXTRA_IS_SHOWING_BOOK, isShowing);
        // The result goes out as a normal system broadcast, not through LocalBroadcastManager. A
        // receiver registered only with LocalBroadcastManager won't get it.
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Create {@link YotaReadingView}, measure and initialize it.
     *
     * @param width    width of the view
     * @param height   height of the view
     * @param isDemo   is book in demo mode
     */
    private void initRenderView(int width, int height, boolean isDemo) {
        // The view replaced no longer follows the settings.
        if (readingView != null) {
            readingView.removeSettingsListener();
        }
        readingView = new YotaReadingView(this);
        readingView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        readingView.initRenderView(width, height, isDemo);
    }

    /**
     * Render the loader screen into a bitmap.
     *
     * @param width    bitmap's width
     * @param height   bitmap's height
     * @return bitmap with the loader screen
     */
    public final Bitmap bitmapFromLoader(int width, int height) {
        View layout = View.inflate(getBaseContext(), R.layout.loader_screen, null);
        ImageView imageView = (ImageView)layout.findViewById(R.id.loader_image);

        imageView.setAdjustViewBounds(true);
        // setMaxWidth and setMaxHeight only take effect with adjustViewBounds enabled. Both caps
        // use half the width, so a width of 720 limits the image to 360 x 360.
        imageView.setMaxWidth(width / 2);
        imageView.setMaxHeight(width / 2);

        return bitmapFromView(layout, width, height);
    }

    /**
     * Returns null when v is null. Otherwise the view is measured and laid out at exactly width x
     * height from the origin and drawn into a new ARGB_8888 bitmap. At 720 x 1280 that is
     * 720*1280*4 = 3,686,400 bytes per call.
     */
    public static final Bitmap bitmapFromView(View v, int width, int height) {
        Bitmap b = null;
        if (v != null) {
            v.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, width, height);
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
        }
        return b;
    }

    private void bitmapToFile(Bitmap bitmap, String filename) {
        try {
            FileOutputStream out = openFileOutput(filename, MODE_WORLD_READABLE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if book is showing on back screen of YotaPhone now.
     */
    public static boolean isShowingBook() {
        return isShowingBook;
    }

    private enum Orientation {
        PORTRAIT, PORTRAIT_REVERSE, LANDSCAPE, LANDSCAPE_REVERSE
    }

    /**
     * EPD needs orientation values of phone (portrait, portrait inverse, landscape, landscape inverse).
     * This listener maps raw orientation angles to these values.
     */
    private class EpdOrientationChangeListener extends OrientationEventListener {

        /**
         * Creates a new instance of OrientationEventListener.
         *
         * @param context for the OrientationEventListener.
         */
        public EpdOrientationChangeListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_UI);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // If we don't draw book on EPD there is no sense to change rotation
            if (!isShowingBook) {
                return;
            }

            Orientation newOrientation = currentOrientation;

            // Angles within 20 degrees of 0/360 count as portrait. Between 20 and 340, only
            // 40-degree windows around 90, 180 and 270 switch orientation. Angles in the gaps,
            // such as 130 or 230, keep the current orientation. ORIENTATION_UNKNOWN (-1, reported
            // when the phone lies flat) is below 20, so it falls through to PORTRAIT.
            if ((orientation <= 340 && orientation >= 20)) {
                if (orientation > 160 && orientation < 200) {
                    newOrientation = Orientation.PORTRAIT_REVERSE;
                } else if (orientation > 70 && orientation < 110) {
                    newOrientation = Orientation.LANDSCAPE_REVERSE;
                } else if (orientation > 250 && orientation < 290) {
                    newOrientation = Orientation.LANDSCAPE;
                }
            } else {
                newOrientation = Orientation.PORTRAIT;
            }

            // The listener fires on every sensor update at SENSOR_DELAY_UI rate. Redrawing only on
            // a real change keeps the EPD from getting a full refresh per event.
            if (currentOrientation != newOrientation) {
                currentOrientation = newOrientation;
                // A null intent has no partial-update extra, so the rotated page is drawn with the
                // full waveform.
                drawBookOnBackScreen(null);
            }
        }
    };

    private Settings.SettingsListener autorotationPrefListener = new Settings.SettingsListener() {
        @Override
        public void onSettingChanged(String key) {
            if (Settings.PREF_AUTOROTATION2.equals(key)) {
                int mode = Settings.getAutorotation();
                // Mode 0 turns the sensor listener on without an immediate redraw. Other modes
                // stop it and redraw at once. Modes other than 1 and 2 keep the current
                // orientation but still redraw.
                if (mode == Settings.PREF_AUTOROTATION_SYSTEM) {
                    // Enable advanced orientation detector
                    orientationListener.enable();
                } else {
                    orientationListener.disable();
                    // 1 is fixed portrait, 2 is fixed landscape
                    if (mode == Settings.PREF_AUTOROTATION_LOCK_IN_PORTRAIT) {
                        currentOrientation = Orientation.PORTRAIT;
                    } else if (mode == Settings.PREF_AUTOROTATION_LOCK_IN_LANDSCAPE) {
                        currentOrientation = Orientation.LANDSCAPE;
                    }
                    // drawBookOnBackScreen sets isShowingBook, so this redraw replaces a shown
                    // cover with the book.
                    drawBookOnBackScreen(null);
                }
            }
        }
    };
}
