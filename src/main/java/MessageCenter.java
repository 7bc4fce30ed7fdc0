/*
 * Receives server pushes and poll replies, sorts them by type, and keeps two queues: chat messages
 * waiting to be read and other events waiting to be passed to logWriter. handleResponse parses
 * each reply and hands single or batched messages to dispatchMessage, which either queues them,
 * updates friend status, or forwards them to adMsgHandler. displayNext then drains the pending
 * queue first, or takes a chat message out of the main queue and shows it on MessageCanvas, where
 * Back and Reply commands come back to commandAction. tick, called from outside, sends a periodic
 * hello while polling is enabled and drives adMsgHandler's timer on every call.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageCenter implements CommandListener, ResponseListener {
    public Command backCommand = null;
    public Command replyCommand = null;
    /**
     * Created on the first addMessage; its even indexes hold ids and odd indexes hold the matching
     * text.
     */
    private Vector messageList = null;      // 待显示消息队列: [qqId, content, qqId, content, ...]
    /**
     * Each entry uses three slots in a row: type, id and content, read back in that order by
     * takePending.
     */
    private Vector pendingList = null;      // 待处理消息队列: [msgType, qqId, content, ...]
    private int unreadCount = 0;
    public int pendingCount = 0;
    private int tickCounter = 0;
    /**
     * Id of the message last taken by takeMessage; showMessage, showCanvas and the Reply command
     * all read it.
     */
    private long currentId;
    /**
     * Last id returned by findNextId, used to step through senders in increasing order.
     */
    private long lastPollId = 0L;
    public MessageCanvas messageCanvas;  // 消息全屏显示
    private boolean polling = false;

    public MessageCenter() {
        backCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 3);
        replyCommand = new Command(KQQMIDlet.strings.replyLabel, Command.SCREEN, 1);
        messageCanvas = new MessageCanvas();
    }

    // 显示消息（未跳过时先处理待处理队列，否则按 ID 取消息）
    public final void displayNext(boolean skipPending, long qqId) {
        // Events in the pending queue take priority: one is handed to logWriter and no chat
        // message is shown on that call.
        if (!skipPending && takePending()) {
            return;
        }
        // A qqId of 0 shows whatever message is first in the queue.
        showMessage(qqId);
    }

    // 加上时间戳后加入消息队列
    private void storeTimestamped(String qqId, String content) {
        try {
            Calendar cal = Calendar.getInstance();
            StringBuffer buf = new StringBuffer();
            // The month is zero-based, hence +1. Example: "(3-7 9:05:02) name:" followed by a
            // newline and the text. The hour is not padded.
            buf.append('(').append(cal.get(Calendar.MONTH) + 1).append('-').append(cal.get(Calendar.DAY_OF_MONTH)).append(' ');
            // The sender's display name is looked up by parsing qqId, so a non-numeric id throws
            // and the message is dropped without being queued.
            buf.append(cal.get(Calendar.HOUR_OF_DAY)).append(':').append(DataStoreUtil.padTwoDigits(cal.get(Calendar.MINUTE))).append(':').append(DataStoreUtil.padTwoDigits(cal.get(Calendar.SECOND))).append(") ").append(KQQMIDlet.friendList.getDisplayName(Long.parseLong(qqId))).append(":\n").append(content);
            addMessage(qqId, buf.toString());
            // 标记后刷新
            try {
                long numId = Long.parseLong(qqId);
                KQQMIDlet.friendList.addRecent(numId);
                KQQMIDlet.listCanvas.reloadItems();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            // 格式错误
        }
    }

    // 添加消息到队列
    public final synchronized void addMessage(String qqId, String content) {
        // An unknown sender is added to list 2; a known one is marked online unless its level is
        // 30, and its info is requested while its nick still equals its number.
        int[] pos = KQQMIDlet.friendList.lookupPosition(qqId);
        if (pos == null) {
            // 新好友消息
            KQQMIDlet.friendList.addEntry(qqId, 2);
            KQQMIDlet.listCanvas.reloadItems();
        } else {
            QqNumber qq = KQQMIDlet.friendList.getEntry(pos[0], pos[1]);
            if (qq.level != 30) {
                Alerts.setFriendStatus(qqId, "10");  // 设为在线状态
            }
            if (qq.nick.equals(qqId)) {
                KQQMIDlet.userInfoForm.showInfo(qqId, null);  // 刷新好友显示
            }
        }
        KQQMIDlet.instance.playSound(1);  // 播放消息提示音
        if (messageList == null) {
            messageList = new Vector();
        }
        // The qqId goes first and the content second. indexOfMessage, takeMessage and findNextId
        // read ids at even indexes.
        messageList.addElement(qqId);
        messageList.addElement(content);
        // Counts queued messages; takeMessage lowers it and keeps it from going below 0.
        unreadCount++;
        KQQMIDlet.messageLog.logMessage(qqId, content);  // 记录消息
    }

    // 添加到待处理队列
    private synchronized void addPending(String msgType, String qqId, String content) {
        KQQMIDlet.instance.playSound(1);
        if (pendingList == null) {
            pendingList = new Vector();
        }
        pendingList.addElement(msgType);
        pendingList.addElement(qqId);
        pendingList.addElement(content);
        pendingCount++;
    }

    // 在消息队列中查找指定 QQ 号
    public final int indexOfMessage(long qqId) {
        int result = -1;
        if (messageList == null) return -1;
        if (messageList.size() == 0) return -1;
        // Compares as strings, so an id stored with leading zeros such as "0123" does not match
        // 123.
        for (int i = 0; i < messageList.size(); i += 2) {
            if (((String) messageList.elementAt(i)).equals(Long.toString(qqId))) {
                result = i;
                break;
            }
        }
        return result;
    }

    // 获取消息队列中第一个消息的 QQ 号
    public final long firstMessageId() {
        // Returns 0 for an empty queue or a non-numeric first id.
        if (messageList == null) return 0L;
        if (messageList.size() == 0) return 0L;
        long result;
        try {
            result = Long.parseLong((String) messageList.elementAt(0));
        } catch (NumberFormatException ex) {
            result = 0L;
        }
        return result;
    }

    // 查找下一个待显示消息的 QQ 号
    public final long findNextId() {
        // 2147483647 is the "nothing found" mark; an id equal to it or larger is never picked.
        long bestId = 2147483647L;
        try {
            if (messageList == null) return 0L;
            if (messageList.size() == 0) return 0L;
            // 优先查找比上次大的最小 ID
            long candidate = bestId;
            for (int i = 0; i < messageList.size(); i += 2) {
                long id = Long.parseLong((String) messageList.elementAt(i));
                if (KQQMIDlet.friendList.isBlacklisted(id)) continue;
                if (id > lastPollId && id < candidate) candidate = id;
            }
            if (candidate != bestId) { bestId = candidate; } else {
                // 没找到则取最小的
                for (int i = 0; i < messageList.size(); i += 2) {
                    long id = Long.parseLong((String) messageList.elementAt(i));
                    if (KQQMIDlet.friendList.isBlacklisted(id)) continue;
                    // candidate is still the mark here, so this loop simply finds the smallest id
                    // that is not blacklisted.
                    if (id < candidate) candidate = id;
                }
                bestId = candidate;
            }
            // Every queued sender blacklisted gives 0, and lastPollId is set to 0 as well.
            if (bestId == 2147483647L) { bestId = 0L; }
            lastPollId = bestId;
        } catch (Exception ex) {
            // A non-numeric id anywhere in the queue makes the result 0 and leaves lastPollId
            // unchanged.
            bestId = 0L;
        }
        return bestId;
    }

    // 从队列取出并删除一条消息
    private synchronized boolean takeMessage(StringBuffer buf, long qqId) {
        // Returns false and leaves buf empty when no matching message is queued; on success the
        // message leaves the queue and its text is appended to buf.
        if (messageList == null) return false;
        long id = qqId;
        int index;
        if (id == 0L) {
            // 未指定 ID：取队列中第一条
            if (messageList.size() == 0) return false;
            index = 0;
            try {
                id = Long.parseLong((String) messageList.elementAt(0));
            } catch (Exception ex) {
                return false;
            }
        } else {
            // 指定 ID：查找对应消息
            index = indexOfMessage(id);
            if (index < 0) return false;
        }
        // Set before the removals, so currentId names the sender of the message now in buf.
        currentId = id;
        // Removing the id shifts the content down into the same index. The two removals must
        // stay in this order.
        messageList.removeElementAt(index);
        String content = (String) messageList.elementAt(index);
        messageList.removeElementAt(index);
        buf.append(content);
        unreadCount--;
        if (unreadCount < 0) unreadCount = 0;
        return true;
    }

    // 从待处理队列取出一条并交给 logWriter
    private synchronized boolean takePending() {
        try {
            if (pendingList == null) return false;
            if (pendingList.size() == 0) return false;
            // A non-numeric type throws before anything is removed, so the broken entry stays at
            // the head and every later call returns false.
            int msgType = Integer.parseInt((String) pendingList.elementAt(0));
            pendingList.removeElementAt(0);
            String qqId = (String) pendingList.elementAt(0);
            pendingList.removeElementAt(0);
            String content = (String) pendingList.elementAt(0);
            pendingList.removeElementAt(0);
            // The type passes to logWriter as an int; pendingCount goes down only after the write
            // returns.
            KQQMIDlet.logWriter.write(msgType, qqId, content);
            pendingCount--;
            if (pendingCount < 0) pendingCount = 0;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // 显示消息内容
    private void showMessage(long qqId) {
        StringBuffer buf = new StringBuffer();
        boolean found = takeMessage(buf, qqId);
        if (!found) return;
        // Ids in the range (0, AdMsgHandler.serviceUinLimit) go to adMsgHandler instead of the canvas.
        // The message has already been removed from the queue.
        if (currentId > 0L && currentId < AdMsgHandler.serviceUinLimit) {
            // Such a message is not shown here; adMsgHandler.completePending is called instead.
            KQQMIDlet.adMsgHandler.completePending();
            return;
        }
        String content = new String(buf);
        showCanvas(KQQMIDlet.strings.message, content);
    }

    // 显示消息全屏画布
    private void showCanvas(String title, String content) {
        // Back and Reply are attached, and this object handles both commands from the canvas.
        messageCanvas.show(currentId, title, content, this, backCommand, replyCommand, null);
    }

    public final void commandAction(Command cmd, Displayable screen) {
        try {
            if (cmd == backCommand) {
                Alerts.showMainForm();
            } else if (cmd == replyCommand) {
                // Opens the composer for the sender of the message now on screen.
                KQQMIDlet.messageComposer.showInput(currentId, false);  // 打开该号码的会话
            }
        } catch (Exception ex) {
        }
    }

    // 从消息队列分发消息到各处理模块
    private void dispatchMessage(String msgType, String qqId, String content) {
        // Messages from blacklisted numbers or with a non-numeric id or type are dropped before
        // the switch; types not listed below are ignored.
        long numId;
        int type;
        try {
            numId = Long.parseLong(qqId);
            if (KQQMIDlet.friendList.isBlacklisted(numId)) return;  // 黑名单用户跳过
            type = Integer.parseInt(msgType);
        } catch (Exception ex) {
            return;
        }
        switch (type) {
            // With a non-empty id this case has no return, so after updating the friend list it
            // falls through and the message is also put on the pending queue.
            case 3:
                // 加入好友列表后按待处理消息继续
                if (!qqId.equals("")) {
                    QqNumber qq = KQQMIDlet.friendList.removeEntry(qqId);
                    if (qq == null) {
                        KQQMIDlet.friendList.addEntry(qqId, 1);
                        KQQMIDlet.userInfoForm.showInfo(qqId, null);
                    } else {
                        KQQMIDlet.friendList.insertEntry(qq, 1);
                        if (qq.nick.equals(qqId)) {
                            KQQMIDlet.userInfoForm.showInfo(qqId, null);
                        }
                    }
                    Alerts.setFriendStatus(qqId, "10");
                } else return;
            case 1:
            case 2:
            case 4:
            case 6:
                if (!qqId.equals("")) {
                    addPending(msgType, qqId, content);
                }
                return;
            case 9:
                // 加时间戳后存入消息队列
                if (!qqId.equals("")) {
                    storeTimestamped(qqId, content);
                }
                return;
            case 10:
                // 仅处理第 1 组好友的消息
                if (!qqId.equals("")) {
                    int[] pos = KQQMIDlet.friendList.lookupPosition(qqId);
                    if (pos != null && pos[0] == 1) {
                        storeTimestamped(qqId, content);
                    }
                }
                return;
            case 99:
                // 状态更新
                if (!qqId.equals("")) {
                    if (content.equals("10")) {
                        String name = KQQMIDlet.friendList.getDisplayName(numId);
                        short stat;
                        // The old status is read before Alerts.setFriendStatus below sets the new
                        // one, so the sound plays only on a change to "10".
                        if ((stat = KQQMIDlet.friendList.getLevelByNumber(numId)) != 10) {
                            KQQMIDlet.instance.playSound(2);
                        }
                        if (name.equals(qqId)) {
                            KQQMIDlet.userInfoForm.showInfo(qqId, null);
                        }
                    }
                    Alerts.setFriendStatus(qqId, content);
                }
                return;
            case 513:
                // Numbers from 1 up to just below serviceUinLimit keep their id; every other
                // sender, 0 included, is passed as 0.
                if (numId > 0L && numId < AdMsgHandler.serviceUinLimit) {
                    KQQMIDlet.adMsgHandler.addMessage(numId, content);
                } else {
                    KQQMIDlet.adMsgHandler.addMessage(0L, content);
                }
                return;
        }
    }

    // 处理长连接响应
    public final void handleResponse(String request, String data) {
        try {
            String cmd = DataStoreUtil.getParamValue("CMD", data).toUpperCase();
            String res;
            // RES "20" means disconnected for every command, checked before CMD is looked at.
            if ((res = DataStoreUtil.getParamValue("RES", data)).equals("20")) {
                KQQMIDlet.instance.showDisconnected(true);
                return;
            }
            if (cmd.equals("SERVER_MSG") && res.equals("0")) {
                // 服务器推送消息
                String msgType = DataStoreUtil.getParamValue("MT", data);
                String qqId = DataStoreUtil.getParamValue("UN", data);
                // MG is URL-decoded here; the SVRSMS branch below passes MG on without decoding.
                String content = DataStoreUtil.urlDecode(DataStoreUtil.getParamValue("MG", data));
                dispatchMessage(msgType, qqId, content);
                return;
            }
            if (cmd.equals("UPDATE_STAT") && res.equals("0")) {
                // 好友状态更新
                String qqId = DataStoreUtil.getParamValue("UN", data);
                String status = DataStoreUtil.getParamValue("ST", data);
                if (status.equals("10")) {
                    // A non-numeric qqId throws here, and Alerts.setFriendStatus below is then skipped.
                    long numId = Long.parseLong(qqId);
                    String name = KQQMIDlet.friendList.getDisplayName(numId);
                    short prevStat;
                    // The level is read before setFriendStatus stores the new one, so the up-arrow
                    // notice and sound only appear when the friend was not already at 10.
                    if ((prevStat = KQQMIDlet.friendList.getLevelByNumber(numId)) != 10) {
                        KQQMIDlet.listCanvas.showMessage(name + '↑');
                        KQQMIDlet.instance.playSound(2);
                    }
                    if (name.equals(qqId)) {
                        KQQMIDlet.userInfoForm.showInfo(qqId, null);
                    }
                }
                Alerts.setFriendStatus(qqId, status);
                return;
            }
            if (cmd.equals("SVRSMS") && res.equals("0")) {
                // 服务器短信
                int msgType = Integer.parseInt(DataStoreUtil.getParamValue("MT", data));
                String qqId = DataStoreUtil.getParamValue("UN", data);
                String content = DataStoreUtil.getParamValue("MG", data);
                if (msgType == 0) {
                    storeTimestamped(qqId, content);
                }
                return;
            }
            if (cmd.equals("GETMSGEX") && res.equals("0")) {
                // 批量消息
                int count = Integer.parseInt(DataStoreUtil.getParamValue("MN", data));
                if (count == 0) return;
                String msgTypeList = DataStoreUtil.getParamValue("MT", data);
                String qqIdList = DataStoreUtil.getParamValue("UN", data);
                String contentList = DataStoreUtil.getParamValue("MG", data);
                String[] msgTypes = new String[count];
                String[] qqIds = new String[count];
                String[] contents = new String[count];
                int parsed = 0;
                parsed = DataStoreUtil.splitCsv(msgTypes, msgTypeList);
                // Each comma list must yield exactly count items. Any mismatch drops the whole
                // batch, not just the extra items.
                if (count != parsed) {
                    return;
                }
                parsed = DataStoreUtil.splitCsv(qqIds, qqIdList);
                if (count != parsed) {
                    return;
                }
                parsed = DataStoreUtil.splitCsv(contents, contentList);
                if (count != parsed) {
                    return;
                }
                // Each item is decoded and dispatched on its own, so a bad item is dropped by
                // dispatchMessage without stopping the others.
                for (int i = 0; i < count; i++) {
                    String content = DataStoreUtil.urlDecode(contents[i]);
                    dispatchMessage(msgTypes[i], qqIds[i], content);
                }
                return;
            }
            if (cmd.equals("HELLO") && res.equals("0")) {
                // 心跳包确认
                return;
            }
        } catch (Exception ex) {
        }
    }

    // 请求失败
    public final void onError(String reason) {
    }

    /**
     * Only affects the hello in tick; the counter keeps its value across disable and enable.
     */
    public final void enablePolling() {
        polling = true;
    }

    public final void disablePolling() {
        polling = false;
    }

    // 定时轮询
    public final void tick() {
        if (polling) {
            tickCounter++;
            // Polls every helloInterval * 2 ticks, for example every 6th tick when helloInterval
            // is 3. A helloInterval of 0 would throw ArithmeticException here.
            if (tickCounter % (KQQMIDlet.helloInterval * 2) == 0) {
                KQQMIDlet.connectionManager.sendHello(this);
            }
        }
        // adMsgHandler gets every tick, whether or not polling is on.
        KQQMIDlet.adMsgHandler.onTimer();
    }

    // 消息全屏画布：标题栏显示头像和名字，正文可上下滚动
    public static final class MessageCanvas extends Canvas {
        /**
         * Wrapped body lines as char arrays from DataStoreUtil.wrapText.
         */
        private Vector lines;
        /**
         * Index of the first line drawn; UP and DOWN move it by one.
         */
        private int topLine;
        private int lineCount;
        /**
         * Lines that fit below the header; paint recomputes it, and it is 0 until the first paint.
         */
        private int visibleLines;
        private int lineHeight;
        /**
         * Commands added by the last show, kept so the next show can remove them; slots 0 to 2
         * match the first, second and third arguments.
         */
        private Command[] commands;
        private int commandCount = 0;
        private int width;
        private int height;
        private String title;
        private short face;
        private short status;
        private String name;
        private int bodyTop = 0;    // 0 表示标题栏需要重绘
        /**
         * Taken from listCanvas when the canvas is built; show later replaces it.
         */
        private Font textFont = KQQMIDlet.listCanvas.normalFont;
        private Font titleFont = KQQMIDlet.listCanvas.boldFont;
        private int titleWidth;
        private int titleHeight;

        public MessageCanvas() {
            commands = new Command[3];
            // Size read once here; sizeChanged keeps it current afterwards.
            width = getWidth();
            height = getHeight();
        }

        public final void hideNotify() {
            // Forces the header to be redrawn the next time the canvas is painted.
            bodyTop = 0;
        }

        public final void sizeChanged(int w, int h) {
            this.width = w;
            height = h;
        }

        public final void show(long id, String caption, String text, CommandListener listener, Command first,
                Command second, Command third) {
            bodyTop = 0;
            // Level, face and name are all looked up by id; for the Reply path this is the
            // sender's number.
            status = KQQMIDlet.friendList.getLevelByNumber(id);
            face = KQQMIDlet.friendList.getFaceByNumber(id);
            name = KQQMIDlet.friendList.getDisplayName(id);
            title = new StringBuffer().append(name).append(" - ").append(caption).toString();
            titleWidth = titleFont.stringWidth(title);
            // 14 px for the avatar and 4 px of margin; the text is drawn at x = 18 in drawHeader.
            if (titleWidth + 14 + 4 > width) {
                // 名字放不下时只显示标题
                title = new StringBuffer().append(" - ").append(caption).toString();
                titleWidth = titleFont.stringWidth(title);
            }
            titleHeight = titleFont.getHeight();
            // Font height plus 3 when the font is taller than 14, else a fixed 17; for example a
            // 16 px font gives 19.
            if (titleHeight > 14) {
                titleHeight = titleHeight + 3;
            } else {
                titleHeight = 17;
            }
            // This replaces the font taken from listCanvas with the system medium font on every
            // show.
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            lineHeight = textFont.getHeight();
            lines = DataStoreUtil.wrapText(text, textFont, width, DataStoreUtil.escapeChar, ImageLoader.emoteSize);
            // Lines are at least emoteSize high so that emoticons do not overlap the next line.
            if (lineHeight < ImageLoader.emoteSize) {
                lineHeight = ImageLoader.emoteSize;
            }
            topLine = 0;
            lineCount = lines.size();
            visibleLines = 0;
            // Removes what the previous show added, since a null argument leaves its slot unused.
            for (int i = 0; i < commandCount; i++) {
                removeCommand(commands[i]);
            }
            commandCount = 0;
            if (first != null) {
                addCommand(first);
                commands[0] = first;
                commandCount++;
            }
            if (second != null) {
                addCommand(second);
                commands[1] = second;
                commandCount++;
            }
            if (third != null) {
                addCommand(third);
                commands[2] = third;
                commandCount++;
            }
            setCommandListener(listener);
            repaint();
            KQQMIDlet.display.setCurrent(this);
        }

        // 绘制标题栏，返回正文起始 y 坐标
        private int drawHeader(Graphics graphics) {
            // Fills the header band in the first colour of the current theme, then draws a
            // one-pixel line under it.
            graphics.setColor(KQQMIDlet.listCanvas.palette[KQQMIDlet.listCanvas.themeIndex][0]);
            graphics.fillRect(0, 0, width, titleHeight);
            // The returned y is one pixel below the dividing line, where the body starts.
            int y = titleHeight;
            graphics.setColor(ItemListCanvas.colorLine);
            graphics.drawLine(0, y, width, y);
            y++;
            graphics.drawImage(KQQMIDlet.listCanvas.imageCache.getAvatar(face, status), 2, 2, Graphics.TOP | Graphics.LEFT);
            // Level 30 draws the default icon over the avatar.
            if (status == 30) {
                graphics.drawImage(KQQMIDlet.listCanvas.imageCache.defaultIcon, 2, 2, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setFont(titleFont);
            graphics.setColor(ItemListCanvas.colorBlack);
            graphics.drawString(title, 18, 2, Graphics.TOP | Graphics.LEFT);
            return y;
        }

        public final void paint(Graphics graphics) {
            if (bodyTop == 0) {
                bodyTop = drawHeader(graphics);
            }
            graphics.setColor(KQQMIDlet.listCanvas.palette[KQQMIDlet.listCanvas.themeIndex][0]);
            graphics.fillRect(0, bodyTop, width, height - bodyTop);
            // Integer division drops a part line; for example a 200 px body with 20 px lines shows
            // 10 lines.
            visibleLines = (height - bodyTop) / lineHeight;
            graphics.setFont(textFont);
            graphics.setColor(ItemListCanvas.colorBlack);
            for (int line = this.topLine; line < this.topLine + visibleLines && line < lineCount; line++) {
                char[] chars = (char[]) lines.elementAt(line);
                int x = 0;
                int length = chars.length;
                for (int k = 0; k < length; k++) {
                    char ch;
                    if ((ch = chars[k]) == DataStoreUtil.escapeChar) {
                        // 标记后的字符是表情编号
                        if (k + 1 == length) {
                            break;
                        }
                        Image image = KQQMIDlet.listCanvas.imageCache.getEmoticon(chars[k + 1]);
                        int y = bodyTop + lineHeight * (line - this.topLine);
                        if (image != null) {
                            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        // Every emoticon advances x by emoteSize, whether or not its image was
                        // found.
                        x += ImageLoader.emoteSize;
                        k++;
                    } else {
                        graphics.drawChar(ch, x, bodyTop + lineHeight * (line - this.topLine), Graphics.TOP | Graphics.LEFT);
                        x += textFont.charWidth(ch);
                    }
                }
            }
        }

        public final void keyPressed(int keyCode) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    if (topLine > 0) {
                        topLine--;
                        break;
                    }
                    return;
                case Canvas.DOWN:
                    // Scrolling stops once the last line is on screen; for example 25 lines with
                    // 10 visible allow topLine up to 15.
                    if (topLine < lineCount - visibleLines) {
                        topLine++;
                        break;
                    }
                    return;
                default:
                    // Other keys return without repainting.
                    return;
            }
            repaint();
        }
    }
}
