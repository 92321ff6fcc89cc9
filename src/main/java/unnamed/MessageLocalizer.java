/*
 * Maps known English message texts, exactly as received, to string resources in the app's current
 * locale. Each case must match in full, including letter case and punctuation. Any other text,
 * even a near match, is returned unchanged. Each lookup goes through DataHolder's application
 * context, so that context must be set before a matching message arrives.
 */
package unnamed;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.music.mp3cloud.R;

public class MessageLocalizer {

    /**
     * A switch on a String throws NullPointerException for a null message.
     */
    public static String localizeMessage(String message){

        switch (message)
        {
            case "We didn't find that account. Try again.":

                return DataHolder.getAppContext().getString(R.string.ResetPasswordPage_AccountNotFound);

            case "Oops. That code was wrong. Try again.":

                return DataHolder.getAppContext().getString(R.string.Error_CodeWasWrong);

            case "That's the old password. Please choose a new one.":

                return DataHolder.getAppContext().getString(R.string.Error_SamePassword);

            // This label has an escaped quote, comma, space and quote in the middle, so it matches
            // only a message containing that exact sequence with the literal quotes.
            case "Your email address is invalid\", \"Please enter a valid address":

                return DataHolder.getAppContext().getString(R.string.UserLoginPage_InvalidEmailAddress);

            case "Oops. Wrong username or password.":

                return DataHolder.getAppContext().getString(R.string.UserLoginPage_WrongUsernameOrPassword);

            case "App Critical Upgrade.":

                return DataHolder.getAppContext().getString(R.string.Notification_CriticalUpdate);

            case "New Version Out Now":

                return DataHolder.getAppContext().getString(R.string.Notification_Update);

            case "PlaYo has been upgraded and re-released.To continue listening to free music, install new PlaYo now for Free.":

                return DataHolder.getAppContext().getString(R.string.Notification_NewPlaYoApp);

            case "Major improvements. Most bugs have been fixed. Please update now!":

                return DataHolder.getAppContext().getString(R.string.Notification_UpdateDescription);

            case "Update Now":

                return DataHolder.getAppContext().getString(R.string.Notification_Button_UpdateNow);

            case "Upgrade":

                return DataHolder.getAppContext().getString(R.string.Notification_Button_Upgrade);

            case "You've already registered that email.":

                return DataHolder.getAppContext().getString(R.string.Error_REgisteredEmail);

            case "Ads Free PlaYo":

                return DataHolder.getAppContext().getString(R.string.Notification_Title4);

            case "Enjoy PlaYo PRO without the ads.":

                return DataHolder.getAppContext().getString(R.string.Notification_Description4);

            case "Click here":

                return DataHolder.getAppContext().getString(R.string.Notification_Button_ClickHere);

        }

        // Text that matched no case falls through to here and comes back as given.
        return  message;
    }
}
