import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

/**
 * Search results screen. It shows one result at a time from the head FINGER response and queues
 * later responses until the current one is closed.
 */
public final class ResourceLoader implements CommandListener, ResponseListener
{
    /**
     * Slots per result in entries. entryFieldCount is the UN slot within a result.
     */
    public static short pageSize = 6;
    public static short entryFieldCount = 2;
    public Command viewCommand;
    public Command prevCommand;
    public Command nextCommand;
    public Command applyCommand;
    public Command settingsCommand;
    public Command closeCommand;
    /**
     * Flat list with pageSize slots per result.
     */
    private Vector entries;
    /**
     * Raw FINGER responses. The head is the one on screen.
     */
    private Vector pendingResults;
    public int currentIndex;
    public int entryCount;
    private Form resultForm;
    private Form settingsForm;
    private ChoiceGroup optionChoice;
    private ChoiceGroup ageChoice;
    private String[] ageRanges;
    private ChoiceGroup genderChoice;
    private String[] genderLabels;
    public String ageCode;
    public String genderCode;
    public String typeCode;
    private Displayable returnDisplay;
    
    public ResourceLoader() {
        this.viewCommand = null;
        this.prevCommand = null;
        this.nextCommand = null;
        this.applyCommand = null;
        this.settingsCommand = null;
        this.closeCommand = null;
        this.entries = new Vector<Object>();
        this.pendingResults = new Vector<Object>();
        this.resultForm = null;
        this.settingsForm = null;
        this.optionChoice = null;
        this.ageChoice = null;
        this.ageRanges = new String[] { "< 16", "16 - 22", "22 - 30", "30 - 40", "> 40" };
        this.genderChoice = null;
        this.genderLabels = new String[2];
        this.ageCode = null;
        this.genderCode = null;
        this.typeCode = null;
        this.returnDisplay = null;
        // Command types 1, 2 and 4 are SCREEN, BACK and OK. settingsCommand and closeCommand share
        // the back label but lead to different places.
        this.viewCommand = new Command(KQQMIDlet.strings.viewLabel, 1, 2);
        this.prevCommand = new Command(KQQMIDlet.strings.prevLabel, 1, 2);
        this.nextCommand = new Command(KQQMIDlet.strings.nextLabel, 1, 1);
        this.closeCommand = new Command(KQQMIDlet.strings.backLabel, 2, 3);
        this.applyCommand = new Command(KQQMIDlet.strings.applyLabel, 4, 1);
        this.settingsCommand = new Command(KQQMIDlet.strings.backLabel, 2, 3);
    }
    
    public final void showSettings() {
        if (this.settingsForm == null) {
            this.genderLabels[0] = KQQMIDlet.strings.firstGenderLabel;
            this.genderLabels[1] = KQQMIDlet.strings.secondGenderLabel;
            // ChoiceGroup type 4 is POPUP.
            this.optionChoice = new ChoiceGroup(KQQMIDlet.strings.optionTitle, 4, KQQMIDlet.strings.optionLabels, null);
            this.ageChoice = new ChoiceGroup(KQQMIDlet.strings.ageTitle, 4, this.ageRanges, null);
            this.genderChoice = new ChoiceGroup(KQQMIDlet.strings.genderTitle, 4, this.genderLabels, null);
            final Item[] items = { this.optionChoice, this.ageChoice, this.genderChoice };
            (this.settingsForm = new Form(KQQMIDlet.strings.settingsTitle, items)).addCommand(this.applyCommand);
            this.settingsForm.addCommand(this.settingsCommand);
            this.settingsForm.setCommandListener(this);
        }
        KQQMIDlet.display.setCurrent(this.settingsForm);
    }
    
