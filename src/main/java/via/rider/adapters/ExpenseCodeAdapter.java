/*
 * Shows a paged list of expense codes, one text row each, and passes taps to an optional listener.
 * The PagedListAdapter compares pages with diffCallback: two rows are the same item when their ids
 * match, and unchanged when their names are equal. Holders are marked non-recyclable, so
 * RecyclerView does not put them back in its pool for reuse.
 */
package via.rider.adapters;

import android.arch.paging.PagedListAdapter;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.repository.entities.ExpenseCodeEntity;
import via.rider.util.ViaLogger;

public class ExpenseCodeAdapter extends PagedListAdapter<ExpenseCodeEntity, ExpenseCodeAdapter.ExpenseCodeViewHolder> {

    public static final ViaLogger log = ViaLogger.forClass(ExpenseCodeAdapter.class);
    private ExpenseCodeClickListener listener;

    private static DiffUtil.ItemCallback<ExpenseCodeEntity> diffCallback = new DiffUtil.ItemCallback<ExpenseCodeEntity>(){
        @Override
        public boolean areItemsTheSame(ExpenseCodeEntity oldItem, ExpenseCodeEntity newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(ExpenseCodeEntity oldItem, ExpenseCodeEntity newItem) {
            // Names are compared with equals, so a row is redrawn only when its shown text
            // changes.
            return oldItem.getExpenseCodeName().equals(newItem.getExpenseCodeName());
        }
    };

    public ExpenseCodeAdapter() {
        super(diffCallback);
    }

    public interface ExpenseCodeClickListener {
        void onItemClick(ExpenseCodeEntity expense);
    }

    public void setListener(ExpenseCodeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ExpenseCodeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }


    public ExpenseCodeViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        View layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.expense_code_item, viewGroup, false);
        return new ExpenseCodeViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ExpenseCodeViewHolder expenseCodeViewHolder, int i) {
        bindItem(expenseCodeViewHolder, i);
    }

    public void bindItem(ExpenseCodeViewHolder expenseCodeViewHolder, int i) {
        // getItem can return null for a placeholder the paged list has not loaded yet. The name is
        // then left as it was, but the click handler below is still attached and hands the
        // listener whatever was fetched here.
        final ExpenseCodeEntity expense = getItem(i);
        if(expense != null) {
            expenseCodeViewHolder.nameText.setText(expense.getExpenseCodeName());
        }

        // The listener field is read at click time, so calling setListener after binding still
        // takes effect.
        expenseCodeViewHolder.itemView.setOnClickListener((view) -> {
            if(listener != null) {
                listener.onItemClick(expense);
            }
        });

    }



    public static class ExpenseCodeViewHolder extends RecyclerView.ViewHolder {

        public CustomTextView nameText;

        public ExpenseCodeViewHolder(View view) {
            super(view);
            this.setIsRecyclable(false);
            nameText = view.findViewById(R.id.tvExpenseCode);
        }
    }
}
