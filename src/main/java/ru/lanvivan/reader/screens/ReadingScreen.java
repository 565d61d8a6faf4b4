/*
 * Hosts the book reader: it opens a Document at a requested or saved position, draws it through
 * RenderView, and handles page turns, footnotes, quote sharing, back-screen events and the payment
 * prompts for previews. initLayout wires up the views, HighlightHelper and the receivers, then
 * calls initReading. initReading builds the static bookDepot and renders the first page in a
 * background Task. On success that Task saves the document and position to Settings and calls
 * openCurrentBook, which reads them back from Settings and hands them to RenderView. RenderView
 * then calls back through onPositionChanged, onTap and onFootnote, which update the position
 * indicator, toggle the action bars and enforce the preview limit. The static depot is also
 * published to YotaReadingView.currentBookDepot, so the back-screen view draws from the same
 * instance.
 */
package ru.lanvivan.reader.screens;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.yotadevices.sdk.utils.RotationAlgorithm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ru.lanvivan.lib.render.BookDepot;
import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.FootnoteRect;
import ru.lanvivan.lib.render.IBookDepot;
import ru.lanvivan.lib.render.IBookPageGetter;
import ru.lanvivan.lib.render.IFontFactory;
import ru.lanvivan.lib.render.IImageResolver;
import ru.lanvivan.lib.render.ItemTextGetter;
import ru.lanvivan.lib.render.LockedPage;
import ru.lanvivan.lib.render.ParsedText;
import ru.lanvivan.lib.render.Position;
import ru.lanvivan.lib.render.RenderException;
import ru.lanvivan.lib.render.TextItemRenderer;
import ru.lanvivan.lib.render.parsers.BMHtmlParser;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.lib.util.SubscriptionRequiredException;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.BMFonts;
import ru.lanvivan.reader.BMHyphenator;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.EndItemRenderer;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.RequestCode;
import ru.lanvivan.reader.analytics.AnalyticsTracker;
import ru.lanvivan.reader.analytics.Event;
import ru.lanvivan.reader.api3.ShareRequest;
import ru.lanvivan.reader.data.BookDocument;
import ru.lanvivan.reader.data.LanvivanRegistry;
import ru.lanvivan.reader.data.Chapter;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.Item;
import ru.lanvivan.reader.data.ItemInfo;
import ru.lanvivan.reader.data.LibraryCard;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.dialogs.ShareUnsuccessfulDialog;
import ru.lanvivan.reader.eink_yotaphone.YotaReadingView;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.general.Tools;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.reader.services.BackScreenService;
import ru.lanvivan.reader.services.SendMarkerUpdatesService;
import ru.lanvivan.reader.social.OnShareMarker;
import ru.lanvivan.reader.social.QuoteShareResultReceiver;
import ru.lanvivan.reader.social.SocialNetworkUtils;
import ru.lanvivan.reader.texthighlight.HighlightHelper;
import ru.lanvivan.reader.texthighlight.MarkerConverter;
import ru.lanvivan.reader.views.RenderView;
import ru.lanvivan.widget.BottomBarContainer;

/**
 * Implements SettingsListener so that preference changes reach onSettingChanged, and
 * RenderView.Callback so that position, tap, footnote and error events from the page view come
 * back to this activity.
 */
@SuppressWarnings("deprecation")
public class ReadingScreen extends LanvivanActivity implements Settings.SettingsListener, RenderView.Callback{

  private static final String TAG = "ReadingScreen";

  /**
   * True when the JVM runs this class with assertions disabled. When assertions are enabled, the
   * guards written as `if (!assertionsOff) throw new AssertionError()` fail at once. Otherwise the
   * plain null checks that follow each guard take over and keep the screen running.
   */
  static final boolean assertionsOff = !ReadingScreen.class.desiredAssertionStatus();

  /**
   * Static and volatile, so every ReadingScreen instance sees the same list. onDestroy cancels
   * each task in it, passing true.
   */
  public volatile static ArrayList<Task> paginationTasks = new ArrayList<Task>();

  /**
   * Static, so openCurrentBook can reuse the depot that initReading just built and only creates
   * one when this field is null. initReading overwrites it for every book it opens.
   */
  private static IBookDepot bookDepot = null;

  private BottomBarContainer bottomBarContainer;

  /**
   * Время в миллисекундах, в течение которого экран будет еще включенным
   * даже если не было никаких действий
   */
  private static final int SLEEP_DELAY = 600000;

  /**
   * Интервал в милисекундах, через которое будет срабатывать поворот страниц при длительном нажатии клавиш.
   */
  private static final int LONG_PRESS_PAGE_TURN_INTERVAL = 300;

  private RenderView renderView;

  /**
   * Extras read by initReading and openCurrentBook: the serialized Document, a demo flag that is
   * forwarded to getDocument and to the back-screen service, and an optional item uuid to open at.
   */
  public static final String EXTRA_DOCUMENT = "ru.lanvivan.reader.screens.ReadingScreen.document";
  public static final String EXTRA_IS_DEMO = "ru.lanvivan.reader.screens.ReadingScreen.isDemo";
  /**
   * The page-turn and footnote actions arrive as local broadcasts and are handled by
   * einkScreenEventsReceiver. The FINISH_* actions arrive as activity intents and are handled in
   * onNewIntent.
   */
  public static final String NEXT_PAGE_ACTION = "ru.lanvivan.reader.ReadingScreen.flipPageToNext";
  public static final String PREV_PAGE_ACTION = "ru.lanvivan.reader.ReadingScreen.flipPageToPrevious";
  public static final String FINISH_READING_ACTION = "ru.lanvivan.reader.screens.ReadingScreen.finishReading";
  public static final String FINISH_READING_ON_EINK_ACTION = "ru.lanvivan.reader.screens.ReadingScreen.finishReadingOnEink";
  public static final String EXTRA_ITEM_UUID_TO_JUMP = "ru.lanvivan.reader.screens.ReadingScreen.itemUuidToJump";

  /**
   * Document uuid carried by back-screen broadcasts. einkScreenEventsReceiver drops events whose
   * uuid differs from the open document's uuid.
   */
  public static final String EXTRA_DOC_UUID= "ru.lanvivan.reader.screens.ReadingScreen.doc_uuid";
  public static final String SHOW_FOOTNOTES_FROM_EINK_ACTION = "ru.lanvivan.reader.screens.ReadingScreen.footnotesFromEink";
  public static final String EXTRA_FOOTNOTES = "ru.lanvivan.reader.ReadingScreen.footnotes";

  private ListView footnotesList;
  /**
   * Cached status bar height in pixels, where 0 means not measured yet. getStatusBarHeight keeps
   * measuring on each call until it gets a non-zero value. Because the field is static, later
   * instances reuse that measurement.
   */
  private static int pxStatusBarHeight = 0;

