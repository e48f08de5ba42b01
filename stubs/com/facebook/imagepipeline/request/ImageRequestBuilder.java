package com.facebook.imagepipeline.request;

import android.net.Uri;

/**
 * Stand-in for the image library's image request and its builder: names an image by URI or by
 * drawable resource id.
 */
public final class ImageRequestBuilder
{
    public final Uri uri;
    public final int resourceId;

    private ImageRequestBuilder(Uri uri, int resourceId)
    {
        this.uri = uri;
        this.resourceId = resourceId;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri)
    {
        return new ImageRequestBuilder(uri, 0);
    }

    public static ImageRequestBuilder newBuilderWithResourceId(int resourceId)
    {
        // This keeps the id with no URI, unlike Fresco, which turns the id into a resource-scheme
        // source URI.
        return new ImageRequestBuilder(null, resourceId);
    }

    /**
     * Builds the request; the builder is the request here.
     */
    public ImageRequestBuilder build()
    {
        return this;
    }
}
