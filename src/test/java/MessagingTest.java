import javax.microedition.lcdui.*;

import org.junit.*;

import static org.junit.Assert.*;

/** Receiving, sending, history and profile, driven from the main list as a user does. */
public class MessagingTest extends Harness {
    @Before
    public void fresh() throws Exception {
        launch();
        account("10001").subscribed = true;
        account("10002").subscribed = true;
        account("10005").subscribed = true;
    }

    @Test
    public void receivedMessageOpensByFireAndReplyReachesSender() throws Exception {
        Peer alice = new Peer("10002", "pass2");
        loginToList("10001", "pass1");
        waitNames("Alice");
        alice.request("CLTMSG", "&UN=10001&MG=" + DataStoreUtil.urlEncode("hi there"));
        waitQueued(10002);
        openRow(1, 10002);
        String shown = waitShown("hi there");
        assertTrue(shown, shown.startsWith("Alice - " + s().message));
        fire(s().replyLabel);
        ((TextBox) waitFor(s().inputTitle)).setString("fine, thanks");
        fire(s().sendLabel);
        assertTrue(alice.await("MT=9").endsWith("&UN=10001&MG=" + DataStoreUtil.urlEncode("fine, thanks")));
        waitFor(KQQMIDlet.listCanvas);
        alice.close();
    }

    @Test
    public void offlineBatchComesWithHelloAndStrangerLandsOnTab2() throws Exception {
        Peer alice = new Peer("10002", "pass2"), red = new Peer("10005", "pass5");
        alice.request("CLTMSG", "&UN=10001&MG=batch%20one");
        red.request("CLTMSG", "&UN=10001&MG=from%20red");
        loginToList("10001", "pass1");
        waitQueued(8001);  // the advertisement pushed at login is queued first
        assertEquals(-1, KQQMIDlet.messageCenter.indexOfMessage(10002));
        ticks(130);        // one Hello
        waitQueued(10002);
        waitQueued(10005);
        key('5');          // takes the advertisement's item: no screen
        key('5');
        waitShown("batch one");
        fire(s().back);
        waitFor(KQQMIDlet.listCanvas);
        // the stranger is on tab 2; its nick comes by GetInfo, which opens no profile
        game(Canvas.RIGHT);
        assertEquals(2, KQQMIDlet.listCanvas.tabIndex);
        assertTrue(names(), tickUntil(new Condition() {
            public boolean holds() { return names().indexOf("小红") >= 0; }
        }, 200));
        assertSame(KQQMIDlet.listCanvas, current());
        openRow(2, 10005);
        assertTrue(waitShown("from red").startsWith("小红 - "));
        alice.close();
        red.close();
    }

    @Test
    public void fireOnFriendWithoutMessageOpensComposerAndSends() throws Exception {
        Peer alice = new Peer("10002", "pass2");
        loginToList("10001", "pass1");
        settled(true);
        openRow(1, 10002);
        ((TextBox) waitFor(s().inputTitle)).setString("at 8, fish & chips");
        fire(s().sendLabel);
        assertTrue(alice.await("MT=9").endsWith("&UN=10001&MG=at%208%2c%20fish%20%26%20chips"));
        waitFor(KQQMIDlet.listCanvas);
        // messages sent together arrive in the order they were sent
        for (int i = 1; i <= 3; i++) KQQMIDlet.connectionManager.sendMessage("10002", "m" + i, KQQMIDlet.messageComposer);
        for (int i = 1; i <= 3; i++) assertTrue(alice.await("MT=9").endsWith("&MG=m" + i));
        alice.close();
    }

    @Test
    public void composerRefusesEmptyTextAndAppendsEmoticonAndPhrase() throws Exception {
        Peer alice = new Peer("10002", "pass2");
        loginToList("10001", "pass1");
        settled(true);
        openRow(1, 10002);
        TextBox box = (TextBox) waitFor(s().inputTitle);
        // empty text: an alert, then back to the box, nothing sent
        fire(s().sendLabel);
        waitAlert(s().emptyMessage);
        waitFor(box);
        // FIRE on the first emoticon appends its code
        box.setString("hi");
        fire(s().emoticonLabel);
        assertTrue(waitUntil(new Condition() {
            public boolean holds() { return current() instanceof Canvas && current() != KQQMIDlet.listCanvas; }
        }));
        game(Canvas.FIRE);
        waitFor(box);
        assertEquals("hi/:O", box.getString());
        // a canned phrase is appended too
        fire(s().optionsLabel);
        waitFor(s().optionsLabel);
        choose(s().phraseLabels[0]);
        waitFor(box);
        assertEquals("hi/:O" + s().phraseLabels[0], box.getString());
        // the code goes as the marker and a char, both escaped; the empty text never went
        fire(s().sendLabel);
        assertTrue(alice.await("MT=9").endsWith("&MG=hi%14%41" + s().phraseLabels[0]));
        alice.close();
    }

