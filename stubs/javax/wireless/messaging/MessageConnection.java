// Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name, which no
// registry serves: only the members that unnamed.SmsSender calls. No "sms" protocol handler
// stands behind it, so Connector.open("sms://...") fails and the app answers unpaid.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
