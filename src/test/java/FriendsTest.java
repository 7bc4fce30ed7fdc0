import javax.microedition.lcdui.*;

import org.junit.*;

import static org.junit.Assert.*;

/** Adding, searching, system messages, blacklist, deleting and status, driven from the main list. */
public class FriendsTest extends Harness {

    // 11: a number whose owner lets anyone add it becomes a friend
    @Test
    public void addFriendByNumber() throws Exception {
        start("10001", "pass1");
        try {
            menu(s().addFriend);
            ((TextBox) waitFor(s().enterNumber)).setString("10004");
            fire(s().ok);
            see(s().addSucceeded);
            fire(s().back);
            waitFor(KQQMIDlet.listCanvas);
            assertTrue(tickUntil(new Condition() {
                public boolean holds() { return shown(10004L) && names().indexOf("Bob") >= 0; }
            }, 250));
        } finally {
            account("10001").friends.removeElement("10004");
        }
    }

    // 11: what the add form refuses itself, then a number whose owner refuses everyone (CD 2)
    @Test
    public void addFriendRefusals() throws Exception {
        start("10002", "pass2");
        FriendList f = KQQMIDlet.friendList;
        try {
            menu(s().addFriend);
            String[][] cases = {{"1234", s().invalidNumber}, {"10000", s().invalidNumber},
                    {"10002", s().cannotAddSelf}, {"10001", s().alreadyFriend}, {"10001", s().blacklisted}};
            for (int i = 0; i < cases.length; i++) {
                if (i == 4) assertEquals(1, f.addToBlacklist(1, f.findIndex(1, 10001L)));
                ((TextBox) waitFor(s().enterNumber)).setString(cases[i][0]);
                fire(s().ok);
                waitAlert(cases[i][1]);
            }
            ((TextBox) waitFor(s().enterNumber)).setString("10003");
            fire(s().ok);
            see("10003" + s().refusesAdd);
        } finally {
            f.removeFromBlacklist(10001L);
        }
    }

    // 12 (and 11 from a result): a search that finds nobody, a malformed answer, then a search
    // that finds two: step through the results both ways, add one, back
    @Test
    public void searchStepsThroughResultsAndAdds() throws Exception {
        start("10002", "pass2");
        try {
            for (int age = 0; age < 2; age++) {                   // < 16 finds nobody, then 16 - 22
                menu(s().searchTitle);
                Form f = (Form) waitFor(s().searchTitle);
                ((ChoiceGroup) f.get(0)).setSelectedIndex(0, true);   // 北京
                ((ChoiceGroup) f.get(1)).setSelectedIndex(age, true);
                ((ChoiceGroup) f.get(2)).setSelectedIndex(1, true);   // male
                if (age == 1) KQQMIDlet.resourceLoader.handleResponse("", "CMD=Finger&RES=0&SN=2&UN=10001");  // lists too short
                fire(s().applyLabel);
                // each answer is handled before the next search
                assertTrue(tickUntil(new Condition() {
                    public boolean holds() throws Exception { return Harness.requestsFor(KQQMIDlet.resourceLoader).equals(""); }
                }, 50));
            }
            see("小明\n10001\n" + s().genderOtherText + "\n" + s().agePrefix + "19\n" + s().regionPrefix + "北京");
            fire(s().nextLabel);
            see("Bob\n10004");
            fire(s().nextLabel);
            see("小明");
            fire(s().prevLabel);
            see("Bob");
            fire(s().addLabel);
            see(s().addSucceeded);
            fire(s().back);
            see("Bob");
            assertEquals(s().resultTitle, current().getTitle());
            fire(s().backLabel);
            waitFor(KQQMIDlet.listCanvas);
            assertTrue(shown(10004L));
        } finally {
            account("10002").friends.removeElement("10004");
        }
    }

