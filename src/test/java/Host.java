import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts NET_Lizard in MicroEmulator's headless host, with the system class loader so tests see its classes. */
final class Host {
    static NET_Lizard start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "NET_Lizard"});
        return NET_Lizard.instance;
    }

    /** The displayable on screen once the host has shown it (setCurrent is queued). */
    static Displayable current(NET_Lizard midlet) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        return display.getCurrent();
    }
}
