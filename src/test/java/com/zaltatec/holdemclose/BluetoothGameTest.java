/*
 * Drives one or two TexasHoldemActivity instances under Robolectric to check Bluetooth play:
 * connecting out, a refused connect, a two-phone game played to a dropped link, and a join request
 * that arrives during practice. Phones are started, clicked and idled through the static helpers
 * of TexasHoldemActivityTest, and private fields are read by reflection to reach the game, the
 * channel and its server socket. In the two-phone game, daemon pump threads copy each socket's
 * written bytes into the other socket's input. Meanwhile the main thread sleeps and idles the
 * looper in await until both phones show the same table. The guest's connect is held by connectOut
 * and released only after the host's socket and both pumps exist.
 */
package com.zaltatec.holdemclose;

import static com.zaltatec.holdemclose.TexasHoldemActivityTest.answer;
import static com.zaltatec.holdemclose.TexasHoldemActivityTest.click;
import static com.zaltatec.holdemclose.TexasHoldemActivityTest.idle;
import static com.zaltatec.holdemclose.TexasHoldemActivityTest.shown;
import static com.zaltatec.holdemclose.TexasHoldemActivityTest.startApp;
import static com.zaltatec.holdemclose.TexasHoldemActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.zaltatec.holdemclose.comm.BluetoothChannel;
import com.zaltatec.holdemclose.comm.BluetoothDeviceListActivity;
import com.zaltatec.holdemclose.poker.GameMessage;
import com.zaltatec.holdemclose.poker.Player;
import com.zaltatec.holdemclose.poker.TexasHoldemGame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Games between phones, over Robolectric's Bluetooth: each phone is a TexasHoldemActivity, and
 * the test plays the radio, joining the sockets' streams with pump threads.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {
    /**
     * The address of the single bonded device; connectOut checks that the list row shows the name
     * "Host" and this address on two lines.
     */
    private static final String HOST_ADDRESS = "00:11:22:33:44:55";

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 passes of a 10 ms sleep plus a looper idle give the 10-second bound. The
        // sleep lets background threads such as the pumps deliver bytes, and the idle runs
        // whatever they posted to the main thread.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The condition is checked again here so that a timeout fails the test instead of
        // returning as if it had been met.
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String... path) {
        for (String name : path) {
            object = ReflectionHelpers.getField(object, name);
        }
        return (T) object;
    }

    private static TexasHoldemGame game(TexasHoldemActivity phone) {
        return field(phone, "game");
    }

    private static BluetoothChannel.State channelState(TexasHoldemActivity phone) {
        return ((BluetoothChannel) field(phone, "channel")).getState();
    }

    /** Another phone connects: the socket comes in on this phone's server socket. */
    private static BluetoothSocket incoming(TexasHoldemActivity phone) {
        // The host must already be listening, because the server socket is read from its accept
        // thread; deviceConnected then hands the accepting code a socket as if a remote device had
        // connected.
        BluetoothServerSocket server = field(phone, "channel", "mAcceptThread", "mmServerSocket");
        return shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
    }

    /**
     * Connect, then a tap on the paired phone in the list. Returns the client socket, its connect
     * held until the test unblocks it (Robolectric hands one socket to every device).
     */
    private static BluetoothSocket connectOut(TexasHoldemActivity phone) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice host = adapter.getRemoteDevice(HOST_ADDRESS);
        shadowOf(host).setName("Host");
        shadowOf(adapter).setBondedDevices(Collections.singleton(host));
        // The connect is blocked before the tap, so the app's connect stays pending and the
        // Connecting state can be asserted before this method returns.
        BluetoothSocket socket = host.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).blockConnect();
        click(phone, R.id.connect_button);
        // The device list is a child activity started for a result; tapping row 0 finishes it with
        // the chosen device, and answer passes that result back to the phone.
        answer(phone, BluetoothDeviceListActivity.class, list -> {
            ListView paired = list.findViewById(R.id.paired_devices);
            assertEquals("Host\n" + HOST_ADDRESS, paired.getItemAtPosition(0));
            paired.performItemClick(null, 0, 0);
        });
        assertEquals("Connecting…", text(phone, R.id.connecting_view));
        assertTrue(shown(phone, R.id.connecting_view));
        assertEquals(View.INVISIBLE, phone.findViewById(R.id.buttons_view).getVisibility());
        return socket;
    }

    /** Copies what one socket writes to what another reads, until either end closes. */
    private static void pump(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                // The loop ends when read returns -1 at end of stream (or 0). Each chunk is
                // flushed at once, so the far side can read it without waiting for the buffer to
                // fill.
                for (int n; (n = from.read(buffer)) > 0; ) {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            } catch (IOException e) {
                // A closed end stops the pump.
            }
        });
        // As a daemon, a pump still blocked on read cannot keep the JVM running after the tests
        // end.
        thread.setDaemon(true);
        thread.start();
    }

    /** What both phones must agree on: title, actor, board, and each player's chips, bet and cards. */
    private static String table(TexasHoldemActivity phone) {
        TexasHoldemGame game = game(phone);
        Player actor = game.getCurrentActor();
        // The actor is null when no one is to act, and it is then written as "null", so two phones
        // between turns still compare equal.
        StringBuilder table = new StringBuilder(phone.getTitle() + " " + game.getState() + " "
                + (actor == null ? null : actor.getUid()) + " " + game.getBoardCards());
        for (Player player : game.getPlayers()) {
            table.append(' ').append(player.getUid()).append(player.getPocketCards())
                    .append(player.getChips()).append('/').append(player.getBet());
        }
        return table.toString();
    }

    private static boolean same(TexasHoldemActivity a, TexasHoldemActivity b) {
        return table(a).equals(table(b));
    }

    @Test
    public void connectJoinsTheChosenPhonesGame() throws Exception {
        TexasHoldemActivity phone = startApp(true);
        // Releasing the connect with no peer behind it is enough for the game view to appear,
        // since the phone shows it once the link is up.
        shadowOf(connectOut(phone)).unblockConnect();
        await(() -> shown(phone, R.id.game_view));
        assertTrue(phone.getTitle().toString().startsWith("Bluetooth"));
        assertEquals(phone.getString(R.string.waiting_for_new_hand), text(phone, R.id.wait_view));
    }

    @Test
    public void failedConnectShowsWelcomeAgain() throws Exception {
        TexasHoldemActivity phone = startApp(true);
        BluetoothSocket socket = connectOut(phone);
        // Robolectric throws the connect exception only once the socket is closed.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        await(() -> shown(phone, R.id.buttons_view));
        assertEquals(phone.getString(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(phone, R.id.connect_view));
        assertEquals(View.INVISIBLE, phone.findViewById(R.id.connecting_view).getVisibility());
        // After the failure the channel has gone back to accepting connections, so the phone can
        // still be joined.
        assertEquals(BluetoothChannel.State.LISTEN, channelState(phone));
    }

    @Test
    public void twoPhonesPlayHandsUntilOneLeaves() throws Exception {
        TexasHoldemActivity host = startApp(true);
        TexasHoldemActivity guest = startApp(true);
        BluetoothSocket guestSocket = connectOut(guest);
        BluetoothSocket hostSocket = incoming(host);
        // This stream feeds the host's reads. It is kept so the test can close it later and the
        // host sees the guest's link end.
        OutputStream toHost = shadowOf(hostSocket).getInputStreamFeeder();
        // Host writes go to guest reads, and the next pump carries guest writes to host reads,
        // giving one full-duplex link.
        pump(shadowOf(hostSocket).getOutputStreamSink(), shadowOf(guestSocket).getInputStreamFeeder());
        pump(shadowOf(guestSocket).getOutputStreamSink(), toHost);
        // Released last, so both pumps are already copying when the guest's first message goes
        // out.
        shadowOf(guestSocket).unblockConnect();

        // The host deals; both phones show the same hand.
        await(() -> game(guest).isStarted() && same(host, guest));
        assertTrue(shown(host, R.id.game_view));
        assertEquals(2, game(host).getPlayers().size());
        assertEquals("Bluetooth – pot 30", host.getTitle().toString());

        // Each action, taken on the phone to act, shows on both and moves the turn on; checks and
        // calls play the hand out, and Continue on both deals the next one on both.
        for (int hand = 1; hand <= 2; hand++) {
            while (game(host).getState() != TexasHoldemGame.State.HAND_DONE) {
                // Exactly one phone shows Call, the one whose turn it is; the clicks below go to
                // that phone.
                assertNotEquals(shown(host, R.id.call_button), shown(guest, R.id.call_button));
                TexasHoldemActivity actor = shown(host, R.id.call_button) ? host : guest;
                String before = table(actor);
                click(actor, R.id.call_button);
                // Waiting only for the two tables to match could pass on the state from before the
                // click, so the acting phone's table must also have changed.
                await(() -> !table(actor).equals(before) && same(host, guest));
            }
            assertTrue(shown(host, R.id.continue_button) && shown(guest, R.id.continue_button));
            if (hand == 1) {
                assertEquals("Bluetooth – pot 40", guest.getTitle().toString());
                click(host, R.id.continue_button);
                click(guest, R.id.continue_button);
                // Both phones must have pressed Continue; the wait ends when the guest has a fresh
                // pre-flop hand that matches the host's.
                await(() -> game(guest).getState() == TexasHoldemGame.State.PRE_FLOP
                        && same(host, guest));
                assertEquals("Bluetooth – pot 30", guest.getTitle().toString());
            }
        }

        // The guest leaves, after confirming, and listens again.
        guest.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The Back key only asks a question; leaving happens when the dialog's positive button is
        // clicked below.
        idle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave Bluetooth game?", shadowOf(question).getTitle().toString());
        assertEquals("Leave", question.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(guest, R.id.connect_view));
        assertEquals(BluetoothChannel.State.LISTEN, channelState(guest));

        // The host sees the connection drop.
        toHost.close();
        await(() -> shown(host, R.id.connect_view));
        assertEquals(host.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
        assertEquals("Hold'em Close", host.getTitle().toString());
        assertEquals(BluetoothChannel.State.LISTEN, channelState(host));
    }

    /**
     * While a practice game runs, a phone connects and says who it is; returns the question
     * asked, once that message has come in.
     */
    private static AlertDialog joinWhilePractising(TexasHoldemActivity phone, UUID guest)
            throws Exception {
        // Practice must be running before the connection comes in, so that the phone asks whether
        // to join instead of switching straight away.
        click(phone, R.id.practive_button);
        OutputStream fromGuest = shadowOf(incoming(phone)).getInputStreamFeeder();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Join Bluetooth game?", shadowOf(question).getTitle().toString());
        // Sent as one serialized message followed by a newline, the way the phone expects to read
        // it from the socket.
        String joining = new GameMessage(guest, GameMessage.Type.PLAYER_JOINING,
                GameMessage.ActionType.NONE, 0, "Guest").serialize();
        fromGuest.write((joining + "\n").getBytes("UTF-8"));
        fromGuest.flush();
        // While the question is open, the incoming message is held in missedMessages, and the
        // title shows that practice is still on.
        await(() -> ((List<?>) field(phone, "missedMessages")).size() == 1);
        assertTrue(phone.getTitle().toString().startsWith("Practice"));
        return question;
    }

    @Test
    public void joiningEndsPracticeAndKeepsWhatCameMeanwhile() throws Exception {
        TexasHoldemActivity phone = startApp(true);
        UUID guest = UUID.randomUUID();
        AlertDialog question = joinWhilePractising(phone, guest);
        // Accepting replays the held message: the guest is seated under its sent name and already
        // has two pocket cards, so a Bluetooth hand has been dealt.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(phone.getTitle().toString().startsWith("Bluetooth"));
        assertEquals(2, game(phone).getPlayers().size());
        assertEquals("Guest", game(phone).getPlayer(guest).getName());
        assertEquals(2, game(phone).getPlayer(guest).getPocketCards().size());
    }

    @Test
    public void decliningKeepsPractisingAndListensAgain() throws Exception {
        TexasHoldemActivity phone = startApp(true);
        UUID guest = UUID.randomUUID();
        // Declining drops the held join, leaves practice running without the guest, and puts the
        // channel back to listening.
        joinWhilePractising(phone, guest).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(phone.getTitle().toString().startsWith("Practice"));
        assertEquals(null, game(phone).getPlayer(guest));
        assertEquals(BluetoothChannel.State.LISTEN, channelState(phone));
    }
}
