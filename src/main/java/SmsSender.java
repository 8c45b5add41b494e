import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends SMS messages via the Wireless Messaging API.
 * sendSms returns whether the message was sent.
 */
public final class SmsSender {
    static boolean sendSms(String text, String number) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection)Connector.open(
                new StringBuffer().append("sms://").append(number).toString()
            );
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setPayloadText(text);
            connection.send(message);
            return true;
        } catch (Exception e) {
            // Failures while opening, building or sending all end here as false.
            return false;
        } finally {
            // Stays null when Connector.open threw; close errors are swallowed so they cannot
            // change the returned result.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {}
            }
        }
    }
}
