/* Stand-in for the phone's messaging API (WMA, JSR 120), which MicroEmulator lacks: only what the game calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
