/*
 * Supplies DiffUtil with a comparison of two lists of subscription plan options, so a RecyclerView
 * animates only what changed. A null list counts as empty. Items match by id. Contents match only
 * when eight displayed fields are all equal, and two nulls count as equal. Both checks log their
 * outcome at debug level under the "SubscriptionOption" tag. No change payload is overridden, so
 * changed rows are rebound in full.
 */
package via.rider.listeners;

import android.support.v7.util.DiffUtil;
import android.util.Log;

import java.util.List;

import via.rider.frontend.subscription.PlanOption;

public class SubscriptionOptionDiffCallback extends DiffUtil.Callback
{
    private List<PlanOption> oldOptions;
    private List<PlanOption> newOptions;

    public SubscriptionOptionDiffCallback(List<PlanOption> oldOptions, List<PlanOption> newOptions)
    {
        this.oldOptions = oldOptions;
        this.newOptions = newOptions;
    }

    @Override
    public int getOldListSize()
    {
        // A null list reports size zero, so DiffUtil never calls the item methods with an index
        // into that list.
        return oldOptions != null ? oldOptions.size() : 0;
    }

    @Override
    public int getNewListSize()
    {
        return newOptions != null ? newOptions.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
        final PlanOption oldOption = oldOptions.get(oldItemPosition);
        final PlanOption newOption = newOptions.get(newItemPosition);

        // Identity rests on the id alone, so an option whose price or text changed keeps its row
        // and is only rebound.
        boolean same = oldOption.getId() == newOption.getId();

        // This debug log runs once for every old/new pair that DiffUtil checks, which can be many
        // lines for long lists.
        Log.d("SubscriptionOption", "id the same = " + same);

        return same;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
        final PlanOption oldOption = oldOptions.get(oldItemPosition);
        final PlanOption newOption = newOptions.get(newItemPosition);

        // Each clause is a null-aware equality: either both values are null, or the old value is
        // non-null and equals the new one. For example, old currency "USD" against new null gives
        // false. Old null against new "USD" also gives false, because the first branch needs both
        // to be null. The fields checked are amount, explanation, body, new body, tax flag,
        // currency, color and header image URL.
        boolean same = (
                (oldOption.getAmountToPayInCents() == null && newOption.getAmountToPayInCents() == null) ||
                (oldOption.getAmountToPayInCents() != null && oldOption.getAmountToPayInCents().equals(newOption.getAmountToPayInCents()))
        ) && (
                (oldOption.getOptionExplanation() == null && newOption.getOptionExplanation() == null) ||
                (oldOption.getOptionExplanation() != null && oldOption.getOptionExplanation().equals(newOption.getOptionExplanation()))
        ) && (
                (oldOption.getOptionBody() == null && newOption.getOptionBody() == null) ||
                (oldOption.getOptionBody() != null && oldOption.getOptionBody().equals(newOption.getOptionBody()))
        ) && (
                (oldOption.getOptionBodyNew() == null && newOption.getOptionBodyNew() == null) ||
                (oldOption.getOptionBodyNew() != null && oldOption.getOptionBodyNew().equals(newOption.getOptionBodyNew()))
        ) && (
                (oldOption.getIncludesTax() == null && newOption.getIncludesTax() == null) ||
                (oldOption.getIncludesTax() != null && oldOption.getIncludesTax().equals(newOption.getIncludesTax()))
        ) && (
                (oldOption.getCurrency() == null && newOption.getCurrency() == null) ||
                (oldOption.getCurrency() != null && oldOption.getCurrency().equals(newOption.getCurrency()))
        ) && (
                (oldOption.getColor() == null && newOption.getColor() == null) ||
                (oldOption.getColor() != null && oldOption.getColor().equals(newOption.getColor()))
        ) && (
                (oldOption.getHeaderImageUrl() == null && newOption.getHeaderImageUrl() == null) ||
                (oldOption.getHeaderImageUrl() != null && oldOption.getHeaderImageUrl().equals(newOption.getHeaderImageUrl()))
        );

        // Logged before returning, so the outcome of every content check appears in debug output.
        Log.d("SubscriptionOption", "content the same = " + same);

        return same;
    }
}
