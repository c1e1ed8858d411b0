/*
 * Shows a survey's title and its suggestion options in a list, and reports either the text of a
 * tapped option or a tap on the close icon to a SuggestionListener. onCreate builds the views and
 * wires both handlers. The list's tag and enabled flag act as a one-shot gate: after one selection
 * the list stays locked, with a progress bar showing, until the caller invokes resetSuggestions.
 * Neither a selection nor the close icon dismisses the dialog; the caller uses dismissIfActive for
 * that.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import singapore.lta.R;

import via.rider.adapters.SuggestionAdapter;
import via.rider.frontend.dto.Suggestion;
import via.rider.frontend.dto.Survey;

public class RateSuggestionsDialog extends BaseDialog {
    /**
     * the activity which will create this dialog
     */
    private Activity activity;

    /**
     * the canceling icon whose purpose is to cancel the dialog
     */
    private ImageView closeIcon;

    /**
     * The title of the dialog
     */
    private TextView title;

    /**
     * The view where suggestions are displayed
     */
    private ListView suggestionsList;

    /**
     * Built in onCreate over a copy of the survey options, and used to look up the tapped
     * Suggestion by its position.
     */
    private SuggestionAdapter adapter;

    /**
     * The listener for selected suggestions and closing
     */
    private SuggestionListener listener;

    /**
     * Source of the title and options; may be null, in which case the title keeps its layout text
     * and the list is empty.
     */
    private Survey info;

    private ProgressBar progress;

    /**
     * The default constructor used to initialize a dialog.
     */
    public RateSuggestionsDialog(Activity activity, Survey info, SuggestionListener listener) {
        super(activity, R.style.CustomDialogTheme);
        this.activity = activity;
        this.listener = listener;
        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rate_suggestions_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }

        title = (TextView)findViewById(R.id.tvTitle);
        if (info != null && !TextUtils.isEmpty(info.getTitle())) {
            title.setText(info.getTitle());
        }
        suggestionsList = (ListView)findViewById(R.id.lvSuggestions);
        suggestionsList.setTag(ClickState.ENABLE_CLICK);
        suggestionsList.setEnabled(true);
        // Options are copied into a fresh list, so a null survey or null options give the adapter
        // an empty list rather than null.
        List<Suggestion> result = new ArrayList<>();
        if (info != null && info.getOptions() != null) {
            result.addAll(info.getOptions());
        }
        progress = (ProgressBar) findViewById(R.id.progress_in_dialog);
        adapter = new SuggestionAdapter(activity, result);
        suggestionsList.setAdapter(adapter);
        suggestionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Handle ListView touch events.
                Suggestion item = adapter.getSuggestion(position);
                // Only a tap made while the tag is ENABLE_CLICK goes through. That tap disables
                // the list, flips the tag, shows progress and passes the suggestion's text. A
                // second tap before resetSuggestions fails the tag check and is dropped. With no
                // listener, taps do nothing.
                if (listener != null && suggestionsList.getTag().equals(ClickState.ENABLE_CLICK)) {
                    suggestionsList.setEnabled(false);
                    suggestionsList.setTag(ClickState.DISABLE_CLICK);
                    progress.setVisibility(View.VISIBLE);
                    listener.onSuggestionSelected(item.getText());
                }
            }

        });
        closeIcon = (ImageView) findViewById(R.id.ivCloseIcon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides any progress left from a selection and tells the listener; the dialog
                // itself stays open.
                if (listener != null) {
                    progress.setVisibility(View.GONE);
                    listener.onClose();
                }
            }
        });
    }

    /**
     * Reopens the gate after a selection so that the next tap is delivered again. It uses views
     * set in onCreate, so it must be called only after onCreate has run.
     */
    public void resetSuggestions() {
        progress.setVisibility(View.GONE);
        suggestionsList.setTag(ClickState.ENABLE_CLICK);
        suggestionsList.setEnabled(true);
    }

    /**
     * Closes the dialog.
     */
    public void dismissIfActive() {
        if (activity != null && !activity.isFinishing() && this != null && isShowing()) {
            dismiss();
        }
    }

    /**
     * onSuggestionSelected receives the chosen suggestion's text, and onClose is called when the
     * close icon is tapped.
     */
    public interface SuggestionListener {
        void onSuggestionSelected(String option);
        void onClose();
    }

    /**
     * Tag values of the suggestions list that enable or disable clicking.
     */
    enum ClickState {
        ENABLE_CLICK,
        DISABLE_CLICK
    }
}
