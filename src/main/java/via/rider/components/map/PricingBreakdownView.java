/*
 * Shows a fare breakdown as a card with rounded top corners: a header, a description, a list of
 * price rows and an image for the ride type. init inflates the layout, clips the top corners and
 * wires a vertical list to its adapter. setBreakdown then fills the whole card from a
 * FareBreakdown, an optional InfoMessage and the ride supplier, clearing the rows first and
 * rebuilding them in a fixed order. addExtraRiderRow reads the ride type and breakdown that
 * setBreakdown stores, so it must run after those fields are set.
 */
package via.rider.components.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import singapore.lta.R;

import via.rider.adapters.ItemSpacingDecoration;
import via.rider.adapters.PriceBreakdownAdapter;
import via.rider.components.CustomTextView;
import via.rider.components.RoundedCornerOutline;
import via.rider.frontend.dto.FareBreakdown;
import via.rider.frontend.dto.InfoMessage;
import via.rider.frontend.dto.RideSupplier;
import via.rider.repository.PricingBreakdownRepository;

public class PricingBreakdownView extends RelativeLayout {

    /**
     * Source of the passenger count that decides whether an extra-rider row is shown and how it is
     * labelled.
     */
    protected PricingBreakdownRepository repository;
    private View goToProposalsButton;
    private ImageView proposalImage;
    private CustomTextView headerText;
    private CustomTextView descriptionText;
    private PriceBreakdownAdapter breakdownAdapter;
    /**
     * Kept from the last setBreakdown call so addExtraRiderRow can read the extra-rider message
     * and price without parameters.
     */
    private FareBreakdown breakdown;
    private RideSupplier rideType;

    public PricingBreakdownView(Context context) {
        super(context);
        init();
    }

    public PricingBreakdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PricingBreakdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PricingBreakdownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflation must come first, since every findViewById below searches the children it adds. The
     * outline together with setClipToOutline rounds only the top corners and cuts off child
     * content that would draw past them.
     */
    private void init() {
        inflate(getContext(), R.layout.pricing_breakdown_layout, this);
        setOutlineProvider(new RoundedCornerOutline(RoundedCornerOutline.CornerPosition.TOP));
        setClipToOutline(true);

        repository = new PricingBreakdownRepository(getContext());
        goToProposalsButton = findViewById(R.id.btnGoToProposals);
        proposalImage = (ImageView) findViewById(R.id.ivProposal);
        headerText = (CustomTextView) findViewById(R.id.tvHeader);
        descriptionText = (CustomTextView) findViewById(R.id.tvDescription);

        RecyclerView breakdownView = (RecyclerView) findViewById(R.id.rvPriceBreakdown);
        breakdownView.addItemDecoration(new ItemSpacingDecoration(getResources().getDimensionPixelOffset(R.dimen.pricing_breakdown_items_space)));
        breakdownView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        breakdownAdapter = new PriceBreakdownAdapter(getContext());
        breakdownView.setAdapter(breakdownAdapter);
    }

    public void setGoToProposalsButtonClickListener(OnClickListener listener) {
        goToProposalsButton.setOnClickListener(listener);
    }

