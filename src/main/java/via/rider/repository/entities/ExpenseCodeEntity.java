/*
 * Holds an expense code name and an int id that stays 0 until setId is called.
 */
package via.rider.repository.entities;

import android.support.annotation.NonNull;

public class ExpenseCodeEntity {
    private int id;
    @NonNull
    private String expenseCodeName;

    public ExpenseCodeEntity(String expenseCodeName) {
        this.expenseCodeName = expenseCodeName;
    }

    @NonNull
    public String getExpenseCodeName() {
        return expenseCodeName;
    }

    /**
     * Boxes the int field, so the result is never null; before setId it is 0.
     */
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
