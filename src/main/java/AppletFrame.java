import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * Stands in for the browser's Java plug-in, which can't be had here: puts a PS2 in a window at the
 * applet's size, with the URL in the first argument (the level server) as its code base and
 * document base, and calls init and start. Closing the window ends the program.
 */
public final class AppletFrame implements AppletStub {
    private final URL base;

    private AppletFrame(URL base) {
        this.base = base;
    }

    public static void main(String[] args) throws Exception {
        // With no argument the level server is taken from port 8080 on this machine; a malformed
        // argument throws before any window opens.
        open(new URL(args.length > 0 ? args[0] : "http://localhost:8080/"));
    }

    static PS2 open(URL base) {
        PS2 game = new PS2();
        // The stub goes in before init and start, so the code base is already there when
        // loadAssets builds the level URLs from it.
        game.setStub(new AppletFrame(base));
        game.setPreferredSize(new Dimension(PS2.APPLET_WIDTH, PS2.APPLET_HEIGHT));
        Frame frame = new Frame("PS2");
        frame.add(game);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        // pack sizes the frame around the preferred size set above, and resizing is then turned
        // off so the field keeps that size.
        frame.pack();
        frame.setResizable(false);
        frame.setVisible(true);
        game.init();
        game.start();
        return game;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return base;
    }

    @Override
    public URL getCodeBase() {
        return base;
    }

    @Override
    public String getParameter(String name) {
        // No applet parameters are given, so every name reads null.
        return null;
    }

    @Override
    public AppletContext getAppletContext() {
        // There is no browser context here, so callers get null.
        return null;
    }

    @Override
    public void appletResize(int width, int height) {
    }
}
