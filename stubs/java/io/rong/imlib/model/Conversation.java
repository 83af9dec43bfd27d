// Stand-in for the IM SDK's conversation model (io.rong.imlib.model.Conversation): the conversation types, each with
// the name that the SDK's addresses (rong://<package>/...) carry.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE("private"), GROUP("group"), DISCUSSION("discussion"), SYSTEM("system");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The type with this name, or null. */
        public static ConversationType setValue(String name) {
            for (ConversationType t : values()) {
                if (t.name.equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return null;
        }
    }
}
