/*
 * Shows a country list in which each run of names sharing a first letter is preceded by a header
 * row, and returns the country the user taps as the activity result. Each time the list changes,
 * showCountries rebuilds the adapter and then the letter side index. The side index's labels and
 * touch handler map a vertical touch position to a section and scroll the list to that section's
 * header. Filtering runs on every edit of the search field, and closing the search clears the
 * text, which restores the full list. The side index relies on sectionOffsets, sectionStarts and
 * sideIndexHeight, which insertSectionHeaders and rebuildSideIndex refresh on every list change.
 */
package via.rider.activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import singapore.lta.R;

import via.rider.adapters.CountryAdapter;
import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.ObservableTextWatcher;
import via.rider.config.Country;
import via.rider.util.CountryLoader;
import via.rider.util.KeyboardUtils;

public class CountrySearchActivity extends BaseToolbarActivity implements View.OnClickListener, CountryAdapter.OnCountrySelectedListener {

    /**
     * Last touch position on the side index; static, so every instance of this activity shares it.
     * The touch listener sets it absolutely, while the scroll listener moves it by scroll
     * distance.
     */
    protected static float touchX, touchY;

    private LinearLayout searchView;
    private LinearLayout searchButton;
    private CustomEditText searchEditText;

    protected GestureDetector gestureDetector;
    protected CustomTextView selectedIndexView;

    private ListView countriesList;

    private List<Country> countries;
    private CountryAdapter adapter;

    private LinearLayout sideIndex;

    private int sectionCount;
    /**
     * Pixel height that is split into equal bands, one per section; rebuildSideIndex refreshes it
     * and falls back to the screen height before layout.
     */
    protected int sideIndexHeight;
    /**
     * Row count of the displayed list including header rows; updateSelectedSection never scrolls
     * past it.
     */
    protected int countryCount = 0;
    private int selectedPosition;

    /**
     * One {letter, first index, last index} entry per section of the displayed list; null until
     * rebuildSideIndex first runs.
     */
    private ArrayList<Object[]> sectionStarts = null;

    /**
     * For each section, the index of its first country in the list before header rows were
     * inserted.
     */
    protected List<Integer> sectionOffsets = new ArrayList<>();

    private List<String> sectionLabels = new ArrayList<>();

