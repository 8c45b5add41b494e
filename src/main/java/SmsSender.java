import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends SMS messages via the Wireless Messaging API.
 */
public final class SmsSender {
    static void sendSms(String text, String number) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection)Connector.open(
                new StringBuffer().append("sms://").append(number).toString()
            );
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setPayloadText(text);
            connection.send(message);
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {}
            }
        }
    }
}
