/*
 * Holds one autocomplete search term together with an int that classes its address type; the
 * constructor sets both fields and the setters can change them.
 */
package via.rider.repository.entities;

import android.support.annotation.NonNull;

public class AutoCompleteSearchTermEntity {
    @NonNull
    private String searchTerm;
    /**
     * Kept as a plain int; nothing here checks its range or meaning.
     */
    private int autoCompleteAddressType;

    public AutoCompleteSearchTermEntity(@NonNull String searchTerm, int autoCompleteAddressType) {
        this.searchTerm = searchTerm;
        this.autoCompleteAddressType = autoCompleteAddressType;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public int getAutoCompleteAddressType() {
        return autoCompleteAddressType;
    }

    public void setAutoCompleteAddressType(int autoCompleteAddressType) {
        this.autoCompleteAddressType = autoCompleteAddressType;
    }
}
