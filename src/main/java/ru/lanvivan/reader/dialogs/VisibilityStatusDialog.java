/*
 * Builds a single-choice dialog of three actions on a Document: mark it as read, toggle whether it
 * is public, or remove it from the reading list. The middle label is chosen from the document's
 * public status when the dialog is built. Marking as read and removing both finish the reading
 * screen. The caller shows the dialog through show().
 */
package ru.lanvivan.reader.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.screens.ReadingScreen;

public class VisibilityStatusDialog
{
  private Dialog dialog;

  public VisibilityStatusDialog(final Context context, final Document doc)
  {
    Resources res = context.getResources();
    // The label is fixed at construction, so a public book is offered the hide option and a
    // private book the show option.
    String publicStatus = res.getString(doc.isPublic() ? R.string.hide_book_in_library : R.string.show_book_in_library);

    final CharSequence[] actions = {
      res.getString(R.string.mark_as_read),
      publicStatus,
      res.getString(R.string.remove_from_readlist)};

    dialog = new AlertDialog.Builder(context)
      .setTitle(R.string.book_actions)
      .setSingleChoiceItems(actions, -1, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Cases follow the order of actions, so reordering the array needs matching case
          // changes. Cases 0 and 2 also finish the reading screen, and the dialog closes after any
          // choice.
          switch (which)
          {
            case 0:
              doc.markAsRead(true);
              ReadingScreen.finishReading(context);
              break;
            case 1:
              changeVisibilityStatus(doc);
              break;
            case 2:
              doc.removeFromReadingBooks();
              ReadingScreen.finishReading(context);
              break;
          }
          dismiss();
        }
      })
      .setNegativeButton(R.string.dismiss, null)
      .create();
  }

  private void changeVisibilityStatus(final Document doc)
  {
    doc.togglePublicStatus();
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
