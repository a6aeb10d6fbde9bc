/*
 * Mutable holder for a titled group of string items with a subtitle and a count; every field stays
 * null or zero until its setter is called.
 */
package app.model;

import java.util.ArrayList;

public class ItemGroup {
    String title;
    String subtitle;
    ArrayList<String> items;
    int count;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<String> getItems() {
        return items;
    }
    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    /**
     * count has a setter but no getter here and is never derived from items, so it can differ from
     * items.size().
     */
    public void setCount(int count) {
        this.count = count;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
