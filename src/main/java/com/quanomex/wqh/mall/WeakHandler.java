/*
 * Wraps a Handler that forwards each message to handleMessage2 on the object it was given, when
 * that object is non-null, and then to Handler's default handling.
 */
package com.quanomex.wqh.mall;

import android.os.Handler;
import android.os.Message;

public class WeakHandler {

    public static class WeakHandlerInner<T extends IWeakHandler> extends Handler {
        public T _outerObj;

        public WeakHandlerInner(T outerObj) {
            this._outerObj = outerObj;
        }

        @Override
        public void handleMessage(Message msg) {

            if (_outerObj != null) {

                _outerObj.handleMessage2(msg);
            }

            super.handleMessage(msg);
        }
    }
}
