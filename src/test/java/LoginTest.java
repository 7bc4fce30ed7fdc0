import java.io.*;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.*;

import static org.junit.Assert.*;

public class LoginTest extends Harness {
    @BeforeClass
    public static void up() throws Exception {
        launch();
        account("10001").subscribed = true;
        account("10002").subscribed = true;
        account("10003").subscribed = true;
    }

    /** Launches anew and returns the screens shown on the way, in order. */
    private static Vector launchSeeing() throws Exception {
        final Vector seen = new Vector();
        Thread watch = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    Displayable d = current();
                    if (d != null && (seen.isEmpty() || seen.lastElement() != d)) seen.addElement(d);
                    try { sleep(5); } catch (InterruptedException e) { return; }
                }
            }
        };
        watch.start();
        launch();
        watch.interrupt();
        watch.join();
        return seen;
    }

    /** A record of the MIDlet's only record store, as written with DataOutputStream. */
    private static DataInputStream record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] b = rs.getRecord(id);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /** The numbers a list record (3 or 6) of the owner holds, each followed by a comma. */
    private static String numbers(int id, String owner) throws Exception {
        DataInputStream in = record(id);
        assertEquals(owner, in.readUTF());
        StringBuffer sb = new StringBuffer();
        long n;
        while ((n = in.readLong()) != 0) {
            sb.append(n).append(',');
            if (id == 3) { in.readUTF(); in.readShort(); }  // nick, face
        }
        return sb.toString();
    }

    // job 1: splash, login form; a remembered login fills the next start's form, an unremembered one does not
    @Test
    public void startShowsSplashThenLoginFormFilledOnlyFromRememberedLogin() throws Exception {
        Vector seen = launchSeeing();
        boolean splash = false;
        for (int i = 0; i < seen.size(); i++) splash |= seen.elementAt(i) instanceof LogoCanvas;
        assertTrue("splash shown: " + seen, splash);
        Form f = (Form) current();  // launch waited for the login form

        assertEquals(s().accountLabel, f.get(0).getLabel());
        assertEquals(s().passwordLabel, f.get(1).getLabel());
        assertTrue((((TextField) f.get(1)).getConstraints() & TextField.PASSWORD) != 0);
        assertEquals(s().rememberLabel, ((ChoiceGroup) f.get(2)).getString(0));

        ((ChoiceGroup) f.get(2)).setSelectedIndex(0, true);
        loginToList("10001", "pass1");
        DataInputStream r = record(1);
        assertEquals("10001", r.readUTF());
        assertEquals("pass1", r.readUTF());
        assertTrue(r.readBoolean());
        launch();
        f = (Form) current();
        assertEquals("10001", ((TextField) f.get(0)).getString());
        assertEquals("pass1", ((TextField) f.get(1)).getString());
        assertTrue(((ChoiceGroup) f.get(2)).isSelected(0));

        ((ChoiceGroup) f.get(2)).setSelectedIndex(0, false);
        loginToList("10001", "pass1");
        launch();
        f = (Form) current();
        assertEquals("", ((TextField) f.get(0)).getString());
        assertEquals("", ((TextField) f.get(1)).getString());
        assertFalse(((ChoiceGroup) f.get(2)).isSelected(0));
    }

    // job 2: the main list with the friends' nick, face and status
    @Test
    public void successShowsFriendsWithNickFaceAndStatus() throws Exception {
        launch();
        Peer alice = new Peer("10002", "pass2");
        try {
            loginToList("10001", "pass1");
            // the status query waits behind the throttled requests of the login (about 6 s)
            Condition shown = new Condition() { public boolean holds() { return names().indexOf("Alice") >= 0; } };
            assertTrue(waitUntil(shown) || waitUntil(shown));
            int[] pos = KQQMIDlet.friendList.findPosition(10002L);
            assertEquals(10, KQQMIDlet.friendList.getLevel(pos[0], pos[1]));
            assertEquals(12, KQQMIDlet.friendList.getFace(pos[0], pos[1]));
        } finally {
            alice.close();
        }
    }

    // job 2 (and 3): a short or too low number is refused at once, a wrong password by the server,
    // even for an unsubscribed account, and each alert returns to the login form
    @Test
    public void badNumberOrWrongPasswordAlerts() throws Exception {
        launch();
        String[][] cases = {{"1234", "pass1"}, {"10000", "pass1"}, {"10004", "pass1"}};
        for (int i = 0; i < cases.length; i++) {
            login(cases[i][0], cases[i][1]);
            if (i < 2) assertFalse("refused before connecting", KQQMIDlet.instance.loggingIn);
            assertEquals(s().errorTitle, waitAlert(s().invalidAccountText).getTitle());
            waitFor(s().loginTitle);
        }
    }

    // job 2: cancel while connecting returns to the login form, which stays; a new login then works
    @Test
    public void cancelDuringLoginReturnsToLoginForm() throws Exception {
        launch();
        login("10001", "pass1");
        waitFor(s().progressTitle);
        fire(s().cancelLabel);
        Displayable form = waitFor(s().loginTitle);
        Thread.sleep(1500);
        assertSame(form, current());
        loginToList("10001", "pass1");
    }

    // job 3: not subscribed: payment form; subscribing answers balance too low; back to the login form
    @Test
    public void unsubscribedAccountGetsPaymentFormAndBalanceTooLow() throws Exception {
        launch();
        login("10004", "pass4");
        Displayable pay = waitFor("开通服务");
        assertEquals(new QBPayment(KQQMIDlet.instance, "10004", "pass4").notSubscribedMsg + "\n", text(pay));
        fire("确定");
        assertTrue(waitUntil(new Condition() {
            public boolean holds() { return text(current()).indexOf("余额不够或者您未开通") >= 0; }
        }));
        fire("返回");
        waitFor(s().loginTitle);
    }

    // job 19: help, tips, warning, info, then back to the login form
    @Test
    public void helpScreensChainBackToLoginForm() throws Exception {
        launch();
        fire(s().helpLabel);
        String[][] chain = {{s().helpTitle, s().helpText}, {s().tipsTitle, s().tipsText},
                {s().warningTitle, s().warningText}, {s().infoTitle, s().infoText}};
        for (int i = 0; i < chain.length; i++) {
            if (i > 0) fire(s().nextLabel);
            assertEquals(chain[i][1] + "\n", text(waitFor(chain[i][0])));
        }
        fire(s().cancelLabel);
        waitFor(s().loginTitle);
    }

    // job 21: '#' shows the exit form; cancel returns to the list; OK logs out, quits and saves the lists
    @Test
    public void hashKeyExitFormCancelsOrLogsOutAndQuits() throws Exception {
        launch();
        Peer xiaoming = new Peer("10001", "pass1"), qiang = new Peer("10003", "pass3");
        try {
            ItemListCanvas list = loginToList("10002", "pass2");
            xiaoming.request("CLTMSG", "&UN=10002&MG=hi");
            game(Canvas.LEFT);
            assertTrue(waitUntil(new Condition() {
                public boolean holds() { return names().indexOf("10001") >= 0 || names().indexOf("小明") >= 0; }
            }));
            key('#');
            assertEquals(s().exitText + "\n", text(waitFor(s().exitTitle)));
            fire(s().cancel);
            waitFor(list);

            final KQQMIDlet midlet = KQQMIDlet.instance;
            key('#');
            waitFor(s().exitTitle);
            fire(s().ok);
            qiang.await("UN=10002&ST=20");  // times out if the server never sees it leave
            assertTrue(waitUntil(new Condition() {
                public boolean holds() { return org.microemu.MIDletBridge.getCurrentMIDlet() != midlet; }
            }));
            assertTrue(numbers(3, "10002").indexOf("10001,") >= 0);
            assertTrue(numbers(6, "10002").indexOf("10001,") >= 0);
        } finally {
            xiaoming.close();
            qiang.close();
        }
    }
}