    private void showEntry(final int currentIndex) {
        // currentIndex is stored even when out of range, and the form is then left as it was.
        this.currentIndex = currentIndex;
        if (currentIndex * ResourceLoader.pageSize >= this.entries.size()) {
            return;
        }
        // each entry takes pageSize slots: face, NK, UN, SX, AG, PV
        final int n = currentIndex * ResourceLoader.pageSize;
        this.resultForm = new Form(KQQMIDlet.strings.resultTitle);
        this.resultForm.addCommand(this.viewCommand);
        this.resultForm.addCommand(this.prevCommand);
        this.resultForm.addCommand(this.nextCommand);
        this.resultForm.addCommand(this.closeCommand);
        this.resultForm.setCommandListener(this);
        // The face code picks an avatar from the online head set (status 10).
        final int intValue = (int)this.entries.elementAt(n);
        final Image image = Image.createImage(KQQMIDlet.listCanvas.imageCache.getAvatar(intValue, 10));
        // 513 is LAYOUT_LEFT | LAYOUT_NEWLINE_AFTER.
        this.resultForm.append(new ImageItem(null, image, 513, null));
        final StringBuffer sb = new StringBuffer();
        for (int i = 1; i < ResourceLoader.pageSize; ++i) {
            sb.append(new StringBuffer().append((String)this.entries.elementAt(n + i)).append("\n").toString());
        }
        this.resultForm.append(sb.toString());
    }
    
