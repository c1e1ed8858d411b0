/*
 * Lists the rider's home, work and custom favorites and opens the edit screen to add or edit one;
 * deletes are confirmed in a dialog here. Each launch uses request code 5 and passes action, type,
 * the favorite and a starting map position as extras. The returned favorite is merged into the
 * adapter, and the adapter is rebuilt from the repository on every resume.
 */
package via.rider.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mparticle.MParticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import singapore.lta.R;

import via.rider.adapters.FavoritesAdapter;
import via.rider.components.CustomTextView;
import via.rider.model.FavoritePlace;
import via.rider.repository.FavoritesAddressRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.ViaLogger;

public class FavoritesActivity extends BaseToolbarActivity implements FavoritesAdapter.FavoriteActionListener {
    private static final ViaLogger LOGGER = ViaLogger.forClass(FavoritesActivity.class);

    private CustomTextView addFavoriteView;
    private ListView favoritesList;
    private FavoritesAdapter adapter;
    private FavoritesAddressRepository repository;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The add button lives in the toolbar, so it is wired only when a toolbar exists.
        if (toolbar != null) {
            addFavoriteView = (CustomTextView) toolbar.findViewById(R.id.toolbar_add_favorite);

            addFavoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // add (action 1) a custom favorite (type 0)
                    startFavoriteActivity(FavoritesAddressRepository.TYPE_CUSTOM, 1, null);
                }
            });
        }

        favoritesList = (ListView) findViewById(R.id.custom_favorites_list);
        repository = FavoritesAddressRepository.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume, which also brings in favorites saved while the edit screen was
        // open.
        adapter = loadAdapter();
        favoritesList.setAdapter(adapter);
        
        favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FavoritePlace value = adapter.getItemAt(position);
                // Only home and work rows open the edit screen on tap; a tap on a row of any other
                // type does nothing here.
                switch (value.getType()) {
                    case FavoritesAddressRepository.TYPE_HOME:
                        // An empty name means the slot is not set yet, so the screen opens in add
                        // mode (1), otherwise in edit mode (0).
                        startFavoriteActivity(FavoritesAddressRepository.TYPE_HOME, TextUtils.isEmpty(value.getName()) ? 1 : 0, value);
                        break;
                    case FavoritesAddressRepository.TYPE_WORK:
                        startFavoriteActivity(FavoritesAddressRepository.TYPE_WORK, TextUtils.isEmpty(value.getName()) ? 1 : 0, value);
                        break;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.favorites_activity;
    }

    // action 0 edits an existing favorite, 1 adds a new one
    private void startFavoriteActivity(int addressType, int action, FavoritePlace value) {
        Intent intent = new Intent(this, FavoritePickupDropoffActivity.class);
        intent.putExtra("extra.favorite.action", action);
        intent.putExtra("extra.favorite.address.type", addressType);
        if (value != null) {
            intent.putExtra("extra.favorite", value);
            // A coordinate of exactly 0 counts as unset and is replaced by the current or default
            // location. Each axis is checked on its own: latitude 0 with longitude 10.5 keeps 10.5
            // and takes the current latitude.
            intent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", value.getLatitude() == 0 ? getCurrentLocationOrDefault().getLat() : value.getLatitude());
            intent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", value.getLongitude() == 0 ? getCurrentLocationOrDefault().getLng() : value.getLongitude());
        } else {
            intent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", getCurrentLocationOrDefault().getLat());
            intent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", getCurrentLocationOrDefault().getLng());
        }

        // onActivityResult matches this request code, 5.
        startActivityForResultWithTransition(intent, 5, R.anim.start_activity_slide_up, R.anim.activity_hold);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 5) {
            // Covers a result that arrives before the adapter has been built.
            if (adapter == null) {
                adapter = loadAdapter();
            }

            if (resultCode == RESULT_OK) {
                FavoritePlace editedFavorite = (FavoritePlace) data.getSerializableExtra("result.favorite.extra");
                FavoritePlace oldFavorite = (FavoritePlace) data.getSerializableExtra("result.original.favorite.extra");
                // An original favorite in the result marks an edit: the new item is added and the
                // old one is removed by name. Otherwise it is a new favorite, and an add event is
                // logged before the item goes in.
                if (oldFavorite != null) {
                    adapter.addItem(editedFavorite);
                    adapter.removeByName(oldFavorite.getName());
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Favorite_Option", "Favorite menu");
                    String favoriteType = "Other";
                    switch (editedFavorite.getType()) {
                        case FavoritesAddressRepository.TYPE_WORK:
                            favoriteType = "Work";
                            break;
                        case FavoritesAddressRepository.TYPE_HOME:
                            favoriteType = "Home";
                            break;
                    }
                    params.put("Favorite_type", favoriteType);
                    AnalyticsEvents.logEvent("addfavorite", MParticle.EventType.Other, params);
                    adapter.addItem(editedFavorite);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private FavoritesAdapter loadAdapter() {
        List<FavoritePlace> favorites = new ArrayList<>();
        // Home and work fill the first two slots, whatever the repository returns for them; custom
        // favorites follow.
        favorites.add(repository.getHomeFavorite());
        favorites.add(repository.getWorkFavorite());
        favorites.addAll(repository.getCustomFavorites(false));

        // Also sets the field, so callers may use either the return value or the field.
        adapter = new FavoritesAdapter(this, favorites);
        adapter.setListener(this);

        return adapter;
    }

    @Override
    public void onDelete(final FavoritePlace favoriteAddress) {
        AlertDialogs.showTitledDialog(this, String.format(getString(R.string.favorite_remove_confirmation_message),
                favoriteAddress.getName()), getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The row leaves the list only if the repository reports the delete worked; both
                // look the favorite up by name.
                if (repository.deleteFavorite(favoriteAddress.getName())) {
                    if (adapter == null) {
                        adapter = loadAdapter();
                    }
                    adapter.removeByName(favoriteAddress.getName());

                    LOGGER.info("Remove favorite");
                }
            }
        }, getString(R.string.cancel), null, false);
    }

    @Override
    public void onEdit(FavoritePlace favoriteAddress) {
        // Same rule as a row tap: an empty name opens add mode, otherwise edit mode.
        startFavoriteActivity(favoriteAddress.getType(), TextUtils.isEmpty(favoriteAddress.getName()) ? 1 : 0, favoriteAddress);
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }
}
