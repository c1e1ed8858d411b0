/*
 * Hands an Android Intent to whichever object handles it.
 */
package via.rider.listeners;

import android.content.Intent;

public interface IntentListener
{
    void onIntent(Intent intent);
}
