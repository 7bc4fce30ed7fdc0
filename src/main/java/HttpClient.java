/*
 * Runs one HTTP GET per send on a new thread: run opens the URL, reads the whole body when the
 * status is 200, closes stream and connection, then calls the listener's handleResponse with the
 * URL and trimmed UTF-8 body, or onError with a reason. The url, listener and cancelled fields
 * pass the request from the caller to that thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends one HTTP GET at a time on its own thread and hands the body to the listener.
 */
public final class HttpClient implements Runnable
{
    private KQQMIDlet midlet;
    private String url;
    private ResponseListener listener;
    private volatile boolean cancelled = false;

    public HttpClient(KQQMIDlet midlet)
    {
        this.midlet = midlet;
    }

    // data and retry are not used by a GET
    public final void send(String url, byte[] data, ResponseListener listener, boolean retry)
    {
        this.url = url;
        this.listener = listener;
        cancelled = false;
        new Thread(this).start();
    }

    public final void cancel()
    {
        cancelled = true;
    }

    public final void run()
    {
        String target = url;
        ResponseListener to = listener;
        HttpConnection connection = null;
        InputStream in = null;
        String body = null;
        String error = null;
        try
        {
            connection = (HttpConnection) Connector.open(target);
            connection.setRequestMethod(HttpConnection.GET);
            // Any status other than 200, redirects included, becomes an error such as "HTTP 302"
            // and the body is not read.
            int code = connection.getResponseCode();
            if (code != HttpConnection.HTTP_OK)
            {
                error = "HTTP " + code;
            }
            else
            {
                in = connection.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) out.write(b);
                body = new String(out.toByteArray(), "UTF-8").trim();
            }
        }
        catch (Exception e)
        {
            error = e.toString();
        }
        finally
        {
            try
            {
                if (in != null) in.close();
                if (connection != null) connection.close();
            }
            catch (Exception e) {}
        }
        // Cancel only suppresses the callback, which runs on this worker thread; the request
        // itself has already finished.
        if (cancelled || to == null) return;
        if (error != null) to.onError(error);
        else to.handleResponse(target, body);
    }
}
