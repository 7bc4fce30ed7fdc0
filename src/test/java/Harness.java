import java.io.*;
import java.lang.reflect.*;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.*;

import static org.junit.Assert.*;

/**
 * Runs the stand-in server and the MIDlet in MicroEmulator's headless launcher, and drives the MIDlet
 * as a user does: fields, commands, keys.
 */
public class Harness {
    public static MessageServer server;
    static boolean emulatorUp;

    /** Starts the stand-ins and the MIDlet; a later call quits the MIDlet the user's way and starts it anew. */
    public static void launch() throws Exception {
        if (server == null) {
            server = new MessageServer("stubs/accounts.txt");
            server.start(0, 0);
        }
        if (!emulatorUp) {
            File jad = File.createTempFile("chat", ".jad");
            Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
            w.write("MIDlet-1: Chat MIDlet, , KQQMIDlet\nMIDlet-Name: Chat MIDlet\nMIDlet-Vendor: Chat MIDlet\nMIDlet-Version: 1.0.0\n"
                    + "Server-Url: socket://127.0.0.1:" + server.tcpPort + "\n"
                    + "Billing-Url: http://127.0.0.1:" + server.httpPort + "/cgi-bin/\n");
            w.close();
            final String[] args = {"--rms", "memory", "--appclassloader", "system", "KQQMIDlet", "--propertiesjad", jad.getPath()};
            new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
            emulatorUp = true;
        } else {
            Object old = KQQMIDlet.instance;
            KQQMIDlet.instance.quit();
            Field f = org.microemu.app.Common.class.getDeclaredField("instance");
            f.setAccessible(true);
            ((org.microemu.app.Common) f.get(null)).initMIDlet(true);
            for (int i = 0; i < 100 && KQQMIDlet.instance == old; i++) Thread.sleep(50);
        }
        waitFor(new Strings().loginTitle);
    }

    public static MessageServer.Account account(String uin) {
        return (MessageServer.Account) server.accounts.get(uin);
    }

    public static Strings s() { return KQQMIDlet.strings; }

    public static Displayable current() {
        return KQQMIDlet.display == null ? null : KQQMIDlet.display.getCurrent();
    }

