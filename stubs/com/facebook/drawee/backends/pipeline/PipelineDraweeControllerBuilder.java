package com.facebook.drawee.backends.pipeline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the image library's controller builder and controller: shows the requested drawable
 * at once, or loads the requested URI off the UI thread and shows it.
 */
public final class PipelineDraweeControllerBuilder
{
    private ImageRequestBuilder request;

    public PipelineDraweeControllerBuilder setImageRequest(ImageRequestBuilder request)
    {
        this.request = request;
        return this;
    }

    /**
     * Whether animated images play by themselves; this stand-in shows still images only.
     */
    public PipelineDraweeControllerBuilder setAutoPlayAnimations(boolean autoPlayAnimations)
    {
        return this;
    }

    /**
     * The controller this one replaces; nothing is kept from it.
     */
    public PipelineDraweeControllerBuilder setOldController(PipelineDraweeControllerBuilder oldController)
    {
        return this;
    }

    /**
     * Builds the controller; the builder is the controller here.
     */
    public PipelineDraweeControllerBuilder build()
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
        // Each call opens the URL afresh on a thread of its own, with no cache and no
        // cancellation, so a slow earlier image can overwrite a later one. Fresco, by contrast,
        // caches images and ignores results of superseded requests.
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
                    Log.e("PipelineDraweeControllerBuilder", "Image not loaded: " + request.uri, ex);
                }
            }
        }).start();
    }
}
