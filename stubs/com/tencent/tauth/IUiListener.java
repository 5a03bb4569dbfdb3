// Stand-in for the Tencent QQ sign-in SDK's IUiListener: told how a QQ login ended.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
