// Stand-in for card.io's manual-entry screen (the app turns manual entry off; never reached here): it returns no card.
package io.card.payment;

import android.app.Activity;
import android.os.Bundle;

public class DataEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