    // 13 (and 11, CD 1): a request with a verification text, accepted by the other side
    @Test
    public void acceptedRequestShowsSystemMessage() throws Exception {
        start("10001", "pass1");
        account("10005").subscribed = true;
        Peer b = new Peer("10005", "pass5");
        try {
            menu(s().addFriend);
            ((TextBox) waitFor(s().enterNumber)).setString("10005");
            fire(s().ok);
            see(s().needsVerify);
            fire(s().verify);
            ((TextBox) waitFor(s().verifyMessage)).setString("我是 小明");
            fire(s().ok);
            waitFor(KQQMIDlet.listCanvas);
            flush();
            String l = b.await("MT=2&UN=10001&");
            assertEquals("我是 小明", DataStoreUtil.urlDecode(DataStoreUtil.getParamValue("MG", l)));
            b.request("Ack_AddToList", "&UN=10001&CD=0&RS=");
            showPending();
            see("10005" + s().sysAccepted);
            fire(s().backLabel);
            waitFor(KQQMIDlet.listCanvas);
            assertTrue(shown(10005L));
        } finally {
            b.close();
            account("10001").friends.removeElement("10005");
            account("10005").friends.removeElement("10001");
        }
    }

    // 13: a refusal, then a request to the MIDlet's account that it accepts
    @Test
    public void refusalAndIncomingRequest() throws Exception {
        start("10002", "pass2");
        account("10003").subscribed = true;
        account("10004").subscribed = true;
        Peer q = new Peer("10003", "pass3"), bob = new Peer("10004", "pass4");
        try {
            account("10003").askers.addElement("10002");  // 10002 had asked 10003
            q.request("Ack_AddToList", "&UN=10002&CD=1&RS=");
            showPending();
            see("10003" + s().sysRefused);
            fire(s().backLabel);
            waitFor(KQQMIDlet.listCanvas);
            assertTrue(bob.request("AddToList", "&UN=10002").indexOf("CD=1") >= 0);
            bob.request("Ack_AddToList", "&UN=10002&CD=2&RS=" + DataStoreUtil.urlEncode("你好, 我是Bob"));
            showPending();
            see("10004" + s().sysRequest);
            see("你好, 我是Bob");
            fire(s().acceptLabel);
            waitFor(KQQMIDlet.listCanvas);
            flush();
            bob.await("MT=3&UN=10002&");
        } finally {
            q.close();
            bob.close();
            account("10002").friends.removeElement("10004");
            account("10004").friends.removeElement("10002");
        }
    }

    // 14: a friend moves to the blacklist tab and back
    @Test
    public void blacklistMovesFriendBetweenTabs() throws Exception {
        start("10001", "pass1");
        try {
            tab(1);
            select(10003L);
            menu(s().menuBlock);
            waitFor(KQQMIDlet.listCanvas);
            assertFalse(shown(10003L));
            tab(3);
            assertTrue(shown(10003L));
            select(10003L);
            menu(s().menuUnblock);
            waitFor(KQQMIDlet.listCanvas);
            assertFalse(shown(10003L));
            tab(1);
            assertTrue(shown(10003L));
        } finally {
            KQQMIDlet.friendList.removeFromBlacklist(10003L);
        }
    }

    // 14: a blacklisted sender's message is dropped, and the blacklist outlives a restart
    @Test
    public void blacklistDropsMessagesAndIsKept() throws Exception {
        start("10001", "pass1");
        account("10002").subscribed = true;
        account("10003").subscribed = true;
        Peer q = new Peer("10003", "pass3"), a = new Peer("10002", "pass2");
        try {
            tab(1);
            select(10003L);
            menu(s().menuBlock);
            waitFor(KQQMIDlet.listCanvas);
            q.request("CLTMSG", "&UN=10001&MG=hi");
            a.request("CLTMSG", "&UN=10001&MG=hi");  // arrives after the blocked one
            assertTrue(waitUntil(new Condition() {
                public boolean holds() { return KQQMIDlet.messageCenter.indexOfMessage(10002L) >= 0; }
            }));
            assertTrue(KQQMIDlet.messageCenter.indexOfMessage(10003L) < 0);
            launch();
            loginToList("10001", "pass1");
            tab(3);
            assertTrue(shown(10003L));
            tab(1);
            assertFalse(shown(10003L));
        } finally {
            q.close();
            a.close();
            KQQMIDlet.friendList.removeFromBlacklist(10003L);
        }
    }

