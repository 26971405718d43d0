/*
 * Maps a card index to its drawable for the current theme and keeps one Drawable per resource id
 * in a static cache. getDrawable picks the card set from the static themeId, resolves the index
 * through one of two switch tables, and loads the resource only on a cache miss. Indexes 0 to 51
 * select card faces; any other value, such as -1, falls through to that set's card back. The cache
 * returns the same instance to every caller, so callers set bounds and colour filter immediately
 * before each draw. Theme and cache are static and shared by every view.
 */
package com.zaltatec.holdemclose.view;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.zaltatec.holdemclose.R;

import java.util.HashMap;
import java.util.Map;

public class CardUtil {

    /**
     * Number of card sets the switch tables cover: themeId 1 selects the second set and every
     * other value the first.
     */
    public static final int NUM_THEMES = 2;

    /**
     * Read on each getDrawable call, so a change takes effect on the next redraw; drawables loaded
     * under the old theme stay in the cache.
     */
    private static int themeId = 0;

    /**
     * Keyed by resource id, so each set's faces and back are cached separately. Entries are never
     * removed, so at most 106 drawables (53 per set) accumulate.
     */
    private static Map<Integer, Drawable> drawableCache = new HashMap<Integer, Drawable>();

    /**
     * Stores the value without a range check; values other than 1 behave like 0.
     */
    public static void setTheme(int theme) {
        CardUtil.themeId = theme;
    }

    public static Drawable getDrawable(int cardIndex, Resources res) {

        // Set one is the default, and only themeId 1 switches to set two; for example, theme 5
        // still uses set one.
        int resId = getCardSet1ResId(cardIndex);
        if (themeId == 1) {
            resId = getCardSet2ResId(cardIndex);
        }

        Drawable drawable = drawableCache.get(resId);

        // Loads on first use only; setFilterBitmap smooths the bitmap when it is drawn into scaled
        // bounds, as the card rows do.
        if (drawable == null) {
            drawable = res.getDrawable(resId);
            drawable.setFilterBitmap(true);
            drawableCache.put(resId, drawable);
        }

        return drawable;
    }

    /**
     * Resolves an index in the first set: 0 through 51 map one-to-one to the face resources whose
     * two-digit suffix equals the index.
     */
    private static int getCardSet1ResId(int cardIndex) {
        switch (cardIndex) {
        case 0:
            return R.drawable.card_set1_00;
        case 1:
            return R.drawable.card_set1_01;
        case 2:
            return R.drawable.card_set1_02;
        case 3:
            return R.drawable.card_set1_03;
        case 4:
            return R.drawable.card_set1_04;
        case 5:
            return R.drawable.card_set1_05;
        case 6:
            return R.drawable.card_set1_06;
        case 7:
            return R.drawable.card_set1_07;
        case 8:
            return R.drawable.card_set1_08;
        case 9:
            return R.drawable.card_set1_09;
        case 10:
            return R.drawable.card_set1_10;
        case 11:
            return R.drawable.card_set1_11;
        case 12:
            return R.drawable.card_set1_12;
        case 13:
            return R.drawable.card_set1_13;
        case 14:
            return R.drawable.card_set1_14;
        case 15:
            return R.drawable.card_set1_15;
        case 16:
            return R.drawable.card_set1_16;
        case 17:
            return R.drawable.card_set1_17;
        case 18:
            return R.drawable.card_set1_18;
        case 19:
            return R.drawable.card_set1_19;
        case 20:
            return R.drawable.card_set1_20;
        case 21:
            return R.drawable.card_set1_21;
        case 22:
            return R.drawable.card_set1_22;
        case 23:
            return R.drawable.card_set1_23;
        case 24:
            return R.drawable.card_set1_24;
        case 25:
            return R.drawable.card_set1_25;
        case 26:
            return R.drawable.card_set1_26;
        case 27:
            return R.drawable.card_set1_27;
        case 28:
            return R.drawable.card_set1_28;
        case 29:
            return R.drawable.card_set1_29;
        case 30:
            return R.drawable.card_set1_30;
        case 31:
            return R.drawable.card_set1_31;
        case 32:
            return R.drawable.card_set1_32;
        case 33:
            return R.drawable.card_set1_33;
        case 34:
            return R.drawable.card_set1_34;
        case 35:
            return R.drawable.card_set1_35;
        case 36:
            return R.drawable.card_set1_36;
        case 37:
            return R.drawable.card_set1_37;
        case 38:
            return R.drawable.card_set1_38;
        case 39:
            return R.drawable.card_set1_39;
        case 40:
            return R.drawable.card_set1_40;
        case 41:
            return R.drawable.card_set1_41;
        case 42:
            return R.drawable.card_set1_42;
        case 43:
            return R.drawable.card_set1_43;
        case 44:
            return R.drawable.card_set1_44;
        case 45:
            return R.drawable.card_set1_45;
        case 46:
            return R.drawable.card_set1_46;
        case 47:
            return R.drawable.card_set1_47;
        case 48:
            return R.drawable.card_set1_48;
        case 49:
            return R.drawable.card_set1_49;
        case 50:
            return R.drawable.card_set1_50;
        case 51:
            return R.drawable.card_set1_51;
        // Out-of-range indexes, including the -1 that PlayerView passes for a face-down card,
        // return the first set's back.
        default:
            return R.drawable.card_set1_back;
        }
    }

