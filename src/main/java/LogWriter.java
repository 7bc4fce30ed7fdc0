/*
 * Shows a system message as a new form and lets the user answer a request to be added. write
 * builds the text from the type, keeps the requester in requestUin and puts the form on screen;
 * commandAction sends the answer through connectionManager and returns to the main list;
 * handleResponse acts only on the answer to that request.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows one system message on a form whose back returns to the main list. A friend request
 * (type 2) can also be accepted or refused.
 */
public final class LogWriter implements CommandListener, ResponseListener {
    private Command backCommand = null;
    private Command acceptCommand = null;
    private Command refuseCommand = null;
    private String requestUin = null;     // sender of the request shown, else null

    public LogWriter() {
        backCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 2);
        acceptCommand = new Command(KQQMIDlet.strings.acceptLabel, Command.SCREEN, 1);
        refuseCommand = new Command(KQQMIDlet.strings.refuseLabel, Command.SCREEN, 2);
    }

    // type 1 added you, 2 asks to add you, 3 accepted, 4 refused, else plain text
    public final void write(int type, String uin, String text) {
        Strings strings = KQQMIDlet.strings;
        StringBuffer sb = new StringBuffer();
        // Cleared first so that a message of another type does not keep an earlier requester and
        // its accept and refuse commands.
        requestUin = null;
        switch (type) {
        case 1:
            sb.append(uin).append(strings.sysAddedYou);
            break;
        case 2:
            sb.append(uin).append(strings.sysRequest);
            // The verification text goes on its own line only when non-empty; for uin 10002 and
            // text "hi" the form shows two lines.
            if (text != null && text.length() > 0) {
                sb.append('\n').append(strings.sysVerifyPrefix).append(text);
            }
            requestUin = uin;
            break;
        case 3:
            sb.append(uin).append(strings.sysAccepted);
            break;
        case 4:
            sb.append(uin).append(strings.sysRefused);
            break;
        default:
            if (text != null) sb.append(text);
            break;
        }
        Form form = new Form(strings.sysMsgTitle);
        form.append(sb.toString());
        if (requestUin != null) {
            form.addCommand(acceptCommand);
            form.addCommand(refuseCommand);
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
        KQQMIDlet.display.setCurrent(form);
    }

    public final void commandAction(Command cmd, Displayable screen) {
        // The null check and the reset below mean one request is answered at most once.
        if ((cmd == acceptCommand || cmd == refuseCommand) && requestUin != null) {
            // code 0 accepts, 1 refuses
            KQQMIDlet.connectionManager.sendAckAddToList(requestUin, cmd == acceptCommand ? "0" : "1", "", this);
            requestUin = null;
        }
        Alerts.showMainForm();
    }

    public final void handleResponse(String request, String response) {
        // Only a RES value of "20" leads to the disconnected screen; other values, like transport
        // errors in onError, are ignored.
        if (DataStoreUtil.getParamValue("RES", response).equals("20")) {
            KQQMIDlet.instance.showDisconnected(true);
        }
    }

    public final void onError(String reason) {
    }
}
