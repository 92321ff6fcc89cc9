/*
 * Builds an alert from a Notification that offers to open a store listing, with a Cancel button
 * beside the action. create stores the notification, and createDialog, called later with a
 * Context, reads its title, message and button label and logs a Show event. The action button
 * tries to open the listing and then logs a Click event; Cancel and Back close the dialog without
 * logging.
 */
package unnamed;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.jaltavik.musiccloud.entities.Notification;
import com.music.mp3cloud.R;

public class UpdateNotificationDialog extends DialogFragment  {

    private Notification notification;

    public static UpdateNotificationDialog create(Notification notification) {

        UpdateNotificationDialog dialog = new UpdateNotificationDialog();

        dialog.notification = notification;

        return dialog;
    }

    public Dialog createDialog(final Context context) {
        // setCancelable is never called, so the builder default applies and Back also closes the
        // dialog without a Click event.
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(context);

        // The localized setMessage at the end of this chain replaces this raw message, since the
        // builder keeps the last value set.
        builder.setMessage(notification.getMessage())
                .setPositiveButton(MessageLocalizer.localizeMessage(notification.getActionButtonName()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A null or empty url falls back to this app's own package name, so url ""
                        // opens the app's own listing.
                        String url = notification.getUrl() != null && !notification.getUrl().isEmpty() ? notification.getUrl() : context.getPackageName();

                        // The market scheme is tried first, and the http link with the same id is
                        // used only on ActivityNotFoundException. The finally block logs the click
                        // even if the second start also throws.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + url)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + url)));
                        } finally {
                            AppUtils.logEvent("", "System Notifications", "Update notification", "Click", context);
                        }
                    }
                })

                .setNegativeButton(R.string.Button_Cancel, new CancelClickListener())
                .setTitle(MessageLocalizer.localizeMessage(notification.getTitle()))
                .setMessage(MessageLocalizer.localizeMessage(notification.getMessage()));

        // Logged when the dialog is built, not when it appears, so building a dialog that is never
        // shown still records a Show.
        AppUtils.logEvent("", "System Notifications", "Update notification", "Show", context);

        return builder.create();
    }

    /**
     * Empty on purpose: the AlertDialog button click already dismisses the dialog.
     */
    class CancelClickListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int id) {

        }

    }

}