    /**
     * Uses the same index scheme as the first set, resolving into the second set's resources.
     */
    private static int getCardSet2ResId(int cardIndex) {
        switch (cardIndex) {
        case 0:
            return R.drawable.card_set2_00;
        case 1:
            return R.drawable.card_set2_01;
        case 2:
            return R.drawable.card_set2_02;
        case 3:
            return R.drawable.card_set2_03;
        case 4:
            return R.drawable.card_set2_04;
        case 5:
            return R.drawable.card_set2_05;
        case 6:
            return R.drawable.card_set2_06;
        case 7:
            return R.drawable.card_set2_07;
        case 8:
            return R.drawable.card_set2_08;
        case 9:
            return R.drawable.card_set2_09;
        case 10:
            return R.drawable.card_set2_10;
        case 11:
            return R.drawable.card_set2_11;
        case 12:
            return R.drawable.card_set2_12;
        case 13:
            return R.drawable.card_set2_13;
        case 14:
            return R.drawable.card_set2_14;
        case 15:
            return R.drawable.card_set2_15;
        case 16:
            return R.drawable.card_set2_16;
        case 17:
            return R.drawable.card_set2_17;
        case 18:
            return R.drawable.card_set2_18;
        case 19:
            return R.drawable.card_set2_19;
        case 20:
            return R.drawable.card_set2_20;
        case 21:
            return R.drawable.card_set2_21;
        case 22:
            return R.drawable.card_set2_22;
        case 23:
            return R.drawable.card_set2_23;
        case 24:
            return R.drawable.card_set2_24;
        case 25:
            return R.drawable.card_set2_25;
        case 26:
            return R.drawable.card_set2_26;
        case 27:
            return R.drawable.card_set2_27;
        case 28:
            return R.drawable.card_set2_28;
        case 29:
            return R.drawable.card_set2_29;
        case 30:
            return R.drawable.card_set2_30;
        case 31:
            return R.drawable.card_set2_31;
        case 32:
            return R.drawable.card_set2_32;
        case 33:
            return R.drawable.card_set2_33;
        case 34:
            return R.drawable.card_set2_34;
        case 35:
            return R.drawable.card_set2_35;
        case 36:
            return R.drawable.card_set2_36;
        case 37:
            return R.drawable.card_set2_37;
        case 38:
            return R.drawable.card_set2_38;
        case 39:
            return R.drawable.card_set2_39;
        case 40:
            return R.drawable.card_set2_40;
        case 41:
            return R.drawable.card_set2_41;
        case 42:
            return R.drawable.card_set2_42;
        case 43:
            return R.drawable.card_set2_43;
        case 44:
            return R.drawable.card_set2_44;
        case 45:
            return R.drawable.card_set2_45;
        case 46:
            return R.drawable.card_set2_46;
        case 47:
            return R.drawable.card_set2_47;
        case 48:
            return R.drawable.card_set2_48;
        case 49:
            return R.drawable.card_set2_49;
        case 50:
            return R.drawable.card_set2_50;
        case 51:
            return R.drawable.card_set2_51;
        // Any index outside 0 to 51 yields the second set's back.
        default:
            return R.drawable.card_set2_back;
        }
    }
}
