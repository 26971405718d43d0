package com.zaltatec.holdemclose.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.zaltatec.holdemclose.R;
import com.zaltatec.holdemclose.TexasHoldemActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A two-player channel over a Bluetooth RFCOMM connection. One thread listens
 * for an incoming connection, one connects out to a chosen device, and one
 * reads the lines of a live connection. Everything they learn is reported to
 * the Handler given at construction.
 * <p>
 * Game messages travel one per line. A message that is broadcast is also handed
 * to this phone's own Handler, so both phones see the same stream of messages.
 * <p>
 * A thread that has been cancelled may stay blocked for a while (a closed socket
 * does not always wake it), so every thread checks that it is still the current
 * one before it reports anything or changes the state.
 */
public class BluetoothChannel {
    private static final String LOG_TAG = BluetoothChannel.class.getSimpleName();

    // Name and UUID of the service record that both phones use
    private static final String NAME = "HoldemClose";
    private static final UUID APP_UUID =
            UUID.fromString("e9dc8d83-2ee8-46e7-8b15-abee8ca1ac51");

    /** The state of the channel. */
    public enum State {
        /** Doing nothing */
        NONE,
        /** Listening for an incoming connection */
        LISTEN,
        /** Connecting out to a device */
        CONNECTING,
        /** Connected to a device */
        CONNECTED
    }

    private final Handler mHandler;
    private State mState;
    private boolean mIsHost;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    /**
     * Creates a channel that does nothing until started.
     * @param handler The Handler that receives the channel's messages
     */
    public BluetoothChannel(Handler handler) {
        mHandler = handler;
        mState = State.NONE;
    }

    /**
     * Returns the current state of the channel.
     */
    public synchronized State getState() {
        return mState;
    }

    /**
     * Returns true if this phone accepted the current (or last) connection, so it
     * hosts the game; false if it connected out.
     */
    public synchronized boolean isHost() {
        return mIsHost;
    }

    /**
     * Drops any connection and listens for an incoming one.
     */
    public synchronized void start() {
        cancelConnectThread();
        cancelConnectedThread();

        // A listening accept thread is kept as it is
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        mState = State.LISTEN;
    }

    /**
     * Drops any connection and connects out to a device. The accept thread keeps
     * listening while the attempt runs.
     * @param device The device to connect to
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelConnectThread();
        cancelConnectedThread();

        mConnectThread = new ConnectThread(device);
        mState = State.CONNECTING;
        mConnectThread.start();
    }

    /**
     * Drops everything.
     */
    public synchronized void stop() {
        cancelConnectThread();
        cancelConnectedThread();
        cancelAcceptThread();
        mState = State.NONE;
    }

    /**
     * Sends a game message to the remote phone and hands the same message to this
     * phone's own Handler. Does nothing unless connected.
     * @param message The serialized game message; it must not contain a newline
     */
    public void broadcast(String message) {
        ConnectedThread connectedThread;
        synchronized (this) {
            if (mState != State.CONNECTED) {
                return;
            }
            connectedThread = mConnectedThread;
        }

        // A failed write is left to the reader, which sees the connection drop
        connectedThread.write(message);

        mHandler.obtainMessage(TexasHoldemActivity.MESSAGE_RECEIVED_GAME_MESSAGE,
                message).sendToTarget();
    }

    /**
     * Starts using a connected socket, unless the thread that made it has been
     * cancelled in the meantime.
     * @param socket The connected socket
     * @param isHost True if the socket was accepted, false if it connected out
     * @param from The accept or connect thread that made the socket
     */
    private synchronized void connected(BluetoothSocket socket, boolean isHost,
            Thread from) {
        if (from != mAcceptThread && from != mConnectThread) {
            closeSocket(socket);
            return;
        }

        // The connect thread's socket is the one now in use, so it is not closed
        if (from == mConnectThread) {
            mConnectThread = null;
        } else {
            cancelConnectThread();
        }
        cancelAcceptThread();
        cancelConnectedThread();

        mIsHost = isHost;
        mConnectedThread = new ConnectedThread(socket);
        mState = State.CONNECTED;
        mConnectedThread.start();

        mHandler.obtainMessage(TexasHoldemActivity.MESSAGE_CHANNEL_CONNECTED)
                .sendToTarget();
    }

