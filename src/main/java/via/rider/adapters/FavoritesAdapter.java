/*
 * Turns a list of favorite places into FavoriteCardView cards for a list view. It keeps its own
 * list instead of ArrayAdapter's storage, so add, getCount and getItem all go through that list.
 * Each getView call builds a new card, shows a static map when both coordinates are non-zero, and
 * disables the card when the place has no name. When a named place has no address, the card shows
 * placeholder text and asks GeocodingService for one, then writes the result back to both the list
 * and FavoritesAddressRepository. Edit and delete taps go to a FavoriteActionListener that must be
 * set before the cards are built.
 */
package via.rider.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import singapore.lta.R;

import via.rider.components.FavoriteCardView;
import via.rider.model.FavoritePlace;
import via.rider.model.PlaceCategory;
import via.rider.repository.FavoritesAddressRepository;
import via.rider.util.GeocodingService;

/**
 * Shows favorite places as cards.
 */
public class FavoritesAdapter extends ArrayAdapter<FavoritePlace> {

    /**
     * Held by reference as passed to the constructor, so changes the adapter makes also appear in
     * the caller's list; it may be null until addItem creates one.
     */
    private List<FavoritePlace> items;
    private GeocodingService geocoder;
    private FavoritesAddressRepository repository;

    private FavoriteActionListener listener;

    public FavoritesAdapter(Context context, List<FavoritePlace> items) {
        super(context, R.layout.favorite_card);
        this.items = items;
        this.geocoder = new GeocodingService(context);
        this.repository = FavoritesAddressRepository.getInstance();
    }

    @Override
    public void add(FavoritePlace item) { addItem(item); }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public FavoritePlace getItem(int i) {
        return this.getItemAt(i);
    }

    public FavoritePlace getItemAt(int index) {
        // A null list gives null, which getView turns into an empty card; an index out of range
        // throws from List.get.
        return this.items == null ? null : this.items.get(index);
    }

    public void setListener(FavoriteActionListener listener) {
        this.listener = listener;
    }

    public void addItem(FavoritePlace favorite) {
        if(this.items == null) {
            this.items = new ArrayList<>();
        }

        this.items.add(favorite);
        notifyDataSetChanged();
    }

    /**
     * Matches by exact name and handles every entry with that name. A work or home entry keeps its
     * slot but becomes a fresh entry of its type, and other matches are removed.
     * notifyDataSetChanged runs even when nothing matched.
     */
    public void removeByName(String name) {
        if(this.items != null && !this.items.isEmpty()) {
            // The ListIterator's set and remove let the list change while it is being walked
            // without a ConcurrentModificationException.
            ListIterator<FavoritePlace> it = this.items.listIterator();
            while(it.hasNext()) {
                FavoritePlace favorite = it.next();
                if(favorite.getName() != null && favorite.getName().equals(name)) {
                    // types 1 and 2 are replaced by a new entry of the same type instead of being removed
                    if(favorite.getType() == FavoritesAddressRepository.TYPE_WORK) {
                        it.set(new FavoritePlace(FavoritesAddressRepository.TYPE_WORK));
                    } else if(favorite.getType() == FavoritesAddressRepository.TYPE_HOME) {
                        it.set(new FavoritePlace(FavoritesAddressRepository.TYPE_HOME));
                    } else { it.remove(); }
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new card is built on every call and convertView is never reused, so the static map
        // load and any geocoding request run again each time the row is redrawn.
        FavoriteCardView card = new FavoriteCardView(getContext());
        final FavoritePlace place = getItemAt(position);

        if(place == null) {
            return card;
        }

        // Zero in either coordinate counts as having no location, so no map is loaded for it.
        if (place.getLatitude() != 0 && place.getLongitude() != 0) {
            card.loadStaticMap(getContext(), place.getLatitude(), place.getLongitude());
        }

        card.setViewType(place.getType());

        if (TextUtils.isEmpty(place.getName())) {
            card.setState(FavoriteCardView.State.DISABLED);
        } else {
            card.setState(FavoriteCardView.State.NORMAL);
            card.setName(place.getName());

            if (TextUtils.isEmpty(place.getAddress())) {
                card.setAddress(getContext().getString(R.string.favorites_marker_location));

                // look up the address and store it once it arrives
                this.geocoder.reverseGeocodeToHandler(place.getLatitude(), place.getLongitude(), PlaceCategory.FAVORITE, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Messages with any other code are ignored, and the card keeps the
                        // placeholder address text.
                        if (msg.what == 1) {
                            Bundle b = msg.getData();
                            String address = b.getString("address");
                            card.setAddress(address);

                            // The rebuilt place keeps every field except the address. It replaces
                            // the entry this card was built for, if that entry is still listed.
                            FavoritePlace updatedPlace = new FavoritePlace(place.getIndex(), place.getLatitude(), place.getLongitude(), address, place.getType(), place.getName());
                            for (int i = 0; items != null && i < items.size(); i++) {
                                // Matching is by reference, so only the exact object this card was
                                // built from is replaced; an equal copy would not match.
                                if (items.get(i) == place) {
                                    items.set(i, updatedPlace);
                                    break;
                                }
                            }
                            // The repository is updated whether or not the list still held the
                            // place.
                            repository.updateAddress(place, updatedPlace);
                        }
                    }
                });
            } else {
                card.setAddress(place.getAddress());
            }
        }

        // Listeners are attached only if one was set when this card was built; setting one later
        // affects only cards built after that.
        if (this.listener != null) {
            card.setOnDeleteClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the place captured when the card was built, which can be the object
                    // from before geocoding after its list entry was replaced.
                    listener.onDelete(place);
                }
            });

            card.setOnEditClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onEdit(place);
                }
            });
        }

        return card;
    }

    public interface FavoriteActionListener {
        void onDelete(FavoritePlace oldFavorite);

        void onEdit(FavoritePlace favorite);
    }
}
