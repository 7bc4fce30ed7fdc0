/*
 * Draws and drives a full-screen, double-buffered list of contacts split into four tabs, reading
 * each row's UIN, name, face and status from the shared friend list. Key presses move a cursor
 * through itemIds, which reloadItems fills; clampScroll and refreshWindow then copy the on-screen
 * slice into visibleIds and record the selected UIN so a rebuild can find it again. A caller must
 * call start and then update once per tick; update counts ticks, ages timed messages and requests
 * repaints. paint draws tabs, rows and footer into the back buffer, adds at most one overlay
 * chosen by overlayState, and copies the result to the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListCanvas
        extends Canvas {

    /**
     * The list starts two pixels below the tab strip; listTop copies this value once, when the
     * object is built.
     */
    private int headerBase = ImageLoader.tabHeight + 2;
    /**
     * Set by layout to the font height, floored at 14, plus 6 pixels.
     */
    private int rowHeight = 0;
    private final int listTop = headerBase;
    /**
     * Horizontal inset of the row icon. layout replaces it with a third of the spare width when
     * there is any, so a narrow screen keeps the last value.
     */
    private int indent = 7;
    /**
     * Length of visibleIds; after each layout it equals visibleRowCount.
     */
    private int rowSlots = 0;
    /**
     * Number of whole rows that fit between listTop and the 20-pixel footer.
     */
    private int visibleRowCount = 0;
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    /**
     * One row per theme, indexed by themeIndex. Each row holds four colours drawn as bands in the
     * header and footer; index 0 is also the row background and selected tab, 1 the unselected tab
     * and 3 the selected-row highlight.
     */
    public int[][]
            palette = new int[][]{
            {12770037, 7905010, 5671154, 4222695},
            {16040693, 15890658, 15881949, 14433478},
            {14874050, 12448905, 10610528, 8969276},
            {16764600, 16764523, 16761673, 16758041}
    };
    public static int
            colorWhite = 0xFFFFFF,
            colorBlack = 0x000000,
            colorLine = 0x515151,
            colorHighlight = 0x0000ff;
    /**
     * themeCount matches the four palette rows; key 0 cycles the theme with (themeIndex + 1) %
     * themeCount, so theme 3 wraps to 0.
     */
    public static int
            defaultTheme = 0,
    themeCount = 4;
    /**
     * Refreshed from the main menu's currentTheme at the start of every paint.
     */
    public int themeIndex = defaultTheme;
    public Command menuCommand = null;
    public Command exitCommand = null;
    /**
     * Incremented by update once started; tick % 2 drives the footer blink and tick % 4 the row
     * wobble.
     */
    private int tick = 0;
    /**
     * Set to 1 by showAllFriends and 0 by showOnlineFriends, and passed to collectIndices with
     * tabIndex to choose which items are listed.
     */
    public int listMode = 1;
    /**
     * Selected tab, 0 to 3; switchTab rejects any other value.
     */
    public int tabIndex = 1;
    /**
     * Divided by 10 to pick the system icon the footer shows when no message is waiting.
     */
    public int meterValue = 10;
    /**
     * True until the first reloadItems, which is the only call that offers the intro overlay.
     */
    private boolean needsInit = true;
    /**
     * Item ids of the current tab in list order, filled by collectIndices. Only the first
     * itemCount entries are valid, and cursor indexes into them.
     */
    private int[] itemIds = new int[500];
    /**
     * One item id per on-screen row, copied from itemIds by refreshWindow; slots past the end of
     * the list hold -1.
     */
    private int[] visibleIds = null;
    private int visibleCount = 0;
    // row of the cursor inside the visible window
    private int cursorRow = 0;
    private int itemCount = 0;
    /**
     * Index into itemIds of the selected item; cursor - cursorRow is the index of the first
     * visible row.
     */
    private int cursor = 0;
    /**
     * Set to 0 when the list is empty or nothing is selected.
     */
    private long selectedUin = 0;
    public ImageLoader imageCache;
    /**
     * Every frame is drawn here and copied to the screen with one drawImage; layout recreates it
     * at the canvas size.
     */
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    /**
     * Defaults that initSoftKeys replaces according to mobileType.
     */
    public int
            softLeftKey = -6,
    softRightKey = -7;
    /**
     * Set by showNotify and cleared by hideNotify; update counts down hints and repaints only
     * while it is true.
     */
    private boolean visible = false;
    public Font
            normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * OVERLAY_DETAIL is the scrollable intro text that any key other than up or down closes;
     * OVERLAY_MESSAGE is a short wrapped hint drawn along the bottom edge.
     */
    private static final int
            OVERLAY_NONE = 0,
    OVERLAY_DETAIL = 1,
    OVERLAY_MESSAGE = 2;
    private int overlayState = OVERLAY_NONE;
    /**
     * First body line shown in the detail overlay. overlayCount and overlayPageSize are recomputed
     * by drawOverlay on each paint and bound how far DOWN may scroll.
     */
    private int overlayCursor = 0;
    private int overlayCount = 0;
    private int overlayPageSize = 0;
    public int
            margin = 5,
    lineGap = 4;
    /**
     * Both hold char arrays from wrapText, as the casts in drawOverlay show; they are built by
     * showDetailOverlay.
     */
    public Vector footerLines = null;
    public Vector bodyLines = null;
    /**
     * Wrapped lines of whichever timed hint or showMessage text was set last; drawMessageBox draws
     * them for both.
     */
    private Vector messageLines = null;
    /**
     * arrowPressCount is the net count of up and down presses, negative for up; reaching plus or
     * minus visibleRowCount shows the paging tip.
     */
    private int
            messagePadding = 4,
    arrowPressCount = 0;
    /**
     * pagePressCount does the same for keys 1 and 4 and the jump tip. overlayTimer holds the ticks
     * left for a priority hint, -1 for a hint that waits for a key, and 0 once expired.
     */
    private int
            pagePressCount = 0,
    overlayTimer = 0;
    /**
     * These flags are only ever cleared. Key 5 clears pendingMessageTip, keys 1 and 4 clear
     * pagingTipEnabled, and keys 3 and 6 clear jumpTipEnabled.
     */
    private boolean
    pendingIntro = true,
    pendingMessageTip = true,
    pagingTipEnabled = true,
    jumpTipEnabled = true;
    /**
     * Ticks since the last key press, counted only while visible and hints are allowed; above 120
     * the idle tips are offered.
     */
    private int idleTicks = 0;
    /**
     * Cleared by the star key and the pound key respectively, which stops the matching idle tip.
     */
    private boolean
            pendingModeTip = true,
    pendingHashKeyTip = true;

    private String lastText = null;
    /**
     * update does nothing until start sets this.
     */
    private boolean started = false;
    /**
     * Ticks left for a showMessage box. showMessage sets it to 6, update counts it down, and pound
     * clears it.
     */
    private int messageFrames = 0;

    /**
     * Soft keys are set before anything else. Full-screen mode is set before layout reads getWidth
     * and getHeight, so the back buffer and row count match that mode.
     */
    public ItemListCanvas() {
        initSoftKeys();
        menuCommand = new Command(KQQMIDlet.strings.menuLabel,

                Command.SCREEN, 1);
        exitCommand = new Command(KQQMIDlet.strings.listExitLabel,

                Command.BACK, 2);
        setFullScreenMode(true);
        layout(getWidth(), getHeight());
        imageCache = new ImageLoader();
        imageCache.loadImages();
    }

    /**
     * Worked example: a font height of 16 gives rowHeight 22; with canvas height 208 and listTop
     * 20, visibleRowCount is (208 - 20 - 20) / 22 = 7.
     */
    private void layout(int canvasW, int canvasH) {
        canvasWidth = canvasW;
        canvasHeight = canvasH;
        int height;
        if ((height = normalFont.getHeight()) < 14) {
            height = 14;
        }
        rowHeight = height + 6;
        int gap;
        // Width left after 5 + 9 pixels and the sample string; when positive a third of it becomes
        // the indent.
        if ((gap = canvasWidth - (5 + 9 +
                normalFont.stringWidth(KQQMIDlet.strings.widthSample))) > 0) {
            indent = gap / 3;
        }
        visibleRowCount = (canvasH - 20 - listTop) / rowHeight;

        rowSlots = visibleRowCount;
        // visibleIds is reallocated so its length follows the row count, and clampScroll refills
        // it for the new height.
        visibleIds = new int[rowSlots];
        clampScroll();
        backBuffer = Image.createImage(canvasW, canvasH);
        backGraphics = backBuffer.getGraphics();
    }

    // soft key codes differ between handset families
    private void initSoftKeys() {
        if (KQQMIDlet.mobileType == 0) {
            softLeftKey = -6;
            softRightKey = -7;
        } else if (KQQMIDlet.mobileType == 1) {
            softLeftKey = -21;
            softRightKey = -22;
        } else if (KQQMIDlet.mobileType == 2) {
            softLeftKey = -6;
            softRightKey = -7;
        } else if (KQQMIDlet.mobileType == 3) {

            softLeftKey = -1;
            softRightKey = -4;
        }
    }

    /**
     * A size change rebuilds the row count, the visible window and the back buffer.
     */
    public final void sizeChanged(int w, int h) {
        layout(w, h);
    }

    public final void showNotify() {
        visible = true;
    }

    public final void hideNotify() {
        visible = false;
    }

    /**
     * Only up and down repeat, so a held arrow keeps scrolling while other held keys fire once.
     */
    public final void keyRepeated(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.DOWN:
                keyPressed(keyCode);
                break;
        }
    }

    /**
     * Keys are tried in a fixed order: the detail overlay swallows every key; an expired or
     * key-waiting hint is closed but the key still goes on; then numeric keys, soft keys, key -11
     * on mobileType 2, and finally game actions. On mobileType 1 the soft keys are handled in
     * keyReleased instead.
     */
    public final void keyPressed(int key) {
        idleTicks = 0;
        if (overlayState == OVERLAY_DETAIL) {
            switch (getGameAction(key)) {
                case Canvas.UP:
                    if (overlayCursor > 0) {
                        overlayCursor--;
                        repaint();
                        return;
                    }
                    break;
                case Canvas.DOWN:
                    // Scrolling stops once the last page is shown. With 12 lines and a page of 5,
                    // overlayCursor stops at 7.
                    if (overlayCursor < overlayCount - overlayPageSize) {
                        overlayCursor++;
                        repaint();
                        return;
                    }
                    break;
                // Any other key closes the overlay, tells the main menu the intro was seen, and is
                // not passed on.
                default:

                    overlayState = OVERLAY_NONE;
                    KQQMIDlet.mainMenu.markIntroShown();
                    break;
            }
            return;
        }
        // A priority hint that is still counting down stays open here, and the key is handled
        // normally beneath it.
        if (overlayState == OVERLAY_MESSAGE && overlayTimer <= 0) {
            overlayState = OVERLAY_NONE;
            pagePressCount = 0;
            arrowPressCount = 0;
        }
        if (handleNumericKey(key))
        { return; }
        if (KQQMIDlet.mobileType != 1 &&
                key == softLeftKey) {
            handleCommand(menuCommand);
            return;
        }
        if (KQQMIDlet.mobileType != 1 &&
                key == softRightKey) {
            handleCommand(exitCommand);
            return;
        }
        if (KQQMIDlet.mobileType == 2 &&
                key == -11) {
            handleCommand(exitCommand);
            return;
        }
        // On mobileType 0, key code -5 is mapped through getKeyCode(FIRE) so it acts as fire.
        if (KQQMIDlet.mobileType == 0 && key == -5) {
            handleGameAction(getKeyCode(Canvas.FIRE));
        } else {
            handleGameAction(key);
        }
    }

    /**
     * Only mobileType 1 acts on release, and it accepts each soft key code in either sign.
     */
    public final void keyReleased(int keyCode) {
        if (KQQMIDlet.mobileType != 1) {
            return;
        }
        if (keyCode == softLeftKey || keyCode == -softLeftKey) {
            handleCommand(menuCommand);
            return;
        }
        if (keyCode == softRightKey || keyCode == -softRightKey) {
            handleCommand(exitCommand);
            return;
        }

    }

    /**
     * Returns true for the digit, star and pound keys, which stops keyPressed; key 8 is consumed
     * with no action. Keys 1 and 4 page the list and count toward the jump tip, which appears
     * after a net three pages in one direction.
     */
    private boolean handleNumericKey(int keyCode) {
        boolean consumed = true;
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                pageUp();
                if (jumpTipEnabled) {
                    // Up pages count down and down pages count up, so pages in opposite directions
                    // cancel out.
                    pagePressCount--;
                    if (pagePressCount <= -3) {
                        showTimedMessage(KQQMIDlet.strings.jumpTip, true);
                        pagePressCount = 0;

                    }
                }
                // Using a paging key means the paging tip is no longer needed.
                pagingTipEnabled = false;
                break;

            case Canvas.KEY_NUM2:
                jumpToMessageSender();
                break;

            case Canvas.KEY_NUM3:
                selectFirst();
                jumpTipEnabled = false;
                break;

            case Canvas.KEY_NUM4:
                pageDown();
                if (jumpTipEnabled) {
                    pagePressCount++;
                    if (pagePressCount >= 3) {
                        showTimedMessage(KQQMIDlet.strings.jumpTip, true);
                        pagePressCount = 0;

                    }
                }
                pagingTipEnabled = false;
                break;

            case Canvas.KEY_NUM5:
                showNextMessage();
                pendingMessageTip = false;
                break;

            case Canvas.KEY_NUM6:
                selectLast();
                jumpTipEnabled = false;
                break;

            case Canvas.KEY_NUM0:
                KQQMIDlet.mainMenu.setTheme((themeIndex + 1) % themeCount);
                KQQMIDlet.mainMenu.applyTheme();

                break;

            case Canvas.KEY_NUM8:
                break;

            case Canvas.KEY_STAR:
                // Star toggles between the two list modes and reloads.
                if (listMode == 0) {
                    showAllFriends();
                } else {
                    showOnlineFriends();
                }
                pendingModeTip = false;
                break;

            case Canvas.KEY_POUND:
                // Pound first dismisses an open showMessage box; only when none is shown does it
                // open the exit confirmation.
                if (messageFrames > 0) {
                    messageFrames = 0;
                } else {
                    handleCommand(exitCommand);
                }
                pendingHashKeyTip = false;
                break;

            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    /**
     * Up and down move the cursor by one. cursorRow moves with it until it reaches the window
     * edge, after which the window itself scrolls. The paging tip counts every press, even one
     * that cannot move the cursor.
     */
    private void handleGameAction(int key) {
        switch (getGameAction(key)) {
            case Canvas.UP:
                if (hasPrevious() != 0) {
                    cursor--;
                    if (cursorRow > 0) {
                        cursorRow--;
                    }
                    clampScroll();
                }
                if (pagingTipEnabled) {
                    arrowPressCount--;
                    if (arrowPressCount <= -visibleRowCount) {
                        showTimedMessage(KQQMIDlet.strings.pagingTip, true);
                        arrowPressCount = 0;

                    }
                }
                return;

            case Canvas.DOWN:
                if (hasNext() != 0) {
                    cursor++;
                    // With 7 rows and cursorRow at 6, the row stays put while cursor grows, so the
                    // window start cursor - cursorRow moves down by one.
                    if (cursorRow < visibleRowCount - 1) {
                        cursorRow++;
                    }
                    clampScroll();
                }
                if (pagingTipEnabled) {
                    arrowPressCount++;
                    if (arrowPressCount >= visibleRowCount) {
                        showTimedMessage(KQQMIDlet.strings.pagingTip, true);
                        arrowPressCount = 0;

                    }
                }
                return;

            case Canvas.LEFT:
                previousTab();
                return;


            case Canvas.RIGHT:
                nextTab();
                return;

            // Fire does nothing on an empty list, where currentItemId returns -1.
            case Canvas.FIRE:
                int index;
                if ((index = currentItemId()) == -1) {
                    return;
                }
                long uin = KQQMIDlet.friendList.getUin(tabIndex,
                        index);
                int listId = 0;
                // A default type of 0 means the list id is taken from the item's position. An item
                // that cannot be found is ignored.
                if (KQQMIDlet.mainMenu.defaultItemType == 0) {
                    int[] position;
                    if ((position = KQQMIDlet.friendList.findPosition(uin)) == null) {
                        return;
                    }
                    listId = position[0];
                } else {
                    listId = KQQMIDlet.mainMenu.defaultItemType;
                }
                // dispatch the selected item by its list and state
                if (listId == 3) {
                    KQQMIDlet.messageLog.showHistory(uin);

                } else if (KQQMIDlet.messageCenter.indexOfMessage(
                        uin) >= 0) {
                    KQQMIDlet.messageCenter.displayNext(true,

                            uin);
                } else if (uin < AdMsgHandler.serviceUinLimit) {
                    KQQMIDlet.adMsgHandler.tryDispatch(uin);

                } else {
                    KQQMIDlet.messageComposer.showInput(uin, false);

                }
                return;
        }
    }

    public final void start() {
        started = true;
    }

    /**
     * Called once per tick. messageFrames counts down even while hidden, but overlayTimer, the
     * idle count and repaints need the canvas to be visible. After 120 idle ticks the mode tip is
     * offered before the pound-key tip. showTimedMessage ignores the call while an overlay is
     * open, so the tip is offered again on each later tick until a key resets idleTicks.
     */
    public final void update() {
        if (!started) {
            return;
        }
        tick++;
        if (messageFrames > 0) {
            messageFrames--;
        }
        if (visible) {
            if (overlayTimer > 0) {
                overlayTimer--;
            }
            if (KQQMIDlet.mainMenu.canShowHints()) {
                idleTicks++;
                if (idleTicks > 120) {
                    if (pendingModeTip) {
                        showTimedMessage(KQQMIDlet.strings.modeTip,
                                false);
                    } else if (pendingHashKeyTip) {
                        showTimedMessage(KQQMIDlet.strings.hashKeyTip,
                                false);
                    }

                }
            }
            repaint();
        }
    }

    public final void reloadItems() {
        if (needsInit) {
            // The intro overlay is offered only on the first reload, and showDetailOverlay also
            // checks that the main menu still has it pending.
            showDetailOverlay(KQQMIDlet.strings.introText);
        }
        // collectIndices returns how many entries of the 500-slot itemIds it filled.
        itemCount = KQQMIDlet.friendList.collectIndices(itemIds, tabIndex, listMode);
        // The earlier selection is looked up by its UIN in the rebuilt list. If it is gone, the
        // cursor stays where it was and refreshWindow clamps it.
        selectById(KQQMIDlet.friendList.findIndex(tabIndex,
                selectedUin));
        clampScroll();
        needsInit = false;
    }

    /**
     * The menu opens for the selected UIN, or for 0 when nothing is selected. Exit shows a
     * confirmation form with the main menu as its listener.
     */
    private void handleCommand(Command cmd) {
        if (cmd == this.menuCommand) {
            int index;
            if ((index = currentItemId()) >= 0) {
                long uin = KQQMIDlet.friendList.getUin(this.tabIndex, index);
                KQQMIDlet.mainMenu.openMenu(uin);
            } else {

                KQQMIDlet.mainMenu.openMenu(0L);
            }
        } else if (cmd == this.exitCommand) {
            KQQMIDlet.instance.showForm(KQQMIDlet.strings.exitTitle, KQQMIDlet.strings.exitText,
                    KQQMIDlet.mainMenu,
                    KQQMIDlet.mainMenu.confirmExitCommand, KQQMIDlet.mainMenu.cancelExitCommand);

        }
    }

    /**
     * Forces cursorRow into 0 to visibleRowCount - 1 and rebuilds the window; it is called after
     * every cursor change.
     */
    private void clampScroll() {
        if (this.cursorRow < 0) { this.cursorRow = 0; }
        if (this.cursorRow >= this.visibleRowCount) {

            this.cursorRow = this.visibleRowCount - 1;
        }
        refreshWindow();
    }

    /**
     * Worked example: itemCount 10, visibleRowCount 7, cursor 9, cursorRow 3 gives start 6; 6 + 7
     * exceeds 10 by 3, so cursorRow becomes 6 and start 3, and rows show items 3 to 9 with the
     * cursor on the last row.
     */
    private void refreshWindow() {
        int startIdx = 0;
        if (this.itemCount == 0) {
            this.visibleCount = 0;
            for (int index = 0; index < this.rowSlots; index++) {
                this.visibleIds[index] = -1;
            }
            this.selectedUin = 0;
            repaint();
            return;
        }
        if (this.cursor >= this.itemCount) { this.cursor = this.itemCount - 1; }
        int end = this.itemCount;
        // When the list is shorter than the window, it starts at item 0 and cursorRow equals
        // cursor.
        if (this.itemCount < this.visibleRowCount) {

            this.cursorRow = this.cursor;
        } else {
            // A negative start means cursorRow was larger than cursor, for example cursor 2 with
            // row 5; the window then starts at 0 and the row becomes 2.
            if ((startIdx = this.cursor - this.cursorRow) < 0) {
                startIdx = 0;
                this.cursorRow = this.cursor;
            }
            int stop;
            if (startIdx + this.visibleRowCount <= this.itemCount) {
                stop = startIdx + this.visibleRowCount;
            } else {
                int overflow = startIdx + this.visibleRowCount - this.itemCount;
                this.cursorRow += overflow;
                startIdx = this.itemCount - this.visibleRowCount;
                stop = this.itemCount;
            }
            end = stop;
        }

        this.visibleCount = (end - startIdx);
        int index = startIdx;
        while (index < end) {
            this.visibleIds[(index - startIdx)] = this.itemIds[index];
            index++;
        }
        // Clearing starts at end. This equals visibleCount when the list is shorter than the
        // window and starts at 0; a full window has end of at least rowSlots, so nothing is
        // cleared.
        index = end;
        while (index < this.rowSlots) {
            this.visibleIds[index] = -1;
            index++;
        }
        int current;
        current = this.currentItemId();

        // selectedUin keeps the selection as a UIN rather than an index, so reloadItems can
        // find the same item again after the list is rebuilt.
        this.selectedUin = current >= 0 ? KQQMIDlet.friendList.getUin(tabIndex, current) : 0L;
        repaint();
    }

    private int hasPrevious() {
        if (this.cursor > 0) { return 1; }
        return 0;
    }

    private int hasNext() {
        if (this.cursor + 1 < this.itemCount) { return 1; }
        return 0;
    }

    /**
     * Returns 1 when the window does not start at item 0.
     */
    private int canScrollUp() {
        if (this.cursor - this.cursorRow > 0) { return 1; }
        return 0;
    }

    /**
     * Returns 1 while the window start is below the last possible start, itemCount -
     * visibleRowCount.
     */
    private int canScrollDown() {
        if (this.cursor - this.cursorRow <
                this.itemCount - this.visibleRowCount) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns -1 when cursor is past the list, which includes an empty list.
     */
    public final int currentItemId() {
        if (this.cursor >= this.itemCount) { return -1; }
        return this.itemIds[this.cursor];
    }

    /**
     * The cursor is reset before the reload, and selectFirst then puts it on the first row of the
     * new tab whenever that tab has items.
     */
    private void switchTab(int tab) {
        if ((tab < 0) || (tab > 3)) { return; }
        this.tabIndex = tab;
        this.cursor = 0;
        this.cursorRow = 0;
        this.reloadItems();
        selectFirst();
    }

    /**
     * Left on the first tab and right on the last tab do nothing.
     */
    private void previousTab() {
        if (this.tabIndex > 0) {
            switchTab(this.tabIndex - 1);
        }
    }

    private void nextTab() {
        if (this.tabIndex < 3)
        { switchTab(this.tabIndex + 1); }
    }

    /**
     * Does nothing on an empty list.
     */
    public final void selectFirst() {
        int current = currentItemId();
        if (current == -1) { return; }
        this.cursor = 0;
        this.cursorRow = 0;
        clampScroll();
    }

    /**
     * cursorRow is set to the bottom row; refreshWindow pulls it back to cursor when the list is
     * shorter than the window.
     */
    private void selectLast() {
        int current = currentItemId();
        if (current == -1) { return; }
        this.cursor = (this.itemCount - 1);
        this.cursorRow = (this.visibleRowCount - 1);
        clampScroll();
    }

    /**
     * Finds the next sender UIN from the message centre, locates its list and item, and switches
     * to that tab. Only lists 1 and 2 are handled, and any other list id leaves the view
     * unchanged.
     */
    private void jumpToMessageSender() {
        int[] position;
        long senderUin;
        if ((senderUin = KQQMIDlet.messageCenter.findNextId()) == 0L) { return; }

        if ((position = KQQMIDlet.friendList.findPosition(senderUin)) == null) {
            return;
        }
        // position[0] is the list and tab number and position[1] is the item id within it.
        switch (position[0]) {
            case 1:
                switchTab(1);

                // In mode 0, any status other than 10 or 30 switches to mode 1 first. The item is
                // looked up in the reloaded list afterwards.
                if (this.listMode == 0) {
                    short status;
                    if ((status = KQQMIDlet.friendList.getLevel(position[0],
                            position[1])) != 10) {
                        if (status != 30) {
                            showAllFriends();

                        }
                    }
                }
                selectById(position[1]);

                clampScroll();
                if (this.pendingIntro) {
                    this.pendingIntro = false;
                }
                break;

            case 2:
                switchTab(2);
                selectById(position[1]);

                clampScroll();
                if (this.pendingIntro) {
                    this.pendingIntro = false;
                }
                break;
        }
    }

    /**
     * Linear search of the valid itemIds. It returns 1 and moves the cursor on a match, or returns
     * 0 and leaves it unchanged; cursorRow is untouched, and the caller's clampScroll recomputes
     * the window.
     */
    private int selectById(int targetId) {
        int index = 0;
        for (; index < this.itemCount; index++) {
            if (this.itemIds[index] == targetId) {
                this.cursor = index;

                return 1;
            }
        }
        return 0;
    }

    /**
     * Worked example with 7 rows: cursor 5 and row 4 gives 5 - 7, clamped to 0. Because 0 is below
     * row 4, both cursor and row are set to 0, since otherwise the window start would be negative.
     */
    private void pageUp() {
        if (canScrollUp() == 0) { return; }
        this.cursor -= this.visibleRowCount;
        if (this.cursor < 0) { this.cursor = 0; }
        if (this.cursor < this.cursorRow) {
            this.cursorRow = 0;
            this.cursor = 0;
        }
        clampScroll();
    }

    /**
     * Worked example: 20 items, 7 rows, cursor 10 and row 2 gives cursor 17. Only 3 items remain,
     * fewer than the 5 rows below the cursor row, so the cursor jumps to item 19 on the bottom row
     * and the window starts at 13.
     */
    private void pageDown() {
        if (canScrollDown() == 0) { return; }
        this.cursor += this.visibleRowCount;
        if (this.cursor >= this.itemCount) {
            this.cursor = (this.itemCount - 1);
        }
        if (this.itemCount - this.cursor <
                this.visibleRowCount - this.cursorRow) {
            this.cursorRow = (this.visibleRowCount - 1);
            this.cursor = (this.itemCount - 1);
        }
        clampScroll();
    }

    private void showAllFriends() {
        this.listMode = 1;
        reloadItems();
    }

    private void showOnlineFriends() {
        this.listMode = 0;
        reloadItems();
    }

    /**
     * Asks the message centre to display its next message, passing false and UIN 0.
     */
    private static void showNextMessage() {
        KQQMIDlet.messageCenter.displayNext(false, 0L);

    }

    /**
     * Everything is drawn to the back buffer, never directly to g. At most one overlay is drawn,
     * in priority order: detail overlay, then timed hint, then showMessage box. A hint whose timer
     * has reached 0 is closed here instead of drawn.
     */
    public final void paint(Graphics g) {
        themeIndex = KQQMIDlet.mainMenu.currentTheme;
        drawTabs(backGraphics);
        drawItems(backGraphics);
        drawFooter(backGraphics);
        if (overlayState == OVERLAY_DETAIL) {
            drawOverlay(backGraphics);
        } else if (overlayState == OVERLAY_MESSAGE) {
            if (overlayTimer != 0) {
                drawMessageBox(backGraphics);
            } else {
                overlayState = OVERLAY_NONE;
                pagePressCount = 0;
                arrowPressCount = 0;
            }
        } else if (messageFrames > 0) {
            drawMessage(backGraphics);
        }
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The footer is 20 pixels high: one dark line, 3 white rows and four 4-pixel palette bands.
     * The centre icon blinks with icon 0 while messages are pending, otherwise it blinks the first
     * sender's avatar, and with neither it shows the meter icon.
     */
    private void drawFooter(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int y = canvasHeight - 20;
        // tick % 2 is already 0 or 1, so the later % 2 checks test the same value.
        int blinkPhase = tick % 2;
        graphics.setColor(colorLine);
        graphics.drawLine(0, y, canvasWidth, y);
        y++;
        graphics.setColor(colorWhite);
        graphics.fillRect(0, y, canvasWidth, 3);
        y += 3;
        for (int i = 0; i < 4; i++) {
            graphics.setColor(palette[themeIndex][i]);
            graphics.fillRect(0, y, canvasWidth, 4);
            y += 4;
        }

        int centerX = canvasWidth / 2;
        int centerY = canvasHeight - 2;
        if (KQQMIDlet.messageCenter.pendingCount > 0) {

            // blink the status icon every other tick
            if (blinkPhase % 2 == 0) {

                graphics.drawImage(imageCache.getSysIcon(0), centerX, centerY,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }

            // The new-message tip is offered on every paint until key 5 clears
            // pendingMessageTip. showTimedMessage ignores it while another overlay is showing.
            if (pendingMessageTip) {
                showTimedMessage(KQQMIDlet.strings.newMessageTip, false);
            }

        } else {
            long senderUin;
            if ((senderUin = KQQMIDlet.messageCenter.firstMessageId()) > 0) {
                short face;
                // A negative face (an unknown number) is drawn as face 0.
                if ((face = KQQMIDlet.friendList.getFaceByNumber(
                        senderUin)) < 0) {
                    face = 0;
                }

                if (blinkPhase % 2 == 0) {

                    graphics.drawImage(
                            imageCache.getAvatar(face,
                                    10), centerX, centerY,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
                if (pendingMessageTip) {
                    showTimedMessage(KQQMIDlet.strings.newMessageTip,
                            false);
                }
            } else {
                // The default meterValue of 10 selects icon 1.
                int meterIndex = meterValue / 10;

                graphics.drawImage(

                        imageCache.getSysIcon(meterIndex),

                        centerX, centerY,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        graphics.drawImage(imageCache.getStatusIcon(0), 0, canvasHeight,
                Graphics.LEFT | Graphics.BOTTOM);

        graphics.drawImage(imageCache.getStatusIcon(1), canvasWidth,
                canvasHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * The header background is 6 white rows, four 3-pixel palette bands, a dark line and 2 rows of
     * palette colour 0. Tab images are then drawn from the top, each over the selected or
     * unselected fill colour.
     */
    private void drawTabs(Graphics g) {
        int i = 0;
        int y;
        y = 0;
        g.setColor(colorWhite);
        g.fillRect(0, 0, this.canvasWidth, 6);
        y += 6;
        for (i = 0; i < 4; i++) {
            g.setColor(this.palette[this.themeIndex][i]);
            g.fillRect(0, y, this.canvasWidth, 3);
            y += 3;
        }

        g.setColor(colorLine);
        g.drawLine(0, y, this.canvasWidth, y);
        y++;

        g.setColor(this.palette[this.themeIndex][0]);
        g.fillRect(0, y, this.canvasWidth, 2);

        int x = 0;
        Image tabImage = null;

        for (i = 0; i < 4; i++) {

            if (i == this.tabIndex) {
                tabImage = this.imageCache.getTab(i, true);
                g.setColor(this.palette[this.themeIndex][0]);
            } else {
                tabImage = this.imageCache.getTab(i, false);
                g.setColor(this.palette[this.themeIndex][1]);
            }

            int width = tabImage.getWidth();
            g.fillRect(x, 0, width, ImageLoader.tabHeight);
            g.drawImage(tabImage, x, 0, Graphics.LEFT | Graphics.TOP);
            // neighbouring tabs overlap by one pixel
            x += width - 1;
        }
    }

    /**
     * Each visible slot reads its UIN, status, face and name from the friend list. The selected
     * row gets a rounded highlight and white text, and status 30 adds defaultIcon and the
     * highlight text colour. While a message from that UIN is pending, icon and text shift by
     * bounceOffsets, for example 3 left and 3 down on frame 1.
     */
    private void drawItems(Graphics graphics) {
        int[][] bounceOffsets =
                {{0, 0}, {-3, 3}, {0, 0}, {3, 3}};
        int frame = tick % 4;
        graphics.setFont(normalFont);
        for (int slot = 0; slot < visibleCount; slot++) {
            int itemId = visibleIds[slot];
            long uin;
            // A UIN of 0 means the list no longer matches the data. The list is reloaded and this
            // frame stops drawing items.
            if ((uin = KQQMIDlet.friendList.getUin(tabIndex, itemId))
                    == 0L) {
                reloadItems();
                return;
            }
            short status;
            status = KQQMIDlet.friendList.getLevel(tabIndex, itemId);
            short face;
            face = KQQMIDlet.friendList.getFace(tabIndex, itemId);
            int iconX = indent;
            int rowY = listTop + slot * rowHeight;
            if (cursorRow == slot) {

                graphics.setColor(palette[themeIndex][0]);
                graphics.fillRect(0, rowY, canvasWidth, rowHeight);
                graphics.setColor(palette[themeIndex][3]);
                graphics.fillRoundRect(1, rowY,
                        canvasWidth - 2, rowHeight, 10, 10);
            } else {
                graphics.setColor(palette[themeIndex][0]);
                graphics.fillRect(0, rowY, canvasWidth, rowHeight);
            }
            // Icon and text sit 3 pixels below the row top.
            rowY += 3;
            // active items wobble
            if (KQQMIDlet.messageCenter.indexOfMessage(uin) >= 0) {
                iconX += bounceOffsets[frame][0];
                rowY += bounceOffsets[frame][1];
            }
            graphics.drawImage(
                    imageCache.getAvatar(face, status),
                    iconX, rowY, Graphics.LEFT | Graphics.TOP);
            if (status == 30) {
                graphics.drawImage(imageCache.defaultIcon,
                        iconX, rowY, Graphics.LEFT | Graphics.TOP);
            }
            int textColor = cursorRow == slot ? colorWhite :
                    (status == 30 ? colorHighlight : colorBlack);
            graphics.setColor(textColor);
            String titleText;
            if ((titleText =
                    KQQMIDlet.friendList.getNick(tabIndex, itemId)).length() == 0) {
                // An item with an empty name is labelled with its UIN.
                titleText = "" + uin;

            }
            // Text starts 14 pixels plus indent to the right of the icon, so it moves with the
            // icon's wobble.
            graphics.drawString(titleText, iconX + 14 +
                    indent, rowY,
                    Graphics.LEFT | Graphics.TOP);
        }
        // Fills the space between the last row and the footer, so rows left over from a longer
        // list are painted over in the reused back buffer.
        int emptyTop = listTop + visibleCount * rowHeight;
        int emptyHeight = canvasHeight - 20 - emptyTop;
        if (emptyHeight > 0) {
            graphics.setColor(palette[themeIndex][0]);
            graphics.fillRect(0, emptyTop, canvasWidth, emptyHeight);
        }
    }

    /**
     * A showMessage box uses the same box as the timed hints.
     */
    private void drawMessage(Graphics g) {

        drawMessageBox(g);
    }

    /**
     * The box is inset by margin on every side. On mobileType 1 it is a rounded box with black
     * text; elsewhere it is a translucent black backdrop with white text. The title is centred,
     * body lines from overlayCursor fill the page, and the footer lines are pinned to the bottom
     * in red.
     */
    private void drawOverlay(Graphics graphics) {
        int fontHeight = normalFont.getHeight();
        int left = margin;
        int top = margin;
        int boxWidth = canvasWidth - 2 * margin;
        int boxHeight = canvasHeight - 2 * margin;
        if (KQQMIDlet.mobileType == 1) {

            graphics.setColor(palette[themeIndex][3]);
            graphics.fillRoundRect(left, top, boxWidth, boxHeight, 10, 10);
            graphics.setColor(colorWhite);
            graphics.fillRoundRect(2 + left, 2 + top,
                    boxWidth - 4, boxHeight - 4, 10, 10);
            graphics.setColor(colorBlack);
        } else {

            // semi-transparent black backdrop
            int[] alphaPixels = new int[boxWidth * boxHeight];
            int alpha = 0xAF000000;
            for (int i = 0; i < alphaPixels.length; i++) {
                alphaPixels[i] = alpha;
            }
            graphics.drawRGB(alphaPixels, 0,
                    boxWidth, left, top, boxWidth, boxHeight, true);
            graphics.setColor(colorBlack);
            graphics.drawRect(left, top, boxWidth - 2, boxHeight - 2);
            graphics.setColor(colorWhite);
        }

        graphics.setFont(boldFont);
        graphics.drawString(KQQMIDlet.strings.overlayTitle, boxWidth / 2,
                top + lineGap, Graphics.TOP | Graphics.HCENTER);

        int drawY = top + (lineGap + boldFont.getHeight());

        graphics.setFont(normalFont);
        // Example: canvas height 208, margin 5, lineGap 4 and two footer lines of 16 pixels give
        // footerStart 208 - 5 - 4 - 32 = 167.
        int footerStart = canvasHeight - margin - lineGap - footerLines.size() *
                fontHeight;
        overlayCount = bodyLines.size();
        // keyPressed uses this page size to bound scrolling, so the DOWN limit comes from the
        // latest paint.
        overlayPageSize = (footerStart - drawY - lineGap) /
                fontHeight;
        for (int i = overlayCursor;
             i < overlayCount && i -
                     overlayCursor < overlayPageSize; i++) {
            graphics.drawString(new String((char[]) bodyLines.elementAt(i)),
                    left + lineGap,
                    drawY + lineGap + (i - overlayCursor) * fontHeight,
                    Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(255 << 16);
        for (int drawIndex = 0; drawIndex < footerLines.size(); drawIndex++) {
            graphics.drawString(new String((char[]) footerLines.elementAt(drawIndex)),
                    left + lineGap,
                    footerStart + drawIndex * fontHeight,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The box is just tall enough for the lines plus padding above and below; two 16-pixel lines
     * with padding 4 give boxY = canvasHeight - 40. A single line is centred and several lines are
     * left-aligned. Synchronized with the methods that replace messageLines.
     */
    private synchronized void drawMessageBox(Graphics graphics) {
        graphics.setFont(boldFont);
        int lineHeight = boldFont.getHeight();
        int lineCount = messageLines.size();
        int boxY = canvasHeight - lineCount * lineHeight - 2 * messagePadding;
        int boxWidth = canvasWidth;
        int boxHeightTotal = canvasHeight - boxY;
        if (KQQMIDlet.mobileType == 1) {

            graphics.setColor(palette[themeIndex][3]);
            // The rounded box extends 10 pixels past the bottom edge, so only its top corners
            // appear rounded.
            graphics.fillRoundRect(0, boxY, boxWidth, boxHeightTotal + 10, 10,
                    10);
            graphics.setColor(colorWhite);
            graphics.fillRoundRect(2, boxY + 2, boxWidth - 4, boxHeightTotal + 10,
                    10, 10);
            graphics.setColor(colorBlack);
        } else {

            // semi-transparent black backdrop
            int[] alphaPixels = new int[boxWidth * boxHeightTotal];
            int alpha = 0xAF000000;
            for (int i = 0; i < alphaPixels.length; i++) {
                alphaPixels[i] = alpha;
            }
            graphics.drawRGB(alphaPixels, 0,
                    boxWidth, 0, boxY, boxWidth, boxHeightTotal, true);
            graphics.setColor(colorWhite);
        }

        for (int index = 0; index < lineCount; index++) {
            if (lineCount == 1) {
                graphics.drawString(new String((char[]) messageLines.elementAt(index)),
                        boxWidth / 2,
                        boxY + messagePadding + index * lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(new String((char[]) messageLines.elementAt(index)),
                        messagePadding,
                        boxY + messagePadding + index * lineHeight,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Replaces messageLines, which timed hints also use, and shows them for 6 ticks whenever no
     * other overlay is open.
     */
    public final synchronized void showMessage(String message) {
        lastText = message;
        messageFrames = 6;
        messageLines = DataStoreUtil.wrapText(lastText, boldFont,
                canvasWidth - 2 * messagePadding, '\000', 0);

    }

    /**
     * Acts only while the main menu reports the intro as pending and no overlay is open. The text
     * is wrapped to the box width minus margin and lineGap on each side.
     */
    private void showDetailOverlay(String detailText) {
        if (!KQQMIDlet.mainMenu.introPending()) { return; }
        if (overlayState == OVERLAY_NONE) {
            footerLines = DataStoreUtil.wrapText(KQQMIDlet.strings.overlayFooter,
                    normalFont, canvasWidth - 2 * (margin + lineGap), '\000', 0);
            bodyLines = DataStoreUtil.wrapText(detailText,

                    normalFont, canvasWidth - 2 * (margin + lineGap), '\000',
                    0);
            overlayState = OVERLAY_DETAIL;
        }
    }

    // a priority message lasts a few ticks, otherwise until the next key press
    private synchronized void showTimedMessage(String message, boolean priority) {
        // Ignored while hints are disabled or another overlay is open, so an open hint is never
        // replaced. A priority hint lasts 6 ticks.
        if (!KQQMIDlet.mainMenu.canShowHints()) { return; }
        if (overlayState == OVERLAY_NONE) {
            overlayTimer = priority ? 6 : -1;
            messageLines = DataStoreUtil.wrapText(message,
                    boldFont, canvasWidth - 2 * messagePadding, '\000', 0);
            overlayState = OVERLAY_MESSAGE;
        }
    }
}
