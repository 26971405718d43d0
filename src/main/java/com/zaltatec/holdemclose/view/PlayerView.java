/*
 * Draws one player's row: name and hand status on the left, chips and net or bet in the middle,
 * and pocket cards on the right. onDraw looks up the player by playerUid on every draw and returns
 * early when the game or player is missing. It also stops after the name for a broke player and
 * before the cards for a folded one. Colours, status text and card faces depend on whether the
 * game is in HAND_DONE, whether the win came from folding, and whether this view shows the
 * viewer's own seat.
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
import com.zaltatec.holdemclose.poker.Player;
import com.zaltatec.holdemclose.poker.TexasHoldemGame;

import java.util.List;
import java.util.UUID;

public class PlayerView extends View {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = PlayerView.class.getSimpleName();

    private Paint paint = new Paint();

    private static final int VERTICAL_MARGIN = 30;
    private static final int HORIZONTAL_MARGIN = 30;

    private static final int CARD_WIDTH = 250;
    private static final int CARD_HEIGHT = 363;

    private TexasHoldemGame game;
    private UUID playerUid;
    private boolean isSelf;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    public void setGame(TexasHoldemGame game) {
        this.game = game;
    }

    /**
     * Both values are read at draw time, and the uid is resolved through game.getPlayer on each
     * onDraw.
     */
    public void setPlayerUid(UUID playerUid, boolean isSelf) {
        this.playerUid = playerUid;
        this.isSelf = isSelf;
    }

    @Override
    public void onDraw(Canvas canvas) {

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        if (game == null) {
            return;
        }

        Player player = game.getPlayer(playerUid);
        if (player == null) {
            return;
        }

        // set text size proportional to measured width
        int textSize = (int) (width / 16);
        // Example: a 960 px wide view gets a text size of 60.
        paint.setTextSize(textSize);

        // compute text positions
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so this sum is usually negative. With ascent -24, descent 6 and
        // height 100, textHeight is -18, baseline1 ≈ 42.8 (the upper line) and baseline2 ≈ 75.2
        // (the lower line).
        float textHeight = fm.ascent + fm.descent;
        float baseline1 = height / 2 - textHeight / 2 + textHeight * 0.9f;
        float baseline2 = height / 2 - textHeight / 2 - textHeight * 0.9f;

        // Broke players get their own colour. The current actor, and anyone not yet ready after a
        // hand in a game that is not over, get a second colour; everyone else gets the default.
        if (player.isBroke()) {
            paint.setColor(0xFF999999);
        } else if (player == game.getCurrentActor()
                || (game.getState() == TexasHoldemGame.State.HAND_DONE && !game.isGameOver() && !player.isReady())) {
            paint.setColor(0xFFEDE728);
        } else {
            paint.setColor(0xFFEFEFEF);
        }

        // The name starts at 4% of the width and is squeezed horizontally to fit within 38%.
        DrawUtil.drawText(canvas, paint, player.getName(), width * 0.04f, baseline1, width * 0.38f);

        // Broke players show only their name.
        if (player.isBroke()) {
            return;
        }

        // draw status text if hand is done
        if (game.getState() == TexasHoldemGame.State.HAND_DONE) {
            String action;

            List<Player> winners = game.getWinners();
            // Winners see their hand category unless everyone else folded. Losers see the fold
            // text when the win came from folding or they have no best hand.
            if (winners != null && winners.contains(player)) {
                paint.setColor(0xFF99CC99);
                if (game.isWinDueToFolding()) {
                    action = this.getResources().getString(R.string.win);
                } else {
                    action = this.getResources().getString(player.getBestHand().getCategory().stringResId());
                }
            } else {
                paint.setColor(0xFFE88870);
                if (game.isWinDueToFolding() || player.getBestHand() == null) {
                    action = this.getResources().getString(R.string.fold);
                } else {
                    action = this.getResources().getString(player.getBestHand().getCategory().stringResId());
                }
            }

            DrawUtil.drawText(canvas, paint, action, width * 0.04f, baseline2, width * 0.38f);
        }

        // draw chips / net / bet
        paint.setColor(0xFFEFEFEF);
        // Chip and bet figures are right-aligned, so their right edge sits at 54% of the width.
        paint.setTextAlign(Paint.Align.RIGHT);

        DrawUtil.drawText(canvas, paint, player.getChips() + "", width * 0.54f, baseline1, width * 0.12f);

        if (game.getState() == TexasHoldemGame.State.HAND_DONE) {
            if (player.getNet() >= 0) {
                paint.setColor(0xFF99CC99);
            } else {
                paint.setColor(0xFFE88870);
            }
            // Zero and positive nets get a plus sign; for example, 0 shows as +0 and -40 as -40.
            DrawUtil.drawText(canvas, paint, (player.getNet() >= 0 ? "+" : "") + player.getNet(), width * 0.54f,
                    baseline2, width * 0.12f);
        } else {
            // During a hand, a zero total bet leaves the lower line empty.
            if (player.getTotalBet() > 0) {
                DrawUtil.drawText(canvas, paint, player.getTotalBet() + "", width * 0.54f, baseline2, width * 0.12f);
            }
        }

        // The Paint persists across draws, so alignment is reset to left for the next name drawn.
        paint.setTextAlign(Paint.Align.LEFT);

        // draw cards
        if (player.isFolded()) {
            return;
        }

        List<Card> cards = player.getPocketCards();
        List<Card> highlightCards = game.getWinningCards();

        // if fold win, highlight all pocket cards
        if (game.isWinDueToFolding()) {
            // Making every pocket card a highlight keeps a fold winner's own cards undimmed.
            highlightCards = cards;
        }

        int w = CARD_WIDTH * cards.size() + HORIZONTAL_MARGIN * (cards.size() + 1);
        int h = CARD_HEIGHT + VERTICAL_MARGIN * 2;

        // Cards occupy the right 41.3% of the width. Example: two cards give w = 590 and h = 423,
        // and a 1000 x 200 view first gets scale 413/590 = 0.7. Since 423*0.7 ≈ 296 > 200, scale
        // becomes 200/423 ≈ 0.473 and offsetWidth ≈ 587 + (413 - 279) / 2 ≈ 654.
        float scale = (width - width * 0.587f) / w;
        float offsetWidth = width * 0.587f;
        float offsetHeight = (height - h * scale) / 2;

        // if scaled height is too big, scale on height instead
        if (h * scale > height) {
            scale = height / h;
            offsetWidth = width * 0.587f + ((width - width * 0.587f) - w * scale) / 2;
            offsetHeight = 0;
        }

        int top = (int) (VERTICAL_MARGIN * scale + offsetHeight);

        for (int i = 0; i < cards.size(); i++) {

            // Starts from the back, because index -1 reaches the switch default, and is replaced
            // by the face only when faces may be shown.
            Drawable card = CardUtil.getDrawable(-1, this.getResources());

            // only render card faces if it's your own OR hand is done and wasn't won by folding
            if (isSelf || game.getState() == TexasHoldemGame.State.HAND_DONE && !game.isWinDueToFolding()) {
                // && binds tighter than ||, so the viewer's own cards are always face up, while
                // others show only after a hand not won by folding.
                Card c = cards.get(i);

                card = CardUtil.getDrawable(c.toIndex(), this.getResources());
                // The filter is always set or cleared because the cached drawable is shared with
                // other views and earlier draws.
                if (game.getState() == TexasHoldemGame.State.HAND_DONE && !highlightCards.contains(c)) {
                    card.setColorFilter(0xFF555555, PorterDuff.Mode.MULTIPLY);
                } else {
                    card.setColorFilter(null);
                }
            }

            int left = (int) (HORIZONTAL_MARGIN * scale + offsetWidth + i * (CARD_WIDTH + HORIZONTAL_MARGIN)
                    * scale);
            card.setBounds(left, top, left + (int) (CARD_WIDTH * scale), top + (int) (CARD_HEIGHT * scale));
            card.draw(canvas);
        }
    }
}
