/*
 * Runs one periodic task that keeps the connection polled, the progress and list screens redrawn
 * and the message center and friend list ticking, and handles QUERY_STAT and LIST answers from the
 * server. A login LIST answer fills the friend list, shows the main screen, sends the first
 * QUERY_STAT and arms the refresh countdown kept in elapsedTicks. Each later successful QUERY_STAT
 * updates friend statuses and turns on polling. Once quitTicks is nonzero, each tick only polls
 * the connection and counts toward quitting.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * One 500 ms timer drives polling, progress, message center ticks and the delayed quit.
 */
public final class Alerts extends TimerTask implements ResponseListener {
    private Timer timer = null;
    /**
     * Ticks since the refresh was armed or the last QUERY_STAT was sent; run compares it with the
     * poll interval.
     */
    private int elapsedTicks = 0;
    /**
     * Cleared only by a QUERY_STAT answer that gets past list checking, which also calls
     * FriendList.loadFriends that one time; the LIST branch only reads it.
     */
    public boolean firstLoad = true;
    private boolean refreshPending = false;
    /**
     * Set as soon as a QUERY_STAT answer has RES 0, before its lists are checked, so even an
     * answer that fails to split switches run to the long wait.
     */
    private boolean statusReceived = false;
    /**
     * 0 means no quit is pending; checkTimeout sets it to 1 and run counts it up, so 12 ticks pass
     * before quitting, about 6 s.
     */
    private int quitTicks = 0;

    public static void showMainForm() {
        KQQMIDlet.display.setCurrent(KQQMIDlet.listCanvas);
        KQQMIDlet.listCanvas.reloadItems();
    }

    public static Displayable getMainForm() {
        return KQQMIDlet.listCanvas;
    }

    /**
     * The first call only starts the countdown; a second call before it runs out quits at once.
     */
    public final void checkTimeout() {
        if (this.quitTicks == 0) {
            this.quitTicks = 1;
            return;
        }
        KQQMIDlet.instance.quit();
    }

    /**
     * A second call while the timer exists does nothing, so the task is never scheduled twice on
     * one timer.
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
     * The counter is reset only when refresh is not already armed, so repeated calls don't push
     * back the next send.
     */
    public final void requestRefresh() {
        if (!this.refreshPending) {
            this.elapsedTicks = 0;
            this.refreshPending = true;
        }
    }

    /**
     * Disarms polling and makes the next requestRefresh start with the short interval again.
     */
    public final void resetRefresh() {
        this.refreshPending = false;
        this.statusReceived = false;
    }

    public final void run() {
        KQQMIDlet.connectionManager.pollTick();
        // once checkTimeout has started the countdown, quit after 12 more ticks
        if (this.quitTicks != 0) {
            ++this.quitTicks;
            if (this.quitTicks > 12) {
                KQQMIDlet.instance.quit();
            }
            return;
        }
        KQQMIDlet.instance.updateProgress();
        ++this.elapsedTicks;
        KQQMIDlet.messageCenter.tick();
        KQQMIDlet.friendList.onTick();
        if (this.refreshPending) {
            // 20 ticks is about 10 s. Once a QUERY_STAT succeeds, statusReceived is set and the
            // wait becomes 299 ticks, about 150 s.
            int pollInterval = this.statusReceived ? 299 : 20;
            if (this.elapsedTicks >= pollInterval) {
                // Resetting before sending makes the next send wait a full interval from this one.
                this.elapsedTicks = 0;
                KQQMIDlet.connectionManager.sendQueryStat(this);
            }
        }
        if (KQQMIDlet.loadingCanvas != null) {
            KQQMIDlet.loadingCanvas.update();
        }
        KQQMIDlet.listCanvas.update();
    }

    public static void setFriendStatus(final String uinText, final String statusText) {
        KQQMIDlet.friendList.setStatus(uinText, statusText);
        KQQMIDlet.listCanvas.update();
    }

