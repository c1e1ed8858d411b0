/*
 * Builds the card entry form from four CreditEntryEditText fields and keeps a CreditCardForm in
 * step with what the user types. Each field reports its edits to onTextUpdated. That method
 * rebuilds the matching value in the form, rewrites the field with the formatted text, moves focus
 * onward, refreshes the card icon and length limits, and finally notifies the CardFormListener.
 * The fields also call back through FieldDelegate, and onFieldFull serves throughout as the way to
 * give any field focus. Showing or hiding the postal code row also decides whether the form
 * requires a postal code.
 */
package via.rider.components.payment.creditcard;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braintreepayments.cardform.utils.CardType;

import io.card.payment.CreditCard;

import java.util.Arrays;
import java.util.List;

import singapore.lta.R;

import via.rider.ViaRiderApplication;

/**
 * Handles the inflation and set up of the custom credit card entry layout.
 */
public class CreditCardView extends LinearLayout implements CreditEntryEditText.AfterTextChangeListener, FieldDelegate {

    /**
     * onInvalidField fires from shakeField before the animation starts; onFormChanged fires at the
     * end of every text update and receives the live form.
     */
    public interface CardFormListener {
        void onInvalidField();
        void onFormChanged(CreditCardForm form);
    }

    private CreditEntryEditText cardNumberField;
    private CreditEntryEditText expiryField;
    private CreditEntryEditText securityField;
    private CreditEntryEditText zipField;

    /**
     * The order is fixed: number, expiry, security, zip. The list is iterated to set delegates, to
     * forward the focus listener and in hasFocus.
     */
    private List<CreditEntryEditText> fields;

    private ImageView cardTypeImage;
    private LinearLayout zipContainer;
    private LinearLayout scanCardContainer;
    private LinearLayout securityTextContainer;
    private LinearLayout securityIconContainer;

    /**
     * A single live form; getCreditCard hands out this same instance, so callers see later edits
     * without fetching it again.
     */
    private CreditCardForm card = new CreditCardForm();

    private CardFormListener cardFilledListener;

    public CreditCardView(Context context) {
        super(context);
        // Only the plain context constructor exists, so the layout is always set up with no
        // attributes or style.
        initViews(context, null, 0, 0);
    }

    /**
     * Inflates the layout and sets up the fields.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyle, int themeId) {
        inflate(context, R.layout.custom_credit_card_entry, this);
        cardNumberField = (CreditEntryEditText)findViewById(R.id.custom_card_number_tv);
        expiryField = (CreditEntryEditText)findViewById(R.id.custom_exp_date_tv);
        securityField = (CreditEntryEditText)findViewById(R.id.custom_security_tv);
        cardTypeImage = (ImageView)findViewById(R.id.billing_credit_card_type_image);
        zipField = (CreditEntryEditText)findViewById(R.id.custom_zip_tv);
        zipContainer = (LinearLayout) findViewById(R.id.llCcZipCodeContainer);
        scanCardContainer = (LinearLayout) findViewById(R.id.llScanCardBtn);

        cardNumberField.setContentDescription(getResources().getString(R.string.talkback_cc_number) );
        expiryField.setContentDescription(getResources().getString(R.string.talkback_cc_expiration_date) );
        securityField.setContentDescription(getResources().getString(R.string.talkback_cc_cvv) );
        zipField.setContentDescription(getResources().getString(R.string.talkback_cc_zip) );

        securityTextContainer = (LinearLayout)findViewById(R.id.security_text_container);
        securityIconContainer = (LinearLayout)findViewById(R.id.security_iv_container);

        cardNumberField.setAfterTextChangeListener(this);
        expiryField.setAfterTextChangeListener(this);
        securityField.setAfterTextChangeListener(this);
        zipField.setAfterTextChangeListener(this);

        // Limits the postal code to five characters; setMaxLength swaps in a filter array that
        // holds only this length limit.
        zipField.setMaxLength(5);

        // The number hint depends on whether touch exploration is on at the moment this runs.
        updateNumberHint();
        expiryField.setHint(R.string.credit_card_expire);
        securityField.setHint(R.string.credit_card_cvv);
        zipField.setHint(R.string.credit_card_zip);

        //Initialize the credit card form and set up the delegate
        fields = Arrays.asList(cardNumberField, expiryField, securityField, zipField);
        // This must follow the assignment of the fields list, which it iterates.
        setupDelegates();

        //Listen to the editor done
        cardNumberField.setOnEditorActionListener(enterKeyListener);
        // The postal code field gets no Enter handler here, and setOnEditListenerToCvv later
        // replaces the handler on the security field.
        expiryField.setOnEditorActionListener(enterKeyListener);
        securityField.setOnEditorActionListener(enterKeyListener);
    }

    /**
     * Keeps validation and row visibility in step, so hiding the row also drops the postal code
     * from isValid.
     */
    public void setZipCodeVisible(boolean visible){
        card.setZipRequired(visible);
        zipContainer.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    public void updateNumberHint(){

        AccessibilityManager accessibilityManager = ((AccessibilityManager) ViaRiderApplication.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE));
        cardNumberField.setHint("" );
        // With touch exploration on, the number field keeps an empty hint; otherwise it shows the
        // card number hint.
        if(accessibilityManager.isTouchExplorationEnabled()){
            cardNumberField.setHint("" );
        } else {
            cardNumberField.setHint(R.string.card_number_hint );
        }
    }