    // 15: a deleted friend stays gone after a new login; an entry leaves the recent tab
    @Test
    public void deleteFriendAndRemoveRecent() throws Exception {
        start("10001", "pass1");
        try {
            tab(1);
            select(10003L);
            menu(s().menuDelete);
            waitFor(KQQMIDlet.listCanvas);
            assertFalse(shown(10003L));
            // the advertisement from 8001 queues an item and puts 8001 in the recent list
            assertTrue(tickUntil(new Condition() {
                public boolean holds() {
                    return KQQMIDlet.messageCenter.indexOfMessage(8001L) >= 0 && KQQMIDlet.friendList.findIndex(0, 8001L) >= 0;
                }
            }, 250));
            tab(0);
            select(8001L);
            menu(s().menuRemoveRecent);
            waitFor(KQQMIDlet.listCanvas);
            assertFalse(shown(8001L));
            flush();
            launch();
            loginToList("10001", "pass1");
            tab(1);
            assertTrue(shown(10002L));
            assertFalse(shown(10003L));
        } finally {
            if (!account("10001").friends.contains("10003")) account("10001").friends.addElement("10003");
        }
    }

    // 16: away and invisible reach a friend as ST 30 and ST 20
    @Test
    public void statusChangeSeenByFriend() throws Exception {
        start("10001", "pass1");
        account("10002").subscribed = true;
        Peer a = new Peer("10002", "pass2");
        try {
            menu(s().menuStatus);
            waitFor(s().menuStatus);
            choose(s().statusLabels[1]);
            a.await("UN=10001&ST=30");
            menu(s().menuStatus);
            waitFor(s().menuStatus);
            choose(s().statusLabels[2]);
            a.await("UN=10001&ST=20");
        } finally {
            a.close();
        }
    }

    // a fresh MIDlet logged in to the main list
    private static void start(String uin, String password) throws Exception {
        launch();
        account(uin).subscribed = true;
        loginToList(uin, password);
    }

    // the left soft key's menu on the main list, then one of its entries
    private static void menu(String entry) throws Exception {
        waitFor(KQQMIDlet.listCanvas);
        key(KQQMIDlet.listCanvas.softLeftKey);
        waitFor(s().menuTitle);
        choose(entry);
    }

    // runs the MIDlet's timer, whose ticks send the requests it throttles, until c holds
    // lets the throttled requests out before a peer waits for their effect
    private static void flush() throws Exception {
        for (int i = 0; i < 120; i++) {
            ticks(1);
            Thread.sleep(10);
        }
    }

    // waits until the screen on show holds the text
    private static void see(final String part) throws Exception {
        boolean seen = tickUntil(new Condition() {
            public boolean holds() { return current() != null && text(current()).indexOf(part) >= 0; }
        }, 250);
        assertTrue("no " + part + " in " + (current() == null ? "" : text(current())), seen);
    }

    // key 5 on the list once a system message waits
    private static void showPending() throws Exception {
        assertTrue(tickUntil(new Condition() {
            public boolean holds() { return KQQMIDlet.messageCenter.pendingCount > 0; }
        }, 250));
        waitFor(KQQMIDlet.listCanvas);
        key('5');
    }

    private static void tab(int t) throws Exception {
        while (KQQMIDlet.listCanvas.tabIndex < t) game(Canvas.RIGHT);
        while (KQQMIDlet.listCanvas.tabIndex > t) game(Canvas.LEFT);
    }

    // whether the current tab of the main list shows the number
    private static boolean shown(long uin) {
        ItemListCanvas c = KQQMIDlet.listCanvas;
        int[] ids = new int[500];
        int n = KQQMIDlet.friendList.collectIndices(ids, c.tabIndex, c.listMode);
        for (int i = 0; i < n; i++) if (KQQMIDlet.friendList.getUin(c.tabIndex, ids[i]) == uin) return true;
        return false;
    }

    // moves the cursor to the number on the current tab
    private static void select(long uin) throws Exception {
        ItemListCanvas c = KQQMIDlet.listCanvas;
        key('3');
        for (int i = 0; i < 20 && KQQMIDlet.friendList.getUin(c.tabIndex, c.currentItemId()) != uin; i++) {
            game(Canvas.DOWN);
        }
        assertEquals(uin, KQQMIDlet.friendList.getUin(c.tabIndex, c.currentItemId()));
    }
}
