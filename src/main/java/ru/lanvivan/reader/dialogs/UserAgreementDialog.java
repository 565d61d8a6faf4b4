/*
 * Shows a loading dialog and then fetches the user agreement inside a Task. On success the
 * agreement HTML is rendered in a WebView. Only when the page has finished loading does the
 * progress dialog close and a non-cancelable alert containing that view appear. Pressing OK
 * reports accepted = true with the fetched version. On failure the progress dialog closes and,
 * when requested, an alert about the unavailable connection is shown.
 */
package ru.lanvivan.reader.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.AgreementRequest;
import ru.lanvivan.reader.data.BMProgressDialog;
import ru.lanvivan.reader.network.Session;
import ru.lanvivan.reader.screens.LanvivanActivity;

public class UserAgreementDialog
{
  /**
   * The private constructor means the class is used only through its static display methods.
   */
  private UserAgreementDialog()
  {
  }

  public static void display(final LanvivanActivity activity, final OnResultListener resultListener)
  {
    // This overload always shows the connection alert on failure.
    display(activity, resultListener, true);
  }

  public static void display(final LanvivanActivity activity,
                             final OnResultListener resultListener,
                             final boolean displayInternetUnavailabilityAlert)
  {
    final BMProgressDialog progressDialog =
      new BMProgressDialog(activity, activity.getString(R.string.loading), null, null);
    progressDialog.show();

    Task task = new Task()
    {
      // These fields on the anonymous task carry the fetched result from perform to onFinish.
      AgreementRequest.Result result;
      String userAgreementVersion = null;

      @Override
      public boolean perform(final Progressor progressor)
      {
        result = AgreementRequest.getUserAgreement(new Session());
        if (result != null)
        {
          userAgreementVersion = result.version;
        }
        // A null result is the only failure signal, and it sends onFinish down the error branch.
        return result != null;
      }

      @Override
      protected void onFinish(boolean succeed)
      {
        super.onFinish(succeed);

        if (!succeed)
        {
          dismissDialog();
          if (displayInternetUnavailabilityAlert)
          {
            activity.displayAlert(R.string.failed_get_user_agreement, R.string.error_internet_unavailable);
          }
        }
        else
        {
          WebView webView = new WebView(activity);
          final WebSettings webSettings = webView.getSettings();
          webSettings.setTextSize(WebSettings.TextSize.SMALLER);
          webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
          // The HTML text is loaded with a null base URL and UTF-8 encoding.
          webView.loadDataWithBaseURL(null, result.text, "text/html", "utf-8", null);
          webView.setWebViewClient(new WebViewClient()
          {
            @Override
            public void onPageFinished(WebView view, String url)
            {
              // The progress dialog stays up until the page has rendered, so the alert appears
              // already filled.
              dismissDialog();
              AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.user_agreement)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int which)
                  {
                    // The listener is optional. Because the alert cannot be cancelled, OK is the
                    // only way it is ever called.
                    if (resultListener != null)
                    {
                      resultListener.onResult(true, userAgreementVersion);
                    }
                  }
                })
                .setCancelable(false)
                .create();

              // Zero spacing lets the WebView fill the alert body.
              dialog.setView(view, 0, 0, 0, 0);
              dialog.show();
            }
          });
        }
      }

      final void dismissDialog()
      {
        try
        {
          if (progressDialog != null)
          {
            progressDialog.dismiss();
          }
        }
        catch (Exception e)
        {
          // failures while dismissing the progress dialog are ignored
        }
      }
    };
    // The task reports its progress through a progressor taken from the loading dialog.
    task.launch(progressDialog.buildProgressor());
  }

  public interface OnResultListener
  {
    public void onResult(boolean accepted, String version);
  }

}
