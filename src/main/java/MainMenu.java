import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The main list's left soft key menu, the exit form's commands, and the settings kept in RMS
 * record 2 (theme, sound, hints, intro shown), each saved as soon as it changes.
 */
public final class MainMenu implements CommandListener, ResponseListener {
    // menu actions
    private static final int ACT_PROFILE = 0, ACT_HISTORY = 1, ACT_BLOCK = 2, ACT_UNBLOCK = 3,
            ACT_DELETE = 4, ACT_RECENT = 5, ACT_ADD = 6, ACT_SEARCH = 7, ACT_STATUS = 8,
            ACT_SOUND = 9, ACT_HINTS = 10, ACT_HELP = 11;
    // online, away, invisible
    private static final String[] statusCodes = { "10", "30", "40" };

    public int currentTheme = 0;
    public int soundOff = 0;              // 0 = sounds play
    public int defaultItemType = 0;
    // exit form: log out and quit, or back to the list
    public Command confirmExitCommand = new Command(KQQMIDlet.strings.ok, Command.SCREEN, 1);
    public Command cancelExitCommand = new Command(KQQMIDlet.strings.cancel, Command.BACK, 2);
    private int hintsOff = 0;             // 0 = hints shown
    private int introShown = 0;           // 0 = intro not shown yet
    private Command backCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 2);
    private List menuList = null;
    private List statusList = null;
    private int[] actions = new int[12];  // action of each menu entry
    private long menuUin = 0L;            // contact the menu was opened for

    // record 2 is all zero when nothing was saved
    public final void loadState() {
        int[] state = DataStoreUtil.loadIntRecord();
        currentTheme = state[0];
        soundOff = state[1];
        hintsOff = state[2];
        introShown = state[3];
    }

    private void saveState() {
        DataStoreUtil.saveIntRecord(new int[] { currentTheme, soundOff, hintsOff, introShown });
    }

    public final void setTheme(int theme) {
        currentTheme = theme;
        saveState();
    }

    // paint reads currentTheme again
    public final void applyTheme() { KQQMIDlet.listCanvas.repaint(); }

    public final boolean canShowHints() { return hintsOff == 0; }

    // true while the intro overlay has not been shown
    public final boolean introPending() { return introShown == 0; }

    // the intro overlay was closed
    public final void markIntroShown() {
        introShown = 1;
        saveState();
    }

    // builds the menu for uin, or the general entries only when uin is 0
    public final void openMenu(long uin) {
        FriendList friends = KQQMIDlet.friendList;
        Strings strings = KQQMIDlet.strings;
        menuUin = uin;
        menuList = new List(strings.menuTitle, List.IMPLICIT);
        if (uin != 0L) {
            addAction(ACT_PROFILE, strings.menuProfile);
            addAction(ACT_HISTORY, strings.historyTitle);
            boolean blocked = friends.isBlacklisted(uin);
            addAction(blocked ? ACT_UNBLOCK : ACT_BLOCK, blocked ? strings.menuUnblock : strings.menuBlock);
            // delete only a friend; list 0 is the recent list
            if (friends.findIndex(1, uin) >= 0) addAction(ACT_DELETE, strings.menuDelete);
            if (friends.findIndex(0, uin) >= 0) addAction(ACT_RECENT, strings.menuRemoveRecent);
        }
        addAction(ACT_ADD, strings.addFriend);
        addAction(ACT_SEARCH, strings.searchTitle);
        addAction(ACT_STATUS, strings.menuStatus);
        addAction(ACT_SOUND, soundOff == 0 ? strings.soundOffLabel : strings.soundOnLabel);
        addAction(ACT_HINTS, hintsOff == 0 ? strings.hintsOffLabel : strings.hintsOnLabel);
        addAction(ACT_HELP, strings.helpLabel);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        KQQMIDlet.display.setCurrent(menuList);
    }

    private void addAction(int action, String label) {
        actions[menuList.append(label, null)] = action;
    }

    // the search form's back leads here
    public final void showMenu() {
        if (menuList == null) {
            openMenu(0L);
        } else {
            KQQMIDlet.display.setCurrent(menuList);
        }
    }

    public final void commandAction(Command cmd, Displayable screen) {
        if (cmd == confirmExitCommand) {
            // sendLogout stops the timer that flushes the queue, so flush once here
            KQQMIDlet.connectionManager.sendLogout(this);
            KQQMIDlet.connectionManager.pollTick();
            KQQMIDlet.instance.quit();
        } else if (cmd == cancelExitCommand) {
            Alerts.showMainForm();
        } else if (screen == statusList) {
            if (cmd == List.SELECT_COMMAND) {
                KQQMIDlet.connectionManager.sendChangeStat(statusCodes[statusList.getSelectedIndex()], this);
                Alerts.showMainForm();
            } else {
                KQQMIDlet.display.setCurrent(menuList);
            }
        } else if (screen == menuList) {
            if (cmd == List.SELECT_COMMAND) {
                runAction(actions[menuList.getSelectedIndex()]);
            } else {
                Alerts.showMainForm();
            }
        }
    }

    private void runAction(int action) {
        FriendList friends = KQQMIDlet.friendList;
        String uinText = String.valueOf(menuUin);
        boolean full = false;
        switch (action) {
        case ACT_PROFILE:
            // the reply shows the profile, and its back returns to the list
            KQQMIDlet.display.setCurrent(KQQMIDlet.listCanvas);
            KQQMIDlet.userInfoForm.showInfo(uinText, KQQMIDlet.listCanvas);
            return;
        case ACT_HISTORY:
            KQQMIDlet.messageLog.showHistory(menuUin);
            return;
        case ACT_ADD:
            KQQMIDlet.addFriendForm.addFriend(KQQMIDlet.listCanvas, null);
            return;
        case ACT_SEARCH:
            KQQMIDlet.resourceLoader.showSearch();
            return;
        case ACT_HELP:
            KQQMIDlet.instance.showHelp();
            return;
        case ACT_STATUS:
            if (statusList == null) {
                statusList = new List(KQQMIDlet.strings.menuStatus, List.IMPLICIT,
                        KQQMIDlet.strings.statusLabels, null);
                statusList.addCommand(backCommand);
                statusList.setCommandListener(this);
            }
            KQQMIDlet.display.setCurrent(statusList);
            return;
        case ACT_BLOCK:
            // -1 means the blacklist is full
            int[] pos = friends.findPosition(menuUin);
            full = pos != null && friends.addToBlacklist(pos[0], pos[1]) < 0;
            break;
        case ACT_UNBLOCK:
            friends.removeFromBlacklist(menuUin);
            break;
        case ACT_DELETE:
            KQQMIDlet.connectionManager.sendDelFromList(uinText, this);
            friends.removeEntry(uinText);
            friends.removeRecent(menuUin);
            break;
        case ACT_RECENT:
            friends.removeRecent(menuUin);
            break;
        case ACT_SOUND:
            soundOff = soundOff == 0 ? 1 : 0;
            saveState();
            break;
        case ACT_HINTS:
            hintsOff = hintsOff == 0 ? 1 : 0;
            saveState();
            break;
        }
        Alerts.showMainForm();
        if (full) {
            KQQMIDlet.instance.showAlert(KQQMIDlet.strings.notice, KQQMIDlet.strings.blacklistFull,
                    AlertType.INFO, KQQMIDlet.listCanvas);
        }
    }

    public final void handleResponse(String request, String response) {
        if (DataStoreUtil.getParamValue("RES", response).equals("20")) {
            KQQMIDlet.instance.showDisconnected(true);
        }
    }

    public final void onError(String reason) { }
}
