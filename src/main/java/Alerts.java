import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * One 500 ms timer drives polling, progress, message center ticks and the delayed quit.
 */
public final class Alerts extends TimerTask implements ResponseListener {
    private Timer timer = null;
    private int elapsedTicks = 0;
    public boolean firstLoad = true;
    private boolean refreshPending = false;
    private boolean fastPoll = false;
    private int timeoutTicks = 0;

    public static void showMainForm() {
        KQQMIDlet.display.setCurrent(KQQMIDlet.listCanvas);
        KQQMIDlet.listCanvas.reloadItems();
    }

    public static Displayable getMainForm() {
        return KQQMIDlet.listCanvas;
    }

    /**
     * The first call starts a quit countdown that run finishes. A second call before then quits at
     * once.
     */
    public final void checkTimeout() {
        if (this.timeoutTicks == 0) {
            this.timeoutTicks = 1;
            return;
        }
        KQQMIDlet.instance.quit();
    }

    /**
     * Timer.schedule rejects a task that is already scheduled, so this object can run under only
     * one Timer.
     */
    public final void startTimer() {
        if (this.timer == null) {
            (this.timer = new Timer()).schedule(this, 500L, 500L);
        }
    }

    public final void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * A pending refresh keeps its tick count, so repeated requests do not push the next poll back.
     */
    public final void requestRefresh() {
        if (!this.refreshPending) {
            this.elapsedTicks = 0;
            this.refreshPending = true;
        }
    }

    public final void resetRefresh() {
        this.refreshPending = false;
        this.fastPoll = false;
    }

    public final void run() {
        // Called on every tick, even during the quit countdown.
        KQQMIDlet.connectionManager.pollTick();
        // once checkTimeout has started the countdown, quit after 12 more ticks
        if (this.timeoutTicks != 0) {
            ++this.timeoutTicks;
            // At 500 ms per tick this is about six seconds.
            if (this.timeoutTicks > 12) {
                KQQMIDlet.instance.quit();
            }
            return;
        }
        KQQMIDlet.instance.updateProgress();
        ++this.elapsedTicks;
        KQQMIDlet.messageCenter.tick();
        KQQMIDlet.friendList.onTick();
        if (this.refreshPending) {
            // 20 ticks is about 10 s. Once a QUERY_STAT succeeds, fastPoll is set and the wait
            // becomes 299 ticks, about 150 s.
            int n = this.fastPoll ? 299 : 20;
            if (this.elapsedTicks >= n) {
                this.elapsedTicks = 0;
                KQQMIDlet.connectionManager.sendQueryStat(this);
            }
        }
        if (KQQMIDlet.loadingCanvas != null) {
            KQQMIDlet.loadingCanvas.update();
        }
        KQQMIDlet.listCanvas.update();
    }

    public static void handleMessage(final String lastMessage, final String text) {
        KQQMIDlet.friendList.setStatus(lastMessage, text);
        KQQMIDlet.listCanvas.update();
    }

