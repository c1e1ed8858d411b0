/*
 * A favorite place that extends PlaceLocation with an integer type and a list index, and exposes
 * the inherited feature name as the favorite's name. Each constructor fills a different set of
 * fields; only the first sets index, which otherwise stays 0.
 */
package via.rider.model;

import android.location.Address;
import android.text.TextUtils;

import java.io.Serializable;

public class FavoritePlace extends PlaceLocation implements Serializable {

    private int type;
    private int index;

    public FavoritePlace(int index, double latitude, double longitude, String addressLine,
                         int type, String featureName) {
        super(latitude, longitude, addressLine);
        this.index = index;
        this.type = type;
        // featureName is assigned here because the three-argument PlaceLocation constructor leaves
        // it unset.
        this.featureName = featureName;
    }

    public FavoritePlace(double latitude, double longitude, String addressLine, int type,
                         String featureName) {
        super(latitude, longitude, addressLine);
        this.type = type;
        this.featureName = featureName;
    }

    public FavoritePlace(Address address, int type, String featureName) {
        super(address);
        this.type = type;
        // super(address) has already copied the address's feature name, and it is kept only when
        // the featureName argument is empty. For example, an address feature "Central Station"
        // with argument null gives "Central Station", while the argument "Gym" gives "Gym".
        if (!TextUtils.isEmpty(address.getFeatureName()) && TextUtils.isEmpty(featureName)) {
            this.featureName = address.getFeatureName();
        } else {
            this.featureName = featureName;
        }
    }

    public FavoritePlace(PlaceLocation placeLocation, int type) {
        // Only the coordinates, address line and title are copied; featureName and subtitle stay
        // null, so getName returns null.
        super(placeLocation.getLatitude(), placeLocation.getLongitude(), placeLocation.getAddressLine(), placeLocation.getTitle());
        this.type = type;
    }

    public FavoritePlace(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The name the rider gave the favorite, kept as its feature name.
     */
    public String getName() {
        return featureName;
    }

    /**
     * The address text of the favorite, kept as its address line.
     */
    public String getAddress() {
        return getAddressLine();
    }
}
