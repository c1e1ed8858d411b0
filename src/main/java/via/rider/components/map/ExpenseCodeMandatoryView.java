/*
 * Shows a form for an expense code and a note, with an icon, a message, a done button and a list
 * of codes. Focusing or tapping either field calls onKeyboardChanged(true), which picks a layout
 * from the current focus. While the code field is focused, the note field, done button and top
 * views are hidden and the code list is shown; while the note field is focused, the form returns
 * and the list hides. onKeyboardChanged(false) and restoreInitialState go back to the default
 * layout through resetLayout. Each switch posts an EnabledEvent, true for keyboard layouts and
 * false for the default. updateDoneButton, run after every note edit, enables the button only when
 * both fields hold text.
 */
package via.rider.components.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.ViaRiderApplication;
import via.rider.adapters.ExpenseCodeAdapter;
import via.rider.components.CustomButton;
import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.ObservableTextWatcher;
import via.rider.components.RoundedCornerOutline;
import via.rider.components.TextWatcherDispatch;
import via.rider.eventbus.event.EnabledEvent;
import via.rider.model.RouteEndpoints;
import via.rider.util.KeyboardUtils;
import via.rider.util.TypefaceCache;
import via.rider.util.ViaLogger;

public class ExpenseCodeMandatoryView extends BaseCustomView
{
    private static final ViaLogger logger = ViaLogger.forClass(ExpenseCodeMandatoryView.class);

    private RelativeLayout fixedHeightContainer;
    private View iconBackground;
    private View messageBackground;
    private ImageView expenseCodeIcon;
    private CustomTextView messageView;
    private TextInputLayout codeInputLayout;
    private TextInputLayout detailsInputLayout;
    private CustomEditText expenseCodeEditText;
    private CustomEditText expenseNoteEditText;
    private CustomButton doneButton;
    private RecyclerView codeList;
    private LinearLayoutManager codeLayoutManager;
    private ConstraintLayout inputLayout;
    private Group topViews;

    /**
     * Shared by both fields. The Enter key or the IME done action closes the keyboard and consumes
     * the event; any other action is left to default handling. keyEvent is null for plain IME
     * actions, hence the check.
     */
    private TextView.OnEditorActionListener editorActionListener =
        (TextView textView, int actionId, KeyEvent keyEvent) -> {

            if((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
            {
                KeyboardUtils.hideKeyboard(getContext());
                return true;
            }

            return false;
        };


    public ExpenseCodeMandatoryView(Context context)
    {
        super(context);
    }

    public ExpenseCodeMandatoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpenseCodeMandatoryView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ExpenseCodeMandatoryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.expense_code_mandatory_view;
    }

    @Override
    protected void initViews()
    {
        super.initViews();

        inputLayout = (ConstraintLayout) findViewById(R.id.constraintLayoutInput);
        topViews = (Group) findViewById(R.id.topViews);
        iconBackground = findViewById(R.id.expenseCodeIconBackground);
        messageBackground = findViewById(R.id.expenseCodeMessageBackground);
        expenseCodeIcon = (ImageView) findViewById(R.id.ivExpenseCode);
        messageView = (CustomTextView) findViewById(R.id.tvExpenseCodeMessage);
        codeInputLayout = (TextInputLayout) findViewById(R.id.code);
        detailsInputLayout = (TextInputLayout) findViewById(R.id.details);
        expenseCodeEditText = (CustomEditText) findViewById(R.id.etExpenseCode);
        expenseNoteEditText = (CustomEditText) findViewById(R.id.etExpenseCodeDetails);
        doneButton = (CustomButton) findViewById(R.id.btnDone);
        codeList = (RecyclerView) findViewById(R.id.rvExpenseCodes);
        codeLayoutManager = new LinearLayoutManager(getContext());
        codeList.setLayoutManager(codeLayoutManager);
        codeList.setItemAnimator(null);

        inputLayout.setOutlineProvider(new RoundedCornerOutline(RoundedCornerOutline.CornerPosition.DEFAULT));
        inputLayout.setClipToOutline(true);
        // Gaining focus bolds this field's label and applies the keyboard layout. Losing focus
        // only lightens the label and leaves the layout unchanged.
        expenseCodeEditText.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            logger.debug("mExpenseCodeEditText: hasFocus = " + hasFocus);
            setLabelTypeface(codeInputLayout, hasFocus);
            if(hasFocus)
            {
                onKeyboardChanged(true);
            }
        });

