/*
 * Chooses black or white text for a given background colour.
 */
package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils
{
    /**
     * White for a dark colour, black for a light one, by perceived brightness.
     */
    public static int getContrastColor(int color)
    {
        // The weights add up to 1000: pure red gives 255*299/1000 = 76 (white text) and yellow
        // gives 255*886/1000 = 225 (black); mid-grey 128 is not under 128, so it gets black.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
