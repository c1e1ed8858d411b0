/*
 * Signals when a form is ready and then delivers its submitted values. Every submitted field
 * except the submit button label may be null.
 */
package via.rider.listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import via.rider.frontend.dto.SelectableOption;

public interface FormListener
{
    void onReady();
    void onFormSubmitted(@Nullable Integer id, @Nullable String name, @Nullable List<SelectableOption> nameOptions, @Nullable Integer min, @Nullable Integer max, @Nullable String timeLabel, @Nullable String dateLabel, @NonNull String submitButtonLabel);
}
