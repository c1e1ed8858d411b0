/*
 * Shows a list of photo actions plus a cancel button. A tapped row is matched by its displayed
 * text against three localized strings: take a new photo, choose from existing, or delete the
 * current photo. The match calls the corresponding PhotoOptionListener method, and the dialog then
 * dismisses. showIfActive shows the dialog only while its activity is not finishing and returns
 * the dialog for chaining. For TalkBack, the window-state event is replaced by one string listing
 * the options and the cancel label.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import singapore.lta.R;

import via.rider.components.CustomButton;

public class PhotoDialog extends BaseDialog {

    private ListView optionsList;
    private CustomButton negativeButton;
    private String[] options;
    private PhotoOptionListener listener;
    protected Activity activity;

    public PhotoDialog(@NonNull Activity activity, String[] options, PhotoOptionListener listener) {
        super(activity, R.style.CustomDialogThemeFloating);

        this.activity = activity;
        this.options = options;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_dialog);

        optionsList = (ListView) findViewById(R.id.lvPhotoOptions);
        negativeButton = (CustomButton) findViewById(R.id.btnNegative);
        setupList();
    }

    private void setupList() {
        // Uses the platform single-line list item, so each row displays exactly one string from
        // options.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, options);
        optionsList.setAdapter(listAdapter);
        optionsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String selection = (String) adapterView.getItemAtPosition(i);
                // Callbacks fire only if the caller's option strings equal these resource strings.
                // Any other label falls through to the dismiss below without a callback.
                if (selection.equals(activity.getString(R.string.take_new_photo))) {
                    if (PhotoDialog.this.listener != null) PhotoDialog.this.listener.onTakeNewPhoto();
                } else if (selection.equals(activity.getString(R.string.choose_from_existing))) {
                    if (PhotoDialog.this.listener != null) PhotoDialog.this.listener.onChooseFromExisting();
                } else if (selection.equals(activity.getString(R.string.delete_current_photo))) {
                    if (PhotoDialog.this.listener != null) PhotoDialog.this.listener.onDeletePhoto();
                }
                // Dismisses after every row tap, whether or not a callback was matched.
                dismissSafely();
            }
        });
        // Removes the list's separator lines between rows.
        optionsList.setDivider(null);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSafely();
            }
        });
    }

    public void dismissSafely(){
        // Dismisses only while the dialog is showing and its activity is not finishing, so taps
        // arriving while the activity is closing do nothing.
        if ((this != null) && (activity != null) && !activity.isFinishing() && this.isShowing()) {
            this.dismiss();
        }
    }

    /**
     * Does nothing when the activity is already finishing. The dialog is still returned, so
     * callers can chain calls either way.
     */
    public PhotoDialog showIfActive(){
        if(!activity.isFinishing()){
            this.show();
        }
        return this;
    }

    public interface PhotoOptionListener {
        void onTakeNewPhoto();
        void onChooseFromExisting();
        void onDeletePhoto();
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED){
            String retString = "";
            String talkbackDivider = activity.getResources().getString(R.string.talkback_divider);
            // Each option is followed by a divider, and one more divider is added before the
            // cancel label. Options A and B give A, divider, B, divider, divider, cancel.
            for (int i = 0; i < options.length; i++) {
                retString += options[i];
                retString += talkbackDivider;
            }
            retString += talkbackDivider;
            retString += activity.getString(R.string.cancel);
            event.getText().add(retString);

            return true;
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }
}
