/*
 * Builds a non-cancelable alert from a Notification whose single action button opens a store
 * listing. It logs one analytics event when the dialog is built and another when the button is
 * clicked. The static create stores the notification, and createDialog must be called afterwards
 * with a Context. createDialog reads the notification's title, message and button label at build
 * time, and the click handler reads its url.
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

public class BlockNotificationDialog extends DialogFragment {

    /**
     * Set only through create; createDialog dereferences it, so an instance not made by create
     * fails there.
     */
    private Notification notification;

    public static BlockNotificationDialog create(Notification notification) {

        BlockNotificationDialog dialog = new BlockNotificationDialog();

        dialog.notification = notification;

        return dialog;
    }

    public Dialog createDialog(final Context context) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(context);

        // The localized setMessage at the end of this chain replaces this raw message, since the
        // builder keeps the last value set.
        builder.setMessage(notification.getMessage())
                .setPositiveButton(MessageLocalizer.localizeMessage(notification.getActionButtonName()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A null or empty url falls back to this app's own package name, so a
                        // notification with url "" opens the app's own listing.
                        String url = notification.getUrl() != null && !notification.getUrl().isEmpty() ? notification.getUrl() : context.getPackageName();

                        // The market scheme is tried first, and the http link with the same id is
                        // used only if no activity handles it. The finally block logs the click
                        // whether either start succeeds or throws.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + url)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + url)));
                        } finally {
                            AppUtils.logEvent("", "System Notifications", "Block notification", "Click", context);
                        }
                    }
                })
                .setTitle(MessageLocalizer.localizeMessage(notification.getTitle()))
                .setMessage(MessageLocalizer.localizeMessage(notification.getMessage()));

        // Back and outside taps do not close the dialog, and no other button is added, so the
        // action button is the only choice offered.
        builder.setCancelable(false);
        AppUtils.logEvent("", "System Notifications", "Block notification", "Show", context);
        return builder.create();
    }

}
