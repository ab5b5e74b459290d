package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
    public static byte sendSms(String phone, String message) {
        int result = 0;
        MessageConnection conn = null;
        TextMessage textMsg = null;
        boolean fail = false;
        try {
            conn = (MessageConnection) Connector.open("sms://" + phone);
            textMsg = (TextMessage) conn.newMessage("text");
            textMsg.setAddress("sms://" + phone);
            textMsg.setPayloadText(message);
            conn.send(textMsg);
        }
        catch (IOException e) {
            fail = true;
            result = 1;
        }
        catch (SecurityException e) {
            fail = true;
            result = 2;
        }
        // The connection is closed after either outcome. An error while closing is ignored and
        // does not change the status.
        if (conn != null) {
            try {
                conn.close();
            }
            catch (IOException e) {
            }
        }
        if (!fail) {
            result = 3;
        }
        return (byte)result;
    }
}
