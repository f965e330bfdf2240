/*
 * Dialog cancel callback whose kind picks the effect: kinds 0 and 1 clear the UpdateManager's
 * dialog reference, and any other kind calls cancel on a PhoneLoginController.
 */
package app.update;

import android.content.DialogInterface;

/**
 * Replaces anonymous UI callbacks in UpdateManager.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // target must have the type its kind expects, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                ((UpdateManager) target).dialog = null;
                break;
            case 1:
                ((UpdateManager) target).dialog = null;
                break;
            default:
                ((PhoneLoginController) target).cancel();
                break;
        }
    }
}
