/*
 * Builds the client's text requests, each tagged with a sequence number, and hands them to a
 * Communicator thread on each pollTick once connected. addRequest records a Request in requestList
 * and its text in outgoingPackets; handleResponse matches replies by SEQ and calls the listener.
 * Status queries, GetInfo and list changes go through enqueueRequest, which spaces them at least
 * 12 ticks apart. Login must come first, since later requests carry the SID from its reply, and
 * watchdogs report a disconnect after too many connect attempts or ticks without a packet.
 */
import java.util.Date;
import java.util.Vector;

public final class QqSession {
  /**
   * Picked by device type; the same value goes out as LC in login and replaces ||LICENCE|| in ads.
   */
  public static String serverHost = KQQMIDlet.deviceKeys[KQQMIDlet.mobileType];
  
  public String uin;
  /**
   * Next sequence number, seeded from 0 to 255 and increased after each request; a request sent as
   * 65535 resets it to 1, and the caller's increment makes the next one 2.
   */
  private int seq;
  /**
   * SEQ of the last server-pushed message, used to skip an immediate repeat.
   */
  private int lastServerSeq;
  /**
   * Taken from the LOGIN reply; earlier requests carry whatever it holds before then.
   */
  private String sessionId;
  
  /**
   * Written by stop and read by pollTick, which may run on another thread.
   */
  private volatile boolean shutdown = false;
  /**
   * Request texts not yet handed to the communicator.
   */
  private Vector outgoingPackets = new Vector();
  /**
   * Requests awaiting a reply, matched by seq.
   */
  private Vector requestList = new Vector();
  /**
   * Grows by 12 per throttled request and drops by 1 per tick; a waiting request is released each
   * time it reaches a multiple of 12.
   */
  private int queueBudget = 0;
  private Vector pendingRequests = new Vector();
  private boolean active = false;
  private int connectAttempts = 0;
  private int heartbeatTicks = 0;
  public Communicator communicator = null;
  
  public QqSession() {
    seq = generateSeed();
  }
  
  /**
   * Setting the communicator idle makes the next tick reconnect.
   */
  public final void activate() {
    active = true;
    resumeReceiver();
  }
  
  /**
   * Drops unsent and unanswered requests without telling their listeners, then disconnects.
   */
  public final void deactivate() {
    active = false;
    outgoingPackets.removeAllElements();
    requestList.removeAllElements();
    pendingRequests.removeAllElements();
    stopReceiver();
  }
  
  /**
   * Releases at most one throttled request, checks both watchdogs (more than 60 connect attempts,
   * or more than 360 ticks with no packet), starts the communicator lazily, then flushes all
   * waiting packets in order if connected, or connects if idle.
   */
  public final void pollTick() {
    if (!active || shutdown) {
      return;
    }
    drainOneQueued();
    if (connectAttempts > 60) {
      connectAttempts = 0;
      KQQMIDlet.instance.showDisconnected(true);
    }
    heartbeatTicks++;
    if (heartbeatTicks > 360) {
      heartbeatTicks = 0;
      KQQMIDlet.instance.showDisconnected(true);
    }
    // Started at minimum priority with this session as listener for packets and connect results.
    if (communicator == null) {
      communicator = new Communicator();
      communicator.setPriority(Thread.MIN_PRIORITY);
      communicator.setListener(this);
      communicator.start();
    }
    if (communicator.state == Communicator.STATE_CONNECTED) {
      // deactivate may empty the queue from another thread
      synchronized (outgoingPackets) {
        while (outgoingPackets.size() > 0) {
          communicator.queueMessage((String) outgoingPackets.elementAt(0));
          outgoingPackets.removeElementAt(0);
        }
      }
    } else if (communicator.state == Communicator.STATE_IDLE) {
      communicator.connect(KQQMIDlet.serverUrl);
    }
  }
  
  // throttled send: while the budget is non-zero, requests wait in pendingRequests
  private void enqueueRequest(int requestSeq, String request, ResponseListener listener) {
    if (queueBudget != 0) {
      synchronized (pendingRequests) {
        Request pending = new Request(requestSeq, request, listener);
        pendingRequests.addElement(pending);
      }
    } else {
      addRequest(requestSeq, request, listener);
    }
    // Example: the first request at budget 0 goes at once and leaves 12; a second then waits at 24
    // and is released 12 ticks later when the budget falls back to 12.
    queueBudget += 12;
    if (this.seq == 65535) {
      this.seq = 1;
    }
  }
  
