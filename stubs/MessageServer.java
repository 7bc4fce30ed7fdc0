// Stand-in for the messaging server (the line protocol of QqSession, over TCP) and the billing page (HTTP),
// both on loopback, for tests and manual runs of the MIDlet.
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class MessageServer {
  public static class Account {
    public String uin, password, nick, profile;  // profile "@name": the advertisement of that name
    public String regionName;                    // as the profile shows it
    public int face, sex, age, region, addMode;  // age in years; region: the search form's code; addMode 0 anyone, 1 verify, 2 refuse
    public Vector friends = new Vector();        // uin Strings
    public boolean subscribed;                   // only a test sets it
    Vector waiting = new Vector();               // String[] {MT, from, escaped MG} for the next Hello
    Vector askers = new Vector();                // who sent this account a verification message
  }

  public Hashtable accounts = new Hashtable();   // uin -> Account
  public int tcpPort, httpPort;
  private Vector ads = new Vector();   // String[] name, push, from, condition, subject, desc, then text/type/dest/content per choice
  private Hashtable online = new Hashtable();    // uin -> Conn holding its session
  private Vector threads = new Vector();
  private ServerSocket tcp, http;
  private int pushSeq = 0;
  private Random random = new Random();

  public MessageServer(String dataFile) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
    String line;
    while ((line = in.readLine()) != null) {
      Vector f = split(line, '|');
      if (line.startsWith("A|")) {
        Account a = new Account();
        a.uin = (String) f.elementAt(1);
        a.password = (String) f.elementAt(2);
        a.nick = (String) f.elementAt(3);
        int[] n = new int[4];
        for (int i = 0; i < 4; i++) n[i] = Integer.parseInt((String) f.elementAt(4 + i));
        a.face = n[0]; a.sex = n[1]; a.age = n[2]; a.region = n[3];
        a.regionName = (String) f.elementAt(8);
        a.addMode = Integer.parseInt((String) f.elementAt(9));
        if (((String) f.elementAt(10)).length() > 0) a.friends = split((String) f.elementAt(10), ',');
        a.profile = (String) f.elementAt(11);
        accounts.put(a.uin, a);
      } else if (line.startsWith("D|")) {
        String[] ad = new String[f.size() - 1];
        for (int i = 0; i < ad.length; i++) ad[i] = (String) f.elementAt(i + 1);
        ads.addElement(ad);
      }
    }
    in.close();
  }

  public void start(int tcpPort, int httpPort) throws IOException {
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    tcp = new ServerSocket(tcpPort, 50, loopback);
    http = new ServerSocket(httpPort, 50, loopback);
    this.tcpPort = tcp.getLocalPort();
    this.httpPort = http.getLocalPort();
    begin(new Acceptor(tcp));
    begin(new Acceptor(http));
  }

  // closes the listening sockets and every connection, then waits for the threads
  public void stop() {
    Vector all;
    synchronized (this) {
      close(tcp);
      close(http);
      all = (Vector) threads.clone();
      for (int i = 0; i < all.size(); i++) {
        if (all.elementAt(i) instanceof Conn) close(((Conn) all.elementAt(i)).socket);
      }
    }
    for (int i = 0; i < all.size(); i++) {
      try {
        ((Thread) all.elementAt(i)).join(2000);
      } catch (InterruptedException e) {
      }
    }
  }

  public static void main(String[] args) throws IOException {
    MessageServer server = new MessageServer(args.length > 2 ? args[2] : "stubs/accounts.txt");
    server.start(args.length > 1 ? Integer.parseInt(args[0]) : 4701, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    System.out.println("MessageServer: socket://127.0.0.1:" + server.tcpPort + "  billing http://127.0.0.1:" + server.httpPort + "/");
  }

  private synchronized void begin(Thread t) {
    if (t instanceof Conn && tcp.isClosed()) {
      close(((Conn) t).socket);  // accepted while stopping
      return;
    }
    threads.addElement(t);
    t.start();
  }

  private static void close(Object s) {
    try {
      if (s instanceof Socket) ((Socket) s).close();
      if (s instanceof ServerSocket) ((ServerSocket) s).close();
    } catch (IOException e) {
    }
  }

  // TCP: one Conn thread per connection; HTTP: answered in place
  class Acceptor extends Thread {
    ServerSocket server;
    Acceptor(ServerSocket server) { this.server = server; }

    public void run() {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          if (server == http) serveHttp(s);
          else begin(new Conn(s));
        } catch (IOException e) {
        }
      }
    }
  }

  // one client connection; uin and sid are set while a session lives on it
  class Conn extends Thread {
    Socket socket;
    OutputStream out;
    String uin, sid;
    int status;

    Conn(Socket socket) throws IOException {
      this.socket = socket;
      out = socket.getOutputStream();
    }

    public void run() {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
          if (line.length() > 0) handle(this, line);
        }
      } catch (IOException e) {
      }
      close(socket);
      synchronized (MessageServer.this) {
        threads.removeElement(this);
        leave(this);
      }
    }

    synchronized void send(String line) {
      try {
        out.write((line + "\r\n").getBytes("UTF-8"));
        out.flush();
      } catch (IOException e) {
        close(socket);
      }
    }
  }

  private synchronized void handle(Conn c, String req) {
    String cmd = param("CMD", req), up = cmd.toUpperCase(), un = param("UN", req);
    String head = "CMD=" + cmd + "&SEQ=" + param("SEQ", req) + "&RES=";
    Account me = (Account) accounts.get(param("UIN", req));
    if (up.equals("LOGIN")) {
      login(c, me, param("PS", req), head);
      return;
    }
    // only the live session of this account on this connection counts
    if (me == null || !me.uin.equals(c.uin) || online.get(me.uin) != c || !param("SID", req).equals(c.sid)) {
      c.send(head + "20");
      return;
    }
    Account to = (Account) accounts.get(un);
    String ans = "1";
    if (up.equals("LIST")) {
      ans = "0&SN=" + me.friends.size() + "&UN=" + join(me.friends);
    } else if (up.equals("QUERY_STAT")) {
      Vector[] l = {new Vector(), new Vector(), new Vector(), new Vector()};
      for (int i = 0; i < me.friends.size(); i++) {
        Conn fc = (Conn) online.get(me.friends.elementAt(i));
        if (fc != null && visible(fc) != 20) {
          Account f = (Account) accounts.get(fc.uin);
          add(l, new String[] {f.uin, "" + f.face, "" + visible(fc), enc(f.nick)});
        }
      }
      ans = "0&SN=" + l[0].size() + "&UN=" + join(l[0]) + "&FC=" + join(l[1]) + "&ST=" + join(l[2]) + "&NK=" + join(l[3]);
    } else if (up.equals("GETINFO") && to != null) {
      String pr = to.profile.startsWith("@") ? adText(to.profile.substring(1)) : enc(to.profile);
      ans = "0&UN=" + to.uin + "&NK=" + enc(to.nick) + "&FC=" + to.face + "&SX=" + to.sex + "&AG=" + to.age
          + "&PV=" + enc(to.regionName) + "&PR=" + pr;
    } else if (up.equals("ADDTOLIST") && to != null && to != me) {
      if (to.addMode == 0) {
        if (!me.friends.contains(to.uin)) me.friends.addElement(to.uin);
        deliver(to, "1", me.uin, enc(me.nick));
      }
      ans = "0&UN=" + to.uin + "&CD=" + to.addMode;
    } else if (up.equals("ACK_ADDTOLIST") && to != null && to != me) {
      String cd = param("CD", req);
      ans = "0";
      if (cd.equals("2") && to.addMode != 2) {
        // my verification message to the one I want to add
        if (!to.askers.contains(me.uin)) to.askers.addElement(me.uin);
        deliver(to, "2", me.uin, enc(dec(param("RS", req))));
      } else if (cd.equals("0") && me.askers.removeElement(to.uin)) {
        // I accept: each gets the other in its list
        if (!to.friends.contains(me.uin)) to.friends.addElement(me.uin);
        if (!me.friends.contains(to.uin)) me.friends.addElement(to.uin);
        deliver(to, "3", me.uin, enc(me.nick));
      } else if (cd.equals("1") && me.askers.removeElement(to.uin)) {
        deliver(to, "4", me.uin, enc(me.nick));
      }
    } else if (up.equals("DELFROMLIST")) {
      me.friends.removeElement(un);
      ans = "0";
    } else if (up.equals("FINGER")) {
      ans = finger(me, param("AG", req), param("SX", req), param("PV", req));
    } else if (up.equals("CHANGE_STAT")) {
      String st = param("ST", req);
      if (st.equals("10") || st.equals("30") || st.equals("40")) {
        c.status = Integer.parseInt(st);
        stat(me.uin, visible(c));
        ans = "0";
      }
    } else if (up.equals("HELLO")) {
      c.send(hello(me, param("SEQ", req)));
      return;
    } else if (up.equals("CLTMSG") && to != null) {
      deliver(to, "9", me.uin, enc(dec(param("MG", req))));
      ans = "0";
    } else if (up.equals("LOGOUT")) {
      c.send(head + "0");
      leave(c);
      return;
    }
    c.send(head + ans);
    // the advertisements of the login follow the friend list
    for (int i = 0; up.equals("LIST") && i < ads.size(); i++) {
      String[] ad = (String[]) ads.elementAt(i);
      if (ad[1].equals("1")) deliver(me, "513", ad[2], adText(ad[0]));
    }
  }

  private void login(Conn c, Account a, String ps, String head) {
    if (a == null || !ps.equalsIgnoreCase(md5(a.password))) {
      c.send(head + "5");
      return;
    }
    String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    if (!a.subscribed) {
      c.send(head + "0&RS=13&SID=" + sid);  // this SID opens nothing
      return;
    }
    if (c.uin != null && !c.uin.equals(a.uin)) leave(c);
    Conn old = (Conn) online.get(a.uin);
    if (old != null) old.uin = old.sid = null;  // an older session goes stale
    c.uin = a.uin;
    c.sid = sid;
    c.status = 10;
    online.put(a.uin, c);
    c.send(head + "0&RS=0&SID=" + sid);
    stat(a.uin, 10);
  }

  // the session ends (Logout, dropped connection): friends see it offline
  private void leave(Conn c) {
    if (c.uin != null && online.get(c.uin) == c) {
      online.remove(c.uin);
      stat(c.uin, 20);
    }
    c.uin = c.sid = null;
  }

  private static int visible(Conn c) {
    return c.status == 40 ? 20 : c.status;
  }

  // UPDATE_STAT to every online account that has uin in its list
  private void stat(String uin, int st) {
    for (Enumeration e = online.elements(); e.hasMoreElements();) {
      Conn o = (Conn) e.nextElement();
      if (!o.uin.equals(uin) && ((Account) accounts.get(o.uin)).friends.contains(uin)) {
        o.send("CMD=UPDATE_STAT&SEQ=" + nextSeq() + "&RES=0&UN=" + uin + "&ST=" + st);
      }
    }
  }

  // push a SERVER_MSG now, or keep it for the next Hello
  private void deliver(Account to, String mt, String from, String mg) {
    Conn c = (Conn) online.get(to.uin);
    if (c != null) c.send("CMD=SERVER_MSG&SEQ=" + nextSeq() + "&RES=0&MT=" + mt + "&UN=" + from + "&MG=" + mg);
    else to.waiting.addElement(new String[] {mt, from, mg});
  }

  // the client drops a push whose SEQ repeats the last one
  private int nextSeq() {
    return pushSeq = pushSeq % 65535 + 1;
  }

  // waiting messages as GetMsgEx; the client's splitCsv refuses a list of 2560 chars or more
  private String hello(Account me, String seq) {
    if (me.waiting.size() == 0) return "CMD=Hello&SEQ=" + seq + "&RES=0";
    Vector[] l = {new Vector(), new Vector(), new Vector()};
    int len = 0;
    while (me.waiting.size() > 0) {
      String[] m = (String[]) me.waiting.elementAt(0);
      len += m[2].length() + 1;
      if (l[0].size() > 0 && len >= 2560) break;
      add(l, m);
      me.waiting.removeElementAt(0);
    }
    return "CMD=GetMsgEx&SEQ=" + seq + "&RES=0&MN=" + l[0].size() + "&MT=" + join(l[0]) + "&UN=" + join(l[1]) + "&MG=" + join(l[2]);
  }

  // matches in number order, the asker left out
  private String finger(Account me, String ag, String sx, String pv) {
    Vector uins = new Vector();
    for (Enumeration e = accounts.keys(); e.hasMoreElements();) {
      String u = (String) e.nextElement();
      int i = 0;
      while (i < uins.size() && Long.parseLong((String) uins.elementAt(i)) < Long.parseLong(u)) i++;
      uins.insertElementAt(u, i);
    }
    Vector[] l = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    for (int i = 0; i < uins.size(); i++) {
      Account a = (Account) accounts.get(uins.elementAt(i));
      if (a != me && ag.equals("" + ageBand(a.age)) && sx.equals("" + a.sex) && (pv.equals("0") || pv.equals("" + a.region))) {
        add(l, new String[] {a.uin, enc(a.nick), "" + a.age, "" + a.sex, enc(a.regionName), "" + a.face});
      }
    }
    if (l[0].size() == 0) return "0&SN=0";
    return "0&SN=" + l[0].size() + "&UN=" + join(l[0]) + "&NK=" + join(l[1]) + "&AG=" + join(l[2]) + "&SX=" + join(l[3])
        + "&PV=" + join(l[4]) + "&FC=" + join(l[5]);
  }

  // the search form's age band ("< 16", "16 - 22", "22 - 30", "30 - 40", "> 40") of an age in years
  private static int ageBand(int age) {
    return age < 16 ? 0 : age < 22 ? 1 : age < 30 ? 2 : age < 40 ? 3 : 4;
  }

  // the advertisement as AdMsgItem reads it (items escaped), escaped once more as a whole
  private String adText(String name) {
    String[] d = null;
    for (int i = 0; i < ads.size(); i++) {
      if (((String[]) ads.elementAt(i))[0].equals(name)) d = (String[]) ads.elementAt(i);
    }
    if (d == null) return "";
    String[] keys = {"RESPDESC", "RESPCONTENTTYPES", "RESPDEST", "RESPCONTENTS"};
    StringBuffer b = new StringBuffer("DESC=" + enc(fill(d[5])) + "&SUBJECT=" + enc(fill(d[4])) + "&RESPCONDITION=" + d[3]);
    for (int k = 0; k < 4; k++) {
      b.append('&').append(keys[k]).append('=');
      for (int i = 6 + k; i < d.length; i += 4) {
        if (i > 6 + k) b.append(',');
        b.append(k == 1 ? d[i] : enc(fill(d[i])));
      }
    }
    return enc(b.toString());
  }

  // {http}: this server's HTTP side; {uin}: the placeholder the client fills with its own number
  private String fill(String s) {
    return replace(replace(s, "{http}", "http://127.0.0.1:" + httpPort + "/"), "{uin}", "||QQNO||");
  }

  // minimal HTTP/1.0, one request per connection
  private void serveHttp(Socket s) {
    try {
      s.setSoTimeout(5000);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
      String target = in.readLine(), h;
      while ((h = in.readLine()) != null && h.length() > 0) {
      }
      Vector t = split(target == null ? "" : target, ' ');
      byte[] body = page(t.size() > 1 ? (String) t.elementAt(1) : "/").getBytes("UTF-8");
      OutputStream out = s.getOutputStream();
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
      out.write(body);
      out.flush();
    } catch (IOException e) {
    }
    close(s);
  }

  // billing: sub.cgi and unsub.cgi; any other path is an advertisement's target
  private synchronized String page(String target) {
    int q = target.indexOf('?');
    String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
    boolean unsub = path.endsWith("/unsub.cgi");
    if (!unsub && !path.endsWith("/sub.cgi")) return "OK " + target;
    String uin = param("UIN", query);
    Account a = (Account) accounts.get(uin);
    boolean ok = a != null && param("PS", query).equalsIgnoreCase(md5(a.password));
    int r;
    if (unsub) {
      r = !ok ? 5 : !a.subscribed ? 2 : 0;  // QBPayment reads 5 as a wrong password here
      if (r == 0) a.subscribed = false;
    } else {
      r = !ok ? 8 : a.subscribed ? 3 : 5;   // 5: balance too low, the stand-in never takes payment
    }
    return "UIN=" + uin + "&SVCID=" + param("SVCID", query) + "&RESULT=" + r + "&QBBALANCE=0";
  }

  // the first KEY= in s up to the next '&', like the client's getParamValue
  static String param(String key, String s) {
    int i = s.indexOf(key + "=");
    if (i < 0) return "";
    int e = s.indexOf('&', i);
    return s.substring(i + key.length() + 1, e < 0 ? s.length() : e);
  }

  // the client's DataStoreUtil.urlEncode
  static String enc(String s) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (" \t\r\n&=%,".indexOf(c) >= 0 || c == 0x14 || (i > 0 && s.charAt(i - 1) == 0x14)) {
        String h = Integer.toHexString(c);
        b.append(h.length() == 1 ? "%0" : "%").append(h);
      } else {
        b.append(c);
      }
    }
    return b.toString();
  }

  // the client's DataStoreUtil.urlDecode: two hex digits after '%', bad hex gives a space
  static String dec(String s) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '%') {
        try {
          c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
        } catch (Exception e) {
          c = ' ';
        }
        i += 2;
      }
      b.append(c);
    }
    return b.toString();
  }

  // lowercase hex MD5 of the UTF-8 bytes, as the client's Codec sends it
  static String md5(String s) {
    try {
      byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < d.length; i++) b.append(Integer.toHexString((d[i] >> 4) & 15)).append(Integer.toHexString(d[i] & 15));
      return b.toString();
    } catch (Exception e) {
      return "";
    }
  }

  static void add(Vector[] lists, String[] values) {
    for (int k = 0; k < lists.length; k++) lists[k].addElement(values[k]);
  }

  static Vector split(String s, char sep) {
    Vector v = new Vector();
    int from = 0, at;
    while ((at = s.indexOf(sep, from)) >= 0) {
      v.addElement(s.substring(from, at));
      from = at + 1;
    }
    v.addElement(s.substring(from));
    return v;
  }

  static String join(Vector v) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < v.size(); i++) b.append(i > 0 ? "," : "").append(v.elementAt(i));
    return b.toString();
  }

  static String replace(String s, String from, String to) {
    int at;
    while ((at = s.indexOf(from)) >= 0) s = s.substring(0, at) + to + s.substring(at + from.length());
    return s;
  }
}
