import java.io.*;
import java.net.*;
import java.util.*;

import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;

import org.junit.*;

import static org.junit.Assert.*;

/** Advertisements (manual, automatic, HTTP, SMS) and a lost connection. */
public class AdsConnectionTest extends Harness {
    // the service account in 10001's list whose profile is an advertisement
    static final long SVC = 8000;

    @BeforeClass
    public static void up() throws Exception {
        launch();
        account("10001").subscribed = true;
        account("10002").subscribed = true;
        account("8000").subscribed = true;
    }

    /** Fresh MIDlet, 8000's profile set, 8000 online, 10001 logged in; the pushed ad is opened to free the handler. */
    private static Peer adSession(String profile) throws Exception {
        account("" + SVC).profile = profile;
        launch();
        Peer svc = new Peer("8000", "service8000");
        loginToList("10001", "pass1");
        openPushedAd();
        svc.await("MT=9&UN=10001&");
        return svc;
    }

    /** Key '5' opens the ad that 8001 pushed at login, once it waits as a message from 8001. */
    private static void openPushedAd() throws Exception {
        assertTrue(waitUntil(new Condition() {
            public boolean holds() { return KQQMIDlet.messageCenter.indexOfMessage(8001) >= 0; }
        }));
        key('5');
    }

    /** FIRE on the row of uin (ticking the timer so the profile gets fetched) until the ad form shows. */
    private static Form openAd(final long uin) throws Exception {
        final String title = "QQ" + s().adTitle;
        assertTrue("no ad form", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                ItemListCanvas c = KQQMIDlet.listCanvas;
                if (current() == c) {
                    ticks(1);
                    key('3');
                    for (int i = 0; i < 20 && c.currentItemId() >= 0
                            && KQQMIDlet.friendList.getUin(c.tabIndex, c.currentItemId()) != uin; i++) {
                        game(Canvas.DOWN);
                    }
                    game(Canvas.FIRE);
                }
                return current() instanceof Form && title.equals(current().getTitle());
            }
        }));
        return (Form) current();
    }

    @Test
    public void manualAdMessageChoiceSendsToService() throws Exception {
        Peer svc = adSession("@menu");
        Form f = openAd(SVC);
        assertTrue(text(f), text(f).indexOf("新业务\n回复客服或访问网页了解详情") >= 0);
        fire(s().select);
        List l = (List) waitFor(s().select);
        assertEquals("写信给客服\n访问网页\n", text(l));
        choose("写信给客服");
        TextBox t = (TextBox) waitFor("新业务");
        t.setString("请回电");
        fire(s().send);
        waitFor(KQQMIDlet.listCanvas);
        svc.await("MT=9&UN=10001&MG=请回电");
        svc.close();
    }

    @Test
    public void backLeavesTheAdAndItOpensAgain() throws Exception {
        Peer svc = adSession("@menu");
        Form f = openAd(SVC);
        fire(s().select);
        waitFor(s().select);
        fire(s().back);  // the choice list goes back to the ad
        waitFor(f);
        fire(s().back);  // the ad goes back to the list and frees the handler
        waitFor(KQQMIDlet.listCanvas);
        assertNotSame(f, openAd(SVC));
        svc.close();
    }

    @Test
    public void autoAdOpenedByKey5SendsItsMessage() throws Exception {
        launch();
        Peer svc = new Peer("8000", "service8000");
        loginToList("10001", "pass1");
        openPushedAd();
        // {uin} is filled with the own number
        svc.await("MT=9&UN=10001&MG=10001%20上线了");
        svc.close();
    }

    @Test
    public void httpChoiceReachesTheStandInsHttpSide() throws Exception {
        final Vector seen = new Vector();
        CookieHandler.setDefault(new CookieHandler() {
            public Map<String, java.util.List<String>> get(URI u, Map<String, java.util.List<String>> h) {
                return new HashMap<String, java.util.List<String>>();
            }
            public void put(URI u, Map<String, java.util.List<String>> h) { seen.addElement(u + " " + h.get(null)); }
        });
        try {
            Peer svc = adSession("@menu");
            openAd(SVC);
            fire(s().select);
            waitFor(s().select);
            choose("访问网页");
            waitFor(KQQMIDlet.listCanvas);
            final String want = "http://127.0.0.1:" + server.httpPort + "/ad?uin=10001&from=8000 [HTTP/1.0 200 OK]";
            assertTrue(seen.toString(), waitUntil(new Condition() {
                public boolean holds() { return seen.contains(want); }
            }));
            svc.close();
        } finally {
            CookieHandler.setDefault(null);
        }
    }

    @Test
    public void smsChoiceGoesToTheRadio() throws Exception {
        PrintStream out = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            Peer svc = adSession("DESC=短信订阅&SUBJECT=订阅&RESPCONDITION=MANUAL&RESPDESC=发短信"
                    + "&RESPCONTENTTYPES=AUTOSMS&RESPDEST=10086&RESPCONTENTS=DY");
            openAd(SVC);
            fire("发短信");
            waitFor(KQQMIDlet.listCanvas);
            assertTrue(waitUntil(new Condition() {
                public boolean holds() throws Exception { return buf.toString("UTF-8").indexOf("SMS to 10086: DY") >= 0; }
            }));
            svc.close();
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void staleSessionShowsDisconnectedAndRetryLogsInAgain() throws Exception {
        launch();
        loginToList("10001", "pass1");
        assertTrue(waitUntil(new Condition() {
            public boolean holds() { ticks(1); return !KQQMIDlet.keepAlive.firstLoad; }
        }));
        Peer other = new Peer("10001", "pass1");  // the MIDlet's session goes stale
        ticks(130);  // Hello
        Form f = (Form) waitFor(s().disconnectedTitle);
        assertEquals(s().retryLabel + "," + s().exitLabel, labels(f));
        Thread.sleep(2000);  // the user reads the screen
        fire(s().retryLabel);
        waitFor(KQQMIDlet.listCanvas);
        // the new session gets a friend's message
        Peer alice = new Peer("10002", "pass2");
        alice.request("CLTMSG", "&UN=10001&MG=hi");
        assertTrue(waitUntil(new Condition() {
            public boolean holds() { return KQQMIDlet.messageCenter.indexOfMessage(10002) >= 0; }
        }));
        alice.close();
        other.close();
    }

    @Test
    public void droppedSocketShowsDisconnectedAfterNextRequest() throws Exception {
        launch();
        loginToList("10001", "pass1");
        // the first status query is answered: from now on a lost connection means reconnecting
        assertTrue(waitUntil(new Condition() {
            public boolean holds() { return !KQQMIDlet.keepAlive.firstLoad; }
        }));
        server.stop();
        Thread.sleep(2000);  // the server is away for a while
        server.start(server.tcpPort, server.httpPort);
        ticks(130);  // Hello
        waitFor(s().disconnectedTitle);
    }

    private static String labels(Displayable d) throws Exception {
        Vector cs = commands(d);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cs.size(); i++) sb.append(i > 0 ? "," : "").append(((Command) cs.elementAt(i)).getLabel());
        return sb.toString();
    }
}
