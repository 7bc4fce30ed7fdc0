import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Slices bundled PNG strips into icon, tab, head and emoticon images. Strips are cut at fixed
 * pixel offsets, so the artwork layout must match these numbers.
 */
public final class ImageLoader
{
    private Image[][] headImages;
    private Image[] sysIcons = new Image[5];
    private Image[] statusIcons = new Image[2];
    public Image defaultIcon = null;
    private int tabCount = 8;
    private Image[] tabImages = new Image[this.tabCount];
    /**
     * Tab widths are laid left to right, so the x offsets are 0, 24, 71, 95, 142, 166, 225 and
     * 249. The strip must be at least 308 px wide.
     */
    private int[] tabWidths = { 24, 47, 24, 47, 24, 59, 24, 59 };
    public static short emoteCount = 96;
    public static short emoteSpan = 96;
    public static short emoteOffset = 65;
    public static short[] emoteIndexMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 80, 81, 82, 83, 84, 45, 85, 44, 43, 40, 41, 86, 42, 87, 57, 88, 52, 89, 63, 64, 65, 66, 67, 53, 69, 90, 91, 74, 92, 93, 75, 76, 77, 94, 95, 15, 16, 17, 18, 19, 26, 27, 28, 29, 46, 47, 48, 49, 60, 61, 62, 68, 70, 71, 72, 73, 78, 59, 20, 21, 22, 23, 24, 25, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 51, 54, 55, 56, 58, 79 };
    public Image[] emoteImages = new Image[((ImageLoader)null).emoteCount];;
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
    
    private void loadSysIcons() {
        final Image loadImage = loadImage("/SysIcon.png");
        // Cells are 14x14 along one row. The slot order differs from the x order, and the default
        // icon is cut from x=126.
        this.sysIcons[1] = Image.createImage(loadImage, 0, 0, 14, 14, 0);
        this.sysIcons[4] = Image.createImage(loadImage, 14, 0, 14, 14, 0);
        this.sysIcons[3] = Image.createImage(loadImage, 28, 0, 14, 14, 0);
        this.sysIcons[2] = Image.createImage(loadImage, 42, 0, 14, 14, 0);
        this.sysIcons[0] = Image.createImage(loadImage, 56, 0, 14, 14, 0);
        this.statusIcons[0] = Image.createImage(loadImage, 70, 0, 14, 14, 0);
        this.statusIcons[1] = Image.createImage(loadImage, 84, 0, 14, 14, 0);
        this.defaultIcon = Image.createImage(loadImage, 126, 0, 14, 14, 0);
    }
    
    public final Image getSysIcon(final int n) {
        if (n >= 0 && n < this.sysIcons.length) {
            return this.sysIcons[n];
        }
        return null;
    }
    
    public final Image getStatusIcon(final int n) {
        if (n < this.statusIcons.length) {
            return this.statusIcons[n];
        }
        return null;
    }
    
    /**
     * Heads are cut on first use and cached per set, with 0 for online and 1 for offline. Each
     * cache miss reloads the whole strip. Head 11 is cut from x=154.
     */
    private Image getHeadIcon(final int index, final int n) {
        if (this.headImages[n][index] == null) {
            final Image loadImage = loadImage((n == 0) ? "/HeadOnLine.png" : "/HeadOffLine.png");
            this.headImages[n][index] = Image.createImage(loadImage, index * 14, 0, 14, 14, 0);
        }
        return this.headImages[n][index];
    }
    
    public final Image getAvatar(final int n, final int n2) {
        ImageLoader instance = this;
        int n3;
        // Three face codes share one head, so n=35 gives head 11. Heads outside 0..99 fall back to
        // head 0.
        if ((n3 = n / 3) < 0 || n3 > 99) {
            n3 = 0;
        }
        Image headIcon = null;
        // status 10 and 30 use the online head set, all others the offline one
        switch (n2) {
            case 10: {
                headIcon = instance.getHeadIcon(n3, 0);
                break;
            }
            case 20:
            case 40: {
                headIcon = instance.getHeadIcon(n3, 1);
                break;
            }
            case 30: {
                headIcon = instance.getHeadIcon(n3, 0);
                break;
            }
            default: {
                headIcon = instance.getHeadIcon(n3, 1);
                break;
            }
        }
        return headIcon;
    }
    
    private void loadTabs() {
        final Image loadImage = loadImage("/tab.png");
        int n = 0;
        for (int i = 0; i < this.tabCount; ++i) {
            this.tabImages[i] = Image.createImage(loadImage, n, 0, this.tabWidths[i], ImageLoader.tabHeight, 0);
            n += this.tabWidths[i];
        }
    }
    
    public final Image getTab(final int n, final boolean b) {
        // Each tab has two images side by side: the even slot for false and the odd slot for true.
        // Tab 1 with b true is slot 3, width 47, at x=95.
        final int n2 = b ? (n * 2 + 1) : (n * 2);
        if (n2 >= 0 && n2 < this.tabCount) {
            return this.tabImages[n2];
        }
        return null;
    }
    
    /**
     * Returns null when the resource cannot be read.
     */
    public static Image loadImage(final String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        }
        catch (IOException ex) {}
        return image;
    }
    
    private void loadEmoticons() {
        // Any failure stops slicing and leaves the remaining slots null.
        try {
            final Image loadImage = Image.createImage("/emo.png");
            for (int i = 0; i < ImageLoader.emoteRows; ++i) {
                for (int j = 0; j < ImageLoader.emoteCols; ++j) {
                    final int n;
                    // The 10x10 grid has 100 cells, but only the first 96 are cut. Cell 23 is
                    // taken from x=45, y=30.
                    if ((n = i * ImageLoader.emoteCols + j) < this.emoteCount) {
                        this.emoteImages[n] = Image.createImage(loadImage, j * ImageLoader.emoteSize, i * ImageLoader.emoteSize, ImageLoader.emoteSize, ImageLoader.emoteSize, 0);
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final Image getEmoticon(final int n) {
        final short n2;
        // The map index is always in 0..95. For example, n=64 gives |-1|=1 and map[1]=1, and n=80
        // gives 15 and map[15]=80.
        if ((n2 = ImageLoader.emoteIndexMap[Math.abs(n - ImageLoader.emoteOffset) % ImageLoader.emoteSpan]) >= 0 && n2 < this.emoteCount) {
            return this.emoteImages[n2];
        }
        if (n2 < ImageLoader.emoteSpan) {
            return this.emoteImages[0];
        }
        return null;
    }
}
