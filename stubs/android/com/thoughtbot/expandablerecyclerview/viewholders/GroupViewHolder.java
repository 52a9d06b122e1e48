// Stand-in for thoughtbot expandablerecyclerview (1.4 API, on androidx), not the real library.
// View holder of a group header. The adapter calls expand()/collapse() when the group's state
// is bound or toggled by a click on the header; subclasses override them to show the state.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GroupViewHolder extends RecyclerView.ViewHolder {

    public GroupViewHolder(View itemView) {
        super(itemView);
    }

    public void expand() {
    }

    public void collapse() {
    }
}
