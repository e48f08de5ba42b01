package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;

/**
 * Stand-in for the image library's image view: shows the image its controller names.
 */
public class SimpleDraweeView extends ImageView
{
    private PipelineDraweeControllerBuilder controller;

    public SimpleDraweeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PipelineDraweeControllerBuilder getController()
    {
        return controller;
    }

    public void setController(PipelineDraweeControllerBuilder controller)
    {
        this.controller = controller;
        // A null controller throws here, unlike Fresco, where setting null clears the view.
        controller.show(this);
    }
}
