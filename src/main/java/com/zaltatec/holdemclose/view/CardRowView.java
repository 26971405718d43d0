/*
 * Draws a horizontal row of at least five cards, scaled to fit the view, and fills missing slots
 * with an outline placeholder. Subclasses supply the cards, the cards to keep bright, and whether
 * dimming applies; onDraw asks for all three on every draw. Layout is worked out in a fixed design
 * space of card and margin sizes. That space is scaled uniformly by the tighter of width or height
 * and centred along the other axis.
 */
package com.zaltatec.holdemclose.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zaltatec.holdemclose.R;
import com.zaltatec.holdemclose.poker.Card;

import java.util.ArrayList;
import java.util.List;

public abstract class CardRowView extends View {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = CardRowView.class.getSimpleName();

    private Paint paint = new Paint();

    private static final int VERTICAL_MARGIN = 30;
    private static final int HORIZONTAL_MARGIN = 30;

    private static final int CARD_WIDTH = 250;
    private static final int CARD_HEIGHT = 363;

    public CardRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the spec sizes whatever the mode, so the view fills exactly the space its parent
        // offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        List<Card> cards = new ArrayList<Card>();
        cards.addAll(getCards());
        // Pads to five slots so a partial board keeps the same layout, and each null becomes an
        // outline. A list longer than five is drawn in full and makes every card smaller.
        while (cards.size() < 5) {
            cards.add(null);
        }

        List<Card> highlightCards = getHighlightCards();

        // Design-space size: for five cards, w = 5*250 + 6*30 = 1430 and h = 363 + 2*30 = 423.
        int w = CARD_WIDTH * cards.size() + HORIZONTAL_MARGIN * (cards.size() + 1);
        int h = CARD_HEIGHT + VERTICAL_MARGIN * 2;

        float scale = width / w;
        float offsetWidth = 0;
        float offsetHeight = (height - h * scale) / 2;

        // if scaled height is too big, scale on height instead
        if (h * scale > height) {
            // Example: a 1430 x 300 view first gets scale 1.0, but 423 > 300, so scale becomes
            // 300/423 ≈ 0.709 and the row is centred with offsetWidth ≈ (1430 - 1014) / 2 ≈ 208.
            scale = height / h;
            offsetWidth = (width - w * scale) / 2;
            offsetHeight = 0;
        }

        int top = (int) (VERTICAL_MARGIN * scale + offsetHeight);

        for (int i = 0; i < cards.size(); i++) {

            Drawable card = getResources().getDrawable(R.drawable.card_outline);

            Card c = cards.get(i);
            if (c != null) {
                card = CardUtil.getDrawable(c.toIndex(), getResources());
                // Cached drawables are shared, so the filter is set or cleared on every draw;
                // without the else branch, a card dimmed in an earlier hand would stay dimmed.
                if (shouldHighlight() && !highlightCards.contains(c)) {
                    card.setColorFilter(0xFF555555, PorterDuff.Mode.MULTIPLY);
                } else {
                    card.setColorFilter(null);
                }
            }

            // Each slot advances by one scaled card width plus one scaled margin from the left
            // offset.
            int left = (int) (HORIZONTAL_MARGIN * scale + offsetWidth + i * (CARD_WIDTH + HORIZONTAL_MARGIN)
                    * scale);
            card.setBounds(left, top, left + (int) (CARD_WIDTH * scale), top + (int) (CARD_HEIGHT * scale));
            card.draw(canvas);
        }
    }

    /**
     * Cards to show, in order; the list may hold fewer than five.
     */
    protected abstract List<Card> getCards();

    /**
     * Consulted only when shouldHighlight is true; cards not in this list are dimmed.
     */
    protected abstract List<Card> getHighlightCards();

    protected abstract boolean shouldHighlight();
}
