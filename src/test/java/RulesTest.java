import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.*;

import static org.junit.Assert.*;

/** Rules the jobs rest on. */
public class RulesTest {
  static final char E = DataStoreUtil.escapeChar;
  FriendList fl;
  MessageCenter mc;

  @BeforeClass
  public static void up() throws Exception {
    Harness.launch();
  }

  @Before
  public void fresh() {
    KQQMIDlet.connectionManager.uin = "10001";
    fl = KQQMIDlet.friendList = new FriendList();
    mc = KQQMIDlet.messageCenter = new MessageCenter();
  }

  static String[] a(String... s) { return s; }

  static String lv(FriendList f, long... u) {
    String s = "";
    for (int i = 0; i < u.length; i++) s += f.getLevelByNumber(u[i]) + ",";
    return s;
  }

  static String recent(FriendList f) {
    String s = "";
    for (int i = 0; i < f.recentCount; i++) s += f.getUin(0, i) + ",";
    return s;
  }

  static String lines(Vector v) {
    String s = "";
    for (int i = 0; i < v.size(); i++) s += new String((char[]) v.elementAt(i)) + "|";
    return s;
  }

  @Test
  public void escapingParamsAndReplace() {
    String s = "a b\tc\r\nd&e=f%g,h" + E + "A" + E + E + "z";
    String enc = DataStoreUtil.urlEncode(s);
    for (int i = 0; i < 7; i++) assertEquals(-1, enc.indexOf(" \t\r\n&=,".charAt(i)));
    // the escape char and the char after it are always encoded
    assertTrue(enc, enc.endsWith("%14%41%14%14%7a"));
    assertEquals(s, DataStoreUtil.urlDecode(enc));
    assertEquals("a b", DataStoreUtil.urlDecode("a%zzb")); // bad hex decodes as a space
    String d = "CMD=Login&RES=0&SID=abc";
    assertEquals("Login", DataStoreUtil.getParamValue("CMD", d));
    assertEquals("abc", DataStoreUtil.getParamValue("SID", d));
    assertEquals("", DataStoreUtil.getParamValue("UN", d));
    assertEquals("b", DataStoreUtil.getParamValue("DESC", "RESPDESC=a&DESC=b")); // a whole key only
    assertEquals("a+b+c", DataStoreUtil.replaceAll("a-b-c", 0, "-", "+"));
    assertEquals("b<>c", DataStoreUtil.replaceAll("a--b--c", 3, "--", "<>")); // text from 'from' on
    assertEquals("05,12", DataStoreUtil.padTwoDigits(5) + "," + DataStoreUtil.padTwoDigits(12));
  }

  /** Count, then the items split into n slots. */
  static String csv(int n, String text) {
    String[] c = new String[n];
    int k = DataStoreUtil.splitCsv(c, text);
    String s = k + ":";
    for (int i = 0; i < k; i++) s += c[i] + ";";
    return s;
  }

  @Test
  public void splitCsvCountsAndLimits() {
    assertEquals("1:abc;", csv(3, "abc"));
    assertEquals("3:a;;c;", csv(3, "a,,c"));
    assertEquals("2:a;b;", csv(2, "a,b,c")); // at most n items
    assertEquals("1:x;", csv(1, "x,y"));
    char[] big = new char[2560];
    Arrays.fill(big, 'a');
    big[1] = ',';
    assertEquals("2", csv(3, new String(big, 0, 2559)).substring(0, 1));
    assertEquals("-1:", csv(3, new String(big)));
    assertEquals("-1:", csv(3, null));
  }

  static final Font F = Font.getDefaultFont();

  static String wrap(String t, int w) {
    return lines(DataStoreUtil.wrapText(t, F, w, E, 15));
  }

  @Test
  public void wrapTextBreaks() {
    // '\n' ends a line and is dropped; a trailing one adds no empty line
    assertEquals("ab||cd|", wrap("ab\n\ncd\n", 1000));
    // width breaks just after the last space, else at the current char
    assertEquals("aaa |bbb|", wrap("aaa bbb", F.stringWidth("aaa bb")));
    assertEquals("abc|def|", wrap("abcdef", F.stringWidth("abc")));
    // the escape pair moves whole to the next line, and a break may follow it
    assertEquals("ab|" + E + "A|cd|", wrap("ab" + E + "Acd", 15 + F.charWidth('c')));
    // a lone escape at the end is dropped, the text before it kept
    assertEquals("ab|", wrap("ab" + E, 1000));
  }

