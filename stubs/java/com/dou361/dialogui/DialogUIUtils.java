// Stand-in for the dialog library com.dou361.dialogui, which no registry serves: builds a plain
// AlertDialog with a title, a message and its buttons.
package com.dou361.dialogui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dou361.dialogui.listener.DialogUIListener;

public class DialogUIUtils {

    public static BuildBean showAlert(Context context, String title, String message, String hint1, String hint2,
                                      String positive, String negative, boolean cancelable, boolean outsideTouchable,
                                      boolean bottom, final DialogUIListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive();
                    }
                });
        if (negative != null && negative.length() > 0) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegative();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(outsideTouchable);
        return new BuildBean(dialog);
    }

    /** A built dialog; show() shows it. */
    public static class BuildBean {
        private final Dialog dialog;

        BuildBean(Dialog dialog) {
            this.dialog = dialog;
        }

        public Dialog show() {
            dialog.show();
            return dialog;
        }
    }
}
