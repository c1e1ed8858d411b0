/*
 * One entry in a suggestion list, tagged with a SuggestionType and usually wrapping a
 * FavoritePlace. Each constructor picks the type from the kind of source it receives.
 */
package via.rider.model;

import android.location.Address;

public class Suggestion {
    private SuggestionType type;
    private FavoritePlace place;
    private String label;

    public Suggestion(PlaceLocation placeLocation) {
        // Integer.MIN_VALUE is used as the place type, and it matches none of the 0, 1 and 2
        // favorite types that PickupAnalytics maps to labels.
        this.place = new FavoritePlace(placeLocation, Integer.MIN_VALUE);
        this.type = SuggestionType.SUGGESTION_TYPE_ADDRESS_ELEMENT;
    }

    public Suggestion(Address address, String name) {
        this.place = new FavoritePlace(address, Integer.MIN_VALUE, null);
        this.type = SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT;
        this.label = name;
    }

    public Suggestion(FavoritePlace place) {
        this.place = place;
        this.type = SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT;
    }

    /**
     * place and label stay null, so getPlace must not be dereferenced for suggestions built this
     * way.
     */
    public Suggestion(SuggestionType type) {
        this.type = type;
    }

    public SuggestionType getType() {
        return type;
    }

    public void setType(SuggestionType type) {
        this.type = type;
    }

    public FavoritePlace getPlace() {
        return place;
    }

    public String getLabel() {
        return label;
    }
}
