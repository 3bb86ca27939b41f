/*
 * Keeps either one selected SegmentPlanner or one selected Aligner group with its member planners,
 * and keeps the planners' reversed and ready flags in line with the selection. Selecting an item
 * sets the group from that item's config and drops the member list; selecting a group clears the
 * single item.
 */
package com.zennolia.xsrmservice.score;

import com.zennolia.xsrmservice.SegmentPlanner;

import java.util.List;

public class SelectionState {
    public SegmentPlanner selected = null;
    public Aligner selectedGroup = null;
    public List<SegmentPlanner> members = null;

    public boolean hasGroup() {
        return this.selectedGroup != null;
    }

    /**
     * Returns false and changes nothing when the item is already selected. With triggerSelection,
     * the new item is flagged before the previous one is cleared; without it, no planner flags
     * change.
     */
    public boolean selectItem(SegmentPlanner item, boolean triggerSelection) {
        if (item != this.selected) {
            if (triggerSelection) {
                item.setReversed(true);
                item.setReady(true);
                if (this.selected != null) {
                    this.selected.setReversed(false);
                    this.selected.setReady(false);
                }
            }
            this.selected = item;
            this.selectedGroup = item.getConfig();
            this.selected.reset();
            this.members = null;
            Track t = item.bestChain;
            return true;
        }
        Track t2 = item.bestChain;
        return false;
    }

    /**
     * Old members are set not ready before the new list is set, so a planner in both lists ends up
     * ready. A null list leaves no members, and the result is true whenever the group changed.
     */
    public boolean selectGroup(Aligner group, List<SegmentPlanner> selectedItems, boolean triggerSelection) {
        if (group != this.selectedGroup) {
            if (triggerSelection && this.selected != null) {
                this.selected.setReversed(false);
                this.selected.setReady(false);
            }
            this.selected = null;
            this.selectedGroup = group;
            if (this.members != null) {
                int size = this.members.size();
                for (int i = 0; i < size; i++) {
                    this.members.get(i).setReady(false);
                }
            }
            this.members = selectedItems;
            if (this.members != null) {
                int length = this.members.size();
                for (int i2 = 0; i2 < length; i2++) {
                    this.members.get(i2).setReady(true);
                }
                return true;
            }
            return true;
        }
        return false;
    }
}