        expenseNoteEditText.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            logger.debug("mExpenseNoteEditText: hasFocus = " + hasFocus);
            setLabelTypeface(detailsInputLayout, hasFocus);
            if(hasFocus)
            {
                onKeyboardChanged(true);
            }
        });

        // Tapping a field that already has focus fires no focus change, so the click re-applies
        // the keyboard layout, for example after a reset while the field stayed focused.
        expenseCodeEditText.setOnClickListener((View v) -> {
            if(expenseCodeEditText.hasFocus())
            {
                onKeyboardChanged(true);
            }
        });

        expenseNoteEditText.setOnClickListener((View v) -> {
            if(expenseNoteEditText.hasFocus())
            {
                onKeyboardChanged(true);
            }
        });

        expenseCodeEditText.setOnEditorActionListener(editorActionListener);
        expenseNoteEditText.setOnEditorActionListener(editorActionListener);
        // Only note edits re-check the done button here. Code edits reach only the watchers added
        // through setOnCodeChangeListener.
        expenseNoteEditText.addTextChangedListener(new ObservableTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // The before and on-change events are forwarded to TextWatcherDispatch along with
                // this watcher; only afterTextChanged is handled locally.
                TextWatcherDispatch.beforeTextChanged(this, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                TextWatcherDispatch.onTextChanged(this, s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateDoneButton();
            }
        });

        fixedHeightContainer = (RelativeLayout) findViewById(R.id.rlFixedHeight);

        // Measures the input card within the inherited availableWidth and availableHeight and pins
        // the container to that measured height. The container therefore keeps this height when
        // fields are later hidden in keyboard mode.
        int widthMeasureSpecContainer = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
        int heightMeasureSpecContainer = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        inputLayout.measure(widthMeasureSpecContainer, heightMeasureSpecContainer);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fixedHeightContainer.getLayoutParams();
        layoutParams.height = inputLayout.getMeasuredHeight();
        fixedHeightContainer.setLayoutParams(layoutParams);
    }

    /**
     * The layout depends on which field holds focus at call time. Code focus hides the note field,
     * done button and top views and shows the code list. Note focus shows them and hides the list.
     * Both keyboard layouts remove the container's bottom margin.
     */
    public void onKeyboardChanged(boolean isKeyboardOpen)
    {
        logger.debug("updateExpenseCodeView: isKeyboardOpen = " + isKeyboardOpen);

        if(!isKeyboardOpen)
        {
            resetLayout();
            return;
        }

        logger.debug("updateExpenseCodeView: mExpenseCodeEditText = " + expenseCodeEditText.hasFocus() + ", , mExpenseNoteEditText = " + expenseNoteEditText.hasFocus());
        detailsInputLayout.setVisibility(expenseCodeEditText.hasFocus() ? GONE : VISIBLE);
        doneButton.setVisibility(expenseCodeEditText.hasFocus() ? GONE : VISIBLE);
        topViews.setVisibility(expenseCodeEditText.hasFocus() ? GONE : VISIBLE);
        codeList.setVisibility(expenseCodeEditText.hasFocus() ? VISIBLE : GONE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fixedHeightContainer.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        fixedHeightContainer.setLayoutParams(layoutParams);
        ViaRiderApplication.getInstance().getEventBus().post(new EnabledEvent(true));
    }

    private void resetLayout()
    {
        // Switch back to default mode - based on keyboard

        codeInputLayout.setVisibility(VISIBLE);
        detailsInputLayout.setVisibility(VISIBLE);
        doneButton.setVisibility(VISIBLE);
        topViews.setVisibility(VISIBLE);
        codeList.setVisibility(GONE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fixedHeightContainer.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.proposal_view_paddings));
        fixedHeightContainer.setLayoutParams(layoutParams);
        ViaRiderApplication.getInstance().getEventBus().post(new EnabledEvent(false));
    }

    public void restoreInitialState()
    {
        logger.debug("restoreInitialState");

        resetLayout();

        // Clearing the note field triggers its watcher, so after this call the done button is
        // disabled.
        expenseCodeEditText.setText("");
        expenseNoteEditText.setText("");
    }

    public void setExpenseCodeIcon(String url)
    {
        // Shows the default drawable while loading and on error, and caches the transformed image
        // on disk.
        Glide.with(ViaRiderApplication.getInstance())
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.RESULT)
            .placeholder(R.drawable.ic_expense_code_default)
            .error(R.drawable.ic_expense_code_default)
            .crossFade()
            .centerCrop()
            .into(expenseCodeIcon)
        ;
    }

    public void setExpenseCodeMessage(String message)
    {
        messageView.setText(message);
    }

    public void setExpenseCodeHint(String hint)
    {
        codeInputLayout.setHint(hint);
    }

    public void setExpenseCodeDetailsHint(String hint)
    {
        detailsInputLayout.setHint(hint);
    }

    public void setExpenseCodeButtonText(String text)
    {
        doneButton.setText(text);
    }

    public void setExpenseCodeDoneButtonClickListener(View.OnClickListener listener)
    {
        doneButton.setOnClickListener(listener);
    }

    public boolean isInputVisible()
    {
        // Requires this view and both fields to be visible. That holds in the default layout and
        // while the note field has focus, but not while the code field has focus.
        return getVisibility() == VISIBLE
            && codeInputLayout.getVisibility() == VISIBLE
            && detailsInputLayout.getVisibility() == VISIBLE;
    }

    public boolean isInputHidden()
    {
        // True when this view is visible but a field is gone, as when the code field has focus and
        // the note field is hidden. Both checks return false while this view itself is not
        // visible.
        return getVisibility() == VISIBLE && (
            codeInputLayout.getVisibility() == GONE
                || detailsInputLayout.getVisibility() == GONE
        );
    }

    public void hideKeyboard()
    {
        KeyboardUtils.hideKeyboard(getContext());
    }

    public void setAdapter(ExpenseCodeAdapter adapter)
    {
        codeList.setAdapter(adapter);
    }

    public String getSelectedExpenseCode()
    {
        return expenseCodeEditText.getText().toString();
    }

    public void setExpenseCode(String code)
    {
        expenseCodeEditText.setText(code);
        // Moves the cursor to the end of the new text; code must be non-null because its length is
        // read.
        expenseCodeEditText.setSelection(code.length());
    }

    public String getExpenseNote()
    {
        return expenseNoteEditText.getText().toString();
    }

    public int getViewHeight()
    {
        // Measures the card at exactly the available width minus padding on both sides, then adds
        // one padding to match the bottom margin set in resetLayout. For example, 1080 px
        // available with 32 px padding measures at 1016 px wide and returns the measured height
        // plus 32.
        int paddings = getResources().getDimensionPixelOffset(R.dimen.proposal_view_paddings);
        int widthSpec  = MeasureSpec.makeMeasureSpec(availableWidth - 2 * paddings, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        inputLayout.measure(widthSpec, heightSpec);
        return inputLayout.getMeasuredHeight() + paddings;
    }

    public void setTitleBackgroundColor(String color)
    {
        // -1 marks that no color was parsed. An empty string or one that Color.parseColor rejects
        // falls back to profile_bg_color.
        int iColor = -1;
        if(!TextUtils.isEmpty(color))
        {
            try
            {
                iColor = Color.parseColor(color);
            }
            catch(IllegalArgumentException ex)
            {
                logger.debug("Unknown color");
            }
        }

        if(iColor == -1)
        {
            iColor = ContextCompat.getColor(getContext(), R.color.profile_bg_color);
        }

        messageBackground.setBackgroundColor(iColor);
    }

    public void setIconColor(String color)
    {
        // Same parsing as setTitleBackgroundColor, with supportCasePrimaryDark as the fallback,
        // applied to the icon background.
        int iColor = -1;
        if(!TextUtils.isEmpty(color))
        {
            try
            {
                iColor = Color.parseColor(color);
            }
            catch(IllegalArgumentException ex)
            {
                logger.debug("Unknown color");
            }
        }

        if(iColor == -1)
        {
            iColor = ContextCompat.getColor(getContext(), R.color.supportCasePrimaryDark);
        }

        iconBackground.setBackgroundColor(iColor);
    }

    public void setOnCodeChangeListener(ObservableTextWatcher textWatcher)
    {
        expenseCodeEditText.addTextChangedListener(textWatcher);
    }

    private void setLabelTypeface(TextInputLayout textInputLayout, boolean focus)
    {
        // Uses the bold font for the focused field's label and the light font otherwise, loaded
        // through TypefaceCache.
        String fontName = getResources().getString(
            focus ? R.string.typeface_robotoBold : R.string.typeface_robotoLight
        );

        Typeface typeface = TypefaceCache.getTypeface(getContext(), fontName);
        textInputLayout.setTypeface(typeface);
    }

    public void setRecentCode(RouteEndpoints recentCode)
    {
        // Fills the code field from the start address and the note field from the end address. A
        // null argument leaves both fields unchanged.
        if(recentCode != null)
        {
            logger.debug("EXPENSE_CODE, setRecentCode");

            expenseCodeEditText.setText(recentCode.getStartAddress());
            expenseNoteEditText.setText(recentCode.getEndAddress());
        }
    }

    public void updateDoneButton()
    {
        // Needs at least one character in each field. The disabled button stays visible but is
        // dimmed to AppConstants.midFraction, while the enabled button uses
        // AppConstants.maxFraction.
        boolean enable = expenseCodeEditText != null
            && expenseNoteEditText != null
            && expenseCodeEditText.length() > 0
            && expenseNoteEditText.length() > 0;

        doneButton.setEnabled(enable);
        doneButton.setAlpha(enable ? AppConstants.maxFraction : AppConstants.midFraction);
    }
}
