import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void readsPlainXoredUtf16AndCyrillicText() throws Exception {
        ResourceStore store = ResourceStore.instance;
        Host.resource("plain.txt", "Level one\u0001!".getBytes("ISO-8859-1"));
        assertEquals("control characters become spaces", "Level one !", store.readText("plain.txt"));

        byte[] secret = Host.xored("_&Secret\0junk".getBytes("ISO-8859-1"));
        assertEquals(";C", new String(secret, 0, 2, "ISO-8859-1"));
        Host.resource("secret.txt", secret);
        assertEquals("the header is skipped and a 0 byte ends the text", "Secret", store.readText("secret.txt"));

        byte[] wide = "\uFEFFHi \u0416".getBytes("UTF-16LE");
        Host.resource("wide.txt", wide);
        assertEquals("Hi \u0416", store.readText("wide.txt"));
        Host.resource("widexored.txt", Host.xored(wide));
        assertEquals("Hi \u0416", store.readText("widexored.txt"));

        Host.resource("cyrillic.txt", new byte[] {(byte) 0xC0, (byte) 0xDF, (byte) 0xE0, (byte) 0xFF});
        assertEquals("\u0410\u042F\u0430\u044F", store.readText("cyrillic.txt"));
    }

    @Test
    public void readsDataThatArrivesInPieces() throws Exception {
        // a pipe hands a read only what has been written so far, as a slow stream does
        final File pipe = Host.file("slow.txt");
        pipe.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        final byte[] text = "Level one, part two".getBytes("ISO-8859-1");
        Thread writer = new Thread() {
            public void run() {
                try {
                    FileOutputStream out = new FileOutputStream(pipe);
                    out.write(text, 0, 10);
                    out.flush();
                    Thread.sleep(300);
                    out.write(text, 10, text.length - 10);
                    out.close();
                } catch (Exception e) {
                }
            }
        };
        writer.setDaemon(true);
        writer.start();
        try {
            assertArrayEquals(text, ResourceStore.instance.readResource("slow.txt", text.length));
        } finally {
            pipe.delete();
        }
    }

    @Test
    public void splitsKeyValueLines() throws Exception {
        Host.resource("pairs.txt", "name=Lizard\r\nlevel=3\n\nplain".getBytes("ISO-8859-1"));
        String[][] pairs = ResourceStore.instance.parseKeyValues("pairs.txt");
        assertEquals(4, pairs.length);
        assertArrayEquals(new String[] {"name", "Lizard"}, pairs[0]);
        assertArrayEquals(new String[] {"level", "3"}, pairs[1]);
        assertEquals("an empty line has no fields", 0, pairs[2].length);
        assertArrayEquals(new String[] {"plain"}, pairs[3]);
    }

    @Test
    public void resourcePathsGetTheirSlashAndExtension() {
        assertEquals("/menu.png", ResourceStore.toResourcePath("menu"));
        assertEquals("/menu.txt", ResourceStore.toResourcePath("menu.txt"));
        assertEquals("/menu.txt", ResourceStore.toResourcePath("/menu.txt"));
    }

    @Test
    public void wrapsAtThePixelWidthOfTheFont() throws Exception {
        BitmapFont font = Host.font();
        // every glyph and the space advance 4 pixels
        assertArrayEquals(new String[] {"AB CD", "EF", "GH"},
            ResourceStore.instance.wrapText("AB CD EF\nGH", font, 20, true));
        assertArrayEquals(new String[] {"AB CD EF", "GH"},
            ResourceStore.instance.wrapText("AB CD EF\nGH", font, 20, false));
    }
}
