/*
 * Sends texts through SmsSender while standard output is captured. Under the host, the "sms"
 * scheme prints "SMS to NUMBER: TEXT", so the captured output shows which text reached which
 * number. Two valid numbers must report true, and an address that is not a number must report
 * false and print nothing.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SmsSenderTest {
    @Test
    public void eachTextReachesItsNumber() throws Exception {
        Host.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush puts each println in the buffer at once. The finally block restores the
        // console even when an assertion fails, so later tests keep their output.
        System.setOut(new PrintStream(out, true));
        try {
            assertTrue(SmsSender.sendSms("first level done", "5550101"));
            assertTrue(SmsSender.sendSms("unlock 42", "+15550199"));
            assertFalse("a bad number is reported as not sent", SmsSender.sendSms("lost", "call me"));
        } finally {
            System.setOut(console);
        }
        String printed = out.toString();
        assertTrue(printed, printed.contains("SMS to 5550101: first level done"));
        assertTrue(printed, printed.contains("SMS to +15550199: unlock 42"));
        // The refused address was never opened, so its text must be absent.
        assertFalse(printed, printed.contains("lost"));
    }
}
