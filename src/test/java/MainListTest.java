import javax.microedition.lcdui.*;

import org.junit.*;

import static org.junit.Assert.*;

/** The main list: keys, background nick fetch and status refresh, friends' status, menu settings. */
public class MainListTest extends Harness {
    static final int FAKES = 20;  // Bob's friends without an account: always offline, never fetched

    @BeforeClass
    public static void up() throws Exception {
        launch();
        for (int i = 1; i <= 5; i++) account("1000" + i).subscribed = true;
        for (int i = 1; i <= FAKES; i++) account("10004").friends.addElement("" + (20000 + i));
        account("10004").friends.addElement("10005");
        // a friend whose info can never be fetched, ahead of 小明's others
        account("10001").friends.insertElementAt("20999", 0);
    }

    static FriendList fl() { return KQQMIDlet.friendList; }

    static Condition level(final long uin, final int level) {
        return new Condition() { public boolean holds() { return fl().getLevelByNumber(uin) == level; } };
    }

    static Condition shows(final String name) {
        return new Condition() { public boolean holds() { return names().indexOf(name) >= 0; } };
    }

    /** Runs the timer faster than real time (a few ticks at a time, letting replies in) until c holds. */
    /** Position of the cursor's item in the current tab's list. */
    private static int pos() {
        ItemListCanvas c = KQQMIDlet.listCanvas;
        int[] ids = new int[500];
        int n = fl().collectIndices(ids, c.tabIndex, c.listMode);
        for (int i = 0; i < n; i++) if (ids[i] == c.currentItemId()) return i;
        return -1;
    }

    private static long selected() {
        return fl().getUin(KQQMIDlet.listCanvas.tabIndex, KQQMIDlet.listCanvas.currentItemId());
    }

    @Test
    public void keysSwitchTabsMovePageCompactThemeAndExit() throws Exception {
        launch();
        Peer xh = new Peer("10005", "pass5");
        final ItemListCanvas c = loginToList("10004", "pass4");
        assertTrue(waitUntil(level(10005, 10)));
        assertTrue(waitUntil(new Condition() { public boolean holds() { return fl().recentCount > 0; } }));
        int n = FAKES + 1;
        // tabs: friends first, online ones on top; the service account's ad makes it recent and a stranger
        assertEquals(1, c.tabIndex);
        assertTrue(names(), names().startsWith("小红,"));
        game(Canvas.RIGHT);
        assertEquals(2, c.tabIndex);
        assertEquals(8001L, selected());
        game(Canvas.RIGHT);
        assertEquals(3, c.tabIndex);
        assertEquals("", names());
        key('6');
        assertEquals(-1, c.currentItemId());
        game(Canvas.RIGHT);
        assertEquals(3, c.tabIndex);
        for (int i = 0; i < 4; i++) game(Canvas.LEFT);
        assertEquals(0, c.tabIndex);
        assertEquals(8001L, selected());
        game(Canvas.RIGHT);
        assertEquals(1, c.tabIndex);
        assertEquals(10005L, selected());
        // moving
        game(Canvas.DOWN);
        assertEquals(1, pos());
        game(Canvas.UP);
        game(Canvas.UP);
        assertEquals(0, pos());
        // paging: '4' a page down, the last page lands on the last item; '1' back; '3'/'6' first/last
        key('4');
        int page = pos();
        assertTrue("moved a page: " + page, page > 1 && page < n - 1);
        key('4');
        assertEquals(n - 1, pos());
        key('1');
        assertEquals(n - 1 - page, pos());
        key('1');
        assertEquals(0, pos());
        key('6');
        assertEquals(n - 1, pos());
        key('3');
        assertEquals(0, pos());
        // '*': only online friends, and back
        key('*');
        assertEquals(0, c.listMode);
        assertEquals("小红,", names());
        key('*');
        assertEquals(1, c.listMode);
        assertEquals(n, names().split(",").length);
        // '0': the next theme, saved at once; four presses come round again
        int first = KQQMIDlet.mainMenu.currentTheme;
        for (int i = 1; i <= 4; i++) {
            assertTrue(waitUntil(new Condition() {
                public boolean holds() { return c.themeIndex == KQQMIDlet.mainMenu.currentTheme; } }));
            key('0');
            assertEquals((first + i) % 4, KQQMIDlet.mainMenu.currentTheme);
            assertEquals((first + i) % 4, DataStoreUtil.loadIntRecord()[0]);
        }
        // '#': the exit form; cancel returns to the list
        key('#');
        waitFor(s().exitTitle);
        fire(s().cancel);
        waitFor(c);
        xh.close();
    }

