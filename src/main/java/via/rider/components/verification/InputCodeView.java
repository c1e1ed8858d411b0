/*
 * A horizontal row of equal-width InputCodeElementView cells that together collect a verification
 * code of codeLength characters. The length is 4 by default or comes from the InputCodeView
 * styleable. Each cell reports to this view as its CodeElementListener, and this view moves focus
 * between cells and passes pasted text onward. On any change it joins the characters of all cells
 * and reports them to a CodeEnteredListener, together with whether every cell is filled.
 */
package via.rider.components.verification;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import via.rider.resources.ComponentStyleables;
import via.rider.util.ViaLogger;

public class InputCodeView extends LinearLayout implements InputCodeElementView.CodeElementListener {
    private static final ViaLogger LOG = ViaLogger.forClass(InputCodeView.class);

    private CodeEnteredListener codeEnteredListener;
    /**
     * Number of cells. Cells are created from it only in initLayout during construction, so
     * changing it later does not add or remove cells.
     */
    private int codeLength = 4;

    public InputCodeView(Context context) {
        this(context, null);
    }

    public InputCodeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputCodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public InputCodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if(attrs != null){
            final TypedArray a = getContext()
                    .obtainStyledAttributes(attrs, ComponentStyleables.InputCodeView);
            // Reads index 0 of the ComponentStyleables.InputCodeView array; if the attribute is
            // absent, the default of 4 is kept.
            codeLength = a.getInt(0, codeLength);
            LOG.debug("SMSVerification: code length = " + codeLength);
            a.recycle();
        }
        initLayout(context);
    }

    private void initLayout(@NonNull Context context) {
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setOrientation(HORIZONTAL);

        // Cell positions 0..codeLength-1 match child indices, which focusElement and
        // distributeText rely on.
        for (int i = 0; i < codeLength; i++) {
            this.addView(createCodeElement(context, i));
        }
    }

    public void clearCode() {
        LOG.debug("SMSVerification: clearCode()");
        int childrenCount = getChildCount();
        if (childrenCount > 0) {
            // The first cell gets resetState(false) and every other cell gets true; focus then
            // returns to cell 0.
            for (int i = 0; i < childrenCount; i++) {
                ((InputCodeElementView) getChildAt(i)).resetState(i != 0);
            }
        }
        focusFirstElement();
    }

    /**
     * Concatenates each cell's text, and an empty cell adds nothing. The length therefore equals
     * codeLength only when every cell holds a character; for example, cells "1", "", "3", "4" give
     * "134".
     */
    public String getCode() {
        StringBuilder code = new StringBuilder("");
        for (int i = 0; i < codeLength; i++) {
            code.append(((InputCodeElementView) getChildAt(i)).getCharacter());
        }
        return code.toString();
    }

    public void focusFirstElement() {
        focusElement(0, true);
    }

    private InputCodeElementView createCodeElement(@NonNull Context context, int position) {
        LOG.debug("SMSVerification: init InputCodeView");
        InputCodeElementView view = new InputCodeElementView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;

        view.setLayoutParams(params);
        view.setPosition(position);
        view.setTag("inputCodeElement" + position);
        view.setCodeListener(this);
        return view;
    }

    public void setCodeEnteredListener(@Nullable CodeEnteredListener codeEnteredListener) {
        this.codeEnteredListener = codeEnteredListener;
    }

    @Override
    public void focusElement(int position, boolean isForward) {
        // Out-of-range positions are ignored, such as -1 from deleting in the first cell or
        // codeLength from filling the last one.
        if (position >= 0 && getChildCount() > position) {
            ((InputCodeElementView) getChildAt(position)).focusEditText(isForward);
        }
    }

    @Override
    public void onCodeChanged(String code) {
        // The code argument is only the reporting cell's text, so the full code is rebuilt from
        // all cells.
        String enteredCode = getCode();
        if (codeEnteredListener != null) {
            codeEnteredListener.onCodeEntered(enteredCode, enteredCode.length() == codeLength);
        }
    }

    @Override
    public void distributeText(int pos, String text) {
        if (pos >= 0 && getChildCount() > pos) {
            InputCodeElementView nextView = (InputCodeElementView) getChildAt(pos);
            // Focus comes first and text second. Setting one character runs that cell's
            // afterTextChanged, which then moves focus on to the following cell.
            nextView.focusEditText(false);
            nextView.setCharacter(text);
        }
    }

    public interface CodeEnteredListener {
        void onCodeEntered(String code, boolean allFieldsFilled);
    }

}
