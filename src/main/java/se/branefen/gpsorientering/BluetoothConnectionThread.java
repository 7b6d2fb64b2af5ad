/*
 * Runs one RFCOMM link at a time. start() opens a server socket and a thread that waits in accept;
 * connect() opens a client socket on its own thread. Either path ends in connected(), which reads
 * until the link breaks and then calls lost() to return to listening. The fields are shared with
 * these threads under this object's lock, and the attempt counter, raised by every close(), lets a
 * worker notice that stop(), start() or another connect() has replaced it.
 */
package se.branefen.gpsorientering;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import static app.mapimport.PathUtil.closeQuietly;

/**
 * The Bluetooth link of BluetoothShareActivity: listens for a peer or connects to one over RFCOMM,
 * then reads from the socket on a background thread. State: 0 none, 1 listening, 2 connecting,
 * 3 connected. Each state change goes to the handler as MESSAGE_STATE_CHANGE (arg1 = state, obj =
 * the peer's name once connected), each read as MESSAGE_READ (arg1 = byte count, obj = bytes).
 * A failed or lost connection goes back to listening.
 */
final class BluetoothConnectionThread {
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    private static final String SERVICE_NAME = "GpsOrienteringShare";
    private static final UUID SERVICE_UUID = UUID.fromString("6b3a1d52-8f0e-4c67-9a51-2e4f0c9d7b18");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private int state = 0;
    private BluetoothServerSocket serverSocket = null;
    private BluetoothSocket socket = null;
    private OutputStream output = null;
    /**
     * Generation of the current link; a worker compares the value it captured with this before
     * installing its socket.
     */
    private int attempt = 0;

    BluetoothConnectionThread(Handler handler) {
        this.handler = handler;
    }

    final synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState, String peerName) {
        state = newState;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1, peerName).sendToTarget();
    }

    /** Waits for a peer to connect. */
    final synchronized void start() {
        // Closing first raises attempt and drops any old socket, so a pending connect thread
        // discards its result.
        close();
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
        } catch (IOException | SecurityException e) {
            // If the server socket cannot be opened, state 0 is reported and no thread starts.
            setState(0, null);
            return;
        }
        // The thread uses this local copy because close() may null the field while accept blocks;
        // closing the socket then makes accept throw.
        final BluetoothServerSocket server = serverSocket;
        setState(1, null);
        new Thread(new Runnable() {
            public void run() {
                try {
                    BluetoothSocket accepted = server.accept();
                    // Only one peer is taken; the server socket is closed once a connection is
                    // accepted.
                    server.close();
                    connected(accepted);
                } catch (IOException e) {
                    // Closed by stop() or connect()
                }
            }
        }).start();
    }

    final synchronized void connect(final BluetoothDevice device) {
        close();
        // Example: close() raised attempt to 7, so this thread holds 7; if stop() runs before the
        // socket connects, attempt becomes 8 and the new socket is closed unused.
        final int id = attempt;
        setState(2, null);
        new Thread(new Runnable() {
            public void run() {
                BluetoothSocket connecting = null;
                try {
                    adapter.cancelDiscovery();
                    connecting = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                    connecting.connect();
                } catch (IOException | SecurityException e) {
                    closeQuietly(connecting);
                    synchronized (BluetoothConnectionThread.this) {
                        if (id == attempt) {
                            // A failed attempt that is still current falls back to listening.
                            start();
                        }
                    }
                    return;
                }
                synchronized (BluetoothConnectionThread.this) {
                    if (id != attempt) {
                        closeQuietly(connecting);
                        return;
                    }
                    socket = connecting;
                }
                connected(connecting);
            }
        }).start();
    }

    final synchronized void stop() {
        close();
        // State is set directly, so stop() sends no MESSAGE_STATE_CHANGE.
        state = 0;
    }

    final void write(byte[] bytes) {
        OutputStream out;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            // The stream is taken under the lock but written outside it, so a slow write does not
            // hold up connect, stop or lost.
            out = output;
        }
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // Null lets lost() restart whenever some socket is still current.
            lost(null);
        }
    }

    // Runs on the accepting or connecting thread until the link breaks.
    private void connected(BluetoothSocket connectedSocket) {
        InputStream input;
        synchronized (this) {
            if (!connectedSocket.isConnected()) {
                return;
            }
            try {
                input = connectedSocket.getInputStream();
                output = connectedSocket.getOutputStream();
            } catch (IOException e) {
                closeQuietly(connectedSocket);
                start();
                return;
            }
            socket = connectedSocket;
            String peerName;
            try {
                peerName = connectedSocket.getRemoteDevice().getName();
            } catch (SecurityException e) {
                peerName = connectedSocket.getRemoteDevice().getAddress();
            }
            setState(3, peerName);
        }
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int count = input.read(buffer);
                if (count < 0) {
                    break;
                }
                // The buffer is reused by the next read, so the handler gets a copy of exactly
                // count bytes; a 300-byte read gives arg1 300 and a 300-byte array.
                handler.obtainMessage(MESSAGE_READ, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
            }
        } catch (IOException e) {
            // Link broken
        }
        lost(connectedSocket);
    }

    // Listens again unless stop() or a newer connection has replaced the socket.
    private synchronized void lost(BluetoothSocket lostSocket) {
        // A reader whose socket was already replaced, or cleared by stop(), leaves the state
        // alone.
        if (socket != null && (lostSocket == null || socket == lostSocket)) {
            start();
        }
    }

    private void close() {
        attempt++;
        closeQuietly(socket);
        socket = null;
        output = null;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // Already closed
            }
            serverSocket = null;
        }
    }

}
