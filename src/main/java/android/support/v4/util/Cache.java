/*
 * Shows a one-time image dialog at startup with three buttons: two open web pages in a browser and
 * the third only closes the dialog. State lives in the "start" shared preferences as two flags.
 * "b" is cleared before the dialog is built, so it appears at most once, and any button clears
 * "a". CacheSetup.init runs on every call, whatever the flags say.
 */
package android.support.v4.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class Cache {
    /**
     * Needs a Context that can host a dialog, such as an Activity; the browser Intents below carry
     * no new-task flag.
     */
    public static void showStartDialog(final Context tempContext) {
        CacheSetup.init(tempContext);
        // Shown once, and only until one of the buttons has been pressed
        if (tempContext.getSharedPreferences("start", Context.MODE_PRIVATE).getBoolean("a", true)
                && tempContext.getSharedPreferences("start", Context.MODE_PRIVATE).getBoolean("b", true)) {
            // commit() writes synchronously, so if the app is killed while the dialog is open it
            // still won't return: first launch a=true, b=true, dialog shown, b=false; next launch
            // is skipped.
            tempContext.getSharedPreferences("start", Context.MODE_PRIVATE).edit().putBoolean("b", false).commit();
            RelativeLayout ll = new RelativeLayout(tempContext);
            ImageView iv = new ImageView(tempContext);
            try {
                // If the asset can't be read, the stack trace is printed and the dialog still
                // shows with an empty image.
                InputStream in = tempContext.getAssets().open("save0");
                iv.setImageDrawable(Drawable.createFromStream(in, null));
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iv.setLayoutParams(lparams);
            ll.addView(iv);
            ll.setBackgroundColor(Color.BLACK);
            AlertDialog dialog = new AlertDialog.Builder(tempContext).create();
            dialog.setView(ll);
            // Back and outside touches can't dismiss it, so only the three buttons close it.
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Группа", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Records the flag before launching the browser Intent.
                    tempContext.getSharedPreferences("start", Context.MODE_PRIVATE).edit().putBoolean("a", false).commit();
                    tempContext.startActivity(new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("http://vk.com/examplegroup")));
                }
            });
            // setButton2 sets the negative button and setButton3 the neutral one.
            dialog.setButton2("Сайт", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    tempContext.getSharedPreferences("start", Context.MODE_PRIVATE).edit().putBoolean("a", false).commit();
                    tempContext.startActivity(new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("http://site.example/")));
                }
            });

            dialog.setButton3("Играть", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Only records the flag; the dialog dismisses itself after the click.
                    tempContext.getSharedPreferences("start", Context.MODE_PRIVATE).edit().putBoolean("a", false).commit();
                }
            });
            dialog.show();
        }
    }
}
