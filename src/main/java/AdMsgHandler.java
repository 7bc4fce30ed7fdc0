/*
 * Queues server-supplied ad items that name at least one supported response type, and acts on them
 * one at a time from a periodic timer. A ready item either opens a form for the user (MANUAL) or
 * at once opens a WAP link, sends a QQ message, an HTTP request or an SMS. The state field gates
 * dispatch, and waitCounter counts timer ticks until a reply, error or SMS result returns the
 * handler to idle, or until a 120-tick timeout cancels the pending work. Items keyed by a uin can
 * also be fetched with GetInfo, cached, and dispatched later through tryDispatch or
 * completePending.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AdMsgHandler implements CommandListener, ResponseListener {
  public static long serviceUinLimit = 10000;
  
  /**
   * Items waiting to be processed, in arrival order; processNext always takes element 0.
   */
  private Vector adQueue;
  /**
   * Kept equal to adQueue's size by changing both under the same lock; onTimer reads it to know
   * whether element 0 exists.
   */
  private int pendingCount;
  /**
   * 0 idle (the timer may dispatch), 1 MANUAL form on screen, 2 automatic response in flight, 3 an
   * item with a uin held in pendingItem until completePending.
   */
  private int state = 0;
  /**
   * Which send is outstanding: 1 QQ message, 2 HTTP, 3 SMS, 0 none; it decides what the timeout
   * cancels.
   */
  private int pendingKind;
  /**
   * An item is accepted only if one of its response types equals an entry here; the empty first
   * entry lets an empty type match too.
   */
  private final String[] SUPPORTED_TYPES = {"", "QQMSG", "AUTOQQMSG", "HTTP",
      "WAP", "AUTOSMS", "USERSMS"};
  
  private HttpClient httpClient;
  private SmsSender smsSender;
  private Form adForm;
  private TextBox inputBox;
  private List listBox;
  
  private Command backCmd;
  private Command showListCmd;
  private Command itemCmd;
  private Command sendCmd;
  
  /**
   * Item and response index that the form, list and input box act on; sendCmd reads them again
   * after the user types text.
   */
  private AdMsgItem currentItem;
  private int currentIndex;
  /**
   * Zero means not waiting; each send sets it to 1 and every tick in a non-idle state adds one.
   */
  private int waitCounter;
  private AdMsgItem pendingItem;
  /**
   * Items keyed by a Long uin, filled from GetInfo replies and by completePending.
   */
  private Hashtable cachedItems = new Hashtable(2);
  
  /**
   * itemCmd is not made here because its label comes from the item shown, so showItemForm builds
   * it per form.
   */
  public AdMsgHandler() {
    adQueue = new Vector(2);
    backCmd = new Command(KQQMIDlet.strings.back, Command.BACK, 2);
    showListCmd = new Command(KQQMIDlet.strings.select, Command.OK, 1);
    sendCmd = new Command(KQQMIDlet.strings.send, Command.OK, 1);
  }
  
  /**
   * While idle, processes one queued item per tick. Otherwise it counts ticks only if a send set
   * waitCounter; a send at 1 times out after 119 further ticks, cancelling HTTP or SMS (a QQ
   * message has nothing to cancel) and going idle. A non-idle state with waitCounter at zero, such
   * as an open form, is left untouched.
   */
  public final void onTimer() {
    if (state == 0) {
      if (pendingCount > 0) {
        processNext();
      }
    } else if (waitCounter > 0) {
      waitCounter++;
      // give up waiting for a reply after 120 ticks
      if (waitCounter >= 120) {
        waitCounter = 0;
        if (pendingKind == 2) {
          if (httpClient != null) {
            httpClient.cancel();
            httpClient = null;
          }
        } else if (pendingKind == 3 && smsSender != null) {
          smsSender.clear();
          smsSender = null;
        }
        pendingKind = 0;
        state = 0;
      }
    }
  }
  
  /**
   * Trims and parses the text; the item is queued only if it parsed as available and one of its
   * first respContentTypeCount types is supported, otherwise it is dropped without notice.
   */
  public final void addMessage(long uin, String message) {
    AdMsgItem item;
    (item = new AdMsgItem(this, message.trim())).uin = uin;
    boolean found = false;
    if (item.available) {
      for (int i = 0; i < item.respContentTypeCount; i++) {
        for (int j = 0; j < SUPPORTED_TYPES.length; j++) {
          if (item.respContentTypes[i].equals(SUPPORTED_TYPES[j])) {
            found = true;
            break;
          }
        }
        if (found) {
          // Queue and counter change together under the lock removeItem also takes, so the timer
          // never sees them disagree.
          synchronized (this) {
            adQueue.addElement(item);
            pendingCount++;
          }
          return;
        }
      }
    }
  }
  
  private synchronized void removeItem(AdMsgItem item) {
    adQueue.removeElement(item);
    pendingCount--;
  }
  
  /**
   * Requires a non-empty queue. An item with a positive uin is removed, held in pendingItem with
   * state 3, and its uin is passed to the message center and recent list; its action waits for
   * completePending. A MANUAL item stays queued while the list canvas is hidden and is retried
   * next tick. Other items act on their first response type only; WAP leaves state at 0, and an
   * unmatched type is removed without action.
   */
  private void processNext() {
    AdMsgItem item;
    if ((item = (AdMsgItem) adQueue.elementAt(0)).uin > 0L) {
      state = 3;
      pendingItem = item;
      removeItem(item);
      KQQMIDlet.messageCenter.addMessage(String.valueOf(item.uin), "");
      KQQMIDlet.friendList.addRecent(item.uin);
      return;
    }
    if (item.respCondition.equals("MANUAL")) {
      if (!KQQMIDlet.listCanvas.isShown()) {
        return;
      }
      state = 1;
      showItemForm(item);
    } else if (item.respContentTypes[0].equals("WAP")) {
      openWapUrl(item.respDests[0]);
    } else if (item.respContentTypes[0].equals("QQMSG")) {
      state = 2;
      sendQqMessage(item.respDests[0], item.respContents[0]);
    } else if (item.respContentTypes[0].equals("AUTOQQMSG")) {
      state = 2;
      sendQqMessage(item.respDests[0], item.respContents[0]);
    } else if (item.respContentTypes[0].equals("HTTP")) {
      state = 2;
      sendHttpRequest(item.respDests[0]);
    } else if (item.respContentTypes[0].equals("AUTOSMS")
        || item.respContentTypes[0].equals("USERSMS")) {
      state = 2;
      sendSmsRequest(item.respDests[0], item.respContents[0]);
    }
    removeItem(item);
  }
  
  /**
   * The text is URL-encoded because the session appends it directly into the request string; the
   * reply comes back through handleResponse or onError.
   */
  private void sendQqMessage(String to, String text) {
    KQQMIDlet.connectionManager.sendMessage(to, DataStoreUtil.urlEncode(text),
        this);
    pendingKind = 1;
    waitCounter = 1;
  }
  
  private static void openWapUrl(String url) {
    KQQMIDlet.instance.openUrl(url);
  }
  
  /**
   * Reuses an existing client; this handler is the listener for its reply or error.
   */
  private void sendHttpRequest(String url) {
    if (httpClient == null) {
      httpClient = new HttpClient(KQQMIDlet.instance);
    }
    httpClient.send(url, null, this, false);
    pendingKind = 2;
    waitCounter = 1;
  }
  
  /**
   * When send returns false the sender is discarded and the handler goes idle at once instead of
   * waiting out the timeout.
   */
  private void sendSmsRequest(String destination, String content) {
    if (smsSender == null) {
      smsSender = new SmsSender(this);
    }
    if (smsSender.send(destination, content, 0)) {
      pendingKind = 3;
      waitCounter = 1;
    } else {
      smsSender.clear();
      smsSender = null;
      pendingKind = 0;
      state = 0;
    }
  }
  
  /**
   * The body shows subject then description. With exactly one response, a single OK command
   * labelled with its description is added unless its type is empty, which leaves only Back. With
   * several, a List of their descriptions is built and the Select command opens it; with none,
   * only Back remains.
   */
  private void showItemForm(AdMsgItem item) {
    currentItem = item;
    adForm = new Form(new StringBuffer().append("QQ").append(
        KQQMIDlet.strings.adTitle).toString());
    adForm.addCommand(backCmd);
    adForm.setCommandListener(this);
    adForm.append(new StringBuffer().append(item.subject).append("\n").append(
        item.description).toString());
    
    if (item.respDescCount == 1) {
      if (!item.respContentTypes[0].equals("")) {
        itemCmd = new Command(item.respDescs[0], Command.OK, 1);
        adForm.addCommand(itemCmd);
      }
    } else if (item.respDescCount > 0) {
      String[] options = new String[item.respDescCount];
      System.arraycopy(item.respDescs, 0, options, 0, item.respDescCount);
      listBox = new List(KQQMIDlet.strings.select, List.IMPLICIT, options, null);
      listBox.addCommand(backCmd);
      listBox.setCommandListener(this);
      adForm.addCommand(showListCmd);
    }
    KQQMIDlet.display.setCurrent(adForm);
  }
  
  /**
   * Empty text box of at most 70 characters, with Back and Send handled by commandAction.
   */
  private void showInputBox(String title) {
    inputBox = new TextBox(title, "", 70, TextField.ANY);
    inputBox.addCommand(backCmd);
    inputBox.addCommand(sendCmd);
    inputBox.setCommandListener(this);
    KQQMIDlet.display.setCurrent(inputBox);
  }
  
  /**
   * Back from the list or input box returns to the form; Back from the form goes to the main
   * screen and goes idle only if no send is outstanding, so a running wait still times out. A
   * choice uses index 0 for the form's single command or the list's selected index; QQMSG and
   * USERSMS first ask for text, automatic types send stored content, and unknown types do nothing.
   * Send reuses currentIndex with the typed text.
   */
  public final void commandAction(Command cmd, Displayable displayable) {
    if (cmd == backCmd) {
      if (displayable != adForm) {
        KQQMIDlet.display.setCurrent(adForm);
      } else {
        Alerts.showMainForm();
        if (pendingKind == 0) {
          state = 0;
        }
      }
    } else if (cmd == showListCmd) {
      KQQMIDlet.display.setCurrent(listBox);
    } else if (cmd == itemCmd || cmd == List.SELECT_COMMAND) {
      currentIndex = 0;
      if (displayable == listBox) {
        currentIndex = listBox.getSelectedIndex();
      }
      String respType;
      if ((respType = currentItem.respContentTypes[currentIndex])
          .equals("WAP")) {
        openWapUrl(currentItem.respDests[currentIndex]);
        return;
      } else if (respType.equals("QQMSG")) {
        showInputBox(currentItem.subject);
        return;
      }else if (respType.equals("AUTOQQMSG")) {
        sendQqMessage(currentItem.respDests[currentIndex], currentItem.respContents[currentIndex]);
      } else if (respType.equals("HTTP")) {
        sendHttpRequest(currentItem.respDests[currentIndex]);
      } else if (respType.equals("AUTOSMS")) {
        sendSmsRequest(currentItem.respDests[currentIndex], currentItem.respContents[currentIndex]);
      }else if(respType.equals("USERSMS")){
        showInputBox(currentItem.subject);
        return;
      } else {
        return;
      }
      Alerts.showMainForm();
    } else if (cmd == sendCmd) {
      String sendType;
      if ((sendType = currentItem.respContentTypes[currentIndex]).equals("QQMSG")) {
        sendQqMessage(currentItem.respDests[currentIndex], inputBox.getString());
      } else if(sendType.equals("USERSMS")){
        sendSmsRequest(currentItem.respDests[currentIndex], inputBox.getString());
      } else {
        return;
      }
      Alerts.showMainForm();
    }
  }
  
  /**
   * GETINFO replies are cached only when RES is 0, dropped if UN or PR fail to parse, and never
   * touch the wait state. Any other reply ends a wait: states 1 and 2 return to idle while state 3
   * stays, and waitCounter is cleared so the timeout stops counting.
   */
  public final void handleResponse(String request, String response) {
    String cmd = DataStoreUtil.getParamValue("CMD", response)
        .toUpperCase();
    String resultCode = DataStoreUtil.getParamValue("RES", response);
    if (cmd.equals("GETINFO")) {
      if (resultCode.equals("0")) {
        try {
          long uin = Long.parseLong(DataStoreUtil.getParamValue("UN", response));
          cacheParsedItem(uin, DataStoreUtil.urlDecode(DataStoreUtil
              .getParamValue("PR", response)));
        } catch (Exception e) {
          return;
        }
      }
      return;
    }
    // With no send recorded as outstanding, a leftover HTTP client is cancelled and dropped.
    if (pendingKind == 0 && httpClient != null) {
      httpClient.cancel();
      httpClient = null;
    }
    if (state == 2 || state == 1) {
      pendingKind = 0;
      state = 0;
    }
    waitCounter = 0;
  }
  
  /**
   * Cannot tell a failed GetInfo from a failed send, so any error resets the wait just as a
   * non-GetInfo reply does.
   */
  public final void onError(String reason) {
    if (pendingKind == 0 && httpClient != null) {
      httpClient.cancel();
      httpClient = null;
    }
    if (state == 2 || state == 1) {
      pendingKind = 0;
      state = 0;
    }
    waitCounter = 0;
  }
  
  /**
   * The result value is not examined; any result ends the wait, and a leftover sender is disposed
   * when no send is recorded.
   */
  public final void onSmsResult(int result) {
    if (pendingKind == 0 && smsSender != null) {
      smsSender.clear();
      smsSender = null;
    }
    if (state == 2 || state == 1) {
      pendingKind = 0;
      state = 0;
    }
    waitCounter = 0;
  }
  
  /**
   * Replaces any item already stored for this uin.
   */
  private void cacheItem(long uin, AdMsgItem item) {
    cachedItems.put(new Long(uin), item);
  }
  
  /**
   * Asks the server only when nothing is cached for the uin; the reply arrives in handleResponse
   * as GETINFO.
   */
  public final void requestItemInfo(long uin) {
    if (!cachedItems.containsKey(new Long(uin))) {
      KQQMIDlet.connectionManager.sendGetInfo(String.valueOf(uin), this);
    }
  }
  
  /**
   * The first usable item per uin wins; unavailable items or ones with no supported type are not
   * cached, so a later requestItemInfo asks again.
   */
  private void cacheParsedItem(long uin, String content) {
    if (cachedItems.containsKey(new Long(uin))) {
      return;
    }
    AdMsgItem item;
    (item = new AdMsgItem(this, content)).uin = uin;
    boolean found = false;
    if (item.available) {
      for (int i = 0; i < item.respContentTypeCount; i++) {
        for (int j = 0; j < SUPPORTED_TYPES.length; j++) {
          if (item.respContentTypes[i].equals(SUPPORTED_TYPES[j])) {
            found = true;
            break;
          }
        }
        if (found) {
          cachedItems.put(new Long(uin), item);
        }
      }
    }
  }
  
  /**
   * Dispatches only when idle with an empty queue; the item stays cached, so each such call may
   * act on it again.
   */
  public final void tryDispatch(long uin) {
    AdMsgItem item;
    if (state == 0 && pendingCount == 0
        && (item = (AdMsgItem) cachedItems.get(new Long(uin))) != null) {
      dispatchItem(item);
    }
  }
  
  /**
   * Acts on the held item, then caches it so a later tryDispatch for the same uin needs no
   * GetInfo.
   */
  public final void completePending() {
    if (pendingItem != null) {
      dispatchItem(pendingItem);
      cacheItem(pendingItem.uin, pendingItem);
      pendingItem = null;
    }
  }
  
  /**
   * Like processNext's action step but without the queue, without the screen check for MANUAL and
   * ignoring uin; WAP sets state 0 explicitly.
   */
  private void dispatchItem(AdMsgItem item) {
    if (item.respCondition.equals("MANUAL")) {
      state = 1;
      showItemForm(item);
    } else if (item.respContentTypes[0].equals("WAP")) {
      state = 0;
      openWapUrl(item.respDests[0]);
    } else if (item.respContentTypes[0].equals("QQMSG")) {
      state = 2;
      sendQqMessage(item.respDests[0], item.respContents[0]);
    } else if (item.respContentTypes[0].equals("AUTOQQMSG")) {
      state = 2;
      sendQqMessage(item.respDests[0], item.respContents[0]);
    } else if (item.respContentTypes[0].equals("HTTP")) {
      state = 2;
      sendHttpRequest(item.respDests[0]);
    } else if (item.respContentTypes[0].equals("AUTOSMS")
        || item.respContentTypes[0].equals("USERSMS")) {
      state = 2;
      sendSmsRequest(item.respDests[0], item.respContents[0]);
    }
  }
}
