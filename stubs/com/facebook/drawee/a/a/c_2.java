package com.facebook.drawee.a.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.imagepipeline.l.b_2;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the image library's controller builder and controller, under the name the app calls:
 * shows the requested drawable at once, or loads the requested URI off the UI thread and shows it.
 */
public final class c_2
{
    private b_2 request;

    public c_2 a(b_2 request)
    {
        this.request = request;
        return this;
    }

    /**
     * Whether animated images play by themselves; this stand-in shows still images only.
     */
    public c_2 a(boolean autoPlayAnimations)
    {
        return this;
    }

    /**
     * The controller this one replaces; nothing is kept from it.
     */
    public c_2 a(c_2 oldController)
    {
        return this;
    }

    /**
     * Builds the controller; the builder is the controller here.
     */
    public c_2 c()
    {
        return this;
    }

    /**
     * Shows the requested image in the view.
     */
    public void show(final ImageView view)
    {
        if (request.uri == null) {
            view.setImageResource(request.resourceId);
            return;
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    InputStream in = new URL(request.uri.toString()).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
                catch (Exception ex) {
                    Log.e("c_2", "Image not loaded: " + request.uri, ex);
                }
            }
        }).start();
    }
}