    /**
     * Reports a failed connection attempt and listens again.
     */
    private synchronized void connectionFailed(ConnectThread from) {
        if (from != mConnectThread) {
            return;
        }
        mConnectThread = null;

        // Listening again before the report, so the activity sees the new state
        start();
        mHandler.obtainMessage(TexasHoldemActivity.MESSAGE_CHANNEL_FAILURE,
                R.string.unable_to_connect, -1).sendToTarget();
    }

    /**
     * Reports that the connection has dropped; the state becomes NONE.
     */
    private synchronized void connectionLost(ConnectedThread from) {
        if (from != mConnectedThread) {
            return;
        }
        mConnectedThread = null;
        from.cancel();
        mState = State.NONE;

        mHandler.obtainMessage(TexasHoldemActivity.MESSAGE_CHANNEL_FAILURE,
                R.string.connection_lost, -1).sendToTarget();
        mHandler.obtainMessage(TexasHoldemActivity.MESSAGE_CHANNEL_DISCONNECTED)
                .sendToTarget();
    }

    /**
     * Hands a received line to the Handler, unless the reader has been cancelled.
     * @return False if the reader has been cancelled and should stop
     */
    private synchronized boolean received(ConnectedThread from, String line) {
        if (from != mConnectedThread) {
            return false;
        }
        mHandler.obtainMessage(TexasHoldemActivity.MESSAGE_RECEIVED_GAME_MESSAGE,
                line).sendToTarget();
        return true;
    }

    private void cancelAcceptThread() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnectThread() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnectedThread() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private static void closeSocket(Closeable socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not close the socket", e);
        }
    }

    /**
     * Listens for one incoming connection.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread() {
            super("BluetoothChannel-Accept");
            setDaemon(true);
            BluetoothServerSocket serverSocket = null;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                // A device without Bluetooth has no adapter, and listens for nothing
                if (adapter != null) {
                    serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, APP_UUID);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not listen", e);
            }
            mmServerSocket = serverSocket;
        }

        @Override
        public void run() {
            if (mmServerSocket == null) {
                return;
            }
            BluetoothSocket socket;
            try {
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                // Also the way a cancelled accept ends
                Log.d(LOG_TAG, "Accept ended", e);
                return;
            }
            connected(socket, true, this);
        }

        public void cancel() {
            closeSocket(mmServerSocket);
        }
    }

    /**
     * Connects out to one device.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {
            super("BluetoothChannel-Connect");
            setDaemon(true);
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(APP_UUID);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not create the socket", e);
            }
            mmSocket = socket;
        }

        @Override
        public void run() {
            try {
                if (mmSocket == null) {
                    throw new IOException("No socket");
                }
                mmSocket.connect();
            } catch (IOException e) {
                Log.d(LOG_TAG, "Connect failed", e);
                closeSocket(mmSocket);
                connectionFailed(this);
                return;
            }
            connected(mmSocket, false, this);
        }

        public void cancel() {
            closeSocket(mmSocket);
        }
    }

    /**
     * Reads the lines of a live connection and writes to it.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        public ConnectedThread(BluetoothSocket socket) {
            super("BluetoothChannel-Connected");
            setDaemon(true);
            mmSocket = socket;
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        mmSocket.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!received(this, line)) {
                        return;
                    }
                }
            } catch (IOException e) {
                // Also the way a cancelled read ends
                Log.d(LOG_TAG, "Read ended", e);
            }
            connectionLost(this);
        }

        /**
         * Writes one message as a line.
         */
        public void write(String message) {
            try {
                OutputStream out = mmSocket.getOutputStream();
                out.write((message + "\n").getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not write", e);
            }
        }

        public void cancel() {
            closeSocket(mmSocket);
        }
    }
}
