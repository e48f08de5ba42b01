package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the card library's card, under the name the app calls: holds the card's context and
 * header and fills a CardViewNative with them.
 */
public abstract class b_2
{
    protected Context v;
    protected i header;

    public b_2(Context context)
    {
        v = context;
    }

    /**
     * Adds the header, bound by its a(View), to the given layout.
     */
    public void fill(LinearLayout layout)
    {
        if (header != null) {
            View headerView = LayoutInflater.from(layout.getContext()).inflate(header.layoutId, layout, false);
            header.a(headerView);
            layout.addView(headerView);
        }
    }
}
