// Stand-in for the cloud push SDK, which no registry serves. The push service is a cloud
// service, so nothing goes over the network: the bound account is kept in memory and every call
// answers onSuccess at once, on the calling thread.
package com.alibaba.sdk.android.push;

import android.content.Context;

public class CloudPushService {

    private volatile String account;

    public void register(Context context, CommonCallback callback) {
        callback.onSuccess("registered");
    }

    public void bindAccount(String account, CommonCallback callback) {
        this.account = account;
        callback.onSuccess(account);
    }

    public void unbindAccount(CommonCallback callback) {
        account = null;
        callback.onSuccess("unbound");
    }
}
