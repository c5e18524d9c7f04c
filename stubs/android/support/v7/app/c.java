// Stand-in for the dialog class under this unreadable name that the app's dialogs are built with
// (c, built by c.a), which no registry serves. It hands on to android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    /**
     * The dialog's parameters. The callers name the context a, the title f, the negative button's
     * text l and its listener n.
     */
    public static class Params {
        public Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        View view;
        DialogInterface.OnCancelListener cancelListener;
    }

    public static class a {
        public final Params a = new Params();

        public a(Context context) {
            a.a = context;
        }

        /** The message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** The positive button, OK, and its listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveText = a.a.getText(android.R.string.ok);
            a.positiveListener = listener;
            return this;
        }

        /** The content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.positiveText, a.positiveListener);
            }
            if (a.l != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
