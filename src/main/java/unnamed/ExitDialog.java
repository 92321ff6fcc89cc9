/*
 * Three-button prompt shown over MainActivity. Exit finishes the activity, Ok sends the user to
 * the home screen and leaves the activity running, and Cancel only dismisses. create takes no
 * arguments; the activity is passed to createDialog and captured by the button handlers.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.jaltavik.musiccloud.MainActivity;
import com.music.mp3cloud.R;

public class ExitDialog{

    public static ExitDialog create(){

        return new ExitDialog();
    }

	public Dialog createDialog(final MainActivity activity) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.MainPage_DoYouWantToExit)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // finish ends this activity only; the handler does nothing else.
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.Button_Cancel, new CancelClickListener())
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // ACTION_MAIN with CATEGORY_HOME starts the home launcher, which moves
                        // this task to the background without finishing it.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        activity.startActivity(startMain);
                    }
                });

		return builder.create();
	}

    /**
     * Empty: the dismissal comes from the AlertDialog button itself.
     */
    class CancelClickListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int id) {

        }

    }

}
