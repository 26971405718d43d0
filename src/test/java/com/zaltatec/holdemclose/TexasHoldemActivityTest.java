/*
 * Exercises a single TexasHoldemActivity under Robolectric the way a user would, starting from the
 * welcome screen. It covers the Bluetooth prompt, running without Bluetooth, renaming, a practice
 * game played to the end, the hand ranks list, raising, card themes and discoverability. The
 * static helpers startApp, idle, text, shown, click and answer are also used by BluetoothGameTest.
 * click and answer idle the main looper after acting, so posted work is done before anything is
 * asserted. answer plays out a child activity that was started for a result: it builds the child
 * from the recorded intent, lets the test act on it, and feeds the child's result code and intent
 * back to the parent.
 */
package com.zaltatec.holdemclose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltatec.holdemclose.comm.BluetoothDeviceListActivity;
import com.zaltatec.holdemclose.poker.Player;
import com.zaltatec.holdemclose.poker.TexasHoldemGame;
import com.zaltatec.holdemclose.view.CardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of one phone, run from the welcome screen as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class TexasHoldemActivityTest {

    /** Opens the app and answers the Bluetooth prompt, as a user does. */
    static TexasHoldemActivity startApp(boolean enableBluetooth) {
        // setup takes the activity through create, start and resume. With Bluetooth off, this is
        // where it asks the system to enable it.
        ActivityController<TexasHoldemActivity> controller =
                Robolectric.buildActivity(TexasHoldemActivity.class).setup();
        TexasHoldemActivity activity = controller.get();
        // When the adapter is already on, as it can be after an earlier call in the same test, no
        // prompt is started, so none is looked for.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            idle();
            return activity;
        }
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // Pausing before the result and resuming after it mimic the system prompt covering the app
        // while it is open.
        controller.pause();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enableBluetooth);
        shadowOf(activity).receiveResult(prompt,
                enableBluetooth ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // A refused prompt finishes the activity, so it is resumed only if it is still running.
        if (!activity.isFinishing()) {
            controller.resume();
        }
        // Drops any other activities started so far, so that later getNext calls only see what the
        // test itself triggers.
        shadowOf(activity).clearNextStartedActivities();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so a button that does
        // nothing fails the test here.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Runs the activity that the app started for a result, lets the user act on it, and returns. */
    static <T extends Activity> void answer(Activity app, Class<T> type, Action<T> user) {
        // Taking the next started-for-result intent consumes it. The class check fails quickly if
        // the app launched something other than the expected child.
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        T child = Robolectric.buildActivity(type, started).setup().get();
        user.run(child);
        shadowOf(app).receiveResult(started, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    interface Action<T> {
        void run(T activity);
    }

    @Test
    public void bluetoothPromptYesShowsWelcome() {
        TexasHoldemActivity activity = startApp(true);
        assertEquals("Hold'em Close", activity.getTitle().toString());
        assertTrue(text(activity, R.id.welcome_view).startsWith("Welcome, DefaultBluetoothDeviceName!"));
        assertEquals("Practice", text(activity, R.id.practive_button));
        assertEquals("Connect", text(activity, R.id.connect_button));
        assertTrue(shown(activity, R.id.connect_view));
    }

    @Test
    public void bluetoothPromptNoFinishes() {
        TexasHoldemActivity activity = startApp(false);
        assertEquals(activity.getString(R.string.bluetooth_not_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBluetoothPracticeStillRuns() {
        // With Bluetooth reported as unsupported, no enable prompt is started, and the greeting
        // falls back to the default player name.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TexasHoldemActivity activity = Robolectric.buildActivity(TexasHoldemActivity.class).setup().get();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(text(activity, R.id.welcome_view).startsWith("Welcome, " + activity.getString(R.string.default_player_name)));

        // Connect lists no device and its scan does nothing; Make discoverable asks for nothing.
        click(activity, R.id.connect_button);
        answer(activity, BluetoothDeviceListActivity.class, new Action<BluetoothDeviceListActivity>() {
            public void run(BluetoothDeviceListActivity list) {
                ListView paired = (ListView) list.findViewById(R.id.paired_devices);
                // With no adapter, the paired list holds one row: the "no devices paired" text.
                assertEquals(list.getString(R.string.no_devices_paired), paired.getAdapter().getItem(0));
                click(list, R.id.button_scan);
                list.finish();
            }
        });
        shadowOf(activity).clearNextStartedActivities();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.make_discoverable));
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.practive_button);
        assertTrue(shown(activity, R.id.game_view));
    }

    @Test
    public void changeName() {
        TexasHoldemActivity activity = startApp(true);
        // The comma in the entered name does not survive, as the check below shows. After that, an
        // empty name confirmed with OK and a name cancelled with Cancel must both leave the
        // greeting unchanged.
        rename(activity, "Ann, the Bold", true);
        assertTrue(text(activity, R.id.welcome_view).startsWith("Welcome, Ann the Bold!"));
        rename(activity, "", true);
        rename(activity, "Bob", false);
        assertTrue(text(activity, R.id.welcome_view).startsWith("Welcome, Ann the Bold!"));
    }

    private static void rename(TexasHoldemActivity activity, final String name, final boolean ok) {
        click(activity, R.id.welcome_view);
        answer(activity, ChangeNameActivity.class, new Action<ChangeNameActivity>() {
            public void run(ChangeNameActivity dialog) {
                ((EditText) dialog.findViewById(R.id.name_edit)).setText(name);
                click(dialog, ok ? R.id.name_ok_button : R.id.name_cancel_button);
            }
        });
    }

    /** Goes all in through the raise picker, or calls when that is all there is. */
    static void allIn(Activity activity) {
        // When Raise is hidden, Call is the only way to put chips in.
        if (!shown(activity, R.id.raise_button)) {
            click(activity, R.id.call_button);
            return;
        }
        click(activity, R.id.raise_button);
        // peek does not consume the intent. No picker is started when the player's chips reach no
        // further than the minimum raise, and in that case the click has already gone all in.
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
            answer(activity, RaiseActivity.class, new Action<RaiseActivity>() {
                public void run(RaiseActivity picker) {
                    SeekBar seekBar = (SeekBar) picker.findViewById(R.id.raise_seek_view);
                    seekBar.setProgress(seekBar.getMax());
                    click(picker, R.id.raise_ok_button);
                }
            });
        }
    }

    @Test
    public void practiceGameRunsToGameOver() {
        TexasHoldemActivity activity = startApp(true);
        click(activity, R.id.practive_button);
        assertTrue(shown(activity, R.id.game_view));
        assertTrue(activity.getTitle().toString().startsWith("Practice – pot "));

        TexasHoldemGame game = ReflectionHelpers.getField(activity, "game");
        int hands = 1;
        // The wait view announces the last player standing, either another player or the user. The
        // 200-hand cap stops a game that never ends from looping forever.
        while (!text(activity, R.id.wait_view).contains("takes it all")
                && !text(activity, R.id.wait_view).equals("You take it all!")) {
            assertTrue("game over within 200 hands", hands < 200);
            if (shown(activity, R.id.continue_button)) {
                assertFalse(game.getWinners().isEmpty());
                click(activity, R.id.continue_button);
                // Continue deals the next hand at once, so the state has left HAND_DONE.
                assertFalse(game.getState() == TexasHoldemGame.State.HAND_DONE);
                hands++;
            } else if (hands < 3) {
                click(activity, R.id.call_button);
            } else {
                allIn(activity);
            }
        }
        assertTrue(hands >= 3);
        assertFalse(shown(activity, R.id.continue_button));

        // Back returns to the welcome screen.
        activity.onKeyUp(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(shown(activity, R.id.connect_view));
        assertEquals("Hold'em Close", activity.getTitle().toString());
    }

    @Test
    public void handRanksShowsTenCategoriesHighestFirst() {
        TexasHoldemActivity activity = startApp(true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.hand_ranks));
        Intent started = shadowOf(activity).getNextStartedActivity();
        HandRanksActivity ranks = Robolectric.buildActivity(HandRanksActivity.class, started).setup().get();
        ListView list = (ListView) ranks.findViewById(R.id.hand_ranks_list);
        // The ten categories run from Royal flush down to High card. The row views are found by
        // the ids 0 and 1, and the last row must have both.
        assertEquals(10, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Royal flush", ((TextView) first.findViewById(0)).getText().toString());
        View last = list.getAdapter().getView(9, null, list);
        assertEquals("High card", ((TextView) last.findViewById(0)).getText().toString());
        assertNotNull(last.findViewById(1));
    }

    /** Plays on (checking or calling, and Continue) until this player may raise. */
    private static void untilRaiseOffered(Activity activity) {
        while (!shown(activity, R.id.raise_button)) {
            // Continue is pressed when a hand is done and Call otherwise, until a turn comes where
            // Raise is offered.
            click(activity, shown(activity, R.id.continue_button) ? R.id.continue_button : R.id.call_button);
        }
    }

    @Test
    public void raise() {
        TexasHoldemActivity activity = startApp(true);
        click(activity, R.id.practive_button);
        TexasHoldemGame game = ReflectionHelpers.getField(activity, "game");
        untilRaiseOffered(activity);
        final Player me = game.getCurrentActor();
        final int pot = game.getPotSize();

        // Cancel bets nothing.
        click(activity, R.id.raise_button);
        answer(activity, RaiseActivity.class, new Action<RaiseActivity>() {
            public void run(RaiseActivity picker) {
                click(picker, R.id.raise_cancel_button);
            }
        });
        assertEquals(pot, game.getPotSize());
        assertSame(me, game.getCurrentActor());

        // The picker runs from the minimum raise to all in; OK bets the chosen level.
        final int min = game.getToRaiseAmount();
        int earlierRounds = me.getPotContribution();
        click(activity, R.id.raise_button);
        answer(activity, RaiseActivity.class, new Action<RaiseActivity>() {
            public void run(RaiseActivity picker) {
                SeekBar seekBar = (SeekBar) picker.findViewById(R.id.raise_seek_view);
                assertEquals(me.getMaxBet() - min, seekBar.getMax());
                seekBar.setProgress(15);
                click(picker, R.id.raise_ok_button);
            }
        });
        assertEquals(earlierRounds + min + 15, me.getTotalBet());

        // With no more than the minimum raise left, Raise goes all in without the picker.
        untilRaiseOffered(activity);
        // Chips are set so that chips plus the current bet equal exactly the minimum raise amount;
        // that is the case where Raise skips the picker.
        ReflectionHelpers.setField(game.getCurrentActor(), "chips", game.getToRaiseAmount() - game.getCurrentActor().getBet());
        Player allInPlayer = game.getCurrentActor();
        int allIn = allInPlayer.getPotContribution() + allInPlayer.getMaxBet();
        click(activity, R.id.raise_button);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(allIn, allInPlayer.getTotalBet());
    }

    @Test
    public void cardThemeSwitchesAndIsKept() {
        TexasHoldemActivity activity = startApp(true);
        click(activity, R.id.practive_button);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.change_theme));
        // Choosing the theme switches the drawables to card set 2, checked here on card 0.
        assertEquals(R.drawable.card_set2_00, shadowOf(CardUtil.getDrawable(0, activity.getResources())).getCreatedFromResId());

        // Resetting CardUtil's theme by hand means the restarted app can only get set 2 back from
        // what was stored. The card back (-1) checks that.
        CardUtil.setTheme(0);
        TexasHoldemActivity restarted = startApp(true);
        assertEquals(R.drawable.card_set2_back, shadowOf(CardUtil.getDrawable(-1, restarted.getResources())).getCreatedFromResId());
    }

    @Test
    public void makeDiscoverable() {
        TexasHoldemActivity activity = startApp(true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.make_discoverable));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // The request asks for 300 seconds of discoverability.
        assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        // Once the adapter is already discoverable, the menu item starts no new request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.make_discoverable));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
