// Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name, which no
// registry serves: only the members that unnamed.SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