    @Test
    public void historyShowsNewestThenOlderAndBackReturns() throws Exception {
        Peer alice = new Peer("10002", "pass2");
        loginToList("10001", "pass1");
        waitNames("Alice");
        alice.request("CLTMSG", "&UN=10001&MG=older");
        waitQueued(10002);
        openRow(1, 10002);
        waitShown("older");
        fire(s().replyLabel);
        ((TextBox) waitFor(s().inputTitle)).setString("newer");
        fire(s().sendLabel);
        alice.await("MT=9");
        waitFor(KQQMIDlet.listCanvas);
        selectRow(10002);
        key(-6);
        Displayable menu = waitFor(s().menuTitle);
        choose(s().historyTitle);
        String shown = waitShown("newer");
        assertTrue(shown, shown.startsWith("Alice - " + s().historyTitle) && shown.indexOf("10001:") > 0);
        fire(s().nextLabel);
        assertTrue(waitShown("older").indexOf("Alice:") > 0);
        assertEquals(1, commands(current()).size());  // the oldest: back only
        fire(s().backLabel);
        waitFor(menu);
        alice.close();
    }

    @Test
    public void historyOfContactWithoutMessagesSaysSo() throws Exception {
        loginToList("10001", "pass1");
        settled(false);
        selectRow(10003);
        key(-6);
        waitFor(s().menuTitle);
        choose(s().historyTitle);
        waitShown(s().noHistoryText);
        assertEquals(1, commands(current()).size());
    }

    @Test
    public void profileShowsServerInfoAndBackReturnsToList() throws Exception {
        loginToList("10001", "pass1");
        settled(false);
        selectRow(10002);
        key(-6);
        waitFor(s().menuTitle);
        choose(s().menuProfile);
        assertTrue(tickUntil(new Condition() {
            public boolean holds() { return s().userInfoTitle.equals(current().getTitle()); }
        }, 200));
        assertEquals(s().nickPrefix + "Alice\n" + s().uinPrefix + "10002\n" + s().genderFemale + "\n"
                + s().agePrefix + "20\n" + s().locationPrefix + "北京\nHello, world & friends\n", text(current()));
        fire(s().backLabel);
        waitFor(KQQMIDlet.listCanvas);
    }

    // what the message canvas draws, header included: strings on lines of their own, then the characters
    private static String shown() {
        final StringBuffer sb = new StringBuffer();
        MessageCenter.MessageCanvas c = KQQMIDlet.messageCenter.messageCanvas;
        c.hideNotify();  // the header is drawn again on the next paint
        c.paint(new Graphics() {
            public void drawString(String s, int x, int y, int a) { sb.append(s).append('\n'); }
            public void drawChar(char c, int x, int y, int a) { sb.append(c); }
            public void drawImage(Image i, int x, int y, int a) { }
            public void drawLine(int a, int b, int c, int d) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void setColor(int c) { }
            public void setFont(Font f) { }
        });
        return sb.toString();
    }

    // waits for the message canvas to show the text
    private static String waitShown(final String part) throws Exception {
        final Displayable c = KQQMIDlet.messageCenter.messageCanvas;
        assertTrue("showing " + current(), waitUntil(new Condition() {
            public boolean holds() { return current() == c && shown().indexOf(part) >= 0; }
        }));
        return shown();
    }

    private static void waitQueued(final long uin) throws Exception {
        assertTrue("nothing from " + uin, waitUntil(new Condition() {
            public boolean holds() { return KQQMIDlet.messageCenter.indexOfMessage(uin) >= 0; }
        }));
    }

    // the reloads after login are done (the status sync when a friend is online, the login
    // advertisement), so they can't move the cursor between selecting a row and acting on it
    private static void settled(boolean friendOnline) throws Exception {
        if (friendOnline) waitNames("Alice");
        waitQueued(8001);
    }

    private static void waitNames(final String nick) throws Exception {
        assertTrue(names(), waitUntil(new Condition() {
            public boolean holds() { return names().indexOf(nick) >= 0; }
        }));
    }

    private static long rowUin() {
        ItemListCanvas c = KQQMIDlet.listCanvas;
        return KQQMIDlet.friendList.getUin(c.tabIndex, c.currentItemId());
    }

    // moves the cursor of the list's current tab (1 to 3) onto the row of uin
    private static void selectRow(long uin) throws Exception {
        waitFor(KQQMIDlet.listCanvas);
        key('3');
        for (int i = 0; i < 20 && rowUin() != uin; i++) game(Canvas.DOWN);
        assertEquals(uin, rowUin());
    }

    private static void openRow(int tab, long uin) throws Exception {
        waitFor(KQQMIDlet.listCanvas);
        while (KQQMIDlet.listCanvas.tabIndex < tab) game(Canvas.RIGHT);
        while (KQQMIDlet.listCanvas.tabIndex > tab) game(Canvas.LEFT);
        selectRow(uin);
        game(Canvas.FIRE);
    }
}
