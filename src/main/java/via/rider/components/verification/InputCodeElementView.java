/*
 * One cell of a multi-cell verification code entry. It pairs a one-character edit text with an
 * underline that slides in from the left when the cell gains focus, and slides out when the cell
 * loses focus while empty. Text changes, focus changes and delete key presses go to a
 * CodeElementListener, tagged with the cell's position, so the parent can move focus, spread
 * pasted text and rebuild the code. The watcher is removed around programmatic text edits so those
 * edits do not loop back into the text callbacks. setPosition must be called before input arrives,
 * since the position picks the neighbouring cells.
 */
package via.rider.components.verification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import singapore.lta.R;

import via.rider.components.ObservableTextWatcher;
import via.rider.components.TextWatcherDispatch;
import via.rider.util.ViaLogger;

public class InputCodeElementView extends LinearLayout implements View.OnFocusChangeListener, ObservableTextWatcher {
    private static final ViaLogger LOG = ViaLogger.forClass(InputCodeElementView.class);

    /**
     * Underline under the focused cell. Its visibility is set only by slideIn, slideOut and
     * resetState.
     */
    private View progressUnderline;
    private VerificationCodeEditText codeEditText;

    /**
     * Index of this cell in its parent row. position - 1 and position + 1 address the previous and
     * next cells, and it stays 0 until setPosition is called.
     */
    private int position = 0;
    private ObjectAnimator showAnimator, hideAnimator;
    private CodeElementListener codeListener;

    public InputCodeElementView(Context context) {
        this(context, null);
    }

    public InputCodeElementView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputCodeElementView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public InputCodeElementView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Inflates the cell layout into this view, so the two child lookups below must come after
        // it.
        inflate(context, R.layout.input_code_element, this);

