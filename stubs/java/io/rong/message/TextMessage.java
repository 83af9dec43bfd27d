// Stand-in for the IM SDK's text message body (io.rong.message.TextMessage).
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class TextMessage extends MessageContent {
    /**
     * Final in this stub, unlike the SDK's TextMessage, which also offers setContent.
     */
    private final String content;

    public TextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String getObjectName() {
        return "RC:TxtMsg";
    }

    @Override
    public String getSummary() {
        return content;
    }
}