    @Test
    public void unknownFriendsNickFetchedAndStatusRefreshed() throws Exception {
        launch();
        ItemListCanvas c = loginToList("10001", "pass1");
        assertTrue(waitUntil(shows("10002,")));
        // every 40 ticks one friend at level 0 is asked for; one that fails doesn't hold up the next
        assertTrue(names(), tickUntil(shows("Alice"), 200));
        assertTrue(names().indexOf("20999") >= 0);
        assertEquals(1, fl().getLevelByNumber(10002L));
        // Alice logs in while the server would not tell 小明; the periodic Query_Stat shows her online
        account("10001").friends.removeElement("10002");
        Peer alice = new Peer("10002", "pass2");
        Thread.sleep(500);
        assertEquals(1, fl().getLevelByNumber(10002L));
        account("10001").friends.insertElementAt("10002", 1);
        assertTrue(tickUntil(level(10002, 10), 450));
        assertSame(c, current());
        alice.close();
    }

    @Test
    public void friendComesOnlineGoesAwayAndLogsOut() throws Exception {
        launch();
        final ItemListCanvas c = loginToList("10004", "pass4");
        assertTrue(waitUntil(shows("20001")));
        assertTrue(fl().getLevelByNumber(10005L) != 10);
        Peer xh = new Peer("10005", "pass5");
        assertTrue(waitUntil(level(10005, 10)));
        // the '↑' banner is up: '#' first only closes it
        key('#');
        Thread.sleep(1000);
        assertSame(c, current());
        assertTrue(waitUntil(shows("小红")));
        key('*');
        assertEquals("小红,", names());
        // online again while online: no new banner, so '#' shows the exit form at once
        xh.request("Change_Stat", "&ST=10");
        xh.request("Change_Stat", "&ST=30");
        assertTrue(waitUntil(level(10005, 30)));
        assertEquals("小红,", names());
        key('#');
        waitFor(s().exitTitle);
        fire(s().cancel);
        waitFor(c);
        // logged out: offline, gone from the online-only list
        xh.request("Logout", "");
        assertTrue(waitUntil(level(10005, 20)));
        assertEquals("", names());
        xh.close();
    }

    @Test
    public void soundHintsThemeAndIntroKeptAfterRestart() throws Exception {
        launch();
        final ItemListCanvas c = loginToList("10003", "pass3");
        assertTrue(waitUntil(new Condition() {
            public boolean holds() { return c.themeIndex == KQQMIDlet.mainMenu.currentTheme; } }));
        key('0');
        final int theme = KQQMIDlet.mainMenu.currentTheme;
        key(-6);
        waitFor(s().menuTitle);
        choose(s().soundOffLabel);
        waitFor(c);
        key(-6);
        waitFor(s().menuTitle);
        choose(s().hintsOffLabel);
        waitFor(c);
        launch();
        MainMenu m = KQQMIDlet.mainMenu;
        assertEquals(1, m.soundOff);
        assertFalse(m.canShowHints());
        assertEquals(theme, m.currentTheme);
        assertFalse(m.introPending());
        final ItemListCanvas c2 = loginToList("10003", "pass3");
        assertTrue(waitUntil(new Condition() { public boolean holds() { return c2.themeIndex == theme; } }));
        // the menu offers them back on
        key(-6);
        waitFor(s().menuTitle);
        choose(s().soundOnLabel);
        waitFor(c2);
        key(-6);
        waitFor(s().menuTitle);
        choose(s().hintsOnLabel);
        waitFor(c2);
        assertEquals(0, m.soundOff);
        assertTrue(m.canShowHints());
    }
}