    public static String text(Displayable d) {
        StringBuffer sb = new StringBuffer();
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                if (it instanceof StringItem) sb.append(((StringItem) it).getText()).append('\n');
            }
        } else if (d instanceof List) {
            List l = (List) d;
            for (int i = 0; i < l.size(); i++) sb.append(l.getString(i)).append('\n');
        } else if (d instanceof TextBox) {
            sb.append(((TextBox) d).getString());
        } else if (d instanceof Alert) {
            sb.append(((Alert) d).getString());
        }
        return sb.toString();
    }

    /** Waits until the screen on show has the title (or, for untitled canvases, the class name). */
    public static Displayable waitFor(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (d != null && (title.equals(d.getTitle()) || title.equals(d.getClass().getName()))) return d;
            Thread.sleep(50);
        }
        Displayable d = current();
        fail("waited for " + title + ", showing " + d + " " + (d == null ? "" : d.getTitle() + ": " + text(d)));
        return null;
    }

    public static Displayable waitFor(Displayable screen) throws Exception {
        for (int i = 0; i < 200 && current() != screen; i++) Thread.sleep(50);
        assertSame(screen, current());
        return screen;
    }

    /** Waits for an alert holding the text, and returns it. */
    public static Alert waitAlert(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (d instanceof Alert && ((Alert) d).getString().indexOf(text) >= 0) return (Alert) d;
            Thread.sleep(50);
        }
        fail("no alert " + text + ", showing " + current() + " " + text(current()));
        return null;
    }

    public static boolean waitUntil(Condition c) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (c.holds()) return true;
            Thread.sleep(50);
        }
        return c.holds();
    }

    public interface Condition { boolean holds() throws Exception; }

    public static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    /** Fires the command labelled so on the screen on show, through its listener. */
    public static void fire(String label) throws Exception {
        Displayable d = current();
        Vector cs = commands(d);
        for (int i = 0; i < cs.size(); i++) {
            Command c = (Command) cs.elementAt(i);
            if (c.getLabel().equals(label)) {
                fire(d, c);
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle() + " " + text(d));
    }

    public static void fire(Displayable d, Command c) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    /** Selects the entry of the List on show that holds the text. */
    public static void choose(String entry) throws Exception {
        List l = (List) current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).indexOf(entry) >= 0) {
                l.setSelectedIndex(i, true);
                fire(l, List.SELECT_COMMAND);
                return;
            }
        }
        fail("no entry " + entry + " in " + text(l));
    }

    public static void field(int index, String value) {
        Item it = ((Form) current()).get(index);
        if (it instanceof TextField) ((TextField) it).setString(value);
    }

    /** Logs in from the login form; the alert or the next screen follows. */
    public static void login(String uin, String password) throws Exception {
        Form f = (Form) waitFor(s().loginTitle);
        ((TextField) f.get(0)).setString(uin);
        ((TextField) f.get(1)).setString(password);
        fire(s().loginLabel);
    }

    /** Logs in and waits for the main list, with the intro overlay closed. */
    public static ItemListCanvas loginToList(String uin, String password) throws Exception {
        login(uin, password);
        waitFor(KQQMIDlet.listCanvas);
        if (KQQMIDlet.mainMenu.introPending()) {
            // the intro overlay opens just after the list shows; a key before that misses it
            final Field f = ItemListCanvas.class.getDeclaredField("overlayState");
            f.setAccessible(true);
            waitUntil(new Condition() {
                public boolean holds() throws Exception { return f.getInt(KQQMIDlet.listCanvas) == 1; }
            });
            key('9');
        }
        return KQQMIDlet.listCanvas;
    }

    /** A key on the canvas on show. */
    public static void key(int code) throws Exception {
        Displayable c = current();
        c.getClass().getMethod("keyPressed", int.class).invoke(c, code);
    }

    public static void game(int action) throws Exception {
        key(((Canvas) current()).getKeyCode(action));
    }

    /** Advances the MIDlet's 500 ms timer by n ticks, on the timer's own thread, so no tick overlaps a timed one. */
    public static void ticks(final int n) {
        final Object[] done = {null};
        java.util.TimerTask task = new java.util.TimerTask() {
            public void run() {
                Object result = done;
                try {
                    for (int i = 0; i < n; i++) KQQMIDlet.keepAlive.run();
                } catch (RuntimeException e) {
                    result = e;
                }
                synchronized (done) { done[0] = result; done.notify(); }
            }
        };
        try {
            Field f = Alerts.class.getDeclaredField("timer");
            f.setAccessible(true);
            java.util.Timer timer = (java.util.Timer) f.get(KQQMIDlet.keepAlive);
            try {
                timer.schedule(task, 0);
            } catch (RuntimeException stopped) {  // no timer (null) or a cancelled one: nothing else ticks
                task.run();
            }
            synchronized (done) { while (done[0] == null) done.wait(); }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (done[0] instanceof RuntimeException) throw (RuntimeException) done[0];
    }

    /** UNs of the requests queued in the session for the listener, oldest first. */
    public static String requestsFor(Object listener) throws Exception {
        String s = "";
        String[] names = {"requestList", "pendingRequests"};
        for (int n = 0; n < 2; n++) {
            Field f = QqSession.class.getDeclaredField(names[n]);
            f.setAccessible(true);
            Vector v = (Vector) f.get(KQQMIDlet.connectionManager);
            for (int i = 0; i < v.size(); i++) {
                Request r = (Request) v.elementAt(i);
                if (r.responseListener == listener) s += DataStoreUtil.getParamValue("UN", r.requestData) + ",";
            }
        }
        return s;
    }

    /** The wrapped lines the message screen holds. */
    public static Vector messageLines(MessageCenter m) throws Exception {
        Field f = MessageCenter.MessageCanvas.class.getDeclaredField("lines");
        f.setAccessible(true);
        return (Vector) f.get(m.messageCanvas);
    }

    /** Runs the timer a tick at a time, at most max ticks, until the condition holds, then waits for it. */
    public static boolean tickUntil(Condition c, int max) throws Exception {
        for (int i = 0; i < max && !c.holds(); i++) {
            ticks(1);
            Thread.sleep(20);
        }
        return waitUntil(c);
    }

    /** Names shown on the current tab of the main list. */
    public static String names() {
        ItemListCanvas c = KQQMIDlet.listCanvas;
        int[] ids = new int[500];
        int n = KQQMIDlet.friendList.collectIndices(ids, c.tabIndex, c.listMode);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) sb.append(KQQMIDlet.friendList.getNick(c.tabIndex, ids[i])).append(',');
        return sb.toString();
    }

    /** A second account on its own socket, speaking the protocol line by line. */
    public static class Peer {
        Socket socket;
        BufferedReader in;
        Writer out;
        String uin, sid;
        int seq = 1;
        public Vector lines = new Vector();

        public Peer(String uin, String password) throws Exception {
            this.uin = uin;
            socket = new Socket("127.0.0.1", server.tcpPort);
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            String r = request("Login", "&PS=" + Codec.encodePassword(password) + "&M5=1");
            sid = DataStoreUtil.getParamValue("SID", r);
        }

        public String request(String cmd, String extra) throws Exception {
            int n = seq++;
            out.write("VER=1.3&CON=1&CMD=" + cmd + "&SEQ=" + n + "&UIN=" + uin + (sid == null ? "" : "&SID=" + sid) + extra + "\r\n");
            out.flush();
            return await("&SEQ=" + n + "&", true);
        }

        /** The next line holding the text; lines passed over are kept in lines. */
        public String await(String part) throws Exception {
            return await(part, false);
        }

        String await(String part, boolean reply) throws Exception {
            for (int i = 0; i < lines.size(); i++) {
                String l = (String) lines.elementAt(i);
                if (matches(l, part, reply)) { lines.removeElementAt(i); return l; }
            }
            while (true) {
                String l = in.readLine();
                if (l == null) fail("peer closed waiting for " + part);
                if (matches(l, part, reply)) return l;
                lines.addElement(l);
            }
        }

        static boolean matches(String l, String part, boolean reply) {
            boolean push = l.startsWith("CMD=SERVER_MSG") || l.startsWith("CMD=UPDATE_STAT");
            return l.indexOf(part) >= 0 && push != reply;
        }

        public void close() throws Exception { socket.close(); }
    }
}
