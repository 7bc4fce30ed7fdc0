/*
 * Drives adding one contact by number, either typed by the user or passed in by the caller.
 * addFriend and commandAction check the number against the blacklist, the friend list and the
 * user's own uin, then ask connectionManager to send the request and show a "sending" form.
 * handleResponse reads the reply: it adds the contact to the list, opens a verification text box,
 * or shows an alert. pendingId is the shared state: back or cancel sets it to null, and both
 * handleResponse and onError then ignore replies that arrive later.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AddFriendForm implements CommandListener, ResponseListener {
    public Command okCommand = null;
    public Command backCommand = null;
    public Command cancelCommand = null;
    /**
     * Numeric box for typing a number, at most 10 characters; addFriend clears it before each use.
     */
    private TextBox inputBox = null;
    private String pendingId = null;           // 待添加的 QQ 号
    /**
     * Screen to return to after an alert, cancel or send; addFriend sets it on every call.
     */
    private Displayable returnScreen = null;
    private TextBox verifyBox;
    private Command verifyCommand;
    private Command sendVerifyCommand;

    public AddFriendForm() {
        okCommand = new Command(KQQMIDlet.strings.ok, Command.OK, 1);
        backCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 2);
        cancelCommand = new Command(KQQMIDlet.strings.cancel, Command.BACK, 2);
        // The "0" start text is replaced by an empty string in addFriend before the box is shown.
        inputBox = new TextBox(KQQMIDlet.strings.enterNumber, "0", 10, TextField.NUMERIC);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(backCommand);
        inputBox.setCommandListener(this);
    }

    // 添加好友：id 为 null 时显示输入框，否则直接提交
    public final void addFriend(Displayable returnScreen, String id) {
        this.returnScreen = returnScreen;
        // When an id is given, no input box appears and the number check done in commandAction is
        // skipped, so only parsing and list membership are tested here.
        if (id == null) {
            // 手动输入：显示输入框
            inputBox.setString("");
            KQQMIDlet.display.setCurrent(inputBox);
        } else {
            // 自动添加：直接提交
            this.pendingId = id;
            long qqId = 0L;
            try {
                // A non-numeric id ends the call with no alert and no request, but pendingId and
                // returnScreen are already set.
                qqId = Long.parseLong(id);
            } catch (Exception e) {
                return;
            }
            // A blacklisted number is taken off the blacklist and the request is still sent; it
            // does not return like the already-friend branch.
            if (KQQMIDlet.friendList.isBlacklisted(qqId)) {
                // 已在黑名单：移除并刷新
                KQQMIDlet.friendList.removeFromBlacklist(qqId);
                KQQMIDlet.listCanvas.reloadItems();
            } else if (KQQMIDlet.friendList.findIndex(1, qqId) >= 0) {
                // 已在好友列表
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.notice, new StringBuffer().append(pendingId).append(KQQMIDlet.strings.alreadyFriend).toString(), AlertType.INFO, returnScreen);
                return;
            }
            // The reply comes back through handleResponse or onError on this object; the cancel
            // command on the sending form clears pendingId so that reply is then ignored.
            KQQMIDlet.connectionManager.sendAddToList(this.pendingId, this);
            KQQMIDlet.instance.showForm(KQQMIDlet.strings.addFriend, KQQMIDlet.strings.sending, this, this.cancelCommand, null);
        }
    }

    public final void commandAction(Command cmd, Displayable screen) {
        long qqId = 0L;
        if (cmd == okCommand) {
            // The typed text is kept as pendingId even when it fails the checks, and a parse
            // failure leaves qqId at 0 so the next check rejects it.
            pendingId = inputBox.getString();
            try {
                qqId = Long.parseLong(pendingId);
            } catch (Exception e) {
                qqId = 0L;
            }
            // Rejects anything shorter than five digits or below 10001, for example "9999" (too
            // short) or "00123" (five digits but value 123).
            if (pendingId.length() < 5 || qqId < 10001L) {
                // QQ 号格式错误
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.notice, KQQMIDlet.strings.invalidNumber, AlertType.ERROR, inputBox);
                return;
            }
            // Input equal to connectionManager.uin gets the cannotAddSelf alert.
            if (pendingId.equals(KQQMIDlet.connectionManager.uin)) {
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.notice, KQQMIDlet.strings.cannotAddSelf, AlertType.ERROR, inputBox);
                return;
            }
            if (KQQMIDlet.friendList.isBlacklisted(qqId)) {
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.notice, KQQMIDlet.strings.blacklisted, AlertType.INFO, inputBox);
                return;
            }
            if (KQQMIDlet.friendList.findIndex(1, qqId) >= 0) {
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.notice, new StringBuffer().append(pendingId).append(KQQMIDlet.strings.alreadyFriend).toString(), AlertType.INFO, inputBox);
                return;
            }
            // 发送添加请求
            KQQMIDlet.connectionManager.sendAddToList(pendingId, this);
            KQQMIDlet.instance.showForm(KQQMIDlet.strings.addFriend, KQQMIDlet.strings.sending, this, cancelCommand, null);
        } else if (cmd == backCommand || cmd == cancelCommand) {
            // Clearing pendingId makes handleResponse and onError drop any reply still on its way.
            pendingId = null;
            KQQMIDlet.display.setCurrent(returnScreen);
        } else if (cmd == verifyCommand) {
            // 输入验证信息
            verifyBox = new TextBox(KQQMIDlet.strings.verifyMessage, "", 19, TextField.ANY);
            sendVerifyCommand = new Command(KQQMIDlet.strings.ok, Command.OK, 1);
            verifyBox.addCommand(sendVerifyCommand);
            verifyBox.addCommand(cancelCommand);
            verifyBox.setCommandListener(this);
            KQQMIDlet.display.setCurrent(verifyBox);
        } else if (cmd == sendVerifyCommand) {
            String verifyText = verifyBox.getString();
            // 发送验证请求
            KQQMIDlet.connectionManager.sendAckAddToList(pendingId, "2", DataStoreUtil.urlEncode(verifyText), this);
            KQQMIDlet.display.setCurrent(returnScreen);
        }
    }

    // 处理添加好友响应
    public final void handleResponse(String request, String data) {
        try {
            // Null after back or cancel, so a reply to a cancelled request changes nothing.
            if (pendingId == null) return;
            String cmd = DataStoreUtil.getParamValue("CMD", data).toUpperCase();
            String res = DataStoreUtil.getParamValue("RES", data);
            // An empty CMD value or RES "3" counts as a server error, checked before any
            // command-specific branch.
            if (cmd.length() == 0 || res.equals("3")) {
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.notice, KQQMIDlet.strings.serverError, AlertType.ERROR, returnScreen);
                return;
            }
            // RES "20" takes the disconnected path for any command.
            if (res.equals("20")) {
                KQQMIDlet.instance.showDisconnected(true);
                return;
            }
            if (cmd.equals("ADDTOLIST") && res.equals("0")) {
                String code = DataStoreUtil.getParamValue("CD", data);
                if (code.equals("0")) {
                    // 添加成功
                    KQQMIDlet.instance.showForm(KQQMIDlet.strings.addFriend, KQQMIDlet.strings.addSucceeded, this, backCommand, null);
                    // Removing first and then inserting moves an existing entry into list 1, the
                    // one findIndex(1, ...) searches; a number not yet known is added fresh.
                    QqNumber friend = KQQMIDlet.friendList.removeEntry(pendingId);
                    if (friend == null) {
                        KQQMIDlet.friendList.addEntry(pendingId, 1);
                    } else {
                        KQQMIDlet.friendList.insertEntry(friend, 1);
                    }
                    // The new friend is marked with status "10" and the info form is asked for its
                    // details.
                    Alerts.setFriendStatus(pendingId, "10");
                    KQQMIDlet.userInfoForm.showInfo(pendingId, null);
                } else if (code.equals("1")) {
                    // 需要验证
                    verifyCommand = new Command(KQQMIDlet.strings.verify, Command.SCREEN, 1);
                    KQQMIDlet.instance.showForm(KQQMIDlet.strings.addFriend, new StringBuffer().append(pendingId).append(KQQMIDlet.strings.needsVerify).toString(), this, verifyCommand, cancelCommand);
                } else if (code.equals("2")) {
                    // 不允许添加
                    KQQMIDlet.instance.showAlert(KQQMIDlet.strings.notice, new StringBuffer().append(pendingId).append(KQQMIDlet.strings.refusesAdd).toString(), AlertType.INFO, returnScreen);
                }
            } else if (cmd.equals("ADDTOLIST")) {
                // 添加失败
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.notice, KQQMIDlet.strings.addFailed, AlertType.ERROR, returnScreen);
            } else if (cmd.equals("ACK_ADDTOLIST") && res.equals("0")) {
                // 确认添加成功，显示提示
                KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.addConfirmed);
            }
        } catch (Exception ex) {
            // 解析错误
        }
    }

    /**
     * Same failure alert as a non-zero ADDTOLIST result, unless the request was cancelled.
     */
    public final void onError(String errorCode) {
        if (pendingId == null) return;
        KQQMIDlet.instance.showAlert(KQQMIDlet.strings.notice, KQQMIDlet.strings.addFailed, AlertType.ERROR, returnScreen);
    }
}
