/*
 * Collects a promo code on one screen and hands it back to the calling activity as a result,
 * without contacting any server. onCreate wires the Done button and a text watcher. The watcher
 * keeps Done enabled while the field has text, or while a code arrived in the "promo_code" intent
 * extra. onCreate then prefills the field from that extra. Tapping Done returns the field's text
 * under "PromoCodeActivity.PROMOCODE.EXTRA" with RESULT_OK, hides the keyboard and finishes.
 */
package via.rider.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.ObservableTextWatcher;
import via.rider.share.AccountManager;
import via.rider.share.RemoteConfigs;
import via.rider.util.KeyboardUtils;

public class PromoCodeActivity extends BaseToolbarActivity implements View.OnClickListener {

    private CustomEditText promoCodeField;
    private CustomTextView doneButton;
    private CustomTextView screenTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promoCodeField = findViewById(R.id.promo_code_et);
        doneButton = findViewById(R.id.toolbarDone);
        doneButton.setOnClickListener(this);
        // The explicit TalkBack description for the field is only set on API 16 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            promoCodeField.setContentDescription(getResources().getString(R.string.talkback_promo_code));
        }

        promoCodeField.addTextChangedListener(new ObservableTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field is still accepted when a promo code was passed in
                boolean isValid = !TextUtils.isEmpty(s) || hasInitialPromoCode();
                // The TalkBack description is refreshed on every edit so it always matches the
                // enabled state.
                doneButton.setEnabled(isValid);
                doneButton.setContentDescription(isValid? R.string.talkback_promo_code_btn_enabled : R.string.talkback_promo_code_btn_disabled);
            }
        });
        if (toolbar != null) {
            screenTitle = toolbar.findViewById(R.id.tvScreenTitle);
            AccountManager accountManager = ViaRiderApplication.getInstance().getSharedState();
            if (!TextUtils.isEmpty(accountManager.getPromoCodeTitle())) {
                screenTitle.setText(accountManager.getPromoCodeTitle());
            }
        }

        // setText below fires the watcher, and the explicit enable keeps Done usable as well.
        // hasInitialPromoCode already proved the extra non-empty, so promoCode is not null at
        // length().
        if (hasInitialPromoCode()) {
            final String promoCode = getIntent().getStringExtra("promo_code");
            promoCodeField.setText(promoCode);
            // Puts the cursor after the prefilled code, e.g. at index 6 for a six-character code.
            promoCodeField.setSelection(promoCode.length());
            doneButton.setEnabled(true);
        }

        findViewById(R.id.ivBottom).setVisibility(RemoteConfigs.ProfileConfig.showFooterImage() ? View.VISIBLE : View.GONE);
    }

    /**
     * True only when an intent exists and its "promo_code" extra is a non-empty string; it drives
     * both prefilling and letting an emptied field still be submitted.
     */
    private boolean hasInitialPromoCode() {
        return getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("promo_code"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbarDone) {
            Intent intent = new Intent();
            // If the rider cleared a prefilled code, an empty string is returned, since Done stays
            // enabled in that case.
            intent.putExtra("PromoCodeActivity.PROMOCODE.EXTRA", promoCodeField.getText().toString());
            setResult(RESULT_OK, intent);
            KeyboardUtils.hideKeyboard(this);
            finish();
        }
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.promo_code_activity;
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
