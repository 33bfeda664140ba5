/*
 * Stand-in for the phone's messaging API (WMA, javax.wireless.messaging), which no registry
 * serves and the MicroEmulator host lacks. Only the members the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
