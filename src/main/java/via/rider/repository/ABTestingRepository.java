/*
 * Keeps A/B test variables in their own preferences file through BaseRepository, keyed by the
 * variable name itself, plus one fixed skip-set-pickup flag. Values are written as booleans,
 * strings or integers and read back with per-type defaults. getABValuesMap collects the string
 * values of the variables listed in AppConstants.abTestVariableNames.
 */
package via.rider.repository;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import via.rider.AppConstants;

public class ABTestingRepository extends BaseRepository {

    private static final String AB_TESTING_PREFS = "via.rider.repository.AB_TESTING_PREFS";
    private static final String SKIP_SET_PICKUP = "via.rider.repository.AB_TESTING_SKIP_SET_PICKUP";

    public ABTestingRepository(Context context) {
        super(context, AB_TESTING_PREFS);
    }


    public void setSkipSetPickupEnabled(boolean skipSetPickupEnabled) {
        setBoolean(SKIP_SET_PICKUP, skipSetPickupEnabled);
    }

    public Boolean isSkipSetPickupEnabled() {
        return getBoolean(SKIP_SET_PICKUP, false);
    }

    public boolean isABBooleanEnabled(String isABBooleanEnabled) {
        // "show_promocode_in_signup" defaults to enabled when unset; every other variable defaults
        // to disabled.
        if("show_promocode_in_signup".equals(isABBooleanEnabled)) {
            return isABBooleanEnabled(isABBooleanEnabled, true);
        }
        return isABBooleanEnabled(isABBooleanEnabled, false);
    }

    public boolean isABBooleanEnabled(String isABBooleanEnabled, boolean defaultValue) {
        return getBoolean(isABBooleanEnabled, defaultValue);
    }

    public void setABBooleanVariable(String variable, boolean enabled) {
        setBoolean(variable, enabled);
    }

    public void setABStringVariable(String variable, String value) {
        setString(variable, value);
    }

    public void setABIntegerVariable(String variable, Integer value) {
        setInt(variable, value);
    }

    public String getABStringVariable(String variable) {
        // Returns an empty string when the variable is unset; getABValuesMap treats this the same
        // as "NA".
        return getString(variable, "");
    }

    public Integer getABIntegerVariable(String variable, Integer defaultValue) {
        return getInt(variable, defaultValue);
    }

    public Map<String, String> getABValuesMap() {
        Map<String, String> abTestingValues = new HashMap<String, String>();
        for (String variableName: AppConstants.abTestVariableNames) {
            String abTestingValue = getABStringVariable(variableName);
            // Empty and "NA" values are skipped, so a variable stored as "NA" never appears in the
            // map.
            if (!TextUtils.isEmpty(abTestingValue) && !abTestingValue.equals("NA")) {
                abTestingValues.put(variableName, abTestingValue);
            }
        }
        // Returns null rather than an empty map when no variable has a usable value, so callers
        // must check for null.
        if (abTestingValues.isEmpty()) {
            return null;
        }
        return abTestingValues;
    }
}
