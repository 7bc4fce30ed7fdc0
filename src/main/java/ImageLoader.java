/*
 * Cuts the app's icons out of PNG strips and hands them out by index. System icons, status icons,
 * tabs and emoticons are cut once by loadImages, while avatar heads are cut on first request and
 * cached per head and set. Icons and heads are 14 px cells, emoticons 15 px cells, and tabs take
 * their widths from tabWidths. Most lookups give null for an index outside their table.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    /**
     * Indexed [set][head]: set 0 comes from HeadOnLine.png and set 1 from HeadOffLine.png; entries
     * stay null until first requested.
     */
    private Image[][] headImages;
    private Image[] sysIcons = new Image[5];
    private Image[] statusIcons = new Image[2];
    public Image defaultIcon = null;
    private int tabCount = 8;
    private Image[] tabImages = new Image[this.tabCount];
    /**
     * Widths of the eight tab images left to right in tab.png; they sum to 308, so the images
     * start at x=0, 24, 71, 95, 142, 166, 225 and 249.
     */
    private int[] tabWidths = { 24, 47, 24, 47, 24, 59, 24, 59 };
    public static short emoteCount = 96;
    public static short emoteSpan = 96;
    public static short emoteOffset = 65;
    public static short[] emoteIndexMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 80, 81, 82, 83, 84, 45, 85, 44, 43, 40, 41, 86, 42, 87, 57, 88, 52, 89, 63, 64, 65, 66, 67, 53, 69, 90, 91, 74, 92, 93, 75, 76, 77, 94, 95, 15, 16, 17, 18, 19, 26, 27, 28, 29, 46, 47, 48, 49, 60, 61, 62, 68, 70, 71, 72, 73, 78, 59, 20, 21, 22, 23, 24, 25, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 51, 54, 55, 56, 58, 79 };
    /**
     * Sized from emoteCount when the object is built, so changing the static later does not resize
     * an existing array.
     */
    public Image[] emoteImages = new Image[emoteCount];
    public static int emoteSize = 15;
    public static int emoteCols = 10;
    public static int emoteRows = 10;
    public static int tabHeight = 19;
    
    public ImageLoader() {
        this.headImages = new Image[2][100];
    }
    
    public final void loadImages() {
        this.loadSysIcons();
        this.loadTabs();
        this.loadEmoticons();
    }
    
    /**
     * Cells are 14 px wide and go to sysIcons out of order, x=0 to slot 1 and x=56 to slot 0; x=70
     * and 84 become the status icons, x=126 becomes defaultIcon, and x=98 and 112 are not cut.
     */
    private void loadSysIcons() {
        final Image strip = loadImage("/SysIcon.png");
        this.sysIcons[1] = Image.createImage(strip, 0, 0, 14, 14, 0);
        this.sysIcons[4] = Image.createImage(strip, 14, 0, 14, 14, 0);
        this.sysIcons[3] = Image.createImage(strip, 28, 0, 14, 14, 0);
        this.sysIcons[2] = Image.createImage(strip, 42, 0, 14, 14, 0);
        this.sysIcons[0] = Image.createImage(strip, 56, 0, 14, 14, 0);
        this.statusIcons[0] = Image.createImage(strip, 70, 0, 14, 14, 0);
        this.statusIcons[1] = Image.createImage(strip, 84, 0, 14, 14, 0);
        this.defaultIcon = Image.createImage(strip, 126, 0, 14, 14, 0);
    }
    
    public final Image getSysIcon(final int index) {
        if (index >= 0 && index < this.sysIcons.length) {
            return this.sysIcons[index];
        }
        return null;
    }
    
    public final Image getStatusIcon(final int index) {
        if (index < this.statusIcons.length) {
            return this.statusIcons[index];
        }
        return null;
    }
    
    /**
     * A cache miss loads the whole strip again before cutting head index at x=index*14, so head 11
     * comes from x=154; later calls return the cached image.
     */
    private Image getHeadIcon(final int index, final int headSet) {
        if (this.headImages[headSet][index] == null) {
            final Image strip = loadImage((headSet == 0) ? "/HeadOnLine.png" : "/HeadOffLine.png");
            this.headImages[headSet][index] = Image.createImage(strip, index * 14, 0, 14, 14, 0);
        }
        return this.headImages[headSet][index];
    }
    
    public final Image getAvatar(final int faceCode, final int status) {
        int headIndex;
        // Three face codes share one head, so faceCode=35 gives head 11. Heads outside 0..99 fall
        // back to head 0.
        if ((headIndex = faceCode / 3) < 0 || headIndex > 99) {
            headIndex = 0;
        }
        Image headIcon = null;
        // status 10 and 30 use the online head set, all others the offline one
        switch (status) {
            case 10: {
                headIcon = this.getHeadIcon(headIndex, 0);
                break;
            }
            case 20:
            case 40: {
                headIcon = this.getHeadIcon(headIndex, 1);
                break;
            }
            case 30: {
                headIcon = this.getHeadIcon(headIndex, 0);
                break;
            }
            default: {
                headIcon = this.getHeadIcon(headIndex, 1);
                break;
            }
        }
        return headIcon;
    }
    
    private void loadTabs() {
        final Image strip = loadImage("/tab.png");
        int x = 0;
        for (int i = 0; i < this.tabCount; ++i) {
            // x accumulates the widths so each image starts where the previous one ended.
            this.tabImages[i] = Image.createImage(strip, x, 0, this.tabWidths[i], ImageLoader.tabHeight, 0);
            x += this.tabWidths[i];
        }
    }
    
    public final Image getTab(final int tab, final boolean selected) {
        // Each tab has two images side by side: the even slot for false and the odd slot for true.
        // Tab 1 with selected true is slot 3, width 47, at x=95.
        final int slot = selected ? (tab * 2 + 1) : (tab * 2);
        // Only tabs 0 to 3 have images; tab 4 or any negative tab gives null.
        if (slot >= 0 && slot < this.tabCount) {
            return this.tabImages[slot];
        }
        return null;
    }
    
    /**
     * Gives null when the resource cannot be read instead of throwing.
     */
    public static Image loadImage(final String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        }
        catch (IOException ex) {}
        return image;
    }
    
    /**
     * Walks a 10 by 10 grid of 15 px cells row by row; index i*10+j stops at 96, so the last four
     * cells of row 9 are skipped. Any failure is swallowed and leaves the remaining slots null.
     */
    private void loadEmoticons() {
        try {
            final Image strip = Image.createImage("/emo.png");
            for (int i = 0; i < ImageLoader.emoteRows; ++i) {
                for (int j = 0; j < ImageLoader.emoteCols; ++j) {
                    final int index;
                    if ((index = i * ImageLoader.emoteCols + j) < ImageLoader.emoteCount) {
                        this.emoteImages[index] = Image.createImage(strip, j * ImageLoader.emoteSize, i * ImageLoader.emoteSize, ImageLoader.emoteSize, ImageLoader.emoteSize, 0);
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final Image getEmoticon(final int code) {
        final short index;
        // The map index is always in 0..95. For example, code=64 gives |-1|=1 and map[1]=1, and
        // code=80 gives 15 and map[15]=80.
        if ((index = ImageLoader.emoteIndexMap[Math.abs(code - ImageLoader.emoteOffset) % ImageLoader.emoteSpan]) >= 0 && index < ImageLoader.emoteCount) {
            return this.emoteImages[index];
        }
        if (index < ImageLoader.emoteSpan) {
            return this.emoteImages[0];
        }
        return null;
    }
}
