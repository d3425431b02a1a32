/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves. QQ sign-in and
 * sharing are an outside service and are not rebuilt: see Tencent.
 */
package com.tencent.tauth;

/** Why a QQ request failed. */
public class UiError {
    public final String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
