package cz.lanrito.octopus.modules;

/**
 * Holds the item type of the wire folder list.
 */
public class WireListMenuContent {

    public static class WireListMenuItem {
        public String id;
        public String content;

        public WireListMenuItem(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
