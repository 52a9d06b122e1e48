// Stand-in for thoughtbot expandablerecyclerview (1.4 API, on androidx), not the real library.
// RecyclerView adapter over an ExpandableList: it shows each group header followed, when the
// group is expanded, by its children. Groups start collapsed; a click on a header toggles its
// group (inserting or removing the child rows). Subclasses create and bind the two kinds of
// holders; they may replace the click listener on the header's itemView while binding.
// Declared in Java so that overrides may take nullable or non-null parameters.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableList;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_GROUP = 2;
    private static final int TYPE_CHILD = 1;

    protected ExpandableList expandableList;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup<?>> groups) {
        expandableList = new ExpandableList(groups);
    }

    public List<? extends ExpandableGroup<?>> getGroups() {
        return expandableList.groups;
    }

    @Override
    public int getItemCount() {
        return expandableList.getVisibleItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return expandableList.unflatten(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            return onCreateGroupViewHolder(parent, viewType);
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] location = expandableList.unflatten(position);
        ExpandableGroup<?> group = expandableList.groups.get(location[0]);
        if (location[1] < 0) {
            GVH groupHolder = (GVH) holder;
            groupHolder.itemView.setOnClickListener(v -> toggleGroup(groupHolder));
            onBindGroupViewHolder(groupHolder, position, group);
            if (expandableList.isGroupExpanded(location[0])) groupHolder.expand();
            else groupHolder.collapse();
        } else {
            onBindChildViewHolder((CVH) holder, position, group, location[1]);
        }
    }

    private void toggleGroup(GVH holder) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        int groupIndex = expandableList.unflatten(position)[0];
        int childCount = expandableList.groups.get(groupIndex).getItemCount();
        boolean expand = !expandableList.isGroupExpanded(groupIndex);
        if (groupIndex >= expandableList.expandedGroupIndexes.length) {
            boolean[] grown = new boolean[expandableList.groups.size()];
            System.arraycopy(expandableList.expandedGroupIndexes, 0, grown, 0,
                    expandableList.expandedGroupIndexes.length);
            expandableList.expandedGroupIndexes = grown;
        }
        expandableList.expandedGroupIndexes[groupIndex] = expand;
        if (expand) {
            if (childCount > 0) notifyItemRangeInserted(position + 1, childCount);
            holder.expand();
        } else {
            if (childCount > 0) notifyItemRangeRemoved(position + 1, childCount);
            holder.collapse();
        }
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup<?> group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup<?> group);
}
