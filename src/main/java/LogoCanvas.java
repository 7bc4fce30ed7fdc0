import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splash screen shown by startApp until the login form follows.
 */
public final class LogoCanvas extends Canvas
{
    public final void start()
    {
        // the login form follows three timer ticks later
        KQQMIDlet.instance.setProgressMode(1);
    }

    public final void update()
    {
        repaint();
    }

    public final void paint(Graphics g)
    {
        g.setColor(ItemListCanvas.colorWhite);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(ItemListCanvas.colorBlack);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString(KQQMIDlet.strings.progressTitle, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
