// Stands in for the Umeng push SDK's UTrack (not served): only its alias callback is used.
package com.umeng.message;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