    /**
     * commandAction and handleResponse share this object's lock, so queueing and closing do not
     * interleave.
     */
    public final synchronized void commandAction(final Command command, final Displayable returnDisplay) {
        try {
            if (command == this.viewCommand) {
                // Result 3 reads slot 3*6+2 = 20, which is its UN.
                KQQMIDlet.addFriendForm.addFriend(this.resultForm, (String)this.entries.elementAt(ResourceLoader.pageSize * this.currentIndex + ResourceLoader.entryFieldCount));
                return;
            }
            if (command == this.prevCommand) {
                // Stepping wraps at both ends using entryCount.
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
                    if (this.pendingResults.size() > 0 && this.pendingResults.elementAt(0) == next) {
                        return;
                    }
                }
                KQQMIDlet.display.setCurrent(this.returnDisplay);
            }
            else {
                if (command == this.settingsCommand) {
                    KQQMIDlet.mainMenu.showSettings();
                    return;
                }
                if (command == this.applyCommand) {
                    // Option index 0 sends "2", index 31 sends "33", and index 32 wraps to "0".
                    // Age and gender send the selected index as is.
                    this.typeCode = Long.toString((this.optionChoice.getSelectedIndex() + 2) % 34);
                    this.ageCode = Long.toString(this.ageChoice.getSelectedIndex());
                    this.genderCode = Long.toString(this.genderChoice.getSelectedIndex());
                    Alerts.showMainForm();
                    KQQMIDlet.connectionManager.sendFinger(this.ageCode, this.genderCode, this.typeCode, this);
                    KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.searching);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    private void parseFingerResult(final String s) {
        final String paramValue = DataStoreUtil.getParamValue("SN", s);
        final String paramValue2 = DataStoreUtil.getParamValue("UN", s);
        final String paramValue3 = DataStoreUtil.getParamValue("NK", s);
        final String paramValue4 = DataStoreUtil.getParamValue("AG", s);
        final String paramValue5 = DataStoreUtil.getParamValue("SX", s);
        final String paramValue6 = DataStoreUtil.getParamValue("PV", s);
        final String paramValue7 = DataStoreUtil.getParamValue("FC", s);
        try {
            this.entryCount = Integer.parseInt(paramValue);
        }
        catch (NumberFormatException ex) {
            this.entryCount = 0;
        }
        // A missing, non-numeric or nonpositive SN leaves the current results untouched and takes
        // the answer off the queue.
        if (this.entryCount <= 0) {
            this.pendingResults.removeElement(s);
            new StringBuffer().append("fingererror-wrongresponse：").append(s);
            return;
        }
        int splitCount;
        final String[] array;
        // All six lists must split into exactly SN items. Any mismatch takes the answer off the
        // queue and returns before entries are cleared, so the earlier results stay.
        if (this.entryCount != (splitCount = DataStoreUtil.splitCsv(array = new String[this.entryCount], paramValue2))) {
            new StringBuffer().append("finger return  wrong number-UN:").append(paramValue).append("").append(splitCount);
            this.pendingResults.removeElement(s);
            return;
        }
        final String[] array2;
        if (this.entryCount != (splitCount = DataStoreUtil.splitCsv(array2 = new String[this.entryCount], paramValue3))) {
            new StringBuffer().append("finger return  wrong number-NK:").append(paramValue).append("").append(splitCount);
            this.pendingResults.removeElement(s);
            return;
        }
        final String[] array3;
        if (this.entryCount != (splitCount = DataStoreUtil.splitCsv(array3 = new String[this.entryCount], paramValue4))) {
            new StringBuffer().append("finger return  wrong number-AG:").append(paramValue).append("").append(splitCount);
            this.pendingResults.removeElement(s);
            return;
        }
        final String[] array4;
        if (this.entryCount != (splitCount = DataStoreUtil.splitCsv(array4 = new String[this.entryCount], paramValue5))) {
            new StringBuffer().append("finger return  wrong number-SX:").append(paramValue).append("").append(splitCount);
            this.pendingResults.removeElement(s);
            return;
        }
        final String[] array5;
        if (this.entryCount != (splitCount = DataStoreUtil.splitCsv(array5 = new String[this.entryCount], paramValue6))) {
            new StringBuffer().append("finger return  wrong number-PV:").append(paramValue).append("").append(splitCount);
            this.pendingResults.removeElement(s);
            return;
        }
        final String[] array6;
        if (this.entryCount != (splitCount = DataStoreUtil.splitCsv(array6 = new String[this.entryCount], paramValue7))) {
            new StringBuffer().append("finger return  wrong number-FC:").append(paramValue).append("").append(splitCount);
            this.pendingResults.removeElement(s);
            return;
        }
        this.entries.removeAllElements();
        for (int i = 0; i < this.entryCount; ++i) {
            int intValue;
            try {
                // A non-numeric face code falls back to 0.
                intValue = Integer.valueOf(array6[i]);
            }
            catch (NumberFormatException ex2) {
                intValue = 0;
            }
            // This order must match the slot layout read by showEntry and viewCommand.
            this.entries.addElement(intValue);
            this.entries.addElement(DataStoreUtil.urlDecode(array2[i]));
            this.entries.addElement(array[i]);
            // SX "0" picks one label, and any other value picks the other.
            this.entries.addElement(array4[i].equals("0") ? KQQMIDlet.strings.genderZeroText : KQQMIDlet.strings.genderOtherText);
            this.entries.addElement(new StringBuffer().append(KQQMIDlet.strings.agePrefix).append(array3[i]).toString());
            this.entries.addElement(new StringBuffer().append(KQQMIDlet.strings.regionPrefix).append(DataStoreUtil.urlDecode(array5[i])).toString());
        }
        this.showEntry(0);
        KQQMIDlet.display.setCurrent(this.resultForm);
    }
    
    public final synchronized void handleResponse(final String s, final String s2) {
        final String upperCase = DataStoreUtil.getParamValue("CMD", s2).toUpperCase();
        final String paramValue = DataStoreUtil.getParamValue("RES", s2);
        try {
            if (!upperCase.equals("FINGER") || !paramValue.equals("0")) {
                if (paramValue.equals("20")) {
                    KQQMIDlet.instance.showConnecting(true);
                }
                return;
            }
            // Every successful response is queued first. While results are on screen, it waits its
            // turn.
            this.pendingResults.addElement(s2);
            if (this.resultForm != null && this.resultForm.isShown()) {
                return;
            }
            // The return screen is captured only when no result is showing, so it stays the screen
            // from before the first result.
            this.returnDisplay = KQQMIDlet.instance.currentScreen();
            this.parseFingerResult(s2);
        }
        catch (Exception ex) {}
    }
    
    public final void onError(final String s) {
        new StringBuffer().append("error in Finger-handleHttpError").append(s);
    }
}
