package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

/**
 * Stand-in for the card library's card with a list, under the name the app calls: a header and one
 * row per child, each row inflated from d(), bound by a(child, view) and tapped through the child's
 * listener.
 */
public abstract class a_2 extends b_2
{
    /**
     * One row's object.
     */
    public interface c_2
    {
    }

    /**
     * Called when a row is tapped.
     */
    public interface d_2
    {
        void a(c_2 item);
    }

    /**
     * A row's object with its tap listener.
     */
    public static abstract class a_3 implements c_2
    {
        private d_2 listener;

        public a_3(b_2 card)
        {
        }

        public void a(d_2 listener)
        {
            this.listener = listener;
        }
    }

    private List<c_2> children;

    public a_2(Context context)
    {
        super(context);
    }

    /** Creates the header. */
    protected abstract i a();

    /** Sets the card's options. */
    protected abstract void b();

    /** Creates the rows' objects. */
    protected abstract List<c_2> c();

    /** Binds a row's object to its inflated view. */
    public abstract View a(c_2 item, View view);

    /** The layout of one row. */
    public abstract int d();

    /**
     * Whether a progress bar shows while rows load; this stand-in builds its rows at once and
     * shows none.
     */
    protected void a(boolean useProgressBar)
    {
    }

    /**
     * Builds the header and the rows' objects.
     */
    public void w()
    {
        header = a();
        b();
        children = c();
    }

    @Override
    public void fill(LinearLayout layout)
    {
        super.fill(layout);
        for (final c_2 child : children) {
            View row = a(child, LayoutInflater.from(layout.getContext()).inflate(d(), layout, false));
            // Every row object must be an a_3, or this cast throws. The card library differs: it
            // asks any row object for its listener through the row interface.
            final d_2 listener = ((a_3)child).listener;
            if (listener != null) {
                row.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        listener.a(child);
                    }
                });
            }
            layout.addView(row);
        }
    }
}
