import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends one SMS on a background thread and reports the result to the listener.
public final class SmsSender implements Runnable
{
    private String recipient    = "1700";           // recipient phone number
    private String messageText  = "";               // SMS text content
    private String smsUrl       = "sms://1700";     // SMS URL
    private AdMsgHandler listener     = null;               // result notification
    private int sendId;                             // request tracking ID

    public SmsSender(AdMsgHandler listener)
    {
        this.listener = listener;
    }

    public final void run()
    {
        doSend();       // start the SMS sending operation
    }

    public final boolean send(String phoneNumber, String text, int requestId)
    {
        // validate phone number length and format
        if(phoneNumber.length() > 20 || !isDigits(phoneNumber))
        {
            return false;
        }

        recipient   = phoneNumber;      // store recipient
        messageText = text;             // store message text
        sendId      = requestId;        // store request ID

        // initiate sending on background thread
        Thread sendTh = new Thread(this);
        // true means the thread started, not that the SMS was sent. The outcome arrives through
        // onSmsResult.
        sendTh.start();         // begin async SMS sending

        return true;
    }

    private void doSend()
    {
        MessageConnection msgConn = null;
        try
        {
            smsUrl = new StringBuffer().append("sms://").append(recipient).toString();      // build SMS URL
            msgConn      = (MessageConnection)Connector.open(smsUrl);
            TextMessage tMsg = (TextMessage)msgConn.newMessage(MessageConnection.TEXT_MESSAGE);

            tMsg.setPayloadText(messageText);       // set message content
            if(smsUrl != null) tMsg.setAddress(smsUrl);

            msgConn.send(tMsg);         // transmit SMS

            // 2 reports success and 1 failure. The connection is closed in both cases.
            if(listener != null)
                listener.onSmsResult(2);
        }
        catch(Exception ex)
        {
            if(listener != null)
                listener.onSmsResult(1);
            return;
        }
        finally     // clean up message connection
        {
            if(msgConn != null)
            {
                try
                {
                    msgConn.close();
                }
                catch(Exception ex) {}
            }
        }
    }

    private static boolean isDigits(String str)
    {
        try
        {
            // convert to bytes for manual validation
            byte[] bytes = str.getBytes("UTF-8");

            // check that every byte is within the ASCII digit range
            for(int i=0; i<bytes.length; i++)
            {
                byte b = bytes[i];
                // Bytes 48 to 57 are ASCII '0' to '9'. A non-ASCII character encodes to bytes
                // outside that range, so it is refused.
                if(b < 48 || b > 57)
                    return false;
            }
            return true;
        }
        catch(Exception ex) {}

        return false;
    }

    public final void clear()
    {
        // With listener null, a send already running reports no result.
        recipient   = null;
        messageText = null;
        smsUrl      = null;
        listener    = null;
    }

}
