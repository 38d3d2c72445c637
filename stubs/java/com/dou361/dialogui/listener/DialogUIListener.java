// Stand-in for the dialog library com.dou361.dialogui, which no registry serves: the listener that
// its dialogs call, onPositive() for the positive button and onNegative() for the negative one.
package com.dou361.dialogui.listener;

public interface DialogUIListener {
    void onPositive();

    void onNegative();
}