  /**
   * Returns early on most ticks; only when the decremented budget is a multiple of 12 is the
   * oldest waiting request moved into the normal lists.
   */
  private void drainOneQueued() {
    if (queueBudget == 0) {
      return;
    }
    queueBudget--;
    if (queueBudget % 12 != 0) {
      return;
    }
    synchronized (pendingRequests) {
      if (pendingRequests.size() == 0) {
        return;
      }
      Request pending = (Request) pendingRequests.elementAt(0);
      addRequest(pending.seq, pending.requestData, pending.responseListener);
      pendingRequests.removeElementAt(0);
    }
  }
  
  /**
   * The millisecond time is cast to int and shifted right unsigned by one so it is non-negative,
   * giving a seed from 0 to 255.
   */
  private static int generateSeed() {
    Date now;
    return ((int) (now = new Date()).getTime() >>> 1) % 256;
  }
  
  /**
   * Keeps the account uin for every later request and sends the password through
   * Codec.encodePassword along with language and client type; no SID exists yet.
   */
  public final void login(String accountUin, String password, ResponseListener listener) {
    uin = accountUin;
    String clientType = KQQMIDlet.deviceKeys[KQQMIDlet.mobileType];
    String encoded = Codec.encodePassword(password);
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=Login&SEQ=").append(seq).append("&UIN=").append(uin).append("&PS=").append(encoded).append("&M5=1").append(new StringBuffer().append("&LG=").append(KQQMIDlet.strings.language).toString()).append(new StringBuffer().append("&LC=").append(clientType).toString()).toString();
    addRequest(seq, request, listener);
    seq++;
  }
  
