/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves. QQ sign-in and
 * sharing are an outside service and are not rebuilt: see Tencent.
 */
package com.tencent.tauth;

/** Told how a QQ request ended. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
