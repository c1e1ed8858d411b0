/*
 * A two-callback contract for confirm/cancel dialogs; the caller decides what each answer does.
 */
package via.rider.dialogs.base;

/**
 * What the rider answered in a dialog that asks for a confirmation.
 */
public interface DialogActionListener {

    void onConfirm();

    void onCancel();
}
