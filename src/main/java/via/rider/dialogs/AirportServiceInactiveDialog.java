/*
 * Shows a floating notice that a service is inactive, with optional header and body text, and
 * reports one completion per showing to a CompleteListener. Canceling, dismissing, and tapping the
 * close icon or the got-it button all reach the same guarded call to onComplete. They share the
 * completed flag, so whichever path runs first fires the listener and the rest are ignored. show()
 * clears the flag so the dialog can be shown again. For TalkBack, the window-state event is
 * replaced by one spoken string built from the header, the body and the button labels.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import singapore.lta.R;

import via.rider.listeners.CompleteListener;
import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;

public class AirportServiceInactiveDialog extends BaseDialog implements View.OnClickListener{
    
    private CustomButton gotItButton;
    private ImageView closeIcon;
    private Activity activity;
    private CompleteListener listener;
    private CustomTextView headerView;
    private CustomTextView bodyView;
    private String header;
    private String body;
    /**
     * Guards against firing onComplete twice. A button tap leads to dismiss() and then to the
     * dismiss listener, and both try to notify. Reset to false in show().
     */
    private boolean completed;
    
    public AirportServiceInactiveDialog(Activity activity, CompleteListener listener, @Nullable String header, @Nullable String body){
        super(activity, R.style.CustomDialogThemeFloating);
        this.activity = activity;
        this.listener = listener;
        this.header = header;
        this.body = body;
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airport_service_inactive_dialog);
        setCanceledOnTouchOutside(true);
    
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Outside taps are enabled, so touching outside the dialog comes through here
                // before the dismiss listener runs.
                if(listener != null && !completed){
                    completed = true;
                    listener.onComplete();
                }
            }
        });
    
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(listener != null && !completed){
                    completed = true;
                    listener.onComplete();
                }
            }
        });
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }
    
        closeIcon = (ImageView) findViewById(R.id.ivInactiveClose);
        closeIcon.setOnClickListener(this);
        
        gotItButton = (CustomButton) findViewById(R.id.btnGotIt);
        gotItButton.setOnClickListener(this);
    
        // Header and body are applied only when both are non-null; if either is missing, both
        // views keep the text from the layout. The accessibility text checks each one separately,
        // so it can still speak a lone header or body.
        if(header != null && body != null) {
            headerView = (CustomTextView)findViewById(R.id.txtServiceInactiveHeader);
            headerView.setText(header);
            bodyView = (CustomTextView)findViewById(R.id.txtServiceInactiveBody);
            bodyView.setText(body);
    
        }
    }
    
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch(id){
            case R.id.ivInactiveClose:
            case R.id.btnGotIt:
                // dismiss() also triggers the dismiss listener. The completed check below makes
                // sure only one of the two notifies.
                dismiss();
                if(listener != null && !completed){
                    completed = true;
                    listener.onComplete();
                }
                break;
        }
    }
    
    @Override
    public void show() {
        completed = false;
        super.show();
    }
    
    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
        // Builds one announcement in the order header, body, got-it label, then the second button
        // label, each followed by the divider. Empty header or body parts are skipped. Returning
        // true consumes the event, so the default child-view text is not added. With header "H"
        // and body "B" the result is H, divider, B, divider, got-it, divider, second label,
        // divider.
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED){
            String retString = "";
            String talkbackDivider = activity.getResources().getString(R.string.talkback_divider);
            if (!TextUtils.isEmpty(header)) {
                retString += header;
                retString += talkbackDivider;
            }
            
            if (!TextUtils.isEmpty(body)) {
                retString += body;
                retString += talkbackDivider;
            }
            
            retString += activity.getResources().getString(R.string.got_it);
            retString += talkbackDivider;
            
            retString += activity.getResources().getString(R.string.call_driver_positive);
            retString += talkbackDivider;
            
            event.getText().add(retString);
            return true;
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }
}