  /**
   * The flag is driven by the inactivity timer: timer.reset turns it on, and the timer's onFinish
   * turns it off again.
   */
  private void keepScreenOn(boolean on) {
    if (on) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Override of the base activity's layout hook. The order of steps matters: renderView,
   * HighlightHelper and the footnote list must exist before initReading starts rendering, and the
   * receivers are registered even if initReading throws.
   */
  @Override
  protected void initLayout(Bundle savedInstanceState) {
    setContentView(R.layout.reading_screen);

    bottomBarContainer = (BottomBarContainer) findViewById(R.id.bottom_bar_container);

    renderView = (RenderView) findViewById(R.id.render_view);
    // RenderView reports loading progress through the activity's Progressor and sends page events
    // back through the Callback methods further down.
    renderView.setProgressor(getProgressor());
    renderView.setCallback(this);

    footnotesList = (ListView) findViewById(R.id.footnotes_list);

    //enable home button
    getSupportActionBar().setHomeButtonEnabled(true);

    // Container for the highlight bar, added on top of the content view. HighlightHelper receives
    // it through setBarPointer.
    final LinearLayout hightlightBarContainer = new LinearLayout(this);
    this.addContentView(hightlightBarContainer, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    // HighlightHelper is used through static methods, so it is pointed at this screen's renderView
    // every time the layout is built.
    HighlightHelper.setRenderViewInstance(renderView);
    HighlightHelper.setBarPointer(hightlightBarContainer);
    // When a selected quote is shared, the marker goes to SendMarkerUpdatesService along with the
    // provider flags and a result receiver. The marker is also added to the local quotes and
    // redrawn straight away, without waiting for the service to answer.
    HighlightHelper.setOnShareMarkerListener(new OnShareMarker() {
      @Override
      public void onShareMarker(ShareRequest.Provider provider, Marker marker) {
        Intent updatesServiceIntent = new Intent(ReadingScreen.this, SendMarkerUpdatesService.class);
        // The two flags are mutually exclusive: a Twitter share sets only the first, a Facebook
        // share sets only the second, and any other provider leaves both false.
        updatesServiceIntent.putExtra(SendMarkerUpdatesService.EXTRA_SHARE_MARKER_TO_TWITTER, provider.equals(ShareRequest.Provider.TWITTER));
        updatesServiceIntent.putExtra(SendMarkerUpdatesService.EXTRA_SHARE_MARKER_TO_FB, provider.equals(ShareRequest.Provider.FACEBOOK));
        updatesServiceIntent.putExtra(SendMarkerUpdatesService.EXTRA_MARKER, marker);
        QuoteShareResultReceiver.OnSharingComplete sharingListener = new QuoteShareResultReceiver.OnSharingComplete() {
          
          @Override
          public void onSuccess(ShareRequest.Provider provider, String quoteId) {
            if (provider.equals(ShareRequest.Provider.FACEBOOK)) {
              Toast.makeText(ReadingScreen.this, R.string.quote_added_to_facebook, Toast.LENGTH_SHORT).show();
            } else if (provider.equals(ShareRequest.Provider.TWITTER)) {
              Toast.makeText(ReadingScreen.this, R.string.quote_added_to_twitter, Toast.LENGTH_SHORT).show();
            }

          }
          
          @Override
          public void onFail(ShareRequest.Provider provider) {
            ShareUnsuccessfulDialog suDialog = new ShareUnsuccessfulDialog(ReadingScreen.this, provider);
            suDialog.show();
          }
        };
        // The Handler is bound to the looper of the thread that creates it. The receiver uses it
        // to deliver onSuccess and onFail, which show a toast or a dialog.
        QuoteShareResultReceiver shareResultReceiver = new QuoteShareResultReceiver(new Handler(), sharingListener);
        updatesServiceIntent.putExtra(
            SendMarkerUpdatesService.EXTRA_SHARE_RESULT_RECEIVER, shareResultReceiver);
        startService(updatesServiceIntent);

        // add marker that has been shared to local quotes library
        MarkerConverter.addANewOne(new Marker.SimpleMarker(marker));
  
        // redraw local markers
        MarkerConverter.renderView.update();
        // clean up selected lines
        HighlightHelper.onBackPressed();
      }
    });
    
    // A SubscriptionRequiredException opens the payment screen instead of the generic alert. In
    // either case the code below still runs.
    try {
      initReading();
    } catch (SubscriptionRequiredException e) {
      showPaymentRequiredDialog();
    } catch (ReportableException e) {
      displayAlert(e);
    }
    IntentFilter einkScreenEventsIntentFilter = new IntentFilter();
    einkScreenEventsIntentFilter.addAction(NEXT_PAGE_ACTION);
    einkScreenEventsIntentFilter.addAction(PREV_PAGE_ACTION);
    einkScreenEventsIntentFilter.addAction(SHOW_FOOTNOTES_FROM_EINK_ACTION);
    // Registered on the application-wide LocalBroadcastManager and unregistered only in onDestroy.
    // Back-screen page turns therefore reach this screen for its whole lifetime, including while
    // it is paused.
    LocalBroadcastManager.getInstance(app).registerReceiver(einkScreenEventsReceiver, einkScreenEventsIntentFilter);
    // When Settings.isYotaDevice() is true, the bars start visible. On other devices the page
    // opens full-screen with the bars hidden.
    if (Settings.isYotaDevice()) {
      toggleSystemUiVisibility(false);
      showActionBars();
    } else {
      hideActionBars();
    }
  }

  private void trackReaderShown(Document document) {
    MixpanelTracker.getInstance(this).trackEvent(new MixpanelEvent.ReaderShown(
        app.isLoggedIn(), MixpanelEvent.ReaderShown.CONTEXT.Android, !document.isFree()));
  }

  /**
   * Starts the reader for a document. itemUuidToJump may be null; initReading then falls back to
   * the position stored on the library card.
   */
  public static void launch(Context context, Document document, String itemUuidToJump) {
    Intent i = new Intent(context, ReadingScreen.class);
    i.putExtra(EXTRA_IS_DEMO, document.isDemoBook());
    i.putExtra(EXTRA_DOCUMENT, document);
    i.putExtra(EXTRA_ITEM_UUID_TO_JUMP, itemUuidToJump);
    context.startActivity(i);
  }

  /**
   * Picks the start position, checks the rights for the item at that position, sizes the depot to
   * the display, and renders the first page in a Task. It throws ReportableException when the
   * document has no items.
   */
  private void initReading() throws ReportableException {

    Intent intent = getIntent();
    final Document document = (Document) intent.getSerializableExtra(EXTRA_DOCUMENT);
    String itemUuidToJump = intent.getStringExtra(EXTRA_ITEM_UUID_TO_JUMP);

    ItemInfo[] items = document.getItemInfos();
    if (!assertionsOff) {
      if (items == null) throw new AssertionError();
    }
    // With no items to show, the detail message depends on the network: when a network is
    // available it reports that fetching chapters failed, otherwise that the internet is
    // unavailable.
    if (items == null || items.length == 0) {
      throw new ReportableException(R.string.cant_open_book,
          LanvivanApp.getDefault().isNetworkAvailable()
              ? R.string.fetch_chapters_error
                  : R.string.error_internet_unavailable);
    }

    final Position capturedPosition;
    Position position = null;
    // An explicit jump target is used only if its uuid maps to an item, and then the position is
    // (itemNo, 0), the start of that item. A uuid that is not found gives a negative index, and
    // the stored reading position is used instead.
    if (itemUuidToJump != null) {
      int itemNo = document.getItemNoByUuid(itemUuidToJump);
      if (itemNo >= 0) {
        position = new Position(itemNo, 0);
      }
    }
    if (position != null) {
      capturedPosition = position;
    } else {
      capturedPosition = getDocumentPosition(document);
    }
    if (!assertionsOff) {
      if (capturedPosition == null) throw new AssertionError();
    }

    if (capturedPosition != null) {

      ItemInfo item = items[capturedPosition.item];
      if (item != null) {
        // Rights are checked before the depot is built and before any rendering starts. An
        // exception from checkItemRights propagates out of initReading to initLayout's catch.
        LanvivanApp.getRegistry().checkItemRights(document, item);
      }
      Log.d("Reader", "initReading position " + capturedPosition + " ");
      // The static depot is rebuilt here for each book opened, replacing the depot of any previous
      // document.
      bookDepot = createBookDepot(document);
      Display display = getWindowManager().getDefaultDisplay();
      // getWidth and getHeight are the deprecated Display accessors, which the class-level
      // SuppressWarnings covers.
      bookDepot.setSurfaceSize(display.getWidth(), display.getHeight());
      final IBookPageGetter pageGetter = bookDepot.getCurrentPage(capturedPosition);
      // perform runs getBookPage with progress reporting and returns true only when a page came
      // back. onFinish then either shows the error or opens the book.
      new Task() {

        protected LockedPage page = null;
        protected ReportableException error = null;

        public boolean perform(Progressor progressor) {
          try {
            // A RenderException is swallowed here. page stays null, so perform returns false, and
            // because error is also null, onFinish shows the fetch_item_error toast.
            page = pageGetter.getBookPage(progressor);
          } catch (RenderException e) {
            //no error
          } catch (ReportableException e) {
            error = e;
            return false;
          }
          //we've got a page
          return page != null;
        }

        protected void onFinish(boolean succeeded) {
          if (!succeeded) {
            if (error != null) {
              displayAlert(error);
            } else {
              displayToast(R.string.fetch_item_error);
            }
          } else {
            // The document and position must be saved to Settings before openCurrentBook runs,
            // because it reads them back from Settings and not from the intent.
            Settings.setLastBook(document, capturedPosition);
            // Opening a book clears its finished flag. onPositionChanged sets the flag again when
            // the last page is reached.
            document.markAsRead(false);
            document.save();
            openCurrentBook();
          }
        }

      }.launch(getProgressor());
      // The analytics event and the back-screen check run as soon as the Task is launched; they do
      // not wait for the page to load.
      trackReaderShown(document);
      finishReadingOnEinkIfAnotherBookOpened(document.uuid);
    }

  }
  
  /**
   * Takes the top of the window's visible frame, which equals the status bar height while the bar
   * is shown. If that top is 0, it falls back to the platform's status_bar_height dimension. If
   * that resource is also missing, 0 is cached and the next call measures again.
   */
  private int getStatusBarHeight() {
    if (pxStatusBarHeight == 0) {
      Rect visibleFrame = new Rect();
      Window window = getWindow();
      window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
      if (visibleFrame.top!=0) {
        pxStatusBarHeight = visibleFrame.top;
      } else { // try to get height of statusbar from resourse
        int pxHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
          pxHeight = getResources().getDimensionPixelSize(resourceId);
        }
        pxStatusBarHeight = pxHeight;
      }
    }
    return pxStatusBarHeight;
  }

  @Override
  protected String getPageview() {
    // Analytics page path, chosen from the current read mode.
    return (Settings.getReadMode() == Settings.READ_MODE_SCROLL) ? "/Reader/Scroll" : "/Reader/Paging";
  }

  /**
   * Applies the current appearance settings to the page indicators, then subscribes this screen to
   * the listed preferences. Settings.removeListener in onDestroy drops every subscription.
   */
  @Override
  protected void initViews() {
    super.initViews();
    updatePositionIndicatorColors();
    updatePositionIndicatorFont();
    updatePaginationMode();
    updateNightMode();
    Settings.addListener(Settings.PREF_TYPEFACE, this);
    Settings.addListener(Settings.PREF_TEXT_BRIGHTNESS, this);
    Settings.addListener(Settings.PREF_NIGHT_MODE, this);
    Settings.addListener(Settings.PREF_READ_MODE, this);
    Settings.addListener(Settings.PREF_AUTOROTATION2, this);
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    Log.v(TAG, "onActivityResult: " + requestCode + "-" + resultCode);

    // Request codes 3 and 4 are the values that showPaymentRequiredDialog and
    // showPaymentSuggestedDialog pass to startActivityForResult.
    switch (requestCode)
    {
      case RequestCode.TABLE_OF_CONTENTS: // Активность таблица содержимого
      {
        if (resultCode == Activity.RESULT_OK)
        {
          Chapter chapter = (Chapter) data.getSerializableExtra(TableOfContentScreen.EXTRA_SELECTED_CHAPTER_KEY);
          if (chapter != null)
          {
            renderView.jumpToChapter(chapter);
            hideFootnotesList();
            // The chapter jump is also broadcast locally with the chosen Chapter, for
            // BackScreenService's JUMP_TO_CHAPTER_ACTION.
            sendJumpToChapterBroadcast(chapter);
          }
        }
        break;
      }
      // Return from the required-payment screen. Touch handling, which onPositionChanged disabled,
      // is turned back on. Any result other than RESULT_OK closes the reader.
      case 3: // вернулись с показа диалога подписки 
      {
        renderView.enableTouchHandling();
        isPaymentInProcess = false;
        if (resultCode != Activity.RESULT_OK) {
          finish();
        }
        break;
      }
      // Return from the suggested-payment screen. Whatever the result, the flag is cleared so that
      // later prompts can open.
      case 4: // Вернулись с показа диалога предлагающего подписаться
      {
        isPaymentInProcess = false;
        break;
      }
    }
  }

  private void sendJumpToChapterBroadcast(Chapter chapter) {
    Intent intent = new Intent(BackScreenService.JUMP_TO_CHAPTER_ACTION);
    intent.putExtra(BackScreenService.EXTRA_CHAPTER, chapter);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   * Reads the saved position from the library card's fragment: the item uuid is mapped to an
   * index, and the progress is scaled by 0.01. It falls back to a default Position when there is
   * no card, no uuid, or an unknown uuid, so it never returns null.
   */
  public static Position getDocumentPosition(Document document) {
    if (!assertionsOff) {
      if (document==null) throw new AssertionError();
    }

    Position position = null;
    if (document != null) {

      String itemUuid = null;
      LibraryCard card = document.getLibraryCard();
      if (card != null) {
        itemUuid = Tools.extractItemId(card.fragment);
        if (itemUuid != null) {
          int item = document.getItemNoByUuid(itemUuid);
          if (item >= 0) {
            float itemProgress = Tools.extractItemProgress(card.fragment);
            // A fragment progress of 42 becomes itemPosition 0.42 within the item found above.
            position = new Position(item,  0.01f*itemProgress);
            Log.v("Reader", "getDocumentPosition item: " + position.item + " itemPosition: " + position.itemPosition + " itemNo: " + item + " itemProgress " + itemProgress);
          }
        }
      }

    }
    
    if (position == null) {
      position = new Position();
    }
    return position;
  }

  /**
   * Opens the book that initReading stored in Settings. The depot built by initReading is reused,
   * and a new one is created only if the static field is null.
   */
  private void openCurrentBook() {
    String docUuid = Settings.getLastDocUuid();
    Position position = Settings.getLastBookPosition();
    Document document = LanvivanApp.getDefault().getDocument(docUuid,
            getIntent().getBooleanExtra(EXTRA_IS_DEMO, false));

    if (!assertionsOff) {
      if (document == null) throw new AssertionError();
      if (position == null) throw new AssertionError();
    }

    if (document != null && position != null) {
      if (bookDepot == null) {
        try {
          bookDepot = createBookDepot(document);
        } catch (ReportableException e) {
          displayAlert(e);
          return;
        }
      }

      renderView.openBookImmediately(document, bookDepot, position);
      launchBackgroundDownload(document);
      // For preview reading, the suggestion dialog appears only while progress is still below the
      // preview limit. For example, at 5% with a 10% limit it shows; at 12% it does not.
      // isPaymentInProcess blocks it while another payment screen is open.
      if (!document.isFullReading() && !isPaymentInProcess) {
        int bookProgress = getBookProgress(100);
        if (bookProgress < getPreviewPercentage()) {
          showPaymentSuggestedDialog();
        }
      }
    } else {
      // Without a document or a position there is nothing to show, so the screen closes.
      finish();
    }
  }

  /**
   * Combines per-item text getters, an image resolver that reads files from the document's image
   * paths, a hyphenator for the book language and an end-of-book renderer. Font, monospace font
   * and text size come from the current settings. The result is also published to YotaReadingView.
   */
  public static IBookDepot createBookDepot(final Document document) throws ReportableException {
    List<ItemTextGetter> getters = createGetters(document);
    IImageResolver resolver = new IImageResolver() {
      // Resolves an image id to a file under the document's image path. When the file is missing,
      // this hits the assertion in assertion-enabled runs and otherwise returns null to the depot.
      public InputStream openImageById(String id) {
        String filePath = document.getImagePath(id);
        InputStream in = null;
        try {
          in = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
          if (!assertionsOff) {
            throw new AssertionError();
          }
        }
        return in;
      }
    };
    IBookDepot bookDepot = new BookDepot(getters, resolver,
      BMHyphenator.getInstance(document.getLang()),
      new EndItemRenderer(LanvivanApp.getDefault()));
    BMFonts fonts = LanvivanApp.getDefault().getFonts();
    bookDepot.setMonospaceFont(fonts.getMonospaceFont());
    bookDepot.setFont(fonts.get(Settings.getTypefaceIndex()));
    // The text size is converted from sp to pixels using the display's scaled density. For
    // example, 18 sp at a scaled density of 2.0 gives 36 px.
    bookDepot.setTextSize(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_SP,
      Settings.getFontSize(),
      LanvivanApp.getDefault().getBaseContext().getResources().getDisplayMetrics()
    ));
    YotaReadingView.currentBookDepot = bookDepot;
    return bookDepot;
  }

  /**
   * Events that carry another document's uuid are dropped, while events with no uuid apply to
   * whatever is open. Page turns call flipPageWithoutBroadcast, whereas key handling calls
   * flipPage.
   */
  BroadcastReceiver einkScreenEventsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      String einkDocumentUuid = intent.getStringExtra(EXTRA_DOC_UUID);
      String currentDocumentUuid = getCurrentDocUuid();
      if (einkDocumentUuid != null && !einkDocumentUuid.equals(currentDocumentUuid)) {
        return;
      }
      try {
        if (NEXT_PAGE_ACTION.equals(action)) {
          renderView.flipPageWithoutBroadcast(true);        
        } else if (PREV_PAGE_ACTION.equals(action)) {
          renderView.flipPageWithoutBroadcast(false);
        } else if (SHOW_FOOTNOTES_FROM_EINK_ACTION.equals(action)) {
          updateFootnotesList(intent);
        }
      } catch (ReportableException e) {
        displayAlert(e);
      }
    }
  };

  /**
   * Handles the FINISH_READING_ACTION intent from finishReading, which reaches this running
   * instance because of its SINGLE_TOP|CLEAR_TOP flags. It also handles VIEW intents, whose data
   * URI goes to the second OAuth stage for social sharing.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String action = intent.getAction();

    if (FINISH_READING_ACTION.equals(action)) {
      finish();
    } else if (FINISH_READING_ON_EINK_ACTION.equals(action)) {
      finishReadingOnEink();
    } else if (Intent.ACTION_VIEW.equals(action)) {
      Uri intentData = intent.getData();
      SocialNetworkUtils.doSecondStageOauth(intentData);
    }

  }

  /**
   * Unsubscribes from Settings, removes the local receiver registered in initLayout and cancels
   * every queued pagination task, all before the base teardown.
   */
  protected void onDestroy() {
    Settings.removeListener(this);
    LocalBroadcastManager.getInstance(app).unregisterReceiver(einkScreenEventsReceiver);
    for (Task t : paginationTasks) {
      t.cancelTask(true);
    }
    super.onDestroy();
  }

  /**
   * Inactivity timer. reset is called on every key, every touch and every resume; it turns
   * keep-screen-on back on and restarts the countdown. If SLEEP_DELAY (600000 ms, ten minutes)
   * passes with no input, onFinish clears the flag so the device may sleep.
   */
  private Timer timer = new Timer(SLEEP_DELAY) {
    @Override
    public void onFinish() {
      keepScreenOn(false);
    }

    @Override
    public void reset() {
      keepScreenOn(true);
      super.reset();
    }
  };



  /**
   * Sets TextItemRenderer.lastDcTimeStamp to -2, the same value onConfigurationChanged sets before
   * updating the draw context, and records the current orientation in Settings.
   */
  protected void onResume() {
    super.onResume();

    // Во время отсутствия программы таймер зависания перестает работать,
    // включим его снова при возврате:
    timer.reset();

    if (isFootnotesListVisible()) {
      showMainActionBar();
    }
    // MarkerConverter is pointed at this renderView on every resume, and onPause calls takeAPause
    // on it.
    MarkerConverter.initialize(renderView);
    TextItemRenderer.lastDcTimeStamp = -2;
    Settings.currentOrientation = this.getResources().getConfiguration().orientation;
    // The bottom layout height is 24 dp converted to pixels, for example 48 px at a density of
    // 2.0.
    DrawContext.bottomLayoutHeight = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 24,
        getBaseContext().getResources().getDisplayMetrics());
  }

  /**
   * Pending readings are flushed before the activity pauses. Cancelling the timer stops the
   * keep-awake countdown, and onResume restarts it.
   */
  protected void onPause() {
    renderView.flushPendingReadings();
    timer.cancel();

    super.onPause();
    MarkerConverter.takeAPause();
  }

  /**
   * Both receivers registered here are unregistered in onStop, so back-screen state results and
   * marker-database updates are handled only while the screen is started. The state receiver uses
   * the application context, and onStop unregisters it from that same context.
   */
  protected void onStart() {
    super.onStart();
    IntentFilter filter = new IntentFilter();
    filter.addAction(BackScreenService.ACTION_CHECK_STATE_RESULT);
    getApplicationContext().registerReceiver(einkBroadcastReceiver, filter);
    IntentFilter markersUpdatedFilter = new IntentFilter(SendMarkerUpdatesService.MARKER_DB_UPDATED_ACTION);
    LocalBroadcastManager.getInstance(this).registerReceiver(markersChangedReceiver, markersUpdatedFilter);
  }

  protected void onStop() {
    getApplicationContext().unregisterReceiver(einkBroadcastReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(markersChangedReceiver);
    super.onStop();
  }

  /**
   * Only the system autorotation mode reacts here. It updates the orientation in Settings and the
   * draw context, so the pages are redrawn for the new screen shape.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Если изменения связаны с поворотом экрана - обновим контекст отрисовки:
    if (Settings.getAutorotation() == Settings.PREF_AUTOROTATION_SYSTEM) {
      TextItemRenderer.lastDcTimeStamp = -2;
      Settings.onOrientationChanged(newConfig.orientation);
      renderView.updateDrawContext();
    }
  }
  
  /**
   * Answer to a back-screen state check. When the service reports that it is not showing a book,
   * this screen asks it to draw the current one.
   */
  private BroadcastReceiver einkBroadcastReceiver = new BroadcastReceiver() {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BackScreenService.ACTION_CHECK_STATE_RESULT.equals(action)) {
        boolean isShowingBook = intent.getBooleanExtra(BackScreenService.EXTRA_IS_SHOWING_BOOK, false);
        if (!isShowingBook) {
          showBookOnEinkScreen();
        }
      }
      
    }
  };
  /**
   * When the marker database changes, MarkerConverter is scheduled to reload and the page is
   * redrawn so highlights stay current.
   */
  BroadcastReceiver markersChangedReceiver = new BroadcastReceiver () {

    @Override
    public void onReceive(Context context, Intent intent) {
      MarkerConverter.scheduleRefresh();
      renderView.update();
    }
    
  };

   /*
   * ---------------------------- action bars ------------------------------------
   */
  /** The baseline (base) system UI visibility flags. */
  int baseSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                               View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
          
  /**
   * Flips between hidden and shown bars, using the support action bar's visibility as the single
   * source of state.
   */
  private void toggleActionBarsShowing() {
    ActionBar localActionBar = getLocalActionBar();
    if (localActionBar.isShowing()) {
      hideActionBars(); 
    } else {
      showActionBars();
    }
  }
  
  /**
   * Hides the top bar and the bottom bar and dims the system UI, so the page uses the whole
   * screen.
   */
  private void hideActionBars() {
    getLocalActionBar().hide();
    bottomBarContainer.hide();
    toggleSystemUiVisibility(false);
  }

  /**
   * Picks the system-UI call by platform level. Below 11 nothing is done. Levels 11–13 toggle the
   * status bar, 14–15 switch low-profile on or off, and 16 and later go through setNavVisibility.
   */
  private void toggleSystemUiVisibility(boolean visible) {
    if (Build.VERSION.SDK_INT >= 11) {
      if (Build.VERSION.SDK_INT < 14) {
        renderView.setSystemUiVisibility(visible ? View.STATUS_BAR_VISIBLE : View.STATUS_BAR_HIDDEN);
      } else if (Build.VERSION.SDK_INT < 16) {
        // set the SYSTEM_UI_FLAG_LOW_PROFILE flag when the bars are hidden
        // clear it when they are shown
        renderView.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE);
      } else { // Build.VERSION.SDK_INT >= 16
        // go fullscreen with dimmed system bars when nothing else is shown
        setNavVisibility(visible);
      }
    }
  }

  /**
   * <p>
   * Sets the visibility of the system bar for different versions of the Android
   * APIs
   * </p>
   */
  private void setNavVisibility(boolean visible) {

    // Starts from the stable full-screen layout flags so the content area keeps its size when the
    // bars change. Hiding adds FULLSCREEN and LOW_PROFILE on top of those flags.
    int newVis = baseSystemUiVisibility;
    if (!visible) {
      newVis |= // value = 4; activity goes fullscreen
          View.SYSTEM_UI_FLAG_FULLSCREEN;

      // value = 1; dim the system bars
      newVis |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    // Compares the requested flags with the flags currently set on renderView. When the UI is
    // being made visible, or when that comparison holds, a pending mNavHider callback is removed.
    final boolean changed = newVis == renderView.getSystemUiVisibility();

    // Unschedule any pending event to hide navigation if we are
    // changing the visibility, or making the UI visible.
    if (changed || visible) {
      // getHandler returns null while the view is detached, and then there is nothing to
      // unschedule.
      Handler h = renderView.getHandler();
      if (h != null) {
        h.removeCallbacks(mNavHider);
      }
    }

    // Set the new desired visibility.
    renderView.setSystemUiVisibility(newVis);
  }
  
  /**
   * Runnable that hides the system bars through setNavVisibility. setNavVisibility also removes it
   * from renderView's handler queue.
   */
  Runnable mNavHider = new Runnable() {

    public void run() {
      setNavVisibility(false);
    }

  };
  
  private ActionBar actionBar;

  /**
   * Caches the support action bar on the first call. The menu-key override below therefore runs
   * only once.
   */
  private ActionBar getLocalActionBar() {
    if (actionBar == null) {
      actionBar = getSupportActionBar();
      // Force the overflow menu button even on devices with a hardware menu key
      try {
        // The reflection reaches into a private platform field. If the field is absent or
        // inaccessible, the exception is printed and the action bar is still returned.
        ViewConfiguration config = ViewConfiguration.get(this);
        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
        if (menuKeyField != null) {
          menuKeyField.setAccessible(true);
          menuKeyField.setBoolean(config, false);
        }
      } catch (Exception ex) {
        // Ignore
        ex.printStackTrace();
      }
    }
    return actionBar;
  }
  
  private void showActionBars() {
    showMainActionBar();
    showBottomActionBar();
  }

  /**
   * Fills the top bar with title and authors, preferring the library card over the book metadata
   * and using an empty string when neither has them. It uses the intent's document when renderView
   * has none yet, and does nothing if both are null. For logged-out users it also shows the
   * registration button.
   */
  private void showMainActionBar() {
    if (!assertionsOff) {
      if (renderView == null) {
        throw new AssertionError();
      }
    }
    if (renderView != null) {
      Document doc = renderView.getCurrentDocument();
      if (!assertionsOff) {
        if (doc == null) {
          throw new AssertionError();
        }
      }
      if (doc == null) {
        doc = (Document) getIntent().getSerializableExtra(
            EXTRA_DOCUMENT);
        if(doc == null) return;
      }

      final BookDocument meta = doc.getBookDoc();
      final LibraryCard card = doc.getLibraryCard();

      String title = "";
      if (card != null && card.title != null) {
        title = card.title;
      } else if (meta != null && meta.title != null) {
        title = meta.title;
      }
      setTitle(title);

      String authors = "";
      if (card != null && card.authors != null) {
        authors = card.authors;
      } else if (meta != null && meta.authors != null) {
        authors = meta.authors;
      }
      ActionBar localActionBar = getLocalActionBar();
      localActionBar.setSubtitle(authors);
      
      TextView bookProgress = (TextView) findViewById(R.id.book_progress_text);
      // getBookProgress(100) gives an integer percent, so a value of 37 is shown as "37%".
      bookProgress.setText(String.valueOf(getBookProgress(100)) + "%");
      if (!LanvivanApp.getDefault().isLoggedIn()) {
        findViewById(R.id.btn_registration).setVisibility(View.VISIBLE);
      }
      
      localActionBar.show();
      toggleSystemUiVisibility(true);
    }
  }

  private void showBottomActionBar() {
    bottomBarContainer.show();
  }

  /**
   * Asks renderView for the progress scaled to maxValue: 100 gives a percentage, and the
   * ProgressBar's max gives a bar value. On error it shows the alert and reports 0.
   */
  private int getBookProgress(int maxValue) {
    int currentPosition;
    try {
      currentPosition = renderView.getBookProgress(maxValue);
    } catch (ReportableException e) {
      displayAlert(e);
      currentPosition = 0;
    }
    return currentPosition;
  }

  /**
   * How long the key had been held, in ms, when the last repeated page turn fired. Every key
   * release resets it to 0, so each new hold starts counting afresh.
   */
  private long lastPageTurnTime = 0;

  /**
   * Every key resets the inactivity timer. Menu toggles the bars on release. While the bars are
   * hidden, every key except back is intercepted for paging. While the bars are shown, keys go to
   * the default dispatch.
   */
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean handled = true;
    //Reset non-touch events timeout
    timer.reset(); 
    if (KeyEvent.ACTION_UP == event.getAction()) {
      lastPageTurnTime = 0;
    }

    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
      if (event.getAction() == KeyEvent.ACTION_UP)
      {
        // show two action bars: system and bottom
        toggleActionBarsShowing();
      }
      
    } else {
      if (event.getKeyCode() != KeyEvent.KEYCODE_BACK && !getLocalActionBar().isShowing()) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (event.getRepeatCount() > 0) {
            handled = handleLongKeyPress(event);
          }
          // A first key-down returns true without acting, so the page turns on key-up. A repeat
          // returns whatever handleLongKeyPress decided.
          return handled;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
          if (handleSingleKeyPress(event)) {
            return true;
          }
        }
      }
    }
    handled = super.dispatchKeyEvent(event);

    return handled;
  }

  /**
   * Up, left, volume-up, page-up and the charset key go to the previous page. Down, right,
   * volume-down, page-down and the symbols key go to the next page. A flip error is shown and
   * still counts as handled, so the key is not passed on.
   */
  private boolean handleSingleKeyPress(KeyEvent event) {
    boolean eventHandled;
    try {
      switch (event.getKeyCode()) {

        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_PAGE_UP:
        case KeyEvent.KEYCODE_SWITCH_CHARSET:
          renderView.flipPage(false);
          eventHandled = true;
          break;

        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_PAGE_DOWN:
        case KeyEvent.KEYCODE_PICTSYMBOLS:
          renderView.flipPage(true);
          eventHandled = true;
          break;

        default:
          eventHandled = false;
      }
    } catch (ReportableException e) {
      displayAlert(e);
      eventHandled = true;
    }
    return eventHandled;
  }

  /**
   * Throttles auto-repeat. downTime is how long the key has been held, and a page turns only when
   * more than 300 ms have passed since the last turn in this hold. For example, held 320 ms with
   * no turn yet: a page turns and lastPageTurnTime becomes 320. At 400 ms only 80 ms have passed,
   * so paging keys are swallowed and other keys fall through.
   */
  private boolean handleLongKeyPress(KeyEvent event) {
    boolean handled = false;
    long downTime = SystemClock.uptimeMillis() - event.getDownTime();
    if (downTime - lastPageTurnTime > LONG_PRESS_PAGE_TURN_INTERVAL) {
      lastPageTurnTime = downTime;
      handleSingleKeyPress(event);
    } else {
      switch (event.getKeyCode()) {

        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_PAGE_UP:
        case KeyEvent.KEYCODE_PAGE_DOWN:
        case KeyEvent.KEYCODE_PICTSYMBOLS:
        case KeyEvent.KEYCODE_SWITCH_CHARSET:
          //Skip the other events
          handled = true;
          break;

        default:
      }
    }
    return handled;
  }


  /**
   * Touches also reset the inactivity timer. In highlight mode, visible bars are hidden before the
   * touch is dispatched.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Reset non-touch events timeout
    timer.reset();

    ActionBar localActionBar = getLocalActionBar();
    if (HighlightHelper.highlightMode && localActionBar.isShowing()) {
      hideActionBars();
    }

    return super.dispatchTouchEvent(ev);
  }

  /**
   * Builds one lazily loading getter for each item, at the item's own index. Vector.setSize
   * pre-fills null, so a null item leaves a null slot. Returns null when the document or its item
   * list is null.
   */
  private static List<ItemTextGetter> createGetters(final Document document) throws ReportableException {
    if (!assertionsOff) {
      if (document==null) throw new AssertionError();
    }
    Vector<ItemTextGetter> getters = null;
    if (document != null) {
      final ItemInfo[] items = document.getItemInfos();
      if (!assertionsOff) {
        if (items==null) throw new AssertionError();
      }
      if (items!=null) {
        getters = new Vector<ItemTextGetter>();
        getters.setSize(items.length);
        for (int i = 0; i < items.length; ++i) {
          final ItemInfo itemInfo = items[i];
          if (!assertionsOff) {
            if (itemInfo==null) throw new AssertionError();
          }
          if (itemInfo!=null) {
            getters.set(i, new ItemTextGetter() {
              
              // Fetches the item with interactive priority. It maps chapter anchor fragments to
              // chapter uuids, maps footnote uuids to their texts, and parses the item's HTML with
              // both maps. Returns null if the item or its text reader is unavailable.
              public ParsedText load(Progressor progressor) throws ReportableException {
                
                String loadingMessageTitle = LanvivanApp.getDefault().getString(R.string.loading);
                progressor.onProgress(0, loadingMessageTitle);
                
                ParsedText result = null;
                LanvivanRegistry registry = LanvivanApp.getRegistry();
                final Item item = registry.getBookItem(document, itemInfo, LanvivanRegistry.PRIORITY_INTERACTIVE);
                if (item != null) {
                  Reader reader = registry.getItemTextReader(document, itemInfo, LanvivanRegistry.PRIORITY_INTERACTIVE);
                  if (!assertionsOff) {
                    if (reader==null) throw new AssertionError();
                  }
                  if (reader!=null) {
                    if (!assertionsOff) {
                      if (item.uuid==null) throw new AssertionError();
                    }
                    final Map<String, String> labelIdMap = new HashMap<String, String>();
                    Tools.enumChapters(document, new Tools.ChapterHandler() {
                      
                      public void onChapter(Chapter chapter) {
                        if (!assertionsOff) {
                          if (chapter.uuid==null) throw new AssertionError();
                        }
                        // Only chapters that belong to this item and have a fragment become
                        // labels, so anchors in this item's HTML resolve to chapter uuids.
                        if (chapter.uuid!=null && chapter.itemUuid!=null && chapter.itemUuid.equals(item.uuid) && chapter.fragment!=null) {
                          labelIdMap.put(chapter.fragment, chapter.uuid);
                        }
                      }
                    });
                    Map<String, String> footnotes = new HashMap<String, String>();
                    if (item.footnotes!=null) {
                      for (Item.Footnote f : item.footnotes) {
                        footnotes.put(f.uuid, f.text);
                      }
                    }
                    BMHtmlParser parser = new BMHtmlParser();
                    result = parser.parse(reader, labelIdMap, footnotes);
                    try {
                      // A failure to close the reader is ignored, because parsing has already
                      // finished by then.
                      reader.close();
                    } catch (IOException ignore) {}

                    // Just as good as any other place to restore highlighted areas:
                    MarkerConverter.refreshMarkers();
                  }
                }
                return result;
              }
            });
          }
        }
      }
    }
    return getters;
  }

  /**
   * Queues the whole book for download only when it has a library card and is readable in full,
   * not as a preview.
   */
  private void launchBackgroundDownload(Document document) {
    LibraryCard card = document.getLibraryCard();
    if (card != null && document.isFullReading()) {
      LanvivanApp.getDefault().addBookToDownloads(document);
    }
  }

  /**
   * Falls back from the chapter title to the book title, and then to an empty string when the
   * document or its metadata is missing.
   */
  private String getCurrentChapterTitle() {
    Chapter chapter = renderView.getCurrentChapter();
    String result;
    if (chapter != null && chapter.title != null) {
      result = chapter.title;
    } else {

      BookDocument meta;
      Document doc = renderView.getCurrentDocument(); 
      if (!assertionsOff) {
        if (doc==null) throw new AssertionError();
      }
      if (doc==null) {
        result = "";
      } else {
        meta = doc.getBookDoc();
        if (!assertionsOff) {
          if (meta==null) throw new AssertionError();
        }
        if (meta==null) {
          result = "";
        } else {
          if (!assertionsOff) {
            if (meta.title == null) throw new AssertionError();
          }
          result = (meta.title != null) ? meta.title : "";
        }
      }
    }
    return result;
  }

  /**
   * Fills the chapter_position format with a 1-based page number and the total. For example, page
   * index 4 of 12 gives 5 and 12. When the total is 0 the result is an empty string.
   */
  private String getCurrentChapterPosition() {
    int total = renderView.getCurrentItemPages();
    String result = "";
    if (total!=0) {
      int position = renderView.getCurrentItemPage();
      String src = getString(R.string.chapter_position);
      result = String.format(src, position + 1, total);
    }
    return result;
  }

  private void showTableOfContents() {
    Intent intent = new Intent(this, TableOfContentScreen.class);
    intent.putExtra(TableOfContentScreen.EXTRA_DOCUMENT_KEY, renderView.getCurrentDocument());
    intent.putExtra(TableOfContentScreen.EXTRA_CURRENT_CHAPTER_KEY, renderView.getCurrentChapter());
    startActivityForResult(intent, RequestCode.TABLE_OF_CONTENTS);
  }

  /**
   * Colors the page and the indicator text, then builds the shadow gradients from the background:
   * the first stop is forced opaque, and the second keeps the same RGB with alpha 0. For example,
   * a background of 0x80F0E0D0 gives stops 0xFFF0E0D0 and 0x00F0E0D0.
   */
  private void updatePositionIndicatorColors() {
    int textColor = Settings.getTextColor();
    int backgroundColor = Settings.getBackgroundColor();

    View root = findViewById(R.id.book_page);
    TextView chapterName = (TextView)findViewById(R.id.chapter_name);
    TextView pageNumber = (TextView)findViewById(R.id.page_number);

    root.setBackgroundColor(backgroundColor);
    chapterName.setTextColor(textColor);
    pageNumber.setTextColor(textColor);

    backgroundColor = 0xff000000 | backgroundColor;
    int colors[] = {backgroundColor, 0x00ffffff & backgroundColor};

    View topShadow = findViewById(R.id.top_shadow);
    topShadow.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
    View bottomShadow = findViewById(R.id.bottom_shadow);
    bottomShadow.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors));
  }

  private void updatePositionIndicatorFont() {
    BMFonts fonts = LanvivanApp.getDefault().getFonts();
    IFontFactory positionIndicatorFont = fonts.getPositionIndicatorFont();
    Typeface typeface = positionIndicatorFont.getTypeface(false, false);
    TextView chapterName = (TextView)findViewById(R.id.chapter_name);
    TextView pageNumber = (TextView)findViewById(R.id.page_number);
    chapterName.setTypeface(typeface);
    pageNumber.setTypeface(typeface);
  }

  /**
   * Refreshes the chapter title, the page within the chapter, the progress bar and the percentage
   * text. onPositionChanged calls it after every move.
   */
  private void updatePositionIndicator() {
    TextView chapterName = (TextView) findViewById(R.id.chapter_name);
    chapterName.setText(getCurrentChapterTitle());

    TextView pageNumber = (TextView) findViewById(R.id.page_number);
    pageNumber.setText(getCurrentChapterPosition());
    pageNumber.requestLayout();

    ProgressBar bookProgress = (ProgressBar) findViewById(R.id.book_progress);
    bookProgress.setProgress(getBookProgress(bookProgress.getMax()));

    TextView bookProgressText = (TextView) findViewById(R.id.book_progress_text);
    bookProgressText.setText(getBookProgress(100) + "%");
  }

  /**
   * The shadows show only in scroll mode. In page mode INVISIBLE keeps their layout, so
   * getVisibleTop can still read their bounds.
   */
  private void updatePaginationMode() {
    View shadows = findViewById(R.id.shadows);
    shadows.setVisibility(Settings.getReadMode() == Settings.READ_MODE_SCROLL ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Switching to scroll mode sends the back screen to the cover. The back-screen menu item does
   * the reverse and forces page mode.
   */
  public void onSettingChanged(String name) {
    if (Settings.PREF_TEXT_BRIGHTNESS.equals(name) || Settings.PREF_NIGHT_MODE.equals(name)) {
      updatePositionIndicatorColors();
    } else if (Settings.PREF_READ_MODE.equals(name)) {
      if (Settings.getReadMode() == Settings.READ_MODE_SCROLL) {
        finishReadingOnEink();
      }
      updatePaginationMode();
    } else if (Settings.PREF_AUTOROTATION2.equals(name)) {
      updateAutorotation(Settings.getAutorotation());
    }
  }

  /**
   * Called by RenderView after the visible position moves. If flushPendingReadings reports nothing
   * flushed, updateLC is called instead. Readings are then collected for the new page and the
   * indicators refreshed.
   */
  public void onPositionChanged() {
    Log.d("Reader", "onPositionChanged");
    boolean isUpdated = renderView.flushPendingReadings();
    if (!isUpdated) {
      renderView.updateLC();
    }
    renderView.collectCurrentReadings();
    updatePositionIndicator();
    Document document = renderView.getCurrentDocument();
    if (!assertionsOff) {
      if (document == null) {
        throw new AssertionError();
      }
    }
    if(document != null) {

      // mark book as finished when the last page has been shown
      if (renderView.isBookEnd()) {
        if (!document.isFinished()) {
          document.markAsRead(true);
          if (Settings.READ_MODE_PAGE == Settings.getReadMode()) {
            openOptionsMenu();
          }
        }
      } else {
        if (document.isFinished()) {
          document.markAsRead(false);
        }
      }
      HighlightHelper.onBackPressed();
      // Preview gate for a non-free book read without full access. Reaching the preview percentage
      // opens the required-payment screen, puts the cover on the back screen and blocks touch
      // until result code 3 comes back. With a 10% limit, 10% triggers it and 9% does not.
      if (!document.isFullReading() && !document.isFree() && getBookProgress(100) >= getPreviewPercentage()) {
        showPaymentRequiredDialog();
        showCoverOnEinkScreen();
        renderView.disableTouchHandling();
      }
    }
  }

  /**
   * Takes the smaller of the settings maximum and the book_preview_size resource. For example, 20
   * and 15 give 15.
   */
  private int getPreviewPercentage() {
    return Math.min(Settings.getMaxBookPreviewSize(), getResources().getInteger(R.integer.book_preview_size));
  }

  public void onBookEnd() {
  }

  /**
   * A footnote tap shows that single footnote. A link tap opens its target with ACTION_VIEW, and
   * in-document links starting with '#' are ignored. Any failure to start a viewer, for example
   * when no app handles the URI, is swallowed.
   */
  public void onFootnote(FootnoteRect fr) {
    switch (fr.kind) {
      case FootnoteRect.FOOTNOTE:
      {
        showOneFootnote(fr);
        break;
      }
      case FootnoteRect.HREF:
      {
        if (fr.text != null) {
          if(!fr.text.startsWith("#")){
            try {
              Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fr.text));
              startActivity(viewIntent);
            } catch (Throwable e) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * In page mode only taps in the middle third toggle the bars; the outer thirds return false and
   * are left to RenderView. The test multiplies by 3 rather than dividing: with a height of 900, y
   * from 300 up to but not including 600 counts as the middle. In scroll mode any tap toggles the
   * bars.
   */
  public boolean onTap(int x, int y) {
    if(isFootnotesListVisible()) {
      return false;
    }
    if (Settings.READ_MODE_PAGE == Settings.getReadMode()) {
      if (Settings.getVerticalTapZones()) {
        int height = renderView.getHeight();
        if (height * 1 <= y * 3 && y * 3 < height * 2) {
          //Second third
        } else {
          return false;
        }

      } else {
        int width = renderView.getWidth();
        if (width * 1 <= x * 3 && x * 3 < width * 2) {
        //Second third
        } else {
          return false;
        }
      }
    }
    toggleActionBarsShowing();
    return true;
  }

  /**
   * RenderView's error callback. A subscription error opens the payment screen; any other error is
   * shown as an alert.
   */
  @Override
  public void onResIdError(ReportableException re) {
    if (re instanceof SubscriptionRequiredException) {
      showPaymentRequiredDialog();
    } else {
      displayAlert(re);
    }
  }

  /**
   * Request code 3 makes onActivityResult close the reader when the user does not subscribe.
   */
  private void showPaymentRequiredDialog() {
    showPaymentDialog(getResources().getString(R.string.subscription_needed_to_continue),
        getResources().getString(R.string.return_to_the_library), 3, MixpanelEvent.SubscriptionInitiated.CONTEXT.preview);
  }

  /**
   * Shown only when the preview popup setting is on. Request code 4 only clears the in-progress
   * flag when it returns.
   */
  private void showPaymentSuggestedDialog() {
    if (Settings.isPopupOnPreview()) {
      showPaymentDialog(
          getResources().getString(R.string.subscription_suggested),
          getResources().getString(R.string.read_book_preview), 4,
          MixpanelEvent.SubscriptionInitiated.CONTEXT.book_start);
    }
  }

  /**
   * True while a payment screen is open, so that at most one is launched. onActivityResult clears
   * it for codes 3 and 4.
   */
  private boolean isPaymentInProcess = false;

  /**
   * Synchronized on the activity, so the check and the set of isPaymentInProcess happen together
   * and two callers cannot both launch the payment screen.
   */
  private synchronized void showPaymentDialog(String mainMessage, String cancelButtonTitle, int resultCode, MixpanelEvent.SubscriptionInitiated.CONTEXT paymentContext) {
    if (!isPaymentInProcess) {
      isPaymentInProcess = true;
      Intent intent = new Intent(this, PaymentScreen.class);
      intent.putExtra("ru.lanvivan.reader.screens.PaymentScreen.subscriptionText", mainMessage);
      intent.putExtra("ru.lanvivan.reader.screens.PaymentScreen.cancelText", cancelButtonTitle);
      intent.putExtra("ru.lanvivan.reader.screens.PaymentScreen.paymentContext", paymentContext.name());
      startActivityForResult(intent, resultCode);
    }
  }

  /**
   * In scroll mode, text under the top shadow counts as hidden, so the visible area starts at the
   * shadow's bottom edge. In page mode the visible area starts at 0.
   */
  public int getVisibleTop() {
    if (Settings.getReadMode() == Settings.READ_MODE_SCROLL) {
      View topShadow = findViewById(R.id.top_shadow);
      if (!assertionsOff) {
        if (topShadow==null) throw new AssertionError();
      }
      return (topShadow != null) ? topShadow.getBottom() : 0;
    } else {
      return 0;
    }
  }

  /**
   * Lower bound of the visible area reported to RenderView: the bottom shadow's bottom edge in
   * scroll mode, otherwise renderView's own bottom.
   */
  public int getVisibleBottom() {
    if (Settings.getReadMode() == Settings.READ_MODE_SCROLL) {
      View bottomShadow = findViewById(R.id.bottom_shadow);
      if (!assertionsOff) {
        if (bottomShadow==null) throw new AssertionError();
      }
      return (bottomShadow != null) ? bottomShadow.getBottom() : renderView.getBottom();
    } else {
      return renderView.getBottom();
    }
    
  }

  /*
   * ----------------------------------- activity_action_bar_contents -----------------------------------------------
   */
  public void onFontAndBackgroundClick(View view) {
    Intent intent = new Intent(this, FontSettingsActivity.class);
    try {
      intent.putExtra("itemID", renderView.getCurrentItemId());
    } catch (ReportableException ignore) {
      ignore.printStackTrace();
    }
    startActivity(intent);
  }
  
  public void onContentsClick() {
    showTableOfContents();
  }

  public void onSettingsClick() {
    Intent intent = new Intent(this, AdditionalSettingsScreen.class);
    intent.putExtra(AdditionalSettingsScreen.EXTRA_DOCUMENT_KEY, renderView.getCurrentDocument());
    startActivity(intent);
  }
  
  public void onQuotesClick(View view) {
    Intent intent = new Intent(this, QuoteListScreen.class);
    intent.putExtra(QuoteListScreen.EXTRA_DOCUMENT_KEY, renderView.getCurrentDocument());
    startActivity(intent);
  }
  
  /**
   * Adds the book through Tools.launchAddToLibraryTask, whose runnable clears the finished flag.
   * Analytics and renderView's library state are updated immediately, not from the runnable.
   */
  public void onAddToLibraryClick() {
    final Document document = renderView.getCurrentDocument();
    Tools.launchAddToLibraryTask(
            document,
            this,
            new Runnable() {

              public void run() {
                document.markAsRead(false);
              }
            });
    AnalyticsTracker.getInstance(this).trackEvent(Event.READER_ADD_TO_LIBRARY);
    MixpanelTracker.getInstance(this).trackEvent(new MixpanelEvent.AddingToLibrary(MixpanelEvent.AddingToLibrary.CONTEXT.reader));
    renderView.setCurrentBookInLibrary();
  }

  /**
   * The reader finishes after starting the registration screen, so returning from registration
   * does not come back to this page.
   */
  public void onRegistrationClick(View view) {
    startActivity(new Intent(this, RegistrationLoginScreen.class));
    finish();
  }

  /*
   * ----------------------------------- options menu -----------------------------------------------
   */
  
  public boolean onCreateOptionsMenu(Menu menu) {
    
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.menu, menu);

    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * Add-to-library is offered only to logged-in users whose document has no library card, the same
   * test bookIsNOTInUserLibrary uses. The back-screen item appears only when
   * Settings.isYotaDevice() is true.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem addToLibrary = menu.findItem(R.id.menu_add_to_library);
    addToLibrary.setVisible(false);
    if (app.isLoggedIn()) // only for logged-in users
    {
      Document document = renderView.getCurrentDocument();
      if (document == null) {
        document = (Document) getIntent().getSerializableExtra(EXTRA_DOCUMENT);
      }
      if (document != null && document.getLibraryCard() == null) {
        addToLibrary.setVisible(true);
      }
    }

    MenuItem menuToBackScreen = menu.findItem(R.id.menu_to_back_screen);
    menuToBackScreen.setVisible(Settings.isYotaDevice());

    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean result = true;

    // Handle item selection
    switch (menuItem.getItemId()) {

      case android.R.id.home: {
        // Home closes the footnote list first if it is open; otherwise it leaves the reader.
        if (isFootnotesListVisible()) {
          hideFootnotesList();
        } else {
          finish();          
        }
        break;
      }
      
      case R.id.menu_add_to_library:
        onAddToLibraryClick();
        menuItem.setVisible(false);
        break;

      case R.id.menu_to_back_screen:
        // Back-screen reading uses page mode, so scroll mode is switched to page mode before the
        // book is drawn there.
        if (Settings.getReadMode() == Settings.READ_MODE_SCROLL) {
          Settings.setReadMode(Settings.READ_MODE_PAGE);
        }
        hideActionBars();
        showBookOnEinkScreen();
        RotationAlgorithm.getInstance(this).turnScreenOffIfRotated();
        RotationAlgorithm.getInstance(this).issueStandardToastAndVibration();

        break;

      case R.id.menu_contents:
        onContentsClick();
        break;

      case R.id.menu_settings:
        onSettingsClick();
        break;
        
      case R.id.menu_about_book: {
        Intent intent = new Intent(this, BookDetailsActivity.class);
        intent.putExtra(BookDetailsActivity.DOCUMENT_UUID, renderView.getCurrentDocument().uuid);
        startActivity(intent);
        break;
      }

      default:
        result = super.onOptionsItemSelected(menuItem);
    }

    return result;
  }
  
  /**
   * Asks BackScreenService to draw the open book, forwarding the demo flag from the launch intent.
   */
  private void showBookOnEinkScreen() {
    Intent backScreenIntent = new Intent(this, BackScreenService.class);
    backScreenIntent.setAction(BackScreenService.ACTION_DRAW_IMAGE);
    backScreenIntent.putExtra(BackScreenService.EXTRA_OPEN_BOOK, true);
    backScreenIntent.putExtra(BackScreenService.EXTRA_IS_DEMO, getIntent().getBooleanExtra(EXTRA_IS_DEMO, false));
    startService(backScreenIntent);
  }

  private void finishReadingOnEink() {
    showCoverOnEinkScreen();
  }

  private void showCoverOnEinkScreen() {
    Intent backScreenIntent = new Intent(this, BackScreenService.class);
    backScreenIntent.setAction(BackScreenService.ACTION_DRAW_IMAGE);
    backScreenIntent.putExtra(BackScreenService.EXTRA_SHOW_COVER, true);
    startService(backScreenIntent);
  }

  /**
   * Does nothing unless BackScreenService is already running. Otherwise it sends this document's
   * uuid with ACTION_SHOW_COVER_IF_ANOTHER_BOOK_OPENED.
   */
  private void finishReadingOnEinkIfAnotherBookOpened(String docUuid) {
    if (isBackScreenServiceRunning()) {
      Intent backScreenIntent = new Intent(this, BackScreenService.class);
      backScreenIntent.setAction(BackScreenService.ACTION_SHOW_COVER_IF_ANOTHER_BOOK_OPENED);
      backScreenIntent.putExtra(BackScreenService.EXTRA_DOC_UUID, docUuid);
      startService(backScreenIntent);
    }
  }
  /**
   * Scans every running service for one whose class name is BackScreenService.
   */
  private boolean isBackScreenServiceRunning() {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (BackScreenService.class.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  private void sendEinkCheckStateIntent() {
    Intent backScreenIntent = new Intent(this, BackScreenService.class);
    backScreenIntent.setAction(BackScreenService.ACTION_CHECK_STATE);
    startService(backScreenIntent);
  }


  /**
   * When Settings.isYotaDevice() is true, the first focus change is skipped, so the bars shown by
   * initLayout stay up. After that, any focus gain while the footnote list is not visible hides
   * the bars.
   */
  private boolean isActivityWasFocusedPreviously = false;
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (Settings.isYotaDevice() && !isActivityWasFocusedPreviously) {
      isActivityWasFocusedPreviously = true;
    } else if (!isFootnotesListVisible()) {
      if (hasFocus) {
        toggleSystemUiVisibility(false);
        hideActionBars();
      }
    }
  }

  /**
   * Back first closes the footnote list, then cancels an active text selection. The activity
   * finishes only when HighlightHelper reports there was nothing to cancel.
   */
  @Override
  public void onBackPressed() {
    if (isFootnotesListVisible()) {
      hideFootnotesList();
    } else if (!HighlightHelper.onBackPressed()) {
      super.onBackPressed();
    }
  }

  private void updateFootnotesList(Intent intent) {
    @SuppressWarnings("unchecked")
    ArrayList<FootnoteRect> footnotes = (ArrayList<FootnoteRect>) intent.getSerializableExtra(EXTRA_FOOTNOTES);
    updateFootnotesList(footnotes);
  }
          
  /**
   * Ignores a null or empty list. Otherwise it shows the top bar, pads the footnote list below the
   * action bar and status bar, fills it with a FootnotesAdapter while leaving it INVISIBLE, and
   * shows the footnotes in an alert dialog.
   */
  private void updateFootnotesList(List<FootnoteRect> footnotes) {
    if (footnotes == null || footnotes.isEmpty()) {
      return;
    }

    showMainActionBar();
    ActionBar actionBar = getLocalActionBar();
    if (actionBar.getHeight() != 0) {
      footnotesList.setPadding(0, actionBar.getHeight() + getStatusBarHeight(), 0, 0);
    } else {
      // Posting defers reading the bar height until after the next layout pass, when the bar has a
      // measured height.
      footnotesList.post(new Runnable() {
        @Override
        public void run() {
          footnotesList.setPadding(0, getLocalActionBar().getHeight() + getStatusBarHeight(), 0, 0);
        }
      });
    }
    footnotesList.setVisibility(View.INVISIBLE);
    FootnotesAdapter adapter = new FootnotesAdapter(this, footnotes);
    footnotesList.setAdapter(adapter);
    footnotesList.setDivider(null);

    AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
    builderSingle.setIcon(R.drawable.ic_launcher_lanvivan);
    builderSingle.setTitle(R.string.footnotes);

    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    for (int i = 0; i < footnotes.size(); i++) {
      // Html.fromHtml strips the footnote markup. Each dialog row is the plain text preceded by a
      // newline.
      arrayAdapter.add("\n" + Html.fromHtml(footnotes.get(i).text).toString());
    }
    builderSingle.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    // Row taps run an empty listener; the OK button dismisses the dialog.
    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        
      }
    });
    builderSingle.show();
  }

  private void hideFootnotesList() {
    hideActionBars();
    footnotesList.setVisibility(View.GONE);
  }

  /**
   * Only VISIBLE counts as visible; INVISIBLE and GONE both read as hidden.
   */
  private boolean isFootnotesListVisible() {
    return footnotesList.getVisibility() == View.VISIBLE;
  }

  private void showOneFootnote(FootnoteRect footnote) {
    List<FootnoteRect> footnotes = new ArrayList<FootnoteRect>();
    footnotes.add(footnote);
    updateFootnotesList(footnotes);
  }

  /**
   * Returns an empty string rather than null when no document is open. A back-screen event that
   * carries a uuid then never matches and is dropped.
   */
  private String getCurrentDocUuid() {
    String result = "";
    if (renderView != null) {
      Document doc = renderView.getCurrentDocument();
      if (doc != null) {
        result = doc.uuid;
      }
    }
    return result;
  }

  /**
   * CLEAR_TOP together with SINGLE_TOP delivers the action to a running instance's onNewIntent,
   * which finishes it, instead of creating a new reader.
   */
  public static void finishReading(Context context) {
    Intent finishReadingIntent = new Intent(context, ReadingScreen.class);
    finishReadingIntent.setAction(FINISH_READING_ACTION);
    finishReadingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(finishReadingIntent);
  }

  /**
   * CountDownTimer whose single tick interval equals its whole duration, so only onFinish matters.
   * reset cancels the countdown and restarts it from the full duration.
   */
  private abstract static class Timer extends CountDownTimer {

    public Timer(long millisInFuture) {
      super(millisInFuture, millisInFuture);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    public void reset() {
      super.cancel();
      super.start();
    }

  }

  /**
   * Renders each footnote as HTML in a WebView: a bold title paragraph followed by the footnote's
   * own markup, on a transparent background. Recycled rows reuse the layout inflated earlier.
   */
  private static class FootnotesAdapter extends ArrayAdapter<FootnoteRect> {

    private final static int bgColor = Color.TRANSPARENT;

    public FootnotesAdapter(Context context, List<FootnoteRect> objects) {
      super(context, R.id.footnote_item_text, objects);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = View.inflate(getContext(), R.layout.footnotes_list_item, null);
      }

      FootnoteRect footnote = getItem(position);
      StringBuilder html = new StringBuilder();
      html.append("<p><b>");
      html.append(footnote.title);
      html.append("</b></p>");
      html.append(footnote.text);

      WebView view = (WebView) convertView.findViewById(R.id.footnote_item_text);
      view.setBackgroundColor(bgColor);
      // Loads the built HTML as UTF-8 with an empty base URL and history URL.
      view.loadDataWithBaseURL("", html.toString(), "text/html", "utf-8", "");

      return convertView;
    }
  };
  /**
   * True only for logged-in users whose current document, or the intent's document, has no library
   * card. It is the same test that shows the add-to-library menu item.
   */
  public boolean bookIsNOTInUserLibrary()
  {
    if (app.isLoggedIn()) // only for logged-in users
    {
      Document document = renderView.getCurrentDocument();
      if (document == null) {
        document = (Document) getIntent().getSerializableExtra(EXTRA_DOCUMENT);
      }
      if (document != null && document.getLibraryCard() == null) {
        return true;
      }
    }
    return false;
  }
}
