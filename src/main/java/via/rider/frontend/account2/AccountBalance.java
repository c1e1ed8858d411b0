/*
 * Immutable holder for a rider's balance as the server reports it, pairing raw numbers with
 * preformatted display strings. Jackson builds it through the annotated constructor and writes it
 * out through the getters, which carry the same snake_case keys, so reading an instance and
 * writing it back keeps every key unchanged. Nothing is computed or validated here; each getter
 * returns exactly the value passed in.
 */
package via.rider.frontend.account2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AccountBalance implements Serializable {
    /**
     * All fields are boxed, so a key absent from the JSON arrives as null; unboxing getBalance()
     * or getDoAutoRefill() into a primitive would then throw NullPointerException.
     */
    private final Integer balance;
    private final Double balanceRideCredit;
    private final String balanceAsString;
    private final String balanceRideCreditLeft;
    private final Boolean doAutoRefill;
    private final String multiCurrencyStr;
    private final String balanceWithoutPassAsString;

    @JsonCreator
    public AccountBalance(@JsonProperty("balance") Integer balance,
                          @JsonProperty("balance_ride_credit") Double balanceRideCredit,
                          @JsonProperty("balance_str") String balanceAsString,
                          @JsonProperty("balance_ride_credit_left_str") String balanceRideCreditLeft,
                          @JsonProperty("do_auto_refill") Boolean doAutoRefill,
                          @JsonProperty("multiple_currency_str") String multiCurrencyStr,
                          @JsonProperty("balance_without_subscription_str") String balanceWithoutPassAsString) {
        this.balance = balance;
        this.balanceRideCredit = balanceRideCredit;
        this.balanceAsString = balanceAsString;
        this.balanceRideCreditLeft = balanceRideCreditLeft;
        this.doAutoRefill = doAutoRefill;
        this.multiCurrencyStr = multiCurrencyStr;
        this.balanceWithoutPassAsString = balanceWithoutPassAsString;
    }

    @JsonProperty("balance")
    public Integer getBalance() {
        return balance;
    }

    @JsonProperty("balance_str")
    public String getBalanceAsString() {
        return balanceAsString;
    }

    @JsonProperty("balance_ride_credit")
    public Double getBalanceRideCredit() {
        return balanceRideCredit;
    }

    @JsonProperty("balance_ride_credit_left_str")
    public String getBalanceRideCreditLeft() {
        return balanceRideCreditLeft;
    }

    @JsonProperty("do_auto_refill")
    public Boolean getDoAutoRefill() {
        return doAutoRefill;
    }

    @JsonProperty("multiple_currency_str")
    public String getMultiCurrencyMessage() {
        return multiCurrencyStr;
    }

    @JsonProperty("balance_without_subscription_str")
    public String getBalanceWithoutPassAsString() {
        return balanceWithoutPassAsString;
    }
}
