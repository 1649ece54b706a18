// Stand-in for the support library's AlertDialog under the short names that the activity calls:
// c.a_2 is its Builder, built on the Android framework's AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c {
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The message. */
        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive button. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Builds the dialog. */
        public AlertDialog a() {
            return builder.create();
        }
    }
}
