/*
 * Wraps an alert reporting that sharing through a social provider failed. The alert names the
 * provider and offers to connect a profile for it. Connect starts profile linking for that
 * provider and then closes the alert; Dismiss only closes it. The caller shows it through show().
 */
package ru.lanvivan.reader.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.ShareRequest;
import ru.lanvivan.reader.social.SocialNetworkUtils;

public class ShareUnsuccessfulDialog
{
  private Dialog dialog;

  public ShareUnsuccessfulDialog(final Activity activity, final ShareRequest.Provider provider)
  {
    final Resources resources = activity.getResources();

    final String providerName = provider.getProvider();
    // When assertions are enabled this requires at least two characters. An empty name would make
    // charAt(0) throw.
    assert providerName.length() >= 2;
    // Capitalises only the first character, so "abc" becomes "Abc" and the rest keeps its case.
    final String providerNameWithFirstCharacterUppercase = new StringBuilder(Character.toString(providerName.charAt(0)).toUpperCase()).append(providerName.substring(1)).toString();
    final String message = resources.getString(R.string.social_auth_message, providerNameWithFirstCharacterUppercase);

    dialog = new AlertDialog.Builder(activity)
      .setTitle(R.string.share_unsuccessful)
      .setMessage(message)
      .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          SocialNetworkUtils.linkSocialNetworkProfile(activity, provider);
          dismiss();
        }
      })
      .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      })
      .create();
  }

  private void dismiss()
  {
    dialog.dismiss();
  }

  public void show()
  {
    dialog.show();
  }
}
