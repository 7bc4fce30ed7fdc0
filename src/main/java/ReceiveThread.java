/*
 * Turns the byte stream of a Communicator's connection into text lines for its listener.
 * openStream opens the input and starts the thread, run waits for STATE_CONNECTED and then splits
 * on LF, and stopReceiving ends reading by flag and by closing the stream.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the server's CR LF lines for one Communicator connection and hands each to the session.
 */
public final class ReceiveThread extends Thread
{
    public volatile boolean stopped = false;
    private Communicator communicator;
    private InputStream input = null;

    public ReceiveThread(Communicator communicator)
    {
        this.communicator = communicator;
    }

    public final boolean openStream()
    {
        try
        {
            input = communicator.connection.openInputStream();
        }
        catch (Exception e)
        {
            return false;
        }
        start();
        return true;
    }

    public final void stopReceiving()
    {
        stopped = true;
        try
        {
            input.close();
        }
        catch (Exception e) {}
    }

    public final void run()
    {
        // Communicator notifies once the output stream is open too.
        synchronized (this)
        {
            // The one-second timeout rechecks the state even when no notify arrives.
            while (!stopped && communicator.state != Communicator.STATE_CONNECTED)
            {
                try { wait(1000); }
                catch (InterruptedException e) {}
            }
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try
        {
            int b;
            while (!stopped && (b = input.read()) != -1)
            {
                if (b != '\n')
                {
                    line.write(b);
                    continue;
                }
                byte[] bytes = line.toByteArray();
                line.reset();
                int len = bytes.length;
                // One trailing CR is dropped: "RES=0\r" becomes 5 bytes, and a bare CR LF gives
                // length 0 and is skipped.
                if (len > 0 && bytes[len - 1] == '\r') len--;
                if (len > 0)
                {
                    communicator.listener.handlePacket(new String(bytes, 0, len, "UTF-8"));
                }
            }
        }
        catch (IOException e) {}
        // the session reconnects from pollTick once the Communicator is idle again
        if (!stopped)
        {
            // Only an end of input that nobody asked for disconnects; after stopReceiving the
            // Communicator is left as it is.
            communicator.disconnect();
        }
    }
}
