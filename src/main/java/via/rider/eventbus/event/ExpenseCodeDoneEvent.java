/*
 * Immutable carrier of two strings for bus subscribers; both are set once, and since nothing
 * checks them, either getter may return null or an empty string.
 */
package via.rider.eventbus.event;

/**
 * The expense code chosen and the note entered with it, both stored as given.
 */
public class ExpenseCodeDoneEvent {

  private final String expenseCode;
  private final String expenseCodeName;

  public ExpenseCodeDoneEvent(String expenseCode, String expenseCodeName) {
    this.expenseCode = expenseCode;
    this.expenseCodeName = expenseCodeName;
  }

  public String getExpenseCode() {
    return expenseCode;
  }

  public String getExpenseCodeName() {
    return expenseCodeName;
  }
}
