// Stand-in for Anko (org.jetbrains.anko:anko-commons), not the real library.
// AlertBuilder is the dialog builder handed to Context.alert { }. It is a Java interface with
// get/set pairs so that Kotlin callers can both assign (titleResource = ...) and call the setters
// (setMessageResource(...)). AndroidAlertBuilder implements it on android.app.AlertDialog.
package org.jetbrains.anko;

import android.content.DialogInterface;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface AlertBuilder<D extends DialogInterface> {

    CharSequence getTitle();

    void setTitle(CharSequence title);

    int getTitleResource();

    void setTitleResource(int titleResource);

    CharSequence getMessage();

    void setMessage(CharSequence message);

    int getMessageResource();

    void setMessageResource(int messageResource);

    View getCustomView();

    void setCustomView(View customView);

    boolean isCancelable();

    void setCancelable(boolean cancelable);

    void positiveButton(int buttonText, Function1<? super D, Unit> onClicked);

    void negativeButton(int buttonText, Function1<? super D, Unit> onClicked);

    void onCancelled(Function1<? super DialogInterface, Unit> handler);

    D show();
}
