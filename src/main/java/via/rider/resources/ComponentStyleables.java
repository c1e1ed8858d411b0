/*
 * Gives the app's custom views one place to get the attribute arrays they read their styled XML
 * attributes with. Each field holds the very array object of its R.styleable counterpart, not a
 * copy. A view reads a value by its position in the array, so the position lists in the field
 * comments must match the declare-styleable order. Adding or reordering attributes in the XML
 * shifts the positions that every reading view relies on. The references are final but the arrays
 * stay writable, so no code may change their elements.
 */
package via.rider.resources;

import singapore.lta.R;

/**
 * The styleable attribute arrays that the app's custom views read, taken from the generated
 * {@code R.styleable}. Views read the values by position in these arrays (see each view), so the
 * attributes of each declare-styleable in res/values/attrs.xml keep the order the views expect.
 */
public final class ComponentStyleables {

    /** CustomTextView, CustomButton, CustomEditText: 0 font name. */
    public static final int[] CustomFontView = R.styleable.CustomFontView;

    /** CustomTextView: 0 max drawable height, 1 max drawable width. */
    public static final int[] TextViewDrawableSize = R.styleable.TextViewDrawableSize;

    /** AutofitTextHelper, AutofitLayout: 0 typeface, 1 max height, 2 min text size, 3 precision, 4 size to fit. */
    public static final int[] AutofitTextView = R.styleable.AutofitTextView;

    /** CirclesView: 0 dots color, 1 spacing, 2 orientation, 3 radius. */
    public static final int[] CirclesView = R.styleable.CirclesView;

    /** CheckableImageView: 0 checked. */
    public static final int[] CheckableImageView = R.styleable.CheckableImageView;

    /** CustomRatingBar: 0 read only, 1 rating, 2 supplier type. */
    public static final int[] CustomRatingBar = R.styleable.CustomRatingBar;

    /** SupportCenterListItemView: 0 icon, 1 top divider visible, 2 top placeholder visible, 3 text. */
    public static final int[] SupportCenterListItem = R.styleable.SupportCenterListItem;

    /** AddressTextView: 0 default address. */
    public static final int[] AddressTextViewDefault = R.styleable.AddressTextViewDefault;

    /** CustomLinkerBar: 0 suggestion hint, 1 align, 2 question hint. */
    public static final int[] CustomLinkerBar = R.styleable.CustomLinkerBar;

    /** PaymentMethodItem: 0 left drawable, 1 text, 2 title. */
    public static final int[] PaymentMethodItem = R.styleable.PaymentMethodItem;

    /**
     * TippingView: 0 driver photo, 1 driver image size, 2 ellipsize name, 3 expandable, 4 expanded,
     * 5 show driver photo, 6 item margin, 7 upper separator visible, 8 upper shadow visible.
     */
    public static final int[] TippingView = R.styleable.TippingView;

    /** InputCodeView: 0 code length. */
    public static final int[] InputCodeView = R.styleable.InputCodeView;

    /**
     * Private and empty, so this holder of constants is never instantiated.
     */
    private ComponentStyleables() {
    }
}