    public final void handleResponse(final String request, final String response) {
        final String cmd = DataStoreUtil.getParamValue("CMD", response).toUpperCase();
        final String res = DataStoreUtil.getParamValue("RES", response);
        String[] uins = null;
        String[] faces = null;
        String[] statuses = null;
        String[] nicks = null;
        String[] listedUins = null;
        // A non-numeric SN throws NumberFormatException here, which the catch below reports
        // through onError.
        try {
            if (cmd.equals("QUERY_STAT") && res.equals("0")) {
                this.statusReceived = true;
                final String countText = DataStoreUtil.getParamValue("SN", response);
                final String uinCsv = DataStoreUtil.getParamValue("UN", response);
                final String faceCsv = DataStoreUtil.getParamValue("FC", response);
                final String statusCsv = DataStoreUtil.getParamValue("ST", response);
                final String nickCsv = DataStoreUtil.getParamValue("NK", response);
                final int count;
                // A count of zero or less skips the lists and goes straight to enabling polling.
                // Each list must split into exactly count items; a mismatch, or syncFriends
                // returning a negative value, returns without error and without enabling polling.
                if ((count = Integer.parseInt(countText)) > 0) {
                    if (count != DataStoreUtil.splitCsv(uins = new String[count], uinCsv)) {
                        return;
                    }
                    if (count != DataStoreUtil.splitCsv(faces = new String[count], faceCsv)) {
                        return;
                    }
                    if (count != DataStoreUtil.splitCsv(nicks = new String[count], nickCsv)) {
                        return;
                    }
                    if (count != DataStoreUtil.splitCsv(statuses = new String[count], statusCsv)) {
                        return;
                    }
                    if (KQQMIDlet.friendList.syncFriends(uins, nicks, faces, statuses) < 0) {
                        return;
                    }
                }
                if (this.firstLoad) {
                    this.firstLoad = false;
                    FriendList.loadFriends();
                }
                KQQMIDlet.messageCenter.enablePolling();
                KQQMIDlet.friendList.enablePolling();
                return;
            }
            if (cmd.equals("LIST") && res.equals("0")) {
                // Only a LIST that arrives while logging in is used; clearing the flag turns later
                // LIST answers into no-ops.
                if (!KQQMIDlet.instance.loggingIn) {
                    return;
                }
                KQQMIDlet.instance.loggingIn = false;
                final int count;
                if ((count = Integer.parseInt(DataStoreUtil.getParamValue("SN", response))) > 0) {
                    final String uinCsv = DataStoreUtil.getParamValue("UN", response);
                    if (count != DataStoreUtil.splitCsv(listedUins = new String[count], uinCsv)) {
                        KQQMIDlet.instance.onError(null);
                        return;
                    }
                    if (KQQMIDlet.friendList.addFriends(listedUins) < 0) {
                        KQQMIDlet.instance.onError(null);
                        return;
                    }
                }
                // firstLoad is not cleared here, so recent and blacklist entries load on every
                // login LIST until a QUERY_STAT succeeds.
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
                // Statuses are requested at once, and requestRefresh then arms the 20-tick repeat;
                // friend-list polling is enabled only when the QUERY_STAT answer arrives.
                KQQMIDlet.connectionManager.sendQueryStat(this);
                KQQMIDlet.messageCenter.enablePolling();
                this.requestRefresh();
                return;
            }
            // RES 20 shows the disconnected screen instead of reporting an error.
            if (res.equals("20")) {
                KQQMIDlet.instance.showDisconnected(true);
                return;
            }
            KQQMIDlet.instance.onError(null);
        }
        catch (Exception ex) {
            KQQMIDlet.instance.onError(null);
        }
    }

    /**
     * The reason is dropped; each failure reaches the MIDlet as onError(null).
     */
    public final void onError(final String reason) {
        KQQMIDlet.instance.onError(null);
    }
}
