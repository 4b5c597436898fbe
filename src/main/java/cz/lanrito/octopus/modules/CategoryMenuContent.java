/*
 * Collects category menu items in insertion order and indexes them by id. Both collections are
 * static, so every instance shares them.
 */
package cz.lanrito.octopus.modules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the category menu items, both as an ordered list and mapped by id.
 */
public class CategoryMenuContent {

    /**
     * Static, and replaced by every constructor call, so creating a second instance drops all
     * items added through the first.
     */
    public static List<CategoryListMenuItem> mHeaderList;

    public static Map<String, CategoryListMenuItem> mChildrensList;

    public CategoryMenuContent() {
        mHeaderList = new ArrayList<CategoryListMenuItem>();
        mChildrensList = new HashMap<String, CategoryListMenuItem>();
    }

    /**
     * A duplicate id appends a second list entry, but the map keeps only the last item with that
     * id.
     */
    public void addItem(CategoryListMenuItem item) {
        mHeaderList.add(item);
        mChildrensList.put(item.id, item);
    }

    /**
     * A single category menu entry.
     */
    public static class CategoryListMenuItem {

        public String id;
        public String content;
        public boolean selected;

        public CategoryListMenuItem(String id, String content, boolean selected) {
            this.id = id;
            this.content = content;
            this.selected = selected;
        }

        /**
         * Anything that renders the item by its string form shows the content text.
         */
        @Override
        public String toString() {
            return content;
        }
    }
}
