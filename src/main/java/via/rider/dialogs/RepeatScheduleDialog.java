/*
 * Lists recurrence options in a RecyclerView and forwards the option the user taps. The dialog
 * hands itself to RepeatScheduleAdapter as its RepeatOptionListener, so each tap comes back
 * through onOptionSelected. That method logs an analytics event and then passes the option to the
 * listener the caller supplied. Showing the dialog logs an impression event. The close icon
 * dismisses the dialog, while selecting an option leaves it open for the caller to close.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;
import java.util.List;

import singapore.lta.R;

import via.rider.adapters.RepeatScheduleAdapter;
import via.rider.frontend.recurring.RecurringSeriesType;
import via.rider.frontend.recurring.SeriesOption;
import via.rider.util.AnalyticsEvents;
import via.rider.util.ViaLogger;

public class RepeatScheduleDialog extends Dialog implements View.OnClickListener, RepeatScheduleAdapter.RepeatOptionListener {

    private static final ViaLogger LOG = ViaLogger.forClass(RepeatScheduleDialog.class);

    /**
     * the activity which will create this dialog
     */
    private Activity activity;

    /**
     * the close icon
     */
    private ImageView closeIcon;

    /**
     * The list useful for displaying options available for repeat schedule.
     */
    private RecyclerView optionsList;

    /**
     * Listener to handle options selected by user.
     */
    private RepeatScheduleAdapter.RepeatOptionListener listener;

    /**
     * option currently selected by user.
     */
    private RecurringSeriesType selectedRecurrence;

    /**
     * options to display.
     */
    private List<SeriesOption> options;

    /**
     * Start date passed to the options adapter.
     */
    private Date startDate;

    /**
     * The default constructor used to initialize a dialog.
     */
    public RepeatScheduleDialog(@NonNull Activity activity, @NonNull RepeatScheduleAdapter.RepeatOptionListener listener,
        @Nullable RecurringSeriesType selectedRecurrence, @NonNull Date startDate, @NonNull List<SeriesOption> options) {
        // The listener, preselected recurrence, start date and options are only stored here;
        // onCreate uses them to build the adapter.
        super(activity, R.style.CustomDialogThemeFloating);
        this.activity = activity;
        this.listener = listener;
        // May be null when nothing is preselected; it is passed to the adapter unchanged.
        this.selectedRecurrence = selectedRecurrence;
        this.options = options;
        this.startDate = startDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.repeat_schedule_dialog);

        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }

        // disable clicking outside the dialog
        setCanceledOnTouchOutside(false);
        // With setCancelable(false), back presses and outside touches do not cancel the dialog.
        // The cancel listener fires only when cancel() is called in code, and it then dismisses
        // the dialog if the activity is still alive.
        setCancelable(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissIfActive();
            }
        });

        // initialize views
        closeIcon = (ImageView) findViewById(R.id.ivCloseIcon);

        // set the callbacks for all click actions
        closeIcon.setOnClickListener(this);

        optionsList = (RecyclerView) findViewById(R.id.rvSchedulerRepeatOptions);
        optionsList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // The dialog, not the outer listener, is registered with the adapter, so the analytics
        // call in onOptionSelected runs before each selection is forwarded.
        optionsList.setAdapter(new RepeatScheduleAdapter(options, this, selectedRecurrence, startDate));
    }

    /**
     * Closes the dialog.
     */
    public void dismissIfActive() {
        // Skips dismiss once the activity is finishing or the dialog is no longer showing.
        if (activity != null && !activity.isFinishing() && isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivCloseIcon:
                dismissIfActive();
                break;
        }
    }

    @Override
    public void onOptionSelected(SeriesOption option) {
        // The option type is sent as its enum constant name.
        AnalyticsEvents.logEvent("recurrence_option_click", "recurrence_option", option.getType().name());

        // Forwards the same option without closing the dialog.
        if (listener != null) {
            listener.onOptionSelected(option);
        }
    }

    @Override
    public void show() {
        super.show();

        // Logged after super.show, so the impression is recorded only once showing has been
        // requested.
        AnalyticsEvents.logEvent("recurrence_options_impression");
    }
}
