/*
 * Keeps a static registry of rundown menu items, both in order in ITEMS and by id in ITEM_MAP.
 * Every added id is also put into the shared selectedRundownIds of Common.get(). addItem and clear
 * keep these three collections in step, so items should change only through them.
 */
package cz.lanrito.octopus.modules;

import cz.lanrito.octopus.utils.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RundownListMenuContent {

    public static List<RundownListMenuItem> ITEMS = new ArrayList<RundownListMenuItem>();
    public static Map<String, RundownListMenuItem> ITEM_MAP = new HashMap<String, RundownListMenuItem>();

    public static void addItem(RundownListMenuItem item) {
        ITEMS.add(item);
        // A duplicate id leaves two entries in ITEMS but only the later one in ITEM_MAP.
        ITEM_MAP.put(item.id, item);
        // update selected ids
        Common.get().selectedRundownIds.add(item.id);
    }

    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
        Common.get().selectedRundownIds.clear();
    }

    public static class RundownListMenuItem {
        public String id;
        public String content;

        public RundownListMenuItem(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            // Returns content, so any adapter that relies on toString displays this text.
            return content;
        }
    }
}
