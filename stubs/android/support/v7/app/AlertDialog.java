package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for the support library's AlertDialog under its real name, with the same obfuscated members as {@link c}.
 */
public class AlertDialog extends c {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends c.a {

        private final Context context;

        public Builder(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public AlertDialog b() {
            return apply(new AlertDialog(context));
        }
    }
}