  public final void sendHello(ResponseListener listener) {
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=Hello&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).toString();
    addRequest(seq, request, listener);
    seq++;
  }
  
  /**
   * The text is appended without encoding; AdMsgHandler encodes it before calling.
   */
  public final void sendMessage(String target, String text, ResponseListener listener) {
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=CLTMSG&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).append("&UN=").append(target).append("&MG=").append(text).toString();
    addRequest(seq, request, listener);
    seq++;
  }
  
  public final void sendList(ResponseListener listener) {
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=List&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).append("&TN=160&UN=0").toString();
    addRequest(seq, request, listener);
    seq++;
  }
  
  public final void sendQueryStat(ResponseListener listener) {
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=Query_Stat&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).append("&TN=60&UN=0").toString();
    enqueueRequest(seq, request, listener);
    seq++;
  }
  
  public final void sendGetInfo(String target, ResponseListener listener) {
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=GetInfo&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).append("&LV=2").append("&UN=").append(target).toString();
    enqueueRequest(seq, request, listener);
    seq++;
  }
  
  public final void sendAddToList(String target, ResponseListener listener) {
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=AddToList&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).append("&UN=").append(target).toString();
    enqueueRequest(seq, request, listener);
    seq++;
  }
  
  public final void sendAckAddToList(String target, String code, String result, ResponseListener listener) {
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=Ack_AddToList&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).append("&UN=").append(target).append("&CD=").append(code).append("&RS=").append(result).toString();
    enqueueRequest(seq, request, listener);
    seq++;
  }
  
  public final void sendDelFromList(String target, ResponseListener listener) {
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=DelFromList&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).append("&UN=").append(target).toString();
    enqueueRequest(seq, request, listener);
    seq++;
  }
  
  public final void sendFinger(String age, String sx, String pv, ResponseListener listener) {
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=Finger&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).append("&AG=").append(age).append("&SX=").append(sx).append("&PV=").append(pv).toString();
    addRequest(seq, request, listener);
    seq++;
  }
  
  public final void sendChangeStat(String status, ResponseListener listener) {
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=Change_Stat&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).append("&ST=").append(status).toString();
    addRequest(seq, request, listener);
    seq++;
  }
  
  /**
   * Stops the keep-alive timer before queueing the logout.
   */
  public final void sendLogout(ResponseListener listener) {
    KQQMIDlet.keepAlive.stopTimer();
    String request = new StringBuffer().append("VER=1.3&CON=1&CMD=Logout&SEQ=").append(seq).append("&UIN=").append(uin).append("&SID=").append(sessionId).toString();
    addRequest(seq, request, listener);
    seq++;
  }
  
  /**
   * Both lists change under the lock on this, which handleResponse and the connect-failure
   * handlers also take.
   */
  private void addRequest(int requestSeq, String request, ResponseListener listener) {
    Request pending = new Request(requestSeq, request, listener);
    synchronized (this) {
      requestList.addElement(pending);
      outgoingPackets.addElement(request);
    }
    if (this.seq == 65535) {
      this.seq = 1;
    }
  }
  
  /**
   * Replies without a numeric SEQ are dropped. LOGIN stores the SID and then goes through normal
   * matching; pushed messages go to the message center unless their SEQ repeats the previous one,
   * and status updates always do. The listener is called outside the lock.
   */
  private void handleResponse(String response) {
    String request = null;
    ResponseListener listener = null;
    String cmd = DataStoreUtil.getParamValue("CMD", response).toUpperCase();
    int responseSeq;
    try {
      responseSeq = Integer.parseInt(DataStoreUtil.getParamValue("SEQ", response));
    } catch (Exception ex) {
      return;
    }
    if (cmd.equals("LOGIN")) {
      sessionId = DataStoreUtil.getParamValue("SID", response);
    } else if (cmd.equals("SERVER_MSG") || cmd.equals("SVRSMS")) {
      if (responseSeq != lastServerSeq) {
        KQQMIDlet.messageCenter.handleResponse("", response);
      }
      lastServerSeq = responseSeq;
      return;
    } else if (cmd.equals("UPDATE_STAT")) {
      KQQMIDlet.messageCenter.handleResponse("", response);
      return;
    }
    synchronized (this) {
      for (int i = 0; i < requestList.size(); i++) {
        Request pending;
        if ((pending = (Request) requestList.elementAt(i)).seq == responseSeq) {
          request = pending.requestData;
          listener = pending.responseListener;
          requestList.removeElementAt(i);
          break;
        }
        // Prunes entries more than 30 numbers older than seq; at seq 100 an entry 69 is dropped,
        // since the difference is 31.
        if (seq - pending.seq > 30) {
          requestList.removeElementAt(i);
        }
      }
    }
    if (listener == null) {
      return;
    }
    listener.handleResponse(request, response);
  }
  
  /**
   * Sets shutdown first so pollTick stops acting, then shuts the communicator down.
   */
  public final void stop() {
    shutdown = true;
    if (communicator != null) {
      communicator.shutdown();
    }
  }
  
  private void resumeReceiver() {
    if (communicator != null) {
      communicator.state = Communicator.STATE_IDLE;
    }
  }
  
  private void stopReceiver() {
    if (communicator != null) {
      communicator.disconnect();
    }
  }
  
  /**
   * Any packet proves the link is alive, so both watchdog counters restart.
   */
  public final boolean handlePacket(String packet) {
    connectAttempts = 0;
    heartbeatTicks = 0;
    handleResponse(packet);
    return true;
  }
  
  /**
   * Counts every attempt, even a successful one. On failure the most recently added unanswered
   * request is withdrawn from both lists and its listener gets onError while the lock is still
   * held.
   */
  public final boolean onConnectResult(boolean connected) {
    connectAttempts++;
    if (connected) {
      return true;
    }
    synchronized (this) {
      ResponseListener listener = null;
      Request pending = null;
      if (requestList.size() > 0) {
        pending = (Request) requestList.lastElement();
      }
      if (pending != null) {
        listener = pending.responseListener;
        requestList.removeElement(pending);
        outgoingPackets.removeElement(pending.requestData);
      }
      if (listener != null) {
        listener.onError("connect faile but not cancel");
      }
    }
    return true;
  }
  
  /**
   * Withdraws the newest unanswered request the same way as a failed connect and reports the
   * cancellation to its listener.
   */
  public final boolean onConnectCancelled() {
    connectAttempts++;
    synchronized (this) {
      ResponseListener listener = null;
      if (requestList.size() > 0) {
        Request pending;
        if ((pending = (Request) requestList.lastElement()) != null) {
          listener = pending.responseListener;
          requestList.removeElement(pending);
          outgoingPackets.removeElement(pending.requestData);
        }
        if (listener != null) {
          listener.onError("connect faile, cancle the connect");
        }
      }
    }
    return true;
  }
}
