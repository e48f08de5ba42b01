package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.a.a.c_2;

/**
 * Stand-in for the image library's image view, under the name the app calls: shows the image its
 * controller names.
 */
public class SimpleDraweeView extends ImageView
{
    private c_2 controller;

    public SimpleDraweeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public c_2 getController()
    {
        return controller;
    }

    public void setController(c_2 controller)
    {
        this.controller = controller;
        controller.show(this);
    }
}
