/*
 * Keeps an in-memory log of up to 100 pairs in one flat Vector, with the sender key at even
 * indexes and the message text at the odd index after it. showHistory records the current screen
 * and the target, then shows that target's newest message on the shared message canvas. The Next
 * command steps to the next older message for the same target, using shownIndex as the resume
 * point, and Back returns to the recorded screen or to the main form. logTimestamped stores a
 * header with the time and the own number above the message, while logMessage stores the text as
 * it is.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// Stores and browses in-session QQ message history via Vector pairs
public final class MessageLog implements CommandListener
{
    /**
     * Both are built in the constructor and matched by identity in commandAction.
     */
    public Command backCommand  = null;
    public Command nextCommand  = null;

    /**
     * Always half the vector size.
     */
    private int        pairCount       = 0;
    /**
     * Even index of the sender of the pair shown last, where the search for an older pair resumes.
     */
    private int        shownIndex      = 0;
    private long       currentTarget   = 0;
    private Vector     messageLog      = new Vector();
    private Displayable previousScreen = null;

    public MessageLog()
    {
        backCommand  = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 3);
        nextCommand = new Command(KQQMIDlet.strings.nextLabel, Command.SCREEN, 1);
    }

    public final void logTimestamped(String qq, String msg)
    {
        Calendar cal                = Calendar.getInstance();
        StringBuffer sb             = new StringBuffer();

        // The month is zero-based, hence +1. Example: "(3-7 9:05:02) <own uin>:" with the message on
        // the next line; the hour is not padded.
        sb.append('('); sb.append((cal.get(Calendar.MONTH)+1)); sb.append('-');
            sb.append(cal.get(Calendar.DAY_OF_MONTH)); sb.append(' ');
        sb.append(cal.get(Calendar.HOUR_OF_DAY)); sb.append(':');
            sb.append(DataStoreUtil.padTwoDigits(cal.get(Calendar.MINUTE))); sb.append(':');
            sb.append(DataStoreUtil.padTwoDigits(cal.get(Calendar.SECOND)));
        sb.append(") ");
        // The header names the own number from connectionManager, while qq is the key the entry is
        // stored and searched under.
        sb.append(KQQMIDlet.connectionManager.uin); sb.append(":\n"); sb.append(msg);
        appendLog(qq, sb.toString());
    }

    public final void logMessage(String qq, String msg)
    {
        appendLog(qq, msg);
    }

    // keep at most 100 sender/message pairs
    private synchronized void appendLog(String qq, String msg)
    {
        if(pairCount == 100)
        {
            // Index 1 is removed before index 0 so that the second removal still hits the oldest
            // sender. The reverse order would take the oldest sender and then the next pair's
            // sender.
            messageLog.removeElementAt(1);
            messageLog.removeElementAt(0);
            pairCount--;
        }

        messageLog.addElement(qq);
        messageLog.addElement(msg);
        pairCount++;
    }

    // walks backwards to the next entry for target; the flag tells whether an older one exists
    private String findLogEntry(long target, boolean continuing, boolean[] hasOlder)
    {
        String result   = null;
        int hitCount    = 0;
        // continuing true goes on from the pair before shownIndex, and false starts at the newest
        // pair. Senders are compared as decimal text.
        int startIndex  = continuing ? shownIndex : messageLog.size();
        // Example: with 3 pairs (size 6), a new search starts at index 4, the newest sender.
        // Continuing from shownIndex 4 starts at 2.
        startIndex -= 2;
        hasOlder[0] = false;
        for(int i=startIndex; i>=0; i-=2)
        {
            String sender = (String)messageLog.elementAt(i);
            if(!sender.equals(Long.toString(target))) continue;

            // Stops at a second match. shownIndex points at the newest match, and the flag says an
            // older one exists.
            if(hitCount != 0)
            {
                hasOlder[0] = true;
                break;
            }

            shownIndex = i;
            hitCount = 1;
        }

        if(hitCount != 0)
        {
            // The message sits just after its sender. When nothing matches, shownIndex is left
            // unchanged and null is returned.
            result = (String)messageLog.elementAt(shownIndex + 1);
        }

        return result;
    }

    /**
     * With no history, the placeholder text shows with Back only. When an older pair exists, Next
     * and Back are offered. Otherwise Back only.
     */
    private void showEntry(long target)
    {
        boolean[] hasOlder    = new boolean[1];
        String body           = findLogEntry(target, false, hasOlder);
        if(body == null)
        {
            KQQMIDlet.messageCenter.messageCanvas.show(target, KQQMIDlet.strings.historyTitle, KQQMIDlet.strings.noHistoryText, this, backCommand, null, null);
        }
        else if(hasOlder[0])
        {
            KQQMIDlet.messageCenter.messageCanvas.show(target, KQQMIDlet.strings.historyTitle, body, this, nextCommand, backCommand, null);
        }
        else
        {
            KQQMIDlet.messageCenter.messageCanvas.show(target, KQQMIDlet.strings.historyTitle, body, this, backCommand, null, null);
        }
    }

    private void showCurrentEntry()
    {
        boolean[] hasOlder    = new boolean[1];
        String body           = findLogEntry(currentTarget, true, hasOlder);
        // When no older pair is found the screen stays as it is.
        if(body != null)
        {
            if(hasOlder[0])
            {
                KQQMIDlet.messageCenter.messageCanvas.show(currentTarget, KQQMIDlet.strings.historyTitle, body, this, nextCommand, backCommand, null);
            }
            else
            {
                KQQMIDlet.messageCenter.messageCanvas.show(currentTarget, KQQMIDlet.strings.historyTitle, body, this, backCommand, null, null);
            }
        }
    }

    public final void showHistory(long target)
    {
        // The screen is captured before the canvas replaces it, so that Back can return to it.
        previousScreen  = KQQMIDlet.display.getCurrent();
        currentTarget   = target;
        showEntry(target);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Exceptions from either command are swallowed, and other commands are ignored.
        try
        {
            if(command == backCommand)
            {
                if(previousScreen == null)
                {
                    Alerts.showMainForm();
                }
                else
                {
                    KQQMIDlet.display.setCurrent(previousScreen);
                }
            }
            else if(command == nextCommand)
            {
                showCurrentEntry();
            }
            return;
        }
        catch(Exception exception) {}
    }

}
