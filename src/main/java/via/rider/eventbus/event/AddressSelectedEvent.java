/*
 * Immutable record of one address choice, posted to subscribers that read the place and a few
 * flags. Several getters return an existing field under another name, so two names can give the
 * same value, and isValid is the one derived check.
 */
package via.rider.eventbus.event;

import via.rider.model.FavoritePlace;

/**
 * An address picked from the search suggestions. The favorite index is Integer.MIN_VALUE unless a
 * favorite was chosen as pickup.
 */
public class AddressSelectedEvent {

  private final FavoritePlace place;
  private final int favoriteIndex;
  private final boolean favorite;
  private final boolean placeElement;
  private final boolean addressSelected;
  private final String rawInput;

  /**
   * Stores every argument as given, with no null or consistency check between the flags.
   */
  public AddressSelectedEvent(FavoritePlace place, int favoriteIndex, boolean favorite,
      boolean placeElement, boolean addressSelected, String rawInput) {
    this.place = place;
    this.favoriteIndex = favoriteIndex;
    this.favorite = favorite;
    this.placeElement = placeElement;
    this.addressSelected = addressSelected;
    this.rawInput = rawInput;
  }

  public FavoritePlace getPlace() {
    return place;
  }

  /**
   * The same place, read by the favorites screen as the address to save.
   */
  public FavoritePlace getFavoriteAddress() {
    // The same reference as getPlace, so both calls return one object, or null together.
    return place;
  }

  /**
   * A named place (not a typed address or a favorite) may be shown by its service-area label.
   */
  public boolean shouldUseLabel() {
    // Returns the placeElement flag passed to the constructor.
    return placeElement;
  }

  /**
   * A favorite comes back as a finished choice, the way an activity result does.
   */
  public boolean isFromActivityResult() {
    // Returns the favorite flag passed to the constructor.
    return favorite;
  }

  public boolean isAddressSelected() {
    return addressSelected;
  }

  public boolean isValid() {
    // True only when the selection flag is set and a place is present; for example addressSelected
    // true with a null place gives false.
    return addressSelected && place != null;
  }

  /**
   * The text in the address field at the moment of selection.
   */
  public String getRawInput() {
    return rawInput;
  }
}
