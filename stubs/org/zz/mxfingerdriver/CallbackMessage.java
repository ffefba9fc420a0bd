package org.zz.mxfingerdriver;

/** Stand-in for the reader driver's progress message sent to capture observers. */
public class CallbackMessage {
    private int messageType;
    private Object message;

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setMessage(Object message) {
        this.message = message;
    }
}
