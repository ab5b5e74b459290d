// Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name, which no
// registry serves: only the members that unnamed.SmsSender calls. Built into the stubs jar,
// which goes on the emulator's class path, never into the MIDlet jar.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
