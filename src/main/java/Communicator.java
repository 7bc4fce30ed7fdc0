/*
 * Runs a background thread that owns one socket connection and moves it through the idle,
 * connecting, connected and closing states. Callers on other threads only set the state, record an
 * address or queue a string, then notify this object's monitor. The run loop does the actual work:
 * it opens the socket, reports the outcome to the listener, writes queued strings while connected,
 * and releases everything on close. Nothing happens until the thread has been started.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class Communicator
        extends Thread {

    /**
     * Volatile because caller threads write it and the run loop reads it without holding a lock.
     */
    public volatile int state = STATE_IDLE;
    public static int STATE_IDLE = 0; // 空闲状态
    public static int STATE_CONNECTING = 1; // 正在连接
    public static int STATE_CONNECTED = 2; // 已经连接
    public static int STATE_CLOSING = 3; // 正在关闭

    public SocketConnection connection = null;
    /**
     * Outgoing lines, guarded by this object's monitor. A message is removed only after it has
     * been written and flushed, so if a write fails that message stays at the head of the queue.
     */
    public Vector pendingMessages;
    public String address = null;
    public QqSession listener = null;
    public ReceiveThread reader = null;
    public OutputStream output = null;
    /**
     * Set only by shutdown and checked only after a close pass, so the thread ends just after it
     * has released its connection.
     */
    private volatile boolean stopped = false;

    public Communicator() {
        pendingMessages = new Vector();
        state = STATE_IDLE;
    }

    public final void setListener(QqSession listener) {
        synchronized (KQQMIDlet.instance) {
            this.listener = listener;
        }
    }

    /**
     * Always returns true, even when not connected; queued strings wait until the connected branch
     * drains them.
     */
    public final boolean queueMessage(String message) {
        synchronized (this) {
            pendingMessages.addElement(message);
        }
        wakeUp();
        return true;
    }

    // 建立连接
    public final boolean connect(String address) {
        this.address = address;
        state = STATE_CONNECTING;
        wakeUp();
        return true;
    }

    public final void disconnect() {
        state = STATE_CLOSING;
        wakeUp();
    }

    public final void run() {
        while (true) {
            if (state == STATE_CLOSING) {
                try {
                    // The output stream is closed in its own try so that a failure there still
                    // lets the reader be stopped and the socket closed.
                    if (connection != null) {
                        try {
                            if (output != null)
                                output.close();
                        } catch (IOException e) {
                        }
                        output = null;
                        if (reader != null) {
                            reader.stopReceiving();
                            reader = null;
                        }
                        connection.close();
                        connection = null;
                    }
                } catch (IOException e) {
                }
                state = STATE_IDLE;
                if (stopped) {
                    return;
                }
            } else if (state == STATE_CONNECTING) {
                try {
                    connection = (SocketConnection) Connector.open(this.address);
                    // A DELAY value of 0 disables send coalescing, so each short line goes out at
                    // once.
                    connection.setSocketOption(SocketConnection.DELAY, 0);
                } catch (SecurityException e) {
                    state = STATE_IDLE;
                    listener.onConnectCancelled();
                    continue;
                } catch (IllegalArgumentException e) {
                    state = STATE_IDLE;
                    listener.onConnectCancelled();
                    continue;
                } catch (IOException e) {
                    state = STATE_IDLE;
                    listener.onConnectResult(false);
                    continue;
                }
                // The reader opens the input side before the output stream is opened; if either
                // fails, the connection goes back to idle with a false result.
                reader = new ReceiveThread(this);
                if (reader.openStream()) {
                    try {
                        output = connection.openOutputStream();
                    } catch (Exception e) {
                        try {
                            connection.close();
                            if (null != reader) {
                                reader.stopped = true;
                                reader = null;
                            }
                            if (null != output) {
                                output.close();
                                output = null;
                            }
                        } catch (Exception e2) {
                        }
                        state = STATE_IDLE;
                        listener.onConnectResult(false);
                        continue;
                    }
                    if (state == STATE_CLOSING) {
                        continue;   // disconnect came while opening: close the new connection
                    }
                    state = STATE_CONNECTED;
                    listener.onConnectResult(true);
                    // The reader's monitor is notified only after the listener has been told of
                    // success.
                    synchronized (reader) {
                        reader.notify();
                    }
                } else {
                    state = STATE_IDLE;
                    listener.onConnectResult(false);
                    continue;
                }
            } else if (state == STATE_CONNECTED) {
                String message;
                synchronized (this) {
                    // Sleeps until queueMessage, connect or disconnect notifies. If the state has
                    // changed, it leaves the wait, the drain below finds nothing, and the outer
                    // loop handles the new state.
                    while (pendingMessages.size() == 0) {
                        try {
                            wait();
                            if (state == STATE_CONNECTED) {
                                continue;
                            } else {
                                break;
                            }
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }
                    try {
                        // The whole queue drains while the monitor is held, so queueMessage blocks
                        // meanwhile. For example, a queue of "A" and "B" writes "A\r\n" and then
                        // "B\r\n", flushing after each.
                        while (pendingMessages.size() > 0) {
                            message = (String) pendingMessages.elementAt(0);
                            byte bytes[] = DataStoreUtil.toUtf8Bytes(message);
                            output.write(bytes);
                            output.write("\r\n".getBytes());
                            output.flush();
                            pendingMessages.removeElement(message);
                        }
                    } catch (IOException e) {
                        // This only switches the state to closing; the next pass of the loop tears
                        // the connection down.
                        disconnect();
                    }
                }
            }
        }
    }

    private void wakeUp() {
        synchronized (this) {
            notify();
        }
    }

    public final void shutdown() {
        // Stopped must be set before disconnect so that the close branch sees it and returns.
        stopped = true;
        disconnect();
    }
}
