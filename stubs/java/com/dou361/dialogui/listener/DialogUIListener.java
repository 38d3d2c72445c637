// Stand-in for the dialog library com.dou361.dialogui, which no registry serves: the listener that
// its dialogs call, a() for the positive button and b() for the negative one.
package com.dou361.dialogui.listener;

public interface DialogUIListener {
    void a();

    void b();
}
