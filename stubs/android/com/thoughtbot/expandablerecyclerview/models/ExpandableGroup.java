// Stand-in for thoughtbot expandablerecyclerview (1.4 API, on androidx), not the real library.
// A titled group of child items; the list given is kept as is (callers may add to it or sort it).
package com.thoughtbot.expandablerecyclerview.models;

import android.os.Parcelable;

import java.util.List;

public class ExpandableGroup<T extends Parcelable> {
    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public String toString() {
        return "ExpandableGroup{title='" + title + "', itemCount=" + getItemCount() + "}";
    }
}
