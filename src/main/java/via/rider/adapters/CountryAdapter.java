/*
 * Drives a list widget of countries where each row is either a single-letter section delimiter or
 * a country row showing name, phone code and flag. The constructor keeps the caller's list by
 * reference, and getCount, getCountry, getView and findCountryPosition all read it directly.
 * Tapping a country row passes that Country to the listener given at construction.
 */
package via.rider.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.config.Country;

public class CountryAdapter extends ArrayAdapter {

  private static final String TAG = "via.rider.b.g";

  private List<Country> countries;
  private OnCountrySelectedListener listener;
  private Activity activity;

  public interface OnCountrySelectedListener {
    void onOptionSelected(Country selectedItem);
  }

  public CountryAdapter(
      Activity activity, List<Country> countries, OnCountrySelectedListener listener) {
    // The row layout id goes to ArrayAdapter, but the row count comes from the countries list, not
    // from the superclass's own item storage.
    super(activity, R.layout.country_element);
    this.activity = activity;
    this.countries = countries;
    this.listener = listener;
  }

  @Override
  public int getCount() {
    // A null list counts as empty, so the widget shows no rows.
    return countries == null ? 0 : countries.size();
  }

  @Override
  public Object getItem(int position) {
    return getCountry(position);
  }

  public Country getCountry(int position) {
    return countries == null ? null : countries.get(position);
  }

  public List<Country> getCountries() {
    return countries;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    CountryViewHolder holder;

    // A recycled row already holds its CountryViewHolder in its tag, so findViewById runs only
    // once per inflated view.
    if (convertView == null) {

      LayoutInflater inflater = activity.getLayoutInflater();
      convertView = inflater.inflate(R.layout.country_element, null);

      holder = new CountryViewHolder();

      holder.container = (LinearLayout) convertView.findViewById(R.id.country_info_container);
      holder.nameView = (CustomTextView) convertView.findViewById(R.id.countries_name);
      holder.phoneCodeView = (CustomTextView) convertView.findViewById(R.id.countries_phone_code);
      holder.flagView = (ImageView) convertView.findViewById(R.id.countries_flag);
      holder.delimiterContainer = (LinearLayout) convertView.findViewById(R.id.country_delimiter_container);
      holder.delimiterLetterView = (CustomTextView) convertView.findViewById(R.id.countries_delimiter_letter);

      convertView.setTag(holder);

    } else {

      holder = (CountryViewHolder) convertView.getTag();
    }

    if (position < countries.size()) {

      final Country country = countries.get(position);
      // A name of exactly one character marks a section delimiter. Only the delimiter view is
      // shown, and no click listener is attached to it.
      if (country != null && country.getName().length() == 1) {
        holder.delimiterContainer.setVisibility(View.VISIBLE);
        holder.container.setVisibility(View.GONE);
        holder.delimiterLetterView.setText(country.getName());
      } else {
        holder.delimiterContainer.setVisibility(View.GONE);
        holder.container.setVisibility(View.VISIBLE);
        holder.nameView.setText(country.getName());
        holder.phoneCodeView.setText(country.getPhoneCode());
        holder.flagView.setImageResource(country.getFlagResId());

        // The listener is set again on each bind, so a recycled row reports the country at its
        // current position.
        holder.container.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            if (listener != null) {
              listener.onOptionSelected(country);
            }
          }
        });
      }
    }

    return convertView;
  }

  /**
   * Compares ISO codes without regard to case, so "sg" matches "SG". If nothing matches, the
   * method returns 0, which callers cannot tell apart from a match on the first row.
   */
  public int findCountryPosition(Country country) {
    for (int i = 0; i < countries.size(); i++) {
      if (countries.get(i).getIso().equalsIgnoreCase(country.getIso())) {
        return i;
      }
    }
    return 0;
  }

  private static class CountryViewHolder {

    LinearLayout container;
    CustomTextView nameView;
    CustomTextView phoneCodeView;
    ImageView flagView;
    LinearLayout delimiterContainer;
    CustomTextView delimiterLetterView;
  }
}
