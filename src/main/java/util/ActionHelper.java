package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that leave the app: sharing it and opening its store page.
 */
public class ActionHelper {
    /**
     * Starts a chooser to share the app's store link.
     */
    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Opens the store page of the given package.
     */
    public static void openMarket(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
