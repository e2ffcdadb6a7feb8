/*
 * Wrappers around Toast and AlertDialog.Builder whose show calls catch and log any exception
 * instead of letting it escape. Callers use Toast2.makeText or AlertDialogBuilder2 in place of the
 * platform classes, and the rest of each class behaves as the platform class does.
 */
package com.miritor.cmn;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class SafeClass {

    public static class Toast2 {
        
        private Toast toast;
        
        public Toast2(Toast toast) {
            this.toast = toast;
        }
        
        public static Toast2 makeText(Context context, CharSequence text, int duration) {
            return new Toast2(Toast.makeText(context, text, duration));
        }
        
        public static Toast2 makeText(Context context, int resId, int duration) {
            return new Toast2(Toast.makeText(context, resId, duration));
        }
        
        /**
         * A failed show is only logged, so the caller gets no sign that the toast was not
         * displayed.
         */
        public void show() {
            try {
                toast.show();
            } catch (Exception e) {
                FdrUtil.log(e);
            }
        }
        
    }

    public static class AlertDialogBuilder2 extends AlertDialog.Builder {
        public AlertDialogBuilder2(Context context) {
            super(context);
        }
    
        /**
         * Returns null when showing fails, so callers must check the result before using the
         * dialog.
         */
        @Override
        public AlertDialog show() {
            AlertDialog ret = null;
            
            try {
                ret = super.show();
            } catch (Exception e) {
            	FdrUtil.log(e);
            }
    
            return ret;
        }
    }

}
