/*
 * Runs the friend search: a form picks region, age range and gender, sends a FINGER request, and
 * shows the answers one result per screen with add, previous, next and back commands. Each FINGER
 * answer is queued in pendingResults; one is parsed at once when no results are on screen, and the
 * rest wait until the user closes the current set. A parsed answer is flattened into entries,
 * which showEntry and the add command read by position. commandAction and handleResponse are both
 * synchronized on this object, so a command and an incoming answer never change the queue at the
 * same time.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public final class ResourceLoader implements CommandListener, ResponseListener
{
    /**
     * Slots per result in entries. uinSlot is the UN slot within a result.
     */
    public static short slotsPerResult = 6;
    /**
     * Matches the order in which parseFingerResult adds a result's values, so UN is the third
     * slot.
     */
    public static short uinSlot = 2;
    public Command addFriendCommand;
    public Command prevCommand;
    public Command nextCommand;
    public Command applyCommand;
    public Command searchBackCommand;
    public Command closeCommand;
    /**
     * Flat list with slotsPerResult slots per result.
     */
    private Vector entries;
    /**
     * Raw FINGER answers waiting to be shown; the one on screen stays at the head until the close
     * command removes it.
     */
    private Vector pendingResults;
    /**
     * Result now shown; prev and next wrap it within entryCount.
     */
    public int currentIndex;
    /**
     * Set from the SN of each answer parseFingerResult reads.
     */
    public int entryCount;
    private Form resultForm;
    private Form searchForm;
    private ChoiceGroup regionChoice;
    private ChoiceGroup ageChoice;
    private String[] ageRanges;
    private ChoiceGroup genderChoice;
    private String[] genderLabels;
    /**
     * These three hold the decimal codes sent with the last FINGER request, built from the choice
     * indexes when the form is applied.
     */
    public String ageCode;
    public String genderCode;
    public String regionCode;
    /**
     * Where the close command returns once the queue is empty; taken only when no result form is
     * showing, so later answers don't overwrite it.
     */
    private Displayable returnDisplay;
    
    public ResourceLoader() {
        this.entries = new Vector<Object>();
        this.pendingResults = new Vector<Object>();
        this.ageRanges = new String[] { "< 16", "16 - 22", "22 - 30", "30 - 40", "> 40" };
        this.genderLabels = new String[2];
        // searchBackCommand and closeCommand share the back label but lead to different places.
        this.addFriendCommand = new Command(KQQMIDlet.strings.addLabel, Command.SCREEN, 2);
        this.prevCommand = new Command(KQQMIDlet.strings.prevLabel, Command.SCREEN, 2);
        this.nextCommand = new Command(KQQMIDlet.strings.nextLabel, Command.SCREEN, 1);
        this.closeCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 3);
        this.applyCommand = new Command(KQQMIDlet.strings.applyLabel, Command.OK, 1);
        this.searchBackCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 3);
    }
    
    /**
     * The form is built once and reused, so the choices keep their last selection between visits.
     */
    public final void showSearch() {
        if (this.searchForm == null) {
            this.genderLabels[0] = KQQMIDlet.strings.firstGenderLabel;
            this.genderLabels[1] = KQQMIDlet.strings.secondGenderLabel;
            this.regionChoice = new ChoiceGroup(KQQMIDlet.strings.regionTitle, ChoiceGroup.POPUP, KQQMIDlet.strings.regionLabels, null);
            this.ageChoice = new ChoiceGroup(KQQMIDlet.strings.ageTitle, ChoiceGroup.POPUP, this.ageRanges, null);
            this.genderChoice = new ChoiceGroup(KQQMIDlet.strings.genderTitle, ChoiceGroup.POPUP, this.genderLabels, null);
            final Item[] items = { this.regionChoice, this.ageChoice, this.genderChoice };
            (this.searchForm = new Form(KQQMIDlet.strings.searchTitle, items)).addCommand(this.applyCommand);
            this.searchForm.addCommand(this.searchBackCommand);
            this.searchForm.setCommandListener(this);
        }
        KQQMIDlet.display.setCurrent(this.searchForm);
    }
    
    private void showEntry(final int index) {
        this.currentIndex = index;
        // currentIndex is set before this check, so an index past the stored results leaves
        // resultForm as it was.
        if (index * ResourceLoader.slotsPerResult >= this.entries.size()) {
            return;
        }
        // each entry takes slotsPerResult slots: face, NK, UN, SX, AG, PV
        final int firstSlot = index * ResourceLoader.slotsPerResult;
        this.resultForm = new Form(KQQMIDlet.strings.resultTitle);
        this.resultForm.addCommand(this.addFriendCommand);
        this.resultForm.addCommand(this.prevCommand);
        this.resultForm.addCommand(this.nextCommand);
        this.resultForm.addCommand(this.closeCommand);
        this.resultForm.setCommandListener(this);
        final int faceCode = (int)this.entries.elementAt(firstSlot);
        // The avatar always comes from the online head set, since status 10 is passed.
        final Image image = Image.createImage(KQQMIDlet.listCanvas.imageCache.getAvatar(faceCode, 10));
        this.resultForm.append(new ImageItem(null, image, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        final StringBuffer sb = new StringBuffer();
        // Slots 1 to 5 each become one line under the avatar, so the UN value is the second line.
        for (int i = 1; i < ResourceLoader.slotsPerResult; ++i) {
            sb.append(new StringBuffer().append((String)this.entries.elementAt(firstSlot + i)).append("\n").toString());
        }
        this.resultForm.append(sb.toString());
    }
    
    /**
     * Any exception thrown while handling a command is caught and dropped.
     */
    public final synchronized void commandAction(final Command command, final Displayable displayable) {
        try {
            if (command == this.addFriendCommand) {
                // Reads the UN slot of the current result: result 2 reads slot 2*6+2=14.
                KQQMIDlet.addFriendForm.addFriend(this.resultForm, (String)this.entries.elementAt(ResourceLoader.slotsPerResult * this.currentIndex + ResourceLoader.uinSlot));
                return;
            }
            if (command == this.prevCommand) {
                // Prev from result 0 wraps to the last and next from the last wraps to 0, so with
                // 3 results prev goes from 0 to 2.
                --this.currentIndex;
                if (this.currentIndex < 0) {
                    this.currentIndex = this.entryCount - 1;
                }
                this.showEntry(this.currentIndex);
                KQQMIDlet.display.setCurrent(this.resultForm);
                return;
            }
            if (command == this.nextCommand) {
                ++this.currentIndex;
                if (this.currentIndex >= this.entryCount) {
                    this.currentIndex = 0;
                }
                this.showEntry(this.currentIndex);
                KQQMIDlet.display.setCurrent(this.resultForm);
                return;
            }
            if (command == this.closeCommand) {
                // Drop the closed response. If another is queued, it replaces the form, and the
                // earlier screen comes back only when the queue is empty. An answer that fails to
                // parse has left the queue, so the next one is tried.
                if (this.pendingResults.size() > 0) {
                    this.pendingResults.removeElementAt(0);
                }
                while (this.pendingResults.size() > 0) {
                    final Object next = this.pendingResults.elementAt(0);
                    this.parseFingerResult((String)next);
                    // A successful parse leaves the answer at the head and shows its form, so the
                    // loop stops; a failed one has removed it, so the loop tries the next.
                    if (this.pendingResults.size() > 0 && this.pendingResults.elementAt(0) == next) {
                        return;
                    }
                }
                KQQMIDlet.display.setCurrent(this.returnDisplay);
            }
            else {
                if (command == this.searchBackCommand) {
                    KQQMIDlet.mainMenu.showMenu();
                    return;
                }
                if (command == this.applyCommand) {
                    // The region index is shifted by two and wrapped at 34: index 0 sends 2, index
                    // 31 sends 33, and 32 and 33 send 0 and 1. Age and gender send their plain
                    // index.
                    this.regionCode = Long.toString((this.regionChoice.getSelectedIndex() + 2) % 34);
                    this.ageCode = Long.toString(this.ageChoice.getSelectedIndex());
                    this.genderCode = Long.toString(this.genderChoice.getSelectedIndex());
                    // The main list shows a searching message while the FINGER answer is awaited;
                    // handleResponse later switches to the results.
                    Alerts.showMainForm();
                    KQQMIDlet.connectionManager.sendFinger(this.ageCode, this.genderCode, this.regionCode, this);
                    KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.searching);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads SN and six parallel comma lists from the answer. A successful parse leaves the answer
     * in the queue for the close command to remove.
     */
    private void parseFingerResult(final String response) {
        final String countText = DataStoreUtil.getParamValue("SN", response);
        final String uinText = DataStoreUtil.getParamValue("UN", response);
        final String nickText = DataStoreUtil.getParamValue("NK", response);
        final String ageText = DataStoreUtil.getParamValue("AG", response);
        final String sexText = DataStoreUtil.getParamValue("SX", response);
        final String regionText = DataStoreUtil.getParamValue("PV", response);
        final String faceText = DataStoreUtil.getParamValue("FC", response);
        try {
            this.entryCount = Integer.parseInt(countText);
        }
        catch (NumberFormatException ex) {
            this.entryCount = 0;
        }
        // A missing, non-numeric or nonpositive SN leaves the current results untouched and takes
        // the answer off the queue.
        if (this.entryCount <= 0) {
            this.pendingResults.removeElement(response);
            return;
        }
        final String[] uins;
        // All six lists must split into exactly SN items. Any mismatch takes the answer off the
        // queue and returns before entries are cleared, so the earlier results stay.
        if (this.entryCount != DataStoreUtil.splitCsv(uins = new String[this.entryCount], uinText)) {
            this.pendingResults.removeElement(response);
            return;
        }
        final String[] nicks;
        if (this.entryCount != DataStoreUtil.splitCsv(nicks = new String[this.entryCount], nickText)) {
            this.pendingResults.removeElement(response);
            return;
        }
        final String[] ages;
        if (this.entryCount != DataStoreUtil.splitCsv(ages = new String[this.entryCount], ageText)) {
            this.pendingResults.removeElement(response);
            return;
        }
        final String[] sexes;
        if (this.entryCount != DataStoreUtil.splitCsv(sexes = new String[this.entryCount], sexText)) {
            this.pendingResults.removeElement(response);
            return;
        }
        final String[] regions;
        if (this.entryCount != DataStoreUtil.splitCsv(regions = new String[this.entryCount], regionText)) {
            this.pendingResults.removeElement(response);
            return;
        }
        final String[] faces;
        if (this.entryCount != DataStoreUtil.splitCsv(faces = new String[this.entryCount], faceText)) {
            this.pendingResults.removeElement(response);
            return;
        }
        // Old results are cleared only after every list has split correctly.
        this.entries.removeAllElements();
        for (int i = 0; i < this.entryCount; ++i) {
            int faceCode;
            try {
                // A non-numeric face code falls back to 0, which getAvatar turns into head 0.
                faceCode = Integer.valueOf(faces[i]);
            }
            catch (NumberFormatException ex2) {
                faceCode = 0;
            }
            // This order must match the slot layout read by showEntry and addFriendCommand.
            this.entries.addElement(faceCode);
            // Nick and region are URL-decoded; UN and AG are stored as sent.
            this.entries.addElement(DataStoreUtil.urlDecode(nicks[i]));
            this.entries.addElement(uins[i]);
            // SX 0 gives one label and any other value the other.
            this.entries.addElement(sexes[i].equals("0") ? KQQMIDlet.strings.genderZeroText : KQQMIDlet.strings.genderOtherText);
            this.entries.addElement(new StringBuffer().append(KQQMIDlet.strings.agePrefix).append(ages[i]).toString());
            this.entries.addElement(new StringBuffer().append(KQQMIDlet.strings.regionPrefix).append(DataStoreUtil.urlDecode(regions[i])).toString());
        }
        // A new answer always opens at its first result.
        this.showEntry(0);
        KQQMIDlet.display.setCurrent(this.resultForm);
    }
    
    public final synchronized void handleResponse(final String request, final String response) {
        final String cmd = DataStoreUtil.getParamValue("CMD", response).toUpperCase();
        final String resultCode = DataStoreUtil.getParamValue("RES", response);
        try {
            // Only a FINGER answer with RES 0 is queued; RES 20 shows the disconnected screen, and
            // any other answer is dropped without a message.
            if (!cmd.equals("FINGER") || !resultCode.equals("0")) {
                if (resultCode.equals("20")) {
                    KQQMIDlet.instance.showDisconnected(true);
                }
                return;
            }
            this.pendingResults.addElement(response);
            // While results are on screen the answer only waits in the queue.
            if (this.resultForm != null && this.resultForm.isShown()) {
                return;
            }
            this.returnDisplay = KQQMIDlet.instance.currentScreen();
            this.parseFingerResult(response);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Request failures are ignored: nothing is shown or queued.
     */
    public final void onError(final String reason) {
    }
}