    /**
     * Precondition: rideSupplier must not be null when breakdown is non-null, because a switch on
     * a null enum throws NullPointerException. For a null breakdown the rows end up empty, but the
     * header, description and image keep whatever the previous call set.
     */
    public void setBreakdown(FareBreakdown breakdown, RideSupplier rideSupplier, InfoMessage infoMessage) {
        this.breakdown = breakdown;
        this.rideType = rideSupplier;

        breakdownAdapter.clear();

        if (this.breakdown == null) {
            return;
        }

        //Prioritize the info message if available
        if (infoMessage != null && !TextUtils.isEmpty(infoMessage.getHeader()) && !TextUtils.isEmpty(infoMessage.getBody())) {
            // Reached only when the info message has both a non-empty header and a non-empty body;
            // if either is empty, the texts come from the breakdown instead.
            headerText.setText(infoMessage.getHeader());
            descriptionText.setText(infoMessage.getBody());
            headerText.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            //Use the visibility of the header and description from the FareBreakdown object
            if (!TextUtils.isEmpty(this.breakdown.getBreakdownHeader())) {
                headerText.setText(this.breakdown.getBreakdownHeader());
                headerText.setVisibility(View.VISIBLE);
            }  else {
                // An empty or null header hides the view entirely, so text left from an earlier
                // breakdown is not shown.
                headerText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(this.breakdown.getDescription())) {
                descriptionText.setText(this.breakdown.getDescription());
                descriptionText.setVisibility(View.VISIBLE);
            } else {
                descriptionText.setVisibility(View.GONE);
            }
        }

        //This rows will always be added
        breakdownAdapter.addItem(this.breakdown.getBasePriceMessage(), this.breakdown.getBasePrice(), true);
        breakdownAdapter.addItem(this.breakdown.getSurchargeMessage(), this.breakdown.getSurcharge(), false);
        // Booking fee
        breakdownAdapter.addItem(this.breakdown.getBookingFeeMessage(), this.breakdown.getBookingFeePrice(), false);
        // Runs after the base, surcharge and booking-fee rows, so the extra-rider row, when
        // present, is the fourth row.
        addExtraRiderRow();

        Drawable pricePicUp = null;
        // A null type, or any type other than "increase" or "decrease", leaves pricePicUp null, so
        // the price-change row is added without an icon.
        if (breakdown.getPriceChangeType() != null) {
            switch (breakdown.getPriceChangeType()) {
                case "increase":
                    pricePicUp = ResourcesCompat.getDrawable(getContext().getResources(),
                            R.drawable.ic_dinamic_pricing_up, null);
                    break;
                case "decrease":
                    pricePicUp = ResourcesCompat.getDrawable(getContext().getResources(),
                            R.drawable.ic_dinamic_pricing_down, null);
                    break;
            }
        }
        breakdownAdapter.addItem(this.breakdown.getPriceChangeMessage(), this.breakdown.getPriceChange(), false, pricePicUp);
        breakdownAdapter.addItem(this.breakdown.getTaxMessage(), this.breakdown.getTax(), false);
        // The toll row uses the toll header as its label and puts the toll message text in the
        // value position.
        breakdownAdapter.addItem(this.breakdown.getTollHeader(), this.breakdown.getTollMessage(), true);
        // The total row always comes last and is labelled from the total string resource.
        breakdownAdapter.addItem(getResources().getString(R.string.total), this.breakdown.getTotal(), true, true);

        switch (rideSupplier) {
            case SHARED_TAXI:
                proposalImage.setImageResource(R.drawable.ic_shared_taxi_selected);
                break;
            case VIA_EXPRESS:
                proposalImage.setImageResource(R.drawable.ic_via_express_selected);
                break;
            case FLEX:
            case VIA:
            case VIA_PRIVATE:
                // Only VIA_PRIVATE gets its own image; the other two suppliers in this group share
                // the generic proposal image. Suppliers not listed in the switch leave the
                // previous image in place.
                proposalImage.setImageResource(RideSupplier.VIA_PRIVATE.equals(rideType) ? R.drawable.ic_via_private_selected : R.drawable.ic_proposal_selected);
                break;
        }
    }

    /**
     * Adds nothing for one passenger or fewer. A shared taxi shows the message as is. Other types
     * prefix the number of extra riders, which is the count minus the main passenger: with 3
     * passengers the label is "2 " followed by the message.
     */
    private void addExtraRiderRow() {
        if (rideType == RideSupplier.SHARED_TAXI) {
            // Passengers count excluding main passenger is the amount of extra riders.
            if (repository.getPassengersCount() > 1) {
                breakdownAdapter.addItem(breakdown.getExtraRiderMessage(), breakdown.getExtraRiderPrice(), true);
            }
        } else {
            if (repository.getPassengersCount() > 1) {
                breakdownAdapter.addItem(repository.getPassengersCount() - 1 + " " + breakdown.getExtraRiderMessage(), breakdown.getExtraRiderPrice(), true);
            }
        }
    }
}
