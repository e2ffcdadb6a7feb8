/*
 * Keeps one binding to the local SipService and tracks whether its interface is usable.
 * bindService reuses a live handle, checked with a getVersion call, or else unbinds and binds
 * again with BIND_AUTO_CREATE. The ServiceConnection callbacks then set or clear the shared
 * sipService handle and enableService flag. unbindService drops both, and getService and
 * isEnableService report what was last set.
 */
package com.miritor.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.normetix.api.ISipService;
import com.normetix.service.SipService;
import com.miritor.cmn.FdrUtil;

/**
 * sipService状態の管理する
 */
public class FdrSipServiceHelper {
    /**
     * Holds the context passed to the constructor; every bind and unbind call goes through it.
     */
    private Context context;

    public FdrSipServiceHelper(Context applicationContext) {
        context = applicationContext;
    }

    private ISipService sipService;
    private boolean enableService = false;

    /**
     * ServiceConnection implementation for Service.
     */
    ServiceConnection                     mConnection = new ServiceConnection() {

                                                          // Class for interacting with the Service object
                                                          @Override
                                                          public void onServiceConnected(ComponentName className,
                                                                  IBinder aService) {
                                                              // Binding is asynchronous: the handle becomes
                                                              // non-null only here, some time after bindService
                                                              // returns, so getService called right after
                                                              // bindService can still return null.
                                                              sipService = ISipService.Stub.asInterface(aService);
                                                              if (!enableService) {
                                                                  enableService = true;
                                                              }
                                                          }

                                                          @Override
                                                          public void onServiceDisconnected(ComponentName name) {
                                                              // Runs when the service goes away; clearing the
                                                              // handle makes the next bindService take the bind
                                                              // path.
                                                              sipService = null;
                                                              if (enableService) {
                                                                  enableService = false;
                                                              }
                                                          }
                                                      };

    /**
     * SipService service bind.
     */
    public void bindService() {
        boolean needBind = false;
        if (sipService == null) {
            needBind = true;
        } else {
            try {
                // Used as a liveness probe: a dead binder throws, which sends control to the
                // unbind-and-rebind branch.
                sipService.getVersion();
                if (!enableService) {
                    enableService = true;
                }
            } catch (Exception e) {
                if (enableService) {
                    enableService = false;
                }
                FdrUtil.log(e);
                // The old connection is released before rebinding so the same ServiceConnection is
                // not left bound twice.
                context.unbindService(mConnection);
                needBind = true;
            }
        }
        if (needBind) {
            try {
                boolean rslt = context.bindService(new Intent(context, SipService.class), mConnection,
                        Context.BIND_AUTO_CREATE);
                // False means the system could not bind the service; it is only logged, so the
                // handle stays null.
                if (!rslt) {
                    FdrUtil.logw("FdrSipServiceHelper.bindService: rslt=" + rslt);
                }
            } catch (Exception e) {
                FdrUtil.log(e);
            }

        }
    }

    /**
     * SipService service unbind.
     */
    public void unbindService() {
        // unbindService throws when nothing is bound; swallowing it lets this run repeatedly. It
        // does not fire onServiceDisconnected, so the handle is dropped here and the next
        // bindService binds again.
        try {
            context.unbindService(mConnection);
        } catch (Exception e) {
        }
        sipService = null;
        enableService = false;
    }

    /**
     * Null until the first onServiceConnected, after a disconnect and after unbindService.
     */
    public ISipService getService() {
        return sipService;
    }

    /**
     * True only from onServiceConnected until a disconnect, unbindService or a failed probe in
     * bindService.
     */
    public boolean isEnableService() {
        return enableService;
    }
}