    public void setOnEditListenerToCvv(TextView.OnEditorActionListener listener){
        // Replaces the Enter-consuming listener that initViews set on this field.
        securityField.setOnEditorActionListener(listener);
    }

    public void setOnEditListenerToZip(TextView.OnEditorActionListener listener ){
        zipField.setOnEditorActionListener(listener);
    }

    /**
     * Set up the custom credit card field delegates.
     */
    private void setupDelegates() {
        for (CreditEntryEditText field : fields) {
            field.setDelegate(this);
        }
    }

    public void focusCardNumber() {
        // A disabled number field is left without focus.
        if(cardNumberField.isEnabled()){
            onFieldFull(cardNumberField);
        }
    }

    public CreditCardForm getCreditCard() {
        return card;
    }

    public void setCardFilledListener(CardFormListener listener) {
        this.cardFilledListener = listener;
    }

     public void onCardTypeChanged(CardType cardType) {
        // The type is read from the form itself, not from the cardType argument. INVISIBLE rather
        // than GONE keeps the space of the security column when a Maestro card hides it.
        if (cardTypeImage != null) {
            //hide or show security field according to the maestro card type
            securityTextContainer.setVisibility(card.isNotMaestro() ? View.VISIBLE : View.INVISIBLE);
            securityIconContainer.setVisibility(card.isNotMaestro() ? View.VISIBLE : View.INVISIBLE);
        }

        // Length limits are reapplied on every update, so the number field takes the formatted
        // length for the current type and the security field takes that type's code length.
        int cardNumberMaxLength = card.getCardNumber().getMaxFormattedLength();
        cardNumberField.setMaxLength(cardNumberMaxLength);
        securityField.setMaxLength(card.getCardType().getSecurityCodeLength());

        if (cardTypeImage != null) {
            cardTypeImage.setImageResource(getImage());
        }
    }

     /**
      * Chooses where focus goes after a complete number. It goes to expiry if expiry is empty or
      * invalid. With the zip row shown, a Maestro card goes to the zip; any other card goes to the
      * CVV if it is invalid, otherwise to the zip if that is invalid. Without the zip row, a
      * non-Maestro card goes to an empty or invalid CVV. When every checked field is valid, focus
      * stays put.
      */
     public void focusNextField() {

        boolean isExpiryEmpty = TextUtils.isEmpty(expiryField.getText());
        if(isExpiryEmpty || !(card.getExpiry().isValid())) {
            onFieldFull(expiryField);
        } else {
            //the zip code field is shown
            if(zipContainer.getVisibility() == View.VISIBLE){
                if(card.getCardType().equals(CardType.MAESTRO)){
                    //since we have no security field when the user has maestro card type,
                    // postal code will be focused once the expire date field is filled out
                    onFieldFull(zipField);
                } else {
                    //we have zip code and security code
                    if ( (!card.getCvv().isValid())) {
                        onFieldFull(securityField);
                    } else if ( (!card.getZip().isValid())) {
                        onFieldFull(zipField);
                    }
                }
            } else {
                //we did not include zip code to this form
                if(card.isNotMaestro() && (TextUtils.isEmpty(securityField.getText()) || !card.getCvv().isValid())){
                    onFieldFull(securityField);
                }
            }

        }
    }

    public void focusSecurityCode() {
        // Maestro cards leave focus where it is, even when the zip row is shown.
        if(card.isNotMaestro())
            onFieldFull(securityField);
    }