    public final void handleResponse(final String s, final String s2) {
        final String upperCase = DataStoreUtil.getParamValue("CMD", s2).toUpperCase();
        final String paramValue = DataStoreUtil.getParamValue("RES", s2);
        String[] key = null;
        String[] key2 = null;
        String[] key3 = null;
        String[] key4 = null;
        String[] key5 = null;
        // A non-numeric SN throws and is reported as a connection error.
        try {
            if (upperCase.equals("QUERY_STAT") && paramValue.equals("0")) {
                this.fastPoll = true;
                final String paramValue2 = DataStoreUtil.getParamValue("SN", s2);
                final String paramValue3 = DataStoreUtil.getParamValue("UN", s2);
                final String paramValue4 = DataStoreUtil.getParamValue("FC", s2);
                final String paramValue5 = DataStoreUtil.getParamValue("ST", s2);
                final String paramValue6 = DataStoreUtil.getParamValue("NK", s2);
                final int int1;
                if ((int1 = Integer.parseInt(paramValue2)) > 0) {
                    int splitCsv;
                    // UN, FC, NK and ST must each split into exactly SN items. On any mismatch the
                    // whole response is dropped without touching the friend data.
                    if (int1 != (splitCsv = DataStoreUtil.splitCsv(key = new String[int1], paramValue3))) {
                        new StringBuffer().append("getFriend return  wrong number UN:").append(paramValue2).append(splitCsv);
                        return;
                    }
                    if (int1 != (splitCsv = DataStoreUtil.splitCsv(key2 = new String[int1], paramValue4))) {
                        new StringBuffer().append("getFriend return  wrong number FC:").append(paramValue2).append(splitCsv);
                        return;
                    }
                    if (int1 != (splitCsv = DataStoreUtil.splitCsv(key4 = new String[int1], paramValue6))) {
                        new StringBuffer().append("getFriend return  wrong number NK:").append(paramValue2).append(splitCsv);
                        return;
                    }
                    if (int1 != (splitCsv = DataStoreUtil.splitCsv(key3 = new String[int1], paramValue5))) {
                        new StringBuffer().append("getFriend return  wrong number ST:").append(paramValue2).append(splitCsv);
                        return;
                    }
                    // Arguments go in UN, NK, FC, ST order.
                    if (KQQMIDlet.friendList.syncFriends(key, key4, key2, key3) < 0) {
                        return;
                    }
                }
                // An SN of 0 skips the sync but still reaches this point. firstLoad is cleared
                // here, so LIST loads the recent and blacklist entries only before the first
                // successful status query.
                if (this.firstLoad) {
                    this.firstLoad = false;
                    FriendList.persistAll();
                }
                KQQMIDlet.messageCenter.enablePolling();
                KQQMIDlet.friendList.enablePolling();
                return;
            }
            if (upperCase.equals("LIST") && paramValue.equals("0")) {
                // Only a LIST that arrives while logging in is used. The flag is cleared before
                // parsing, so a later LIST is ignored even if this one fails.
                if (!KQQMIDlet.instance.loggingIn) {
                    return;
                }
                KQQMIDlet.instance.loggingIn = false;
                final String paramValue7;
                final int int1;
                if ((int1 = Integer.parseInt(paramValue7 = DataStoreUtil.getParamValue("SN", s2))) > 0) {
                    final String paramValue8 = DataStoreUtil.getParamValue("UN", s2);
                    final int splitCsv;
                    if (int1 != (splitCsv = DataStoreUtil.splitCsv(key5 = new String[int1], paramValue8))) {
                        new StringBuffer().append("getList return  wrong number:").append(paramValue7).append(splitCsv);
                        KQQMIDlet.instance.onError(null);
                        return;
                    }
                    if (KQQMIDlet.friendList.addFriends(key5) < 0) {
                        KQQMIDlet.instance.onError(null);
                        return;
                    }
                }
                if (this.firstLoad) {
                    KQQMIDlet.friendList.loadRecent();
                    KQQMIDlet.friendList.loadBlacklist();
                    KQQMIDlet.listCanvas.update();
                }
                KQQMIDlet.listCanvas.start();
                showMainForm();
                if (KQQMIDlet.friendList.friendCount == 0) {
                    KQQMIDlet.instance.showAlert(KQQMIDlet.strings.emptyListTitle, KQQMIDlet.strings.emptyListText, AlertType.INFO, KQQMIDlet.listCanvas);
                }
                KQQMIDlet.connectionManager.sendQueryStat(this);
                KQQMIDlet.messageCenter.enablePolling();
                this.requestRefresh();
                return;
            }
            // RES 20 shows the connecting screen instead of reporting an error.
            if (paramValue.equals("20")) {
                KQQMIDlet.instance.showConnecting(true);
                return;
            }
            new StringBuffer().append("getfriendlisterror-error response：").append(s2);
            KQQMIDlet.instance.onError(null);
        }
        catch (Exception ex) {
            KQQMIDlet.instance.onError(null);
        }
    }

    public final void onError(final String s) {
        new StringBuffer().append("mainform-handleHttpError:").append(s);
        KQQMIDlet.instance.onError(null);
    }
}
