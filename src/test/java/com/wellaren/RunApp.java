/*
 * Opens MainActivity through startMain, prints the texts of the account and forum cards, then
 * draws the window's decor view into a bitmap and writes it as a PNG. It never calls startForum,
 * so server stays null, stopForum does nothing and requests use the ForumUrl read from assets.
 */
package com.wellaren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.learn.astrology.krschannel.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, against the forum server at the config's URL: prints what
 * each card shows and saves a screenshot as target/main-activity.png. Not a test; run it with
 * mvn test -Dtest=RunApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends ForumTestBase
{
    @Test
    public void run() throws Exception
    {
        MainActivity activity = startMain();
        System.out.println("Account card: " + texts(activity.findViewById(R.id.card_account)));
        System.out.println("Forum card: " + texts(activity.findViewById(R.id.card_forum)));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the capture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/main-activity.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
