/*
 * Lets the rider pick an end date from a wheel of caller-supplied days. The wheel is preselected
 * to the given date when that date appears in the list. The update button passes the wheel's
 * current date to OnDateSelectedListener and then dismisses. The close icon only dismisses,
 * without a callback. Back presses and outside taps are disabled, so those two controls and
 * explicit calls are the only ways out.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import singapore.lta.R;

import via.rider.components.timepicker.WheelDayPicker;
import via.rider.util.ViaLogger;

public class EndDateDialog extends Dialog implements View.OnClickListener{

    private final static ViaLogger logger = ViaLogger.forClass(EndDateDialog.class);

    private Activity activity;
    private Date selectedDate;
    private WheelDayPicker dayPicker;
    private LinearLayout updateButton;
    private ImageView closeIcon;

    private OnDateSelectedListener listener;
    private List<Calendar> days;

    public EndDateDialog(@NonNull Activity activity, @NonNull List<Calendar> dates,
                         @NonNull Date selectedDate, @NonNull OnDateSelectedListener listener) {
        super(activity, R.style.CustomDialogThemeFloating);
        this.activity = activity;
        this.listener = listener;
        this.days = dates;
        this.selectedDate = selectedDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_ride_repetition_layout);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }


        dayPicker = (WheelDayPicker) findViewById(R.id.dpEndDatePicker);
        dayPicker.setShowNow(false);
        // Days must be set before looking up a position, since findItemPosition searches this list.
        dayPicker.setDays(days);
        // findItemPosition returns -1 when the date is not among the supplied days. In that case,
        // and when selectedDate is null, the wheel stays at its default position.
        if (selectedDate != null) {
            int index = dayPicker.findItemPosition(selectedDate);
            if (index != -1) {
                dayPicker.setSelectedItemPosition(index);
            }
        }

        closeIcon = (ImageView) findViewById(R.id.ivCloseIcon);
        closeIcon.setOnClickListener(this);

        updateButton = (LinearLayout) findViewById(R.id.llUpdateEndDateBtn);
        updateButton.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
        // Since the dialog is not cancelable, the cancel listener below runs only if cancel() is
        // called from code.
        setCancelable(false);

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissSafely();
            }
        });
    }

    public void dismissSafely(){
        // Dismisses only while the dialog is showing and its activity is not finishing, so a late
        // click after the activity starts closing does nothing.
        if (activity != null && !activity.isFinishing() && isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ivCloseIcon:
                dismissSafely();
                break;
            case R.id.llUpdateEndDateBtn:
                if (listener != null) {
                    // The listener is called before dismissing, while the wheel still holds the
                    // rider's choice.
                    listener.onDateSelected(getSelectedDate());
                }
                dismissSafely();
                break;
        }
    }

    /**
     * Reads the wheel directly, so it is valid only after onCreate has assigned dayPicker.
     */
    public Date getSelectedDate(){
        return dayPicker.getCurrentDate();
    }

    public interface OnDateSelectedListener{
        void onDateSelected(Date date);
    }
}