    @Override
    public int getAppsFlyerId() {
        return R.layout.country_search_activity;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        countriesList = (ListView) findViewById(R.id.countries_list);
        selectedIndexView = (CustomTextView) findViewById(R.id.selectedIndex);
        searchButton = (LinearLayout) findViewById(R.id.countries_search_btn);
        searchButton.setOnClickListener(this);
        searchView = (LinearLayout) findViewById(R.id.countries_search_view);

        countries = CountryLoader.loadCountries(this);
        showCountries(countries);

        sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
        sideIndex.setOnClickListener(this);

        // The view has usually not been laid out yet at this point, so this can read 0;
        // rebuildSideIndex rereads it, including when the window gains focus.
        sideIndexHeight = sideIndex.getHeight();

        gestureDetector = new GestureDetector(this, new ScrollGestureListener());

        searchEditText = (CustomEditText) findViewById(R.id.countries_search_et);
        searchEditText.addTextChangedListener(new ObservableTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                filterCountries(s.toString());
            }
        });

        // When the caller passes its current country, the list opens scrolled to that country's
        // row in the headered list.
        if (getIntent().getSerializableExtra("original.country.extra") != null) {
            countriesList.setSelection(adapter.findCountryPosition((Country) getIntent().getSerializableExtra("original.country.extra")));
        }
    }

    /**
     * Blank input shows every country. Otherwise a name prefix or phone-code match is tried first,
     * and only if that finds nothing does a case-insensitive substring match on the name apply, so
     * a query that starts no name can still find names containing it.
     */
    private void filterCountries(String s) {
        if (s == null || s.trim().isEmpty()) {
            showCountries(countries);
            return;
        }

        List<Country> filteredCountries = new ArrayList<>();
        for (Country country : countries) {
            if (matchesSearch(country, s)) {
                filteredCountries.add(country);
            }
        }

        if (filteredCountries.isEmpty()) {
            for (Country country : countries) {
                if (country.getName().toLowerCase().contains(s.toLowerCase())) {
                    filteredCountries.add(country);
                }
            }
        }

        showCountries(filteredCountries);
    }

    private boolean matchesSearch(Country country, String search) {
        // Removing the listed punctuation and all ASCII letters leaves the digits of a phone-code
        // query: "+44" becomes "44" and is matched against phone codes, while "sin" becomes empty
        // and only the name prefix is tested.
        String codeWithoutSymbols = search.replaceAll("[-+.^:,a-zA-Z]", "");
        return TextUtils.isEmpty(codeWithoutSymbols) ?
                country.getName().toLowerCase().startsWith(search.toLowerCase())
                : country.getName().toLowerCase().startsWith(search.toLowerCase()) || country.getPhoneCode().contains(codeWithoutSymbols);
    }

    private void showCountries(List<Country> countries) {
        List<Country> listToBeDisplayed;
        // Headers are inserted first so that countryCount and the adapter both use the same
        // headered list, which rebuildSideIndex then reads back from the adapter.
        listToBeDisplayed = insertSectionHeaders(countries);
        countryCount = listToBeDisplayed.size();
        adapter = new CountryAdapter(this, listToBeDisplayed, this);
        countriesList.setAdapter(adapter);
        rebuildSideIndex();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Rebuilds the index once the window has focus, when the side index normally reports its
        // measured height instead of the screen-height fallback.
        rebuildSideIndex();
    }

    /**
     * Moves the stored touch point by each scroll delta (onScroll reports the previous position
     * minus the current one, hence the subtraction) and updates the selection only while both
     * coordinates stay non-negative.
     */
    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            touchX -= distanceX;
            touchY -= distanceY;

            if (touchX >= 0 && touchY >= 0) {
                updateSelectedSection();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Maps touchY to a section band: with a height of 600 and 20 sections each band is 30 px, so
     * touchY 95 gives area 3. The area is clamped into the section range, its letter is shown in
     * the bubble and the list jumps to that section's header.
     */
    public void updateSelectedSection() {
        if (sectionOffsets.isEmpty()) {
            return;
        }
        double sectionHeight = (double) sideIndexHeight / sectionCount;

        int tapArea = (int) (touchY / sectionHeight);

        if (tapArea < 0) {
            tapArea = 0;
        } else if (tapArea >= sectionOffsets.size()) {
            tapArea = (sectionOffsets.size() - 1);
        }

        selectedIndexView.setText(sectionStarts.get(tapArea)[0].toString());
        ListView countriesListView = (ListView) findViewById(R.id.countries_list);
        // Section offsets count countries only, and each earlier section adds one header row, so
        // adding the area index gives the header's row: sections of 3 and 2 countries give offsets
        // [0, 3], and the second header sits at row 3 + 1 = 4.
        selectedPosition = (sectionOffsets.get(tapArea)) + tapArea;
        if (selectedPosition > countryCount) {
            selectedPosition = countryCount;
        }

        countriesListView.setSelection(selectedPosition);
    }

    // One entry {letter, start, end} per run of equal first letters; the leading empty entry is dropped.
    private ArrayList<Object[]> buildSectionIndex(String[] stringArray) {

        // Worked example: ["A","A","B"] first emits the throwaway {"", -1, -1}, then {"A", 0, 1}
        // when "B" appears, and after the loop {"B", 2, 2}; an empty array yields only the
        // throwaway, so the result is empty.
        ArrayList<Object[]> itemList = new ArrayList<>();

        String curString, lastString = "";
        int itemStartIdx = 0, itemEndIdx = 0;

        for (int i = 0; i < stringArray.length; i++) {
            curString = stringArray[i];
            if (!curString.equalsIgnoreCase(lastString)) {
                itemEndIdx = i - 1;
                // itemStartIdx holds one past the current section's start, so the decrement
                // recovers the start; for the first, throwaway entry it yields -1.
                itemStartIdx--;
                itemList.add(new Object[]{lastString, itemStartIdx, itemEndIdx});
                itemEndIdx = i;
                itemStartIdx = i + 1;
                lastString = curString;
            }
        }
        itemList.add(new Object[]{lastString, (itemStartIdx - 1), (stringArray.length - 1)});
        if (itemList != null && itemList.size() > 0) {
            itemList.remove(0);

        }
        return itemList;
    }

    // Inserts a letter header before each new first letter and records where each section starts.
    private List<Country> insertSectionHeaders(List<Country> countriesList) {
        List<Country> fullList = new ArrayList<>();
        String lastChar = null;
        String currentChar;
        // Cleared so the offsets describe only the list being built.
        sectionOffsets.clear();

        // lastChar starts null and equalsIgnoreCase(null) is false, so the first country always
        // opens a section. Header rows are Country objects named by the uppercase letter with
        // empty or zero fields. Each name needs at least one character for substring(0, 1).
        for (int i = 0; i < countriesList.size(); i++) {
            Country c = countriesList.get(i);
            currentChar = c.getName().substring(0, 1).toLowerCase();
            if (!currentChar.equalsIgnoreCase(lastChar)) {
                fullList.add(new Country(currentChar.toUpperCase(),"", "", 0));
                sectionOffsets.add(i);
                lastChar = currentChar;
            }
            fullList.add(c);
        }

        return fullList;
    }

    public void rebuildSideIndex() {
        LinearLayout indexHolder = (LinearLayout) findViewById(R.id.sideIndex);
        // An unmeasured view reports height 0, and the display height is then used so that band
        // sizes are never derived from zero.
        sideIndexHeight = indexHolder.getHeight();
        if (sideIndexHeight == 0) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            sideIndexHeight = size.y;
        }
        indexHolder.removeAllViews();
        sectionLabels.clear();

        List<Country> listForSideIndex;
        if (adapter != null) {
            listForSideIndex = adapter.getCountries();
        } else {
            listForSideIndex = countries;
        }
        // First letters of the displayed rows; a header row carries the same letter as its
        // countries and buildSectionIndex compares ignoring case, so each header joins its
        // section.
        String[] strs = new String[listForSideIndex.size()];

        int tempCount = 0;
        for (Country c : listForSideIndex) {
            strs[tempCount++] = c.getName().substring(0, 1);
        }
        sectionStarts = buildSectionIndex(strs);
        sectionCount = sectionStarts.size();
        // Allows about one label per 25 px. Halving the section count until it fits sets how many
        // labels to draw, and step (integer division, then widened) is the stride between them: 26
        // sections in 400 px allow 16, the divider halves to 13, step is 2, and labels go to
        // sections 1, 3, …, 25. Touch mapping still splits the height over all sections.
        int numberOfIndex = (int) Math.floor(sideIndexHeight / 25);
        if (sectionCount > 0) {
            int curDivider = sectionCount;

            while (curDivider > numberOfIndex) {
                curDivider = curDivider / 2;
            }
            double step = sectionCount / curDivider;

            for (double i = 1; i <= sectionCount; i = i + step) {
                // The loop counter is 1-based, hence the -1 when reading the section entry.
                String key = ((sectionStarts.get((int) i - 1)[0]).toString());
                TextView tmpTV = new CustomTextView(this);
                tmpTV.setText(key);
                tmpTV.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                tmpTV.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                tmpTV.setLayoutParams(params);
                sectionLabels.add(key);
                indexHolder.addView(tmpTV);
            }

            // Touches set an absolute position and select a section, and the bubble letter is
            // cleared when the finger lifts. Returning false passes the event on to the view's own
            // handling, and because onCreate gave the view a click listener it stays clickable and
            // keeps receiving the rest of the gesture.
            indexHolder.setOnTouchListener((View view, MotionEvent event) -> {
                touchX = event.getX();
                touchY = event.getY();
                updateSelectedSection();

                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    selectedIndexView.setText("");
                }

                return false;
            });
        }
    }

    @Override
    public void onOptionSelected(Country country) {
        Intent i = new Intent();
        i.putExtra("result.selected.country.extra", country);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Swaps the search button for the search field and opens the keyboard on it.
        if (v.getId() == R.id.countries_search_btn) {
            searchView.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.GONE);
            searchEditText.requestFocus();
            KeyboardUtils.showKeyboard(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search; only a second press leaves the screen.
        if (searchView.getVisibility() == View.VISIBLE) {
            hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    private void hideSearch() {
        searchView.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        // Clearing the text fires the watcher with an empty string, which restores the full list.
        searchEditText.getText().clear();
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    protected int getNavigationDescriptionRes() {
        // The navigation talkback description changes only when the screen was opened from the
        // forgot-password flow.
        return getIntent() != null && getIntent().getBooleanExtra("via.rider.activities.CountrySearchActivity.EXTRA_START_FROM_FORGOT_PWD", false) ?
                R.string.talkback_back_to_forgot_pwd : super.getNavigationDescriptionRes();
    }
}
