package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog, with its builder (the builder's members keep their obfuscated
 * names). The dialog is a framework android.app.AlertDialog; the builder collects the parts and hands them to it.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /** The builder: a message or a content view, an OK and a Cancel button, a cancel listener. */
    public static class Builder {

        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Starts the content-view chain; the dialog takes its look from the theme. */
        public Builder a() {
            return this;
        }

        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** The OK button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /** The Cancel button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
