/*
 * Dialog button handler that cancels the dialog it belongs to; ConfirmDialog uses it for its
 * negative button.
 */
package velnerel.game.td_google;

import android.content.DialogInterface;

final class CancelClickListener
implements DialogInterface.OnClickListener {
    final ConfirmDialog parent;

    CancelClickListener(ConfirmDialog dialog) {
        this.parent = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}
