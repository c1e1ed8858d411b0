// Stand-in for Zendesk's help-centre screen (no Zendesk service here to show articles from): it starts, shows nothing and closes.
package zendesk.support.guide;

import android.app.Activity;
import android.os.Bundle;

/**
 * This screen closes at once with RESULT_CANCELED, unlike Zendesk's help-centre screen, which
 * shows articles.
 */
public class HelpCenterActivity extends Activity {

    public static HelpCenterUiConfig.Builder builder() {
        return new HelpCenterUiConfig.Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
