/*
 * Compares two lists of ride option states for DiffUtil, so a RecyclerView can update only the
 * rows that changed. DiffUtil calls the size methods first, then areItemsTheSame, then
 * areContentsTheSame for matched rows, and getChangePayload for matched rows whose contents
 * differ. A null list counts as empty. Items match by proposal id, or when both lack an option.
 * Contents compare only the selected flag, and the payload carries just that flag.
 */
package via.rider.listeners;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;

import java.util.List;

import via.rider.model.RideOptionState;

public class RideDiffCallback extends DiffUtil.Callback
{
    private List<RideOptionState> oldRides;
    private List<RideOptionState> newRides;

    public RideDiffCallback(List<RideOptionState> oldRides, List<RideOptionState> newRides)
    {
        this.oldRides = oldRides;
        this.newRides = newRides;
    }

    @Override
    public int getOldListSize()
    {
        return oldRides != null ? oldRides.size() : 0;
    }

    @Override
    public int getNewListSize()
    {
        return newRides != null ? newRides.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
        final RideOptionState oldRide = oldRides.get(oldItemPosition);
        final RideOptionState newRide = newRides.get(newItemPosition);

        // An item with an option never matches one without, so DiffUtil treats the row as removed
        // and inserted rather than updated.
        if (oldRide.getOption() == null && newRide.getOption() != null || oldRide.getOption() != null && newRide.getOption() == null)
        {
            return false;
        }
        else if (oldRide.getOption() == null || newRide.getOption() == null)
        {
            // Both options are null here, so two option-less rows count as the same item.
            return true;
        }

        // Both options are non-null here, and matching uses only the proposal id. A proposal that
        // keeps its id but changes other fields therefore stays the same row.
        return oldRide.getOption().getProposal().getProposalId().equals(newRide.getOption().getProposal().getProposalId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
        RideOptionState oldRide = oldRides.get(oldItemPosition);
        RideOptionState newRide = newRides.get(newItemPosition);

        if (oldRide.getOption() == null && newRide.getOption() != null || oldRide.getOption() != null && newRide.getOption() == null)
        {
            return false;
        }

        // Only the selection flag decides content equality. For example, old selected=false and
        // new selected=true returns false, which triggers a rebind with a payload.
        return oldRide == null || newRide == null || oldRide.isSelected() == newRide.isSelected();

    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition)
    {
        RideOptionState oldRide = oldRides.get(oldItemPosition);
        RideOptionState newRide = newRides.get(newItemPosition);

        // Only the selected flag is diffed. When it has changed, its new value goes under
        // "key_selected" so the adapter can do a partial rebind.
        Bundle diff = new Bundle();
        if (newRide.isSelected() != oldRide.isSelected())
        {
            diff.putBoolean("key_selected", newRide.isSelected());
        }

        // An empty bundle means no tracked field changed, so returning null lets the adapter fall
        // back to a full bind.
        if (diff.size() == 0)
        {
            return null;
        }

        return diff;
    }
}
