package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the card library's card header, under the name the app calls: a title (A) and the
 * layout that shows it, bound by a(View).
 */
public class i
{
    public String A;
    final int layoutId;

    public i(Context context, int layoutId)
    {
        // The context is dropped, unlike the card library's header, which keeps it.
        this.layoutId = layoutId;
    }

    /**
     * Binds the inflated header layout; subclasses fill in their views.
     */
    public void a(View view)
    {
    }
}