    /**
     * Only false has an effect: onTextUpdated passes false after a valid CVV, which moves focus to
     * the zip field while its row is visible.
     */
    public void onZipRequirementChanged(boolean zipRequired){

        if(!zipRequired && zipContainer.getVisibility() == View.VISIBLE){
            onFieldFull(zipField);
        }
    }

    public void shakeField(final EditText field) {

        // The listener is told before the visual feedback starts.
        if (this.cardFilledListener != null){
            this.cardFilledListener.onInvalidField();
        }

        field.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cc_shake));
        field.setTextColor(Color.RED);

        // A Handler bound to the calling thread's looper restores the normal text color after 1000
        // ms; each shake posts its own reset.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                field.setTextColor(ContextCompat.getColor(getContext(), R.color.profile_info_text_color));
            }
        }, 1000);
    }

    /**
     * Used as the general focus mover. Focusable-in-touch-mode is switched on just long enough for
     * requestFocus to succeed in touch mode, then switched off, so a touch does not focus a field
     * directly; CreditEntryEditText.onClick uses the same toggle.
     */
    @Override
    public void onFieldFull(CreditEntryEditText field) {

        field.setFocusableInTouchMode(true);
        field.requestFocus();
        field.setFocusableInTouchMode(false);

        // Reapplies the code length for the current card type whenever the security field is
        // focused this way.
        if (field.hasSameDescription(securityField)) {
            securityField.setMaxLength(card.getCardType().getSecurityCodeLength());
        }
    }

    @Override
    public void onFieldEmptied(CreditEntryEditText formerField) {
        // Walks focus backward: expiry to number, security to expiry, and zip to security only
        // while the zip row is visible. Emptying the number field moves nothing.
        if (formerField.hasSameDescription(expiryField)) {
            onFieldFull(cardNumberField);
        } else if (formerField.hasSameDescription(securityField)) {
            onFieldFull(expiryField);
        } else if(zipContainer.getVisibility() == View.VISIBLE && formerField.hasSameDescription(zipField)){
            onFieldFull(securityField);
        }
    }

    /**
     * @return The resource id of the card image (based on the current card type).
     */
    public int getImage() {

        // A commuter prefix match wins over the card type, so a Visa number matching a bin shows
        // the commuter icon.
        if(card.matchesCommuterBin()){
            return R.drawable.ic_card_cb_dark;
        }

         switch (card.getCardType()) {
            case AMEX:
                return R.drawable.ic_card_amex_dark;
            case DISCOVER:
                return R.drawable.ic_card_discover_dark;
            case MASTERCARD:
                return R.drawable.ic_card_master_dark;
            case VISA:
                return R.drawable.ic_card_visa_dark;
            case JCB:
                return R.drawable.ic_card_jcb_dark;
             case MAESTRO:
                 return R.drawable.ic_card_maestro;
            // Unknown or unlisted types fall back to the generic number icon.
            default:
                return R.drawable.ic_cc_number;
        }
    }

     /**
      * Checks the number, then expiry, then security code, and focuses the first one that fails;
      * the postal code is not checked, and Maestro cards skip the security code.
      */
     public void focusFirstInvalidField(){
        boolean isCardNumberValid = !TextUtils.isEmpty(cardNumberField.getText()) && card.getCardNumber().isValid();
        if(!isCardNumberValid) {
            onFieldFull(cardNumberField);
        } else {
            boolean isExpiryDateValid = !TextUtils.isEmpty(expiryField.getText()) && card.getExpiry().isValid();
            if(!isExpiryDateValid) {
                onFieldFull(expiryField);
            } else {
                if(card.isNotMaestro() && (TextUtils.isEmpty(securityField.getText()) || !card.getCvv().isValid())) {
                    onFieldFull(securityField);
                }
            }
        }
    }

     /**
      * Each setText fires the field's text watcher, so scanned values pass through onTextUpdated
      * with formatting, focus moves and listener calls just as typed input does. The number is
      * written first, so the later CVV update sees the right card type.
      */
     public void setScannedCardResults(CreditCard card) {
        if (card != null){
            if (!TextUtils.isEmpty(card.cardNumber)) {
                cardNumberField.setText(card.cardNumber);
            }

            // Only a valid expiry is written; subtracting 2000 turns a four-digit year into two
            // digits, and the month is written without padding.
            if (card.isExpiryValid()) {
                // Two-digit year
                expiryField.setText(card.expiryMonth + "/" + (card.expiryYear - 2000));
            }

            if (!TextUtils.isEmpty(card.cvv)) {
                securityField.setText(card.cvv);
            }

            // The postal code is filled in only while its row is shown.
            if (zipContainer.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(card.postalCode)) {
                zipField.setText(card.postalCode);
            }
        }
     }

     public void setCommuterBenefitBins(List<String> list) {
        card.setCommuterBins(list);
     }

    public void setScanCardClickListener(@NonNull OnClickListener listener){
        scanCardContainer.setOnClickListener(listener);
    }

    public void setScanCardVisibility(boolean isVisible){
        scanCardContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
     }

     /**
      * Hands the listener to every field instead of to this layout, so focus events come from the
      * individual fields.
      */
     @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
         for(CreditEntryEditText field: fields){
             field.setOnFocusChangeListener(listener);
         }
    }

     /**
      * Answers for the fields rather than for the layout alone: true as soon as any one of them
      * holds focus.
      */
     @Override
     public boolean hasFocus() {
        for(CreditEntryEditText field: fields){
            if(field.hasFocus())
                return true;
        }

        return false;
    }

    /**
     * Listen to editor done action (The user hits the 'Enter' key)
     * and consume it.
     */
     TextView.OnEditorActionListener enterKeyListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true consumes the event, so the default handling of Enter or Done is
            // skipped for these fields.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                    (actionId == EditorInfo.IME_ACTION_DONE)) {
                return true;
            }

            return false;
        }
    };

    /**
     * Runs for every edit of any field while that field's update guard is set, so rewriting the
     * text here does not call back into this method.
     */
    @Override
    public void onTextUpdated(CreditEntryEditText editText, Editable newEditableText, boolean isTextDeleting) {

        CardField cardField = null;

        // Fields are told apart by content description through hasSameDescription.
        if(editText.hasSameDescription(cardNumberField)) {
            cardField = card.updateCardNumber(newEditableText.toString());
            // A complete number moves focus on through focusNextField.
            if(cardField.isComplete()) {
                    focusNextField();
            }
        } else if(editText.hasSameDescription(expiryField)) {
            cardField = card.updateExpiry(newEditableText.toString(), isTextDeleting);
            if(cardField.isValid()) {
                focusSecurityCode();
            } else if(cardField.getFormattedValue().length() < cardField.toString().length()) {
                shakeField((EditText)editText);
            }
        } else if(editText.hasSameDescription(securityField)) {
            cardField = card.updateCvv(newEditableText.toString());
            if(cardField.isValid()) {
                // A valid CVV moves focus to the zip field when its row is shown.
                onZipRequirementChanged(false);
            }
        } else if(zipContainer.getVisibility() == View.VISIBLE && editText.hasSameDescription(zipField)){
            cardField = card.updateZip(newEditableText.toString());
            if(cardField.isValid()){
                // A valid zip sends focus back to the first invalid earlier field, if there is
                // one.
                focusFirstInvalidField();
            }
        }

        if (newEditableText.length() > 0) {
            // Restores the cursor. The character just before the cursor is remembered, the text is
            // replaced with the formatted value, and the cursor is placed after the first equal
            // character at or past the old index. Example: raw 41111 with the cursor at 5
            // remembers '1' at index 4. If formatting gives "4111 1", index 4 is a space and index
            // 5 matches, so the cursor goes to 6.
            int lastCharacterTypedIndex = 0;
            if (editText.getSelectionStart() > 0) {
                lastCharacterTypedIndex = editText.getSelectionStart() - 1;
            }

            // Remember the pressed character and it's position
            char characterTyped = newEditableText.charAt(lastCharacterTypedIndex);

            String formattedNumber = cardField.getFormattedValue();
            // clear and append change the same Editable that the field displays.
            newEditableText.clear();
            newEditableText.append(formattedNumber);

            // Fix the cursor position
            boolean isOnADeletionCase = cardField.toString().length() < formattedNumber.length() && formattedNumber.endsWith("/");
            if (!isOnADeletionCase) {
                for (int index = 0; index < newEditableText.length(); index++) {
                    if (newEditableText.charAt(index) == characterTyped && index >= lastCharacterTypedIndex) {
                        editText.setSelection(index + 1);
                        break;
                    }
                }
            }
        }

        // This runs on every edit, not only when the type changes, so the icon and length limits
        // always match the current number.
        onCardTypeChanged(card.getCardType());
        // A value that is complete but invalid shakes the field after formatting.
        if(cardField != null && cardField.isComplete() && !cardField.isValid()){
            shakeField((EditText)editText);
        }

        if(this.cardFilledListener != null) {
            this.cardFilledListener.onFormChanged(card);
        }
    }
}
