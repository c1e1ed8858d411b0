/*
 * Builds a fare breakdown dialog from a PricingSchemeInfo: a total, an optional distance row, an
 * extra-riders row and exactly one adjustment row (promo, peak or night, or base price). Callers
 * construct it with the scheme, set miles, rider count and rider cost through the setters, then
 * show it. onCreate inflates the layout, looks up every view and calls bindPricing once, so values
 * set after the first show are not redrawn. The close icon routes through onClick to
 * dismissSafely.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.frontend.pricing.PricingType;
import via.rider.frontend.response.PricingSchemeInfo;

/**
 * Dialog with the pricing info details.
 */

public class PricingInfoDialog extends BaseDialog implements View.OnClickListener {

  private LinearLayout passengersLayout;
  private LinearLayout promoLayout;
  private LinearLayout peakNightLayout;
  private LinearLayout basePriceLayout;
  private LinearLayout distanceLayout;

  private ImageView passengersIcon;
  private ImageView closeIcon;

  private CustomTextView totalView;
  private CustomTextView typeView;
  private CustomTextView typeCostView;

  private CustomTextView distanceView;
  private CustomTextView distanceCostView;

  private CustomTextView passengersView;
  private CustomTextView passengersCostView;

  private CustomTextView promoCostView;

  private CustomTextView basePriceCostView;

  private Activity activity;

  private PricingSchemeInfo pricingInfo;

  /**
   * Figures read only by bindPricing; they must be set before the dialog is first shown to appear
   * in it.
   */
  private double distanceMiles;
  private float passengersCost = 0;
  private float totalCost = 0F;
  private int passengers = 0;
  private float distanceCost = 0F;
  private float basePriceCost = 0F;

  /**
   * Keeps the activity for the finishing check in dismissSafely, and the scheme for currency and
   * price change data.
   */
  public PricingInfoDialog(Activity activity, PricingSchemeInfo pricingInfo) {
    super(activity, R.style.CustomDialogTheme);
    this.activity = activity;
    this.pricingInfo = pricingInfo;
  }

  public void setDistanceMiles(double distanceMiles) {
    this.distanceMiles = distanceMiles;
  }

  public void setPassengersCost(float passengersCost) {
    this.passengersCost = passengersCost;
  }

  public void setPassengers(int passengers) {
    this.passengers = passengers;
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pricing_info_dialog);

    // setStatusBarColor exists only from API 21 (Lollipop), so older devices skip the tint.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }
    passengersLayout = (LinearLayout) findViewById(R.id.passengers_ll);
    peakNightLayout = (LinearLayout) findViewById(R.id.ll_peak_night_info);
    promoLayout = (LinearLayout) findViewById(R.id.ll_promote_info);
    basePriceLayout = (LinearLayout) findViewById(R.id.ll_base_price_info);
    distanceLayout = (LinearLayout) findViewById(R.id.ll_distance_info);
    passengersIcon = (ImageView) findViewById(R.id.iv_additional_passengers);
    closeIcon = (ImageView) findViewById(R.id.ivCloseDialog);

    totalView = (CustomTextView) findViewById(R.id.tv_pricing_info_total);

    typeView = (CustomTextView) findViewById(R.id.tv_pricing_info_type);
    typeCostView = (CustomTextView) findViewById(R.id.tv_pricing_info_type_cost);

    distanceView = (CustomTextView) findViewById(R.id.tv_pricingi_info_distance);
    distanceCostView = (CustomTextView) findViewById(R.id.tv_pricingi_info_distance_cost);

    passengersView = (CustomTextView) findViewById(R.id.tv_prcing_info_passengers);
    passengersCostView = (CustomTextView) findViewById(R.id.tv_prcing_info_passengers_cost);

    promoCostView = (CustomTextView) findViewById(R.id.tv_prcing_info_promo_cost);

    basePriceCostView = (CustomTextView) findViewById(R.id.tv_base_price_info_cost);
    // Binding runs only after every lookup above, because bindPricing writes to each of these
    // views.
    bindPricing();

  }

  private void bindPricing() {
    closeIcon.setOnClickListener(this);

    // The distance row is shown only for a positive cost; otherwise it keeps whatever visibility
    // the layout gives it.
    if (distanceCost > 0) {
      distanceView.setText(ViaRiderApplication.getInstance().getString(R.string.pricing_view_miles, distanceMiles));
      distanceCostView.setText(ViaRiderApplication.getInstance().getString(R.string.pricing_view_cost, distanceCost, pricingInfo.getCurrency()));
      distanceLayout.setVisibility(View.VISIBLE);
    }

    totalView.setText(ViaRiderApplication.getInstance()
        .getString(R.string.pricing_view_total, totalCost, pricingInfo.getCurrency()));

    passengersCostView.setText(ViaRiderApplication.getInstance()
        .getString(R.string.pricing_view_cost, passengersCost, pricingInfo.getCurrency()));

    passengersView.setText(ViaRiderApplication.getInstance()
        .getString(R.string.pricing_view_riders, passengers));

    // Icons exist only for two, three and four riders; any other count leaves the layout's default
    // image.
    switch (passengers) {
      case 2:
        passengersIcon.setImageResource(R.drawable.ic_pricing_passengers_1);
        break;
      case 3:
        passengersIcon.setImageResource(R.drawable.ic_pricing_passengers_2);
        break;
      case 4:
        passengersIcon.setImageResource(R.drawable.ic_pricing_passengers_3);
        break;
    }

    // A single rider hides the row; for example passengers = 3 shows it with the second icon.
    passengersLayout.setVisibility(passengers > 1 ? View.VISIBLE : View.GONE);

    // Cents become currency units, so 250 cents gives 2.5 before formatting.
    float cost = pricingInfo.getScheme().getPriceChangeCents() / 100F;
    // Exactly one adjustment row is made visible. The price change type is compared
    // case-insensitively and must not be null. Decrease shows the promo row. Increase shows the
    // peak or night row only for PEAK or NIGHT types. Anything else, including an increase of
    // another type, shows the base price row.
    PricingType type = PricingType.NA.getPricingType(pricingInfo.getPricingType());
    if (pricingInfo.getScheme().getPriceChangeType().equalsIgnoreCase("decrease")) {
      // The promo template receives the amount already formatted with its currency.
      promoCostView.setText(String.format(getContext().getString(R.string.promo_cost), ViaRiderApplication.getInstance()
          .getString(R.string.pricing_view_cost, cost, pricingInfo.getCurrency())));
      promoLayout.setVisibility(View.VISIBLE);
    } else if (pricingInfo.getScheme().getPriceChangeType().equalsIgnoreCase("increase") &&
        (type == PricingType.PEAK || type == PricingType.NIGHT)) {
      typeCostView.setText(ViaRiderApplication.getInstance().getString(R.string.pricing_view_cost, cost, pricingInfo.getCurrency()));
      typeView.setText(type.getText());
      peakNightLayout.setVisibility(View.VISIBLE);
    }  else {
      basePriceLayout.setVisibility(View.VISIBLE);
      basePriceCostView.setText(ViaRiderApplication.getInstance().getString(R.string.pricing_view_cost, basePriceCost, pricingInfo.getCurrency()));
    }
  }

  public void dismissSafely() {
    // Dismisses only while the host activity exists and is not finishing and the dialog is
    // showing; in every other case the call does nothing.
    if (activity != null && !activity.isFinishing() && this != null && this.isShowing()) {
      dismiss();
    }
  }

  @Override
  public void onClick(View v) {
    // This listener is registered only on the close icon, in bindPricing.
    if (v.getId() == R.id.ivCloseDialog) {
      dismissSafely();
    }
  }
}
