/*
 * Provides a numeric entry for one card field. It filters characters, reports each edit to one
 * AfterTextChangeListener with a flag saying whether the text got shorter, and calls the
 * FieldDelegate on delete events. It watches its own text and handles its own clicks, and all of
 * this is registered in init. A wrapped input connection turns keyboard delete requests into
 * delete key events, so a delete on an empty field reaches the delegate's onFieldEmptied.
 */
package via.rider.components.payment.creditcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;

import via.rider.components.CustomEditText;

/**
 * An edit text for a single credit card field. Text changes are reported to an
 * {@link AfterTextChangeListener}, and the {@link FieldDelegate} is called when the field is
 * cleared or when delete is pressed on an empty field.
 */
public class CreditEntryEditText extends CustomEditText implements TextWatcher, View.OnClickListener {

    protected FieldDelegate delegate;
    /**
     * The text after the last reported update, compared by length with the new text to detect
     * deletions.
     */
    private String previousText;

    private AfterTextChangeListener afterTextChangeListener;
    /**
     * Set while the listener rewrites the text, so the nested afterTextChanged call caused by that
     * rewrite returns at once.
     */
    private boolean isUpdating;
    private Context context;

    public interface AfterTextChangeListener {
        void onTextUpdated(CreditEntryEditText editText, Editable newEditableText, boolean isTextDeleting);
    }

    public CreditEntryEditText(Context context) {
        this(context, null);
    }

    public CreditEntryEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreditEntryEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Sets up the input filter, the keyboard options and the listeners.
     */
    public void init(@NonNull Context context) {
        this.context = context;
        setFilters(new InputFilter[] {
                new InputFilter() {
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {

                        //Only keep characters that are digits number, / or space
                        String digits = "0123456789/ ";
                        // One disallowed character rejects the whole inserted chunk, so pasting
                        // 12a inserts nothing; returning null keeps the input unchanged.
                        for (int i = start; i < end; i++) {
                            if (!digits.contains(String.valueOf(source.charAt(i)))) {
                                return "";
                            };
                        }

                        return null;
                    }

                }
        });
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // setInputType installs phone key handling, then setRawInputType changes only the type
        // reported to the keyboard, to number.
        setInputType(InputType.TYPE_CLASS_PHONE);
        setRawInputType(InputType.TYPE_CLASS_NUMBER);
        addTextChangedListener(this);
        setOnClickListener(this);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The last remaining character was deleted
        boolean isDelete = (start == 0) && (lengthBefore == 1) && (text.length() == 0);
        // This fires only when the last single character at position 0 is removed, such as
        // deleting the 4 from "4". The delegate's onFieldFull then refocuses this same field.
        if (isDelete && delegate != null) {
            delegate.onFieldFull(this);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.actionLabel = null;
        outAttrs.inputType = EditorInfo.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE;
        // Wraps the standard connection so delete requests pass through DeleteKeyConnection; false
        // makes the wrapper immutable.
        return new DeleteKeyConnection(super.onCreateInputConnection(outAttrs), false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    /**
     * Notifies the delegate when delete is pressed while the field is empty.
     */
    public void onEmptyDelete() {
        // Only a field that is already empty reports here; deletes that leave text follow the
        // normal editing path.
        if (getText().toString().length() == 0 && delegate != null) {
            delegate.onFieldEmptied(this);
        }
    }

    /**
     * Reports delete key presses and turns deleteSurroundingText into a delete key press.
     */
    @SuppressLint("InlinedApi")
    private class DeleteKeyConnection extends InputConnectionWrapper {
        public DeleteKeyConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Acts on the down event only, so one press reports once, and the event still goes on
            // to the editor.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                onEmptyDelete();
            }

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {
            // The requested counts are ignored. Any surrounding-text delete is replayed as a
            // single DEL down and up that share one down time, so onEmptyDelete runs once per
            // request.
            long eventTime = SystemClock.uptimeMillis();
            // Emulates a key code one time and releases it
            sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_EDITOR_ACTION));
            sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_EDITOR_ACTION));
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        // Uses the same temporary focusable toggle as CreditCardView.onFieldFull: a tap focuses
        // the field and raises the keyboard, but the field is not focusable by touch afterwards.
        setFocusableInTouchMode(true);
        requestFocus();

        //bring Soft Keyboard up
        InputMethodManager mngr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mngr.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

        setFocusableInTouchMode(false);
    }

    public void setDelegate(FieldDelegate delegate) {
        this.delegate = delegate;
    }

    public void setAfterTextChangeListener(AfterTextChangeListener afterTextChangeListener) {
        this.afterTextChangeListener = afterTextChangeListener;
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Returns at once for the nested call caused by the listener rewriting the text, or when
        // no listener is set.
        if(isUpdating || afterTextChangeListener == null)
            return;

        isUpdating = true;
        // Example: going from "4111" to "411" gives true; the first edit after an empty previous
        // text gives false.
        boolean isTextDeleting = !TextUtils.isEmpty(previousText) && previousText.length() > editable.length();
        afterTextChangeListener.onTextUpdated(this, editable, isTextDeleting);

        // If the cursor lands just after a space, it steps back before the space; for example, a
        // cursor after "4111 " moves to index 4.
        int cursorPosition =  getSelectionStart();
        if (cursorPosition > 0) {
            int atLocation = cursorPosition - 1;
            char previousLetter = editable.charAt(atLocation);

            if (previousLetter == ' ') {
                setSelection(atLocation);
            }
        }

        isUpdating = false;
        // Recorded after the rewrite, so the next comparison uses the formatted text.
        previousText = editable.toString();
    }

    public void setMaxLength(int maxLength) {
        // setFilters swaps in a new array that holds only this length filter.
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }


    public boolean hasSameDescription(CreditEntryEditText anotherEditText) {
        // True for the same instance, or when both content descriptions are non-null and either
        // equal or both empty; CreditCardView relies on this to tell its fields apart.
        return super.equals(anotherEditText) ||
                (getContentDescription() != null && anotherEditText != null &&
                        anotherEditText.getContentDescription() != null &&
                        ((TextUtils.isEmpty(getContentDescription()) && TextUtils.isEmpty(anotherEditText.getContentDescription())) ||
                                getContentDescription().equals(anotherEditText.getContentDescription())));
    }
}
