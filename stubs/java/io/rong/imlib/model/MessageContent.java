// Stand-in for the IM SDK's message body base type (io.rong.imlib.model.MessageContent).
package io.rong.imlib.model;

public abstract class MessageContent {
    /** The type name stored with the message ("RC:TxtMsg", "RC:ImgMsg"). */
    public abstract String getObjectName();

    /** A one-line text for lists. */
    public abstract String getSummary();
}
