/*
 * Stand-in for the spots-dialog library's SpotsDialog with its Builder, which no registry here
 * serves (only 0.7, without Builder, is). It is a plain AlertDialog with the given theme and
 * message; only the members that the app calls are here.
 */
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class SpotsDialog extends AlertDialog {

    /**
     * Unlike the library's SpotsDialog, which draws animated spots in its own layout, this one
     * shows the message only as ordinary AlertDialog text.
     */
    private SpotsDialog(Context context, int theme, CharSequence message) {
        super(context, theme);
        setMessage(message);
    }

    public static class Builder {
        private Context context;
        private int theme;
        private CharSequence message;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public AlertDialog build() {
            return new SpotsDialog(context, theme, message);
        }
    }
}
