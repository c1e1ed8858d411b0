/*
 * Displays a saved place as a card whose look is derived from two int codes: a kind (default, home
 * or work) and a state (disabled or normal). Every setter stores its value and calls updateViews.
 * That method recomputes the text colours, the left line's colour, the icon, background, delete
 * button and texts from scratch, so the setters may be called in any order. Both codes start at 0,
 * which makes a new card DEFAULT and DISABLED until they are set. loadStaticMap fills a separate
 * image view from a static map URL through Glide.
 */
package via.rider.components;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.util.MapUtils;

public class FavoriteCardView extends LinearLayout {

    private ImageView iconView;
    private ImageView deleteButton;
    private CustomTextView addressView;
    private CustomTextView nameView;
    private RelativeLayout container;
    private ImageView mapView;

    //State params - Home/Work/Favorite
    private int viewType;
    /**
     * Read by both switches in updateViews. It picks the colours and, for home and work cards, the
     * icon, the background and whether hint texts replace the name and address.
     */
    private int state;
    /**
     * Shown as given only for DEFAULT cards; updateViews overwrites it for home and work cards.
     */
    private String name;
    /**
     * For a disabled home or work card this is overwritten with a hint. The hint stays after
     * setState(NORMAL) until setAddress replaces it.
     */
    private String address;

    private ImageView backgroundView;

    private View leftLine;

    public FavoriteCardView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        final LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = layoutInflater.inflate(R.layout.favorite_card, this, true);

        iconView = root.findViewById(R.id.favorite_icon);
        deleteButton = root.findViewById(R.id.favorite_delete);
        addressView = root.findViewById(R.id.favorite_address);
        nameView = root.findViewById(R.id.favorite_name);
        container = root.findViewById(R.id.favorite_item_container);
        mapView = root.findViewById(R.id.fav_map_static_img);
        backgroundView = root.findViewById(R.id.ivFavBackground);
        leftLine = findViewById(R.id.leftLine);

        updateViews();
    }

    private void updateViews() {

        // A state outside the two constants matches no case and leaves the previous colours in
        // place.
        switch (state) {
            case State.DISABLED:
                addressView.setTextColor(ContextCompat.getColor(getContext(), R.color.favorites_disabled_color));
                nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.favorites_disabled_color));
                leftLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.favorites_disabled_color));

                break;
            case State.NORMAL:
                addressView.setTextColor(ContextCompat.getColor(getContext(), R.color.favorites_address_color));
                nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.favorites_name_color));
                leftLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.favorites_name_color));

                break;
        }

        switch (viewType) {
            case ViewType.DEFAULT:
                // DEFAULT uses one icon and one background whatever the state; only the colours
                // above reflect a disabled card.
                iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_fav_default, null));
                backgroundView.setImageResource(R.drawable.ic_fav_default_bg);
                break;
            case ViewType.HOME:

                iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), state == State.DISABLED ? R.drawable.ic_fav_home_disabled : R.drawable.ic_fav_home, null));
                // Home cards always get a fixed name, so setName has no visible effect on them.
                // For example, setViewType(HOME) with state DISABLED shows the set-home text, the
                // add-home hint as the address, the disabled icon and the empty background.
                name = getResources().getString(R.string.favorites_home_address);
                if (state == State.DISABLED) {
                    name = getResources().getString(R.string.favorites_set_home_address);
                    address = getResources().getString(R.string.favorites_add_home_address_hint);
                }
                backgroundView.setImageResource(state == State.DISABLED ? R.drawable.ic_fav_home_empty_bg : R.drawable.ic_fav_home_bg);

                break;
            case ViewType.WORK:
                iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), state == State.DISABLED ? R.drawable.ic_fav_work_disabled : R.drawable.ic_fav_work, null));
                name = getResources().getString(R.string.favorites_work_address);
                if (state == State.DISABLED) {
                    name = getResources().getString(R.string.favorites_set_work_address);
                    address = getResources().getString(R.string.favorites_add_work_address_hint);
                }
                backgroundView.setImageResource(state == State.DISABLED ? R.drawable.ic_fav_work_empty_bg : R.drawable.ic_fav_work_bg);
                break;
        }

        // A disabled card offers no delete button, whatever its kind.
        deleteButton.setVisibility(state == State.DISABLED ? GONE : VISIBLE);

        nameView.setText(name);
        addressView.setText(address);
    }

    public void setOnDeleteClickListener(OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    public void setOnEditClickListener(OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    public void setAddress(String address) {
        this.address = address;
        updateViews();
    }

    public void setName(String name) {
        this.name = name;
        updateViews();
    }

    public void setViewType(@ViewType int type) {
        viewType = type;
        updateViews();
    }

    public void setState(@State int state) {
        this.state = state;
        updateViews();
    }

    @Retention(RetentionPolicy.CLASS)
    @IntDef({ViewType.DEFAULT, ViewType.HOME, ViewType.WORK})
    public @interface ViewType {
        int DEFAULT = 0;
        int WORK = 1;
        int HOME = 2;
    }

    @Retention(RetentionPolicy.CLASS)
    @IntDef({State.DISABLED, State.NORMAL})
    public @interface State {
        int DISABLED = 0;
        int NORMAL = 1;
    }

    public void loadStaticMap(final Context context, double latitude, double longitude) {
        // Glide is bound to the application rather than to this view's activity.
        // DiskCacheStrategy.RESULT stores the final center-cropped image on disk, and crossFade
        // fades it in once it loads.
        Glide.with(ViaRiderApplication.getInstance()).load(MapUtils.getStaticMapUrl(context, latitude, longitude)).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT).crossFade().centerCrop().into(mapView);
    }

}
