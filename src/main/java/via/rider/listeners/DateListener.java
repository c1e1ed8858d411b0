/*
 * Reports a selected date along with its view, or a clear when isClear is true.
 */
package via.rider.listeners;

import android.view.View;

import java.util.Date;

public interface DateListener
{
    void onDateSelected(View view, Date date, boolean isClear);
}
