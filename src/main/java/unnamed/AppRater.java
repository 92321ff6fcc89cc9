/*
 * Counts app launches in the private "appRater" preferences and, once the count reaches the
 * threshold from DataHolder, shows a five-star rating dialog. A rating of 4 or more opens the
 * app's store page, trying the market scheme first and the web page if that fails. Any rating by
 * the user sets isRateProcessed, which stops all later counting and prompting.
 */
package unnamed;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.music.mp3cloud.R;

/**
 * Helps you to rate your application to Play Market - Google
 * */
public class AppRater {

	public static void countLaunchAndPrompt(final Context context) {
		SharedPreferences appRaterPreferences = context.getSharedPreferences("appRater", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appRaterPreferences.edit();

		int launchThreshold = DataHolder.getRaterShowAfterLaunches(context);

		// A threshold of 0 turns the prompt off; counting also stops for good once isRateProcessed
		// is set.
		if (!appRaterPreferences.getBoolean("isRateProcessed", false) && launchThreshold != 0) {
			Long launchCount = appRaterPreferences.getLong("launchCount", 0) + 1;
			editor.putLong("launchCount", launchCount);

			// Example: threshold 5. Launches 1 to 4 only store the count, and launch 5 shows the
			// dialog, which resets the count to 0.
			if (launchCount >= launchThreshold) {
				try {
					// Failures while building or showing the dialog are only logged, and the count
					// is still committed below, so the prompt is tried again on the next launch.
					showRatingDialog(context, editor);
				} catch (Exception e) {
					Log.e("RATER", e.toString());
				}
			}

			editor.commit();
		}
	}

	private static void showRatingDialog(final Context context, final SharedPreferences.Editor editor) {
		final String packageName = context.getPackageName();
		
		final Dialog dialog = new Dialog(context);
		dialog.setCanceledOnTouchOutside(false);
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View dialogView = layoutInflater.inflate(R.layout.app_rating, null);
		LinearLayout ratingLayout = (LinearLayout) dialogView.findViewById(R.id.rater_layout);

		RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.rating_bar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean byUser) {
				if (byUser) {
					if(rating >= 4) {
						try {
						    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						} catch (ActivityNotFoundException anfe) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
						}
					}

					// Set for any rating the user picks, including ones below 4, so the dialog
					// never comes back.
					editor.putBoolean("isRateProcessed", true);
					editor.commit();
					
					dialog.dismiss();
				}
			}
		});


		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);


		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ratingLayout);
		
		dialog.show();

		// The count is reset once the dialog is shown, so leaving it without rating restarts the
		// countdown from zero.
		editor.putLong("launchCount", 0);
		editor.commit();
	}
}
