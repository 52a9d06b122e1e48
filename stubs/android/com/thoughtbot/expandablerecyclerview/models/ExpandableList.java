// Stand-in for thoughtbot expandablerecyclerview (1.4 API, on androidx), not the real library.
// The groups and which of them are expanded, and the mapping between flat adapter positions
// (one row per group header plus one per child of an expanded group) and groups/children.
// Both fields are public and may be replaced by the adapter's subclass at any time; every method
// reads them afresh (an index beyond expandedGroupIndexes counts as collapsed).
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableList {
    public List<? extends ExpandableGroup<?>> groups;
    public boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup<?>> groups) {
        this.groups = groups;
        this.expandedGroupIndexes = new boolean[groups.size()];
    }

    public boolean isGroupExpanded(int groupIndex) {
        return groupIndex < expandedGroupIndexes.length && expandedGroupIndexes[groupIndex];
    }

    /** Rows the group takes: its header, plus its children when expanded. */
    int visibleRows(int groupIndex) {
        return 1 + (isGroupExpanded(groupIndex) ? groups.get(groupIndex).getItemCount() : 0);
    }

    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) count += visibleRows(i);
        return count;
    }

    /** Flat position of the header of the group at groupIndex. */
    int getFlattenedGroupIndex(int groupIndex) {
        int position = 0;
        for (int i = 0; i < groupIndex; i++) position += visibleRows(i);
        return position;
    }

    /** Flat position of the group's header, or -1 if the group is not in the list. */
    public int getFlattenedGroupIndex(ExpandableGroup<?> group) {
        int index = groups.indexOf(group);
        return index < 0 ? -1 : getFlattenedGroupIndex(index);
    }

    /**
     * The group index and the child index (-1 for the group header) at a flat position, as
     * {groupIndex, childIndex}.
     */
    public int[] unflatten(int flatPosition) {
        int position = flatPosition;
        for (int i = 0; i < groups.size(); i++) {
            int rows = visibleRows(i);
            if (position < rows) return new int[] {i, position - 1};
            position -= rows;
        }
        throw new IndexOutOfBoundsException("No row at flat position " + flatPosition);
    }
}
