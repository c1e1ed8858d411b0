/*
 * Wraps a voucher code text field in a vertical layout and reports each edit of the code, as the
 * whole current string, to one optional listener. The listener field is read at every change, so
 * it can be set, replaced or cleared at any time. Text written through setVoucherCode reaches the
 * listener just as typed text does, because it goes through the same text watcher.
 */
package via.rider.components.payment;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import singapore.lta.R;

import via.rider.components.CustomEditText;
import via.rider.components.ObservableTextWatcher;
import via.rider.listeners.ValueListener;

public class VoucherInputLayout extends LinearLayout {
     private CustomEditText input;
     private ImageView scissorsIcon;
     /**
      * Null means text changes are simply not reported.
      */
     @Nullable
     private ValueListener<String> codeListener;

    public VoucherInputLayout(Context context) {
        this(context, null);
    }

    public VoucherInputLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoucherInputLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VoucherInputLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Every constructor ends here, so the child views are looked up before any public method
        // can run.
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.voucher_input_code_layout, this);
        setOrientation(VERTICAL);
        // Sets full-width, content-height layout params at construction time.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        input = (CustomEditText) findViewById(R.id.etVoucherInput);
        scissorsIcon = (ImageView) findViewById(R.id.ivVoucherScissors);

        input.addTextChangedListener(new ObservableTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeListener != null) {
                    // Passes the full text of the field, not only the changed range.
                    codeListener.onValue(s.toString());
                }
            }
        });
    }

     public void requestInputFocus() {
        input.requestFocus();
    }

     public void setCodeChangeListener(@Nullable ValueListener<String> listener) {
        this.codeListener = listener;
    }

    public void setVoucherCode(String code) {
        input.setText(code);
    }

     public String getVoucherCode() {
        return input.getText().toString();
    }
}