  @Test
  public void md5AndUtf8() throws Exception {
    String bmp = "a\u00e9\u07ff\u0800\u4e2d\uffff";
    assertArrayEquals(bmp.getBytes("UTF-8"), DataStoreUtil.toUtf8Bytes(bmp));
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", Codec.encodePassword(""));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", Codec.encodePassword("abc"));
    String s80 = "12345678901234567890123456789012345678901234567890123456789012345678901234567890";
    assertEquals("57edf4a22be3c955ac49da2e2107b67a", Codec.encodePassword(s80));
    // padding edges (55/56/64 bytes) and a non-ASCII text hashed as UTF-8
    MessageDigest md = MessageDigest.getInstance("MD5");
    String[] ts = {s80.substring(0, 55), s80.substring(0, 56), s80.substring(0, 64), bmp};
    for (int i = 0; i < 4; i++) assertArrayEquals(ts[i], md.digest(ts[i].getBytes("UTF-8")), Codec.hash(ts[i]));
  }

  @Test
  public void rmsRecords() {
    DataStoreUtil.saveCredentials(" bob ", "k1", true);
    DataStoreUtil.saveCredentials(null, "k2", false); // throws inside: record 1 unchanged
    DataStoreUtil.loadSettings();
    assertEquals("bob|k1|true", DataStoreUtil.getUserName() + "|" + DataStoreUtil.getPassword() + "|"
        + DataStoreUtil.isRememberLogin()); // name trimmed on read
    DataStoreUtil.saveIntRecord(new int[] {1, -2, 3, 4, 5});
    DataStoreUtil.saveIntRecord(new int[] {9, 9, 9}); // fewer than four: ignored
    assertArrayEquals(new int[] {1, -2, 3, 4}, DataStoreUtil.loadIntRecord());

    // records 3, 4 and 6: friends, blacklist, recent
    fl.addFriends(a("20001", "20002"));
    fl.applyEntry(1, 0, false, "Ann", (short) 7); // 20001 fetched; 20002 stays at level 0
    fl.addToBlacklist(1, 0); // writes record 4 at once
    fl.saveFriends();
    fl.addEntry("30001", 2);
    long[] rec = {20001, 30001, 20002, 40001};
    for (int i = 0; i < 4; i++) fl.addRecent(rec[i]);
    fl.saveRecent(); // the stranger and the unknown number are left out

    FriendList g = KQQMIDlet.friendList = new FriendList();
    g.addFriends(a("20001", "20002", "20003"));
    DataStoreUtil.loadListRecord(3);
    assertEquals("Ann,7,1", g.getNick(1, 0) + "," + g.getFace(1, 0) + "," + g.getLevel(1, 0));
    assertEquals(0, g.getLevel(1, 1)); // level-0 entry was not saved
    g.loadBlacklist();
    g.loadBlacklist(); // only into an empty blacklist
    assertEquals(1, g.blacklistCount);
    assertEquals("Ann,20", g.getNick(3, 0) + "," + g.getLevel(3, 0));
    g.loadRecent();
    assertEquals("20001,20002,", recent(g));

    // another account's records restore nothing
    KQQMIDlet.connectionManager.uin = "10002";
    FriendList h = KQQMIDlet.friendList = new FriendList();
    h.addFriends(a("20001"));
    DataStoreUtil.loadListRecord(3);
    h.loadBlacklist();
    h.loadRecent();
    assertEquals("20001", h.getNick(1, 0));
    assertEquals(0, h.blacklistCount + h.recentCount);
  }

  @Test
  public void addEntryAndAddFriendsLimits() {
    assertFalse(fl.addEntry("202000000", 1)); // the refused block
    assertFalse(fl.addEntry("202999999", 1));
    assertTrue(fl.addEntry("201999999", 1));
    assertFalse(fl.addEntry("12a", 1));
    assertFalse(fl.addEntry("20001", 3));
    assertTrue(fl.addEntry("30001", 2));
    assertEquals(10, fl.getLevel(2, 0)); // new strangers start at level 10
    String[] many = new String[501];
    for (int i = 0; i < 501; i++) many[i] = "" + (100000 + i);
    assertEquals(-1, fl.addFriends(many)); // rejected before any is added
    assertEquals(1, fl.friendCount);
    String[] some = Arrays.copyOf(many, 499);
    some[0] = "0"; // skipped
    assertEquals(499, fl.addFriends(some));
    assertEquals(499, fl.friendCount);
    assertTrue(fl.addEntry("300000", 1));
    assertFalse(fl.addEntry("300001", 1)); // 500 held
    assertEquals(500, fl.friendCount);
  }

  @Test
  public void syncFriendsFromServer() {
    fl.addFriends(a("20001", "20002", "20003", "20004"));
    fl.setStatus("20002", "10");
    fl.setStatus("20003", "10");
    mc.addMessage("20003", "hi"); // a queued message keeps 20003's level
    fl.addEntry("30001", 2);
    assertEquals(-1, fl.syncFriends(a("1"), a(), a("1"), a("1")));
    assertEquals(10, fl.getLevelByNumber(20002)); // nothing changed
    assertEquals(3, fl.syncFriends(a("30001", "20001", "50001"), a("Sam%20S", "Ann", "Bad"), a("5", "9", "1"),
        a("10", "30", "x")));
    // a listed stranger moves to friends; level from ST, status from FC
    assertEquals(0, fl.strangerCount);
    assertEquals(1, fl.findPosition(30001)[0]);
    assertEquals("Sam S,5", fl.getDisplayName(30001) + "," + fl.getFaceByNumber(30001));
    assertEquals("Ann,9", fl.getDisplayName(20001) + "," + fl.getFaceByNumber(20001));
    // not listed: drops to 1, unless a message is queued; unfetched stays 0; bad number not added
    assertEquals("10,30,1,10,0,-1,", lv(fl, 30001, 20001, 20002, 20003, 20004, 50001));
  }

  @Test
  public void positionsOrderingAndRemoval() {
    fl.addFriends(a("20001", "20002", "20003", "20004"));
    String[] lvl = {"30", "1", "10", "10"};
    for (int i = 0; i < 4; i++) fl.setStatus("2000" + (i + 1), lvl[i]);
    fl.addToBlacklist(1, 3);
    fl.addEntry("30001", 2);
    fl.insertEntry(fl.getEntry(3, 0), 2);
    fl.insertEntry(new QqNumber(20001L), 2);
    int[] ids = new int[10];
    // level 10, then level 30, the rest only with sortMode != 0; blacklisted skipped
    assertEquals(2, fl.collectIndices(ids, 1, 0));
    assertEquals(3, fl.collectIndices(ids, 1, 1));
    assertArrayEquals(new int[] {2, 0, 1}, Arrays.copyOf(ids, 3));
    assertEquals(2, fl.collectIndices(ids, 2, 0));
    assertEquals(2, ids[1]);
    // blacklist before friends before strangers
    assertEquals("[3, 0][1, 0][2, 0]", Arrays.toString(fl.findPosition(20004))
        + Arrays.toString(fl.findPosition(20001)) + Arrays.toString(fl.findPosition(30001)));
    assertSame(fl.getEntry(1, 0), fl.removeEntry("20001")); // friends first
    assertArrayEquals(new int[] {2, 2}, fl.findPosition(20001));
    fl.removeEntry("20001");
    assertNull(fl.removeEntry("20001"));
    fl.removeEntry("20004");
    assertTrue(fl.isBlacklisted(20004)); // blacklist untouched
    assertEquals(4, fl.friendCount + fl.strangerCount);
  }

  @Test
  public void blacklistLimitAndRecentList() {
    String[] u = new String[11];
    for (int i = 0; i < 11; i++) u[i] = "" + (20001 + i);
    fl.addFriends(u);
    assertEquals(0, fl.addToBlacklist(1, 50)); // no such entry
    for (int i = 0; i < 10; i++) assertEquals(1, fl.addToBlacklist(1, i));
    assertEquals(20, fl.getLevel(1, 0)); // same object, also in friends
    assertEquals(-1, fl.addToBlacklist(1, 10)); // 10 held
    fl.removeFromBlacklist(20010);
    assertEquals(1, fl.addToBlacklist(1, 0)); // already there: not added again
    assertEquals(9, fl.blacklistCount);

    for (int i = 1; i <= 10; i++) fl.addRecent(i);
    fl.addRecent(3); // a repeat moves to the end, nothing evicted
    assertEquals("1,2,4,5,6,7,8,9,10,3,", recent(fl));
    fl.addRecent(11); // the oldest goes
    assertEquals("2,4,5,6,7,8,9,10,3,11,", recent(fl));
  }

  static void tick(FriendList f, int n) {
    for (int i = 0; i < n; i++) f.onTick();
  }

  static void info(FriendList f, String un) {
    f.handleResponse("", "CMD=GetInfo&RES=0&FC=1&UN=" + un);
  }

  @Test
  public void pollRoundRobin() throws Exception {
    FriendList f = new FriendList(); // not the timer's instance
    f.addFriends(a("20001", "20002", "20003"));
    info(f, "20001&NK=A");
    info(f, "20002&NK=B");
    f.enablePolling();
    tick(f, 39);
    assertEquals("", Harness.requestsFor(f));
    tick(f, 1); // every 40th tick, fetched friends skipped
    assertEquals("20003,", Harness.requestsFor(f));
    info(f, "20003&NK=C");
    info(f, "20003&NK=Z"); // later poll result ignored
    assertEquals("C", f.getNick(1, 2));
    f.removeEntry("20001"); // the cursor is now past the end
    tick(f, 40); // nothing to fetch: polling halts
    f.insertEntry(new QqNumber(20004L), 1);
    tick(f, 40);
    assertEquals("20003,", Harness.requestsFor(f));
    f.onError("x"); // an error lets polling resume
    tick(f, 80); // and it wraps to the still-unfetched friend
    assertEquals("20003,20004,20004,", Harness.requestsFor(f));
  }

  void push(String line) {
    mc.handleResponse("", "RES=0&CMD=" + line);
  }

  static void waitText(final String part) throws Exception {
    assertTrue(part, Harness.waitUntil(new Harness.Condition() {
      public boolean holds() { return Harness.text(Harness.current()).indexOf(part) >= 0; }
    }));
  }

  @Test
  public void messageQueues() throws Exception {
    fl.addFriends(a("20001", "20002", "20009"));
    fl.addToBlacklist(1, 2);
    push("UPDATE_STAT&UN=20001&ST=10");
    assertEquals(10, fl.getLevelByNumber(20001));
    push("UPDATE_STAT&UN=20001&ST=20");
    assertEquals(20, fl.getLevelByNumber(20001));
    push("SERVER_MSG&MT=9&UN=20002&MG=hi%20there");
    push("SERVER_MSG&MT=9&UN=20009&MG=spam"); // blacklisted
    push("GetMsgEx&MN=3&MT=9,1,10&UN=30001,20001,30002&MG=a%2c1,b,c");
    push("GetMsgEx&MN=2&MT=9,9&UN=20001&MG=x,y"); // count mismatch
    push("SERVER_MSG&MT=3&UN=30001&MG="); // accepted: to friends, then pending
    // pairs: 20002 at 0, 30001 at 2; blacklisted and mismatched batch dropped
    assertEquals("0,2,-1,-1", mc.indexOfMessage(20002) + "," + mc.indexOfMessage(30001) + ","
        + mc.indexOfMessage(20009) + "," + mc.indexOfMessage(20001));
    assertNull(fl.findPosition(30002)); // type 10 only from friends
    assertEquals(1, fl.findPosition(30001)[0]);
    assertEquals(2, mc.pendingCount);
    // next id above the last one, wrapping
    assertEquals("20002,30001,20002", mc.findNextId() + "," + mc.findNextId() + "," + mc.findNextId());
    // pending triples go first, in order
    mc.displayNext(false, 0);
    waitText("20001" + KQQMIDlet.strings.sysAddedYou);
    mc.displayNext(false, 0);
    waitText("30001" + KQQMIDlet.strings.sysAccepted);
    assertEquals(0, mc.pendingCount);
    mc.displayNext(false, 30001);
    assertTrue(lines(Harness.messageLines(mc)).endsWith("a,1|"));
    assertEquals(20002, mc.firstMessageId());
    mc.displayNext(true, 0); // 0 takes the oldest
    assertTrue(lines(Harness.messageLines(mc)).endsWith("hi there|"));
    assertEquals(0, mc.firstMessageId());
  }

  @Test
  public void queuedPacketsLeaveInOrder() throws Exception {
    final Communicator c = new Communicator();
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    c.output = out;
    c.state = Communicator.STATE_CONNECTED;
    for (int i = 1; i <= 3; i++) c.queueMessage("CMD=" + i);
    c.start();
    assertTrue(Harness.waitUntil(new Harness.Condition() {
      public boolean holds() { return c.pendingMessages.size() == 0; }
    }));
    c.shutdown();
    c.join(5000);
    assertEquals("CMD=1\r\nCMD=2\r\nCMD=3\r\n", out.toString());
  }

  static String ad(String cond, String desc, String types, String dest, String contents) {
    return "RESPCONDITION=" + cond + "&RESPDESC=" + desc + "&RESPCONTENTTYPES=" + types + "&RESPDEST=" + dest
        + "&RESPCONTENTS=" + contents;
  }

  @Test
  public void adMsgItemParsing() {
    AdMsgItem m = new AdMsgItem(null, "DESC=Hi%20||QQNO||&SUBJECT=S%2c1&"
        + ad("MANUAL", "Yes%20a,No", "QQMSG,HTTP", "8000,http://h/ad?u=||QQNO||", "from%20||QQNO||,"));
    assertTrue(m.available);
    assertEquals("Hi 10001|S,1|2", m.description + "|" + m.subject + "|" + m.respContentCount);
    assertEquals("Yes a|HTTP|http://h/ad?u=10001", m.respDescs[0] + "|" + m.respContentTypes[1] + "|" + m.respDests[1]);
    assertEquals("from 10001|", m.respContents[0] + "|" + m.respContents[1]);
    assertTrue(new AdMsgItem(null, ad("AUTO", "a", "WAP", "d", "c")).available);
    assertFalse(new AdMsgItem(null, ad("AUTO", "a,b", "WAP,WAP", "d,e", "c")).available); // counts differ
    AdMsgItem n = new AdMsgItem(null, "DESC=||LICENCE||&" + ad("NONE", "a", "WAP", "d", "c"));
    assertFalse(n.available);
    assertEquals(QqSession.serverHost, n.description);
  }
}