        progressUnderline = findViewById(R.id.codeProgressUnderline);
        codeEditText = (VerificationCodeEditText) findViewById(R.id.tvCodeCharacter);
        // The cell listens to its own edit text: text changes reach the TextWatcher methods below
        // and focus changes reach onFocusChange.
        codeEditText.addTextChangedListener(this);
        codeEditText.setOnFocusChangeListener(this);
        codeEditText.setOnKeyListener((v, keyCode, event) -> {
            // On key down in an empty cell, delete moves focus to the previous cell. Returning false
            // lets the edit text still handle the delete. An empty cell has no text to change, so
            // this is the only way back from it.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && codeEditText.length() == 0) {
                    /*on delete*/
                    if (codeListener != null) {
                        codeListener.focusElement(position - 1, false);
                    }
                }
            }
            return false;
        });
    }


    public void setText(String text) {
        codeEditText.setText(text);
    }

    /**
     * Animates x from -viewWidth to 0 over 100 ms and makes the view visible when the animation
     * starts. It does nothing if the view is already visible, so gaining focus again does not
     * restart the slide.
     */
    private void slideIn(final View view, int viewWidth) {
        if (view.getVisibility() != VISIBLE) {
            showAnimator = ObjectAnimator.ofFloat(view, "x", -viewWidth, 0f).setDuration(100);
            showAnimator.setInterpolator(new LinearInterpolator());
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    LOG.debug("SMSVerification: onAnimationStart()");
                    view.setVisibility(VISIBLE);
                }
            });
            showAnimator.start();
        }
    }

    /**
     * Mirror of slideIn: it slides x from 0 to -viewWidth and sets GONE only when the animation
     * ends, so the underline stays visible while it moves out. It is skipped when the view is not
     * visible.
     */
    private void slideOut(final View view, int viewWidth) {
        if (view.getVisibility() == VISIBLE) {
            hideAnimator = ObjectAnimator.ofFloat(view, "x", 0f, -viewWidth).setDuration(100);
            hideAnimator.setInterpolator(new LinearInterpolator());
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    LOG.debug("SMSVerification: onAnimationStart()");
                    view.setVisibility(GONE);
                }
            });
            hideAnimator.start();
        }
    }

    public void setCharacter(String character) {
        codeEditText.setText(character);
    }

    /**
     * Clears the cell without notifying the listener, because the watcher is detached while the
     * text is emptied, so neither onCodeChanged nor a focus move fires. The underline becomes GONE
     * when showUnderline is true and VISIBLE otherwise.
     */
    public void resetState(boolean showUnderline) {
        codeEditText.removeTextChangedListener(this);
        setCharacter("");
        showAnimator = null;
        progressUnderline.setVisibility(showUnderline ? GONE : VISIBLE);
        codeEditText.addTextChangedListener(this);
    }


    public String getCharacter() {
        return codeEditText.getText().toString();
    }

    public void focusEditText(boolean forward) {
        codeEditText.requestFocus();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public void setCodeListener(CodeElementListener codeListener) {
        this.codeListener = codeListener;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Fallback slide distance in pixels, used while getWidth() is still 0 before the first
        // layout.
        int defaultWidth = 350;
        if (hasFocus) {
            slideIn(progressUnderline, getWidth() != 0 ? getWidth() : defaultWidth);
            // Focusing a filled cell empties it so that character can be typed again. The watcher
            // is detached during the clear so afterTextChanged does not run, and onCodeChanged is
            // called directly so the parent can recompute the code.
            if (codeEditText.length() > 0) {
                codeEditText.removeTextChangedListener(this);
                codeEditText.getText().clear();
                codeListener.onCodeChanged(codeEditText.getText().toString());
                codeEditText.addTextChangedListener(this);
            } else {
                codeEditText.getText().clear();
            }
        } else if (codeEditText.length() == 0) {
            slideOut(progressUnderline, getWidth() != 0 ? getWidth() : defaultWidth);
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        LOG.debug("SMSVerification: onTextChanged: " + charSequence);
        // Example: "1234" arriving in cell 0 leaves "1" there and passes "234" on to position 1.
        if (charSequence.length() > 1) {
            // Keep the first character here and pass the rest on to the next fields
            codeEditText.removeTextChangedListener(this);
            codeEditText.requestFocus();
            if (charSequence.toString().length() > 0) {
                codeEditText.setText(charSequence.toString().substring(0, 1));
            }
            codeEditText.addTextChangedListener(this);
            if (codeListener != null && charSequence.length() > 0) {
                // The next cell runs this same logic on the remainder, so a long string spreads
                // one character per cell. Whatever is left after the last cell is dropped by the
                // parent's bounds check.
                codeListener.distributeText(position + 1, charSequence.toString().substring(1));
            }
        } else if (charSequence.length() == 0 && !codeEditText.hasFocus()) {
            slideOut(progressUnderline, getWidth() != 0 ? getWidth() : 350);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        LOG.debug("SMSVerification: afterTextChanged: " + editable.toString());
        if (codeListener != null) {
            // Focus moves forward only when the cell holds exactly one character. Longer text, seen
            // while it is being spread across cells, leaves focus alone.
            if (editable.length() > 0) {
                if (editable.length() == 1) {
                    // InputCodeView ignores position + 1 past the last cell, so filling the last
                    // cell leaves focus where it is.
                    codeListener.focusElement(position + 1, true);
                }
            }
            // Every edit, deletions included, is reported so the parent can rebuild the full code.
            codeListener.onCodeChanged(editable.toString());
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        TextWatcherDispatch.beforeTextChanged(this, s, start, count, after);
    }

    /**
     * Callbacks a cell sends to its container, each addressed by cell position: distributeText
     * passes overflow text on, focusElement moves focus (forward is true when advancing), and
     * onCodeChanged signals any edit.
     */
    public interface CodeElementListener {
        void distributeText(int pos, String text);

        void focusElement(int pos, boolean forward);

        void onCodeChanged(String code);
    }

}
