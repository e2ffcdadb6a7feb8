/*
 * Keeps one session connection per process as static state, with a send queue, a receive queue, a
 * wait map and a handler thread built lazily by init(). connect() starts a single SesConnector
 * thread. When it reports a connection, a login request is set on the send queue, and
 * WorkerHandler acts on the login reply. When the connector reports a disconnect, the state is
 * cleared and, while the reconnect flag is set, a new connector starts after a delay. Code that
 * holds both locks takes connectorLock first, then inited.
 */
package com.miritor.cmn.ses;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.miritor.FdrApplication;
import com.miritor.cmn.CmnCode;
import com.miritor.cmn.Countries;
import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrOption;
import com.miritor.cmn.FdrUtil;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SesManager {
    static HandlerThread handlerThread;
    /**
     * Handles login replies, because loginIfPossible passes it as the handler of the login
     * request; initHandler builds a new one after release().
     */
    static WorkerHandler sesHandler;
    static SesConnector connector;
    static RecvSesDataHelper helper;
    static SendQ sendQ;
    static RecvQ recvQ;
    static WaitM waitM;

    /**
     * Guards connector and the reconnect flag while connectors are started, stopped and replaced.
     */
    private static Object connectorLock = new Object();

    /**
     * Serves as both the monitor and the flag for init/release; init() does nothing while bool is
     * true.
     */
    static FdrManager.BooleanLock inited = new FdrManager.BooleanLock(false);

    /**
     * Set in whenConnected and cleared in whenDisconnected; authed turns true only when a login
     * reply comes back with rt 0.
     */
    public static boolean connected = false; // tcp-socket connection
    public static boolean authed = false;
    public static boolean registing = false;
    /**
     * Tells whenDisconnected whether to start a new connector; connect() sets it to true, and
     * disconnect(x) sets it to x.
     */
    static boolean reconnect = false;

    /**
     * Last type passed to whenNetworkChanged, handed to each new connector.
     */
    static int curNetType = SesConst.NET_TYPE_NONE;

    /**
     * Runs once until release(); the flags are reset before the components are built.
     */
    public static void init() {
        synchronized (inited) {
            if (inited.bool)
                return;

            FdrUtil.log("SesManager.init-1: inited="+inited);

            connected = false;
            authed = false;
            reconnect = false;
            initIfNeed();

            inited.bool = true;
            FdrUtil.log("SesManager.init-2");
        }
    }

    /**
     * Creates only the missing pieces; the helper comes first because the wait map and the receive
     * queue are attached to it. The helper is never nulled, so it is reused after release().
     */
    private static void initIfNeed() {
        if (helper == null)
            helper = new RecvSesDataHelper();

        if(waitM == null) {
            waitM = new WaitM();
            helper.setWaitM(waitM);
        }
        if (sendQ == null)
            sendQ = new SendQ();

        if (recvQ == null) {
            recvQ = new RecvQ(helper);
            recvQ.initAndStart();
        }

        initHandler();
    }

    /**
     * disconnect(false) runs first, so the connector's disconnect callback does not start a new
     * one; clearing inited lets the next init() rebuild everything.
     */
    public static void release() {
        FdrUtil.log("SesManager.release()");

        // connectorLock before inited, the order connect() takes them in.
        synchronized (connectorLock) {
            synchronized (inited) {
                disconnect(false);

                if (sendQ != null) {
                    sendQ.release();
                    sendQ = null;
                }
                if (recvQ != null) {
                    recvQ.stopAndRelease();
                    recvQ = null;
                }
                if(waitM != null) {
                    waitM.release();
                    waitM = null;
                }

                releaseHandler();

                inited.bool = false;
            }
        }
    }

    /**
     * Calls init() so the queues exist before the connector gets them, and sets reconnect even
     * when a connector is already running. Returns true only when a new connector thread was
     * started.
     */
    public static boolean connect() {
        synchronized (connectorLock) {
            FdrUtil.log("SesManager.connect(): connector="+connector+", curNetType="+FdrUtil.netTypeToText(curNetType));
            init();

            reconnect = true;

            if (connector == null) {
                connected = false;
                connector = new SesConnector("msg.miritor.com", 80, sendQ, recvQ, helper, curNetType);
                connector.setDaemon(true);
                connector.start();

                return true;
            }
        }

        return false;
    }

    /**
     * Stores tmpReconnect as the reconnect flag; if a connector exists, it is told to disconnect
     * and dropped, and any reconnect then happens in whenDisconnected on that connector's thread.
     * With no connector and tmpReconnect true, it connects directly. Returns true only if a
     * connector existed.
     */
    public static boolean disconnect(boolean tmpReconnect) {
        synchronized (connectorLock) {
            boolean prevReconnect = reconnect;
            reconnect = tmpReconnect;
            FdrUtil.log("SesManager.disconnect(): connector="+connector+", prevReconnect="+prevReconnect+", reconnect="+reconnect);
            if (connector != null) {
                connector.disconnect();
                connector = null;

                return true;
            }
            else {
                if(tmpReconnect)
                    connect();
            }
        }

        return false;
    }

    /**
     * Acts only after connect() without a later disconnect(false), so an intentional stop is not
     * undone.
     */
    public static void reconnect() {
        FdrUtil.log("SesManager.reconnect(): connector="+connector+", reconnect="+reconnect);
        if (reconnect) {
            disconnect(true);
        }
    }

    /**
     * Example: MOBILE to WIFI takes the first branch and rebuilds the connection over the new
     * network; NONE to WIFI or WIFI to MOBILE takes connect(), which does nothing while a
     * connector exists; MOBILE to NONE reconnects; WIFI to NONE does neither.
     */
    public static void whenNetworkChanged(int netType) {
        int prevNetType = curNetType;

        // Stored before the started check, so a later connect uses the latest type.
        curNetType = netType;

        FdrUtil.logv("SesManager.whenNetworkChanged: prevNetType=" + FdrUtil.netTypeToText(prevNetType) + ", curNetType=" + FdrUtil.netTypeToText(curNetType)+", connected="+connected+", reconnect="+reconnect+", started="+FdrManager.started());

        if (!FdrManager.started()) {
            FdrUtil.log("SesManager.whenNetworkChanged: fdr not started.");
            return;
        }


        if (prevNetType == SesConst.NET_TYPE_MOBILE && curNetType != SesConst.NET_TYPE_MOBILE) {
            reconnect();
        }
        else if ((prevNetType == SesConst.NET_TYPE_NONE || prevNetType != curNetType) && curNetType != SesConst.NET_TYPE_NONE) {
            connect();
        }
    }

    /**
     * Runs on a new thread, so the caller does not wait on connectorLock.
     */
    public static void whenNetworkChangedAsync(final int netType) {
        new Thread() {
            public void run() {
                whenNetworkChanged(netType);
            }
        }.start();
    }

    static void whenConnected(InetSocketAddress addr, int netType, int hashcode) {
        FdrUtil.log("SesManager.whenConnected: (" + FdrUtil.netTypeToText(netType) + ")("+addr+"), reconnect="+reconnect+" ["+hashcode+"]");
        connected = true;

        // Login is queued only when credentials are stored in FdrManager.vars.
        loginIfPossible();

    }// whenConnected

    static void whenDisconnected(InetSocketAddress addr, int netType, int hashcode) {
        FdrUtil.log("SesManager.whenDisconnected: (" + FdrUtil.netTypeToText(netType) + ")("+ addr+"), reconnect="+reconnect + " ["+hashcode+"]");
        synchronized (connectorLock) {
            // Called on the connector's own thread. A newer connector that connect() started
            // meanwhile, and its state, stay.
            if (connector != null && connector != Thread.currentThread())
                return;
            connected = false;
            authed = false;

            connector = null;
        }

        if (reconnect) {
            FdrUtil.log("whenDisconnected: reconnecting...");
            // The wait happens outside the lock, so connect/disconnect on other threads are not
            // blocked during the delay.
            FdrUtil.delay(SesConst.RECONNECT_DELAY_MSEC);
            synchronized (connectorLock) {
                // A disconnect during the delay (the core stopped) ends the retries.
                if (reconnect)
                    connect();
            }
        }

    }// whenDisconnected

    /**
     * Returns false when sdata is null or before init (sendQ null), and starts a connector if none
     * exists. For requests, a random flag and a timeout (default when 0) are set, and the timer
     * starts before queueing, so time spent in the queue counts.
     */
    public static boolean send(SesData sdata) {
        if (sdata != null && sendQ != null) {
            if (connector == null)
                connect();

            if (sdata.isRequest()) {
                sdata.setFlag(FdrUtil.getRandomFlag());

                if (sdata.getTimeoutMsec() == 0)
                    sdata.setTimeoutMsec(SesConst.DEFAULT_SES_TIMEOUT_MSEC);

                sdata.startTimer();
            }

            // Checked again because release() on another thread can null sendQ after the first
            // check.
            if (sendQ != null) {
                sendQ.offer(sdata);
                FdrUtil.log("after_offer: " + sdata.toShortString());
            }

            return true;
        }

        return false;
    }

    /**
     * Blocks the calling thread until a reply or timeout fills monitor.response. Returns null if
     * send() refused or the wait was interrupted before a response; sdata must not be null, since
     * setMonitor runs before send().
     */
    public static SesData sendWithWait(SesData sdata) {

        SesData response = null;
        SesData.SesMonitor monitor = new SesData.SesMonitor();

        sdata.setMonitor(monitor);
        boolean isSent = send(sdata);
        if (isSent) {
            synchronized (monitor) {
                try {
                    // A reply or timeout that came before this block has already set the response.
                    if (monitor.response == null)
                        monitor.wait();
                } catch (InterruptedException ie) {
                }

                response = monitor.response;
            }
        }

        return response;
    }

    private static void loginIfPossible() {
        String userId = FdrManager.vars.userId;
        String userPass = FdrManager.vars.userPass;

        if (userId != null && userPass != null) {
            login(userId, userPass, sesHandler);
        }
    }

    /**
     * Builds request 1021 with UI, PW, NT (seconds), CC (nation code from the locale's country)
     * and VS (app version), then sets it as sendQ's auth object rather than queueing it. Does
     * nothing before init.
     */
    public static void login(String userId, String userPass, Handler handler) {
        FdrUtil.log("fdr_s", "SesManager.login : userId=" + userId);

        Context context = FdrManager.getAppContext();
        Locale locale = context.getResources().getConfiguration().locale;
        Countries countries = Countries.getInstance();
        countries.init(locale.getCountry());
        String countryNumber = countries.getNationCode(locale.getCountry().toUpperCase());

        if (sendQ != null) {
            synchronized (sendQ) {

                // A value below 1 means none is known, so the current time in seconds is used.
                if (FdrApplication.lastNoticeTime < 1) {
                    FdrApplication.lastNoticeTime = System.currentTimeMillis() / 1000L;
                }

                if (FdrOption.isDevTest()) {
                    FdrUtil.log("fdr_s", "SesManager.login : lastNoticeTime="+FdrApplication.lastNoticeTime+", current="+(System.currentTimeMillis() / 1000L)+
                            ", date="+FdrUtil.formatDate(FdrManager.getAppContext(), FdrApplication.lastNoticeTime * 1000L)+", language="+countryNumber);
                }

                SesData d1021 = new SesData(1021);
                d1021.putBodyVal("UI", userId);
                d1021.putBodyVal("PW", userPass);
                d1021.putBodyVal("NT", Long.toString(FdrApplication.lastNoticeTime));
                d1021.putBodyVal("CC", countryNumber);
                // If the version lookup fails, VS is left out and the login still goes ahead.
                try{
                    d1021.putBodyVal("VS", context.getPackageManager().
                            getPackageInfo(context.getPackageName(), 0).versionName);
                    FdrUtil.log("fdr_s", " version="+context.getPackageManager().
                            getPackageInfo(context.getPackageName(), 0).versionName);
                }
                catch(Exception ignored){
                }


                d1021.setHandler(handler);
                d1021.setTimeoutMsec(SesConst.LOGIN_TIMEOUT_MSEC);
                // The login timer starts here, so LOGIN_TIMEOUT_MSEC counts from when the request
                // is built.
                d1021.startTimer();

                sendQ.setAuthObj(d1021);
                registing = false;
            }
        }
    }

    public static void reLogin(SesData d1022, Handler handler) {
        FdrUtil.log("SesManager.reLogin: d1022=" + d1022);
        // Credentials are read back from the given data's body, so the retry uses what was sent
        // before.
        String userId = d1022.getBodyString("UI");
        String userPass = d1022.getBodyString("PW");

        login(userId, userPass, handler);
    }

    /**
     * A receive queue that is null after release() throws here; the exception is caught and
     * logged.
     */
    public static void putToRecvDataQ(SesData sdata) {
        try{
            recvQ.dataQ.offer(sdata);
        }catch(Exception e){
            FdrUtil.log(e);
        }
    }

    /**
     * Drops a request from the pending send queue and the wait map by key, so nothing waits on it
     * any longer.
     */
    public static void removeFromSes(SesData reqdata) {
        if(reqdata != null && inited.bool) {
            sendQ.dataQ.remove(reqdata);
            waitM.pull(reqdata.getKey());
        }
    }

    static void initHandler(){
        // The handler thread is started before its looper is read, and is reused until
        // releaseHandler().
        if (handlerThread == null) {
            handlerThread = new HandlerThread("UAStateAsyncWorker");
            handlerThread.start();
        }

        if (sesHandler == null)
            sesHandler = new WorkerHandler(handlerThread.getLooper());
    }

    static void releaseHandler(){
        CmnCode.Threading.stopHandlerThread(handlerThread, true);
        handlerThread = null;

        // Nulled so that initHandler binds a new handler to the new thread.
        sesHandler = null;
    }


    static class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only login replies (1022) are handled: rt 0 marks the session authed, a timeout
            // retries the login with this handler, and any other rt disconnects without
            // reconnecting.
            switch (msg.what) {
                case 1022: {
                    SesData d1022 = (SesData) msg.obj;

                    int rt = d1022.getRT();

                    if (rt == 0) {
                        authed = true;
                        Context context = FdrManager.getAppContext();

                        FdrManager.onLoginSuccess(d1022, context);
                    }
                    else if (rt == Errors.SES_TIMEOUT) {
                        reLogin(d1022, this);
                    }
                    else {
                        FdrUtil.log("WorkerHandler: fail: " + d1022);
                        disconnect(false);
                    }
                }
                    break;

            }
        }
    }

    public static String connectorStatusToText(int connectorStatus){
        return connectorStatus == SesConst.CONNECTOR_STATUS_DISCONNECTED ? "DISCONNECTED" :
                connectorStatus == SesConst.CONNECTOR_STATUS_CONNECTING ? "CONNECTING" :
                        connectorStatus == SesConst.CONNECTOR_STATUS_CONNECTED ? "CONNECTED" : "unknown connector status: [" + connectorStatus+"]";

    }

    public static boolean isWifi() {
        return curNetType == SesConst.NET_TYPE_WIFI;
    }

    /**
     * Each call cancels the previous timer, so repeated calls push the disconnect back; if the
     * timer is not restarted in time, it disconnects without reconnecting.
     */
    public static void startIdleTimer(final String where) {
        stopIdleTimer(where+"(startIdleTimer)");

        idleTimer = new Timer("SesManager.idleTimer");
        idleTimer.schedule(new TimerTask() {
            public void run() {
                FdrUtil.log("SesManager.idleTimerTask occured: where="+where);
                disconnect(false);
            }
        }, SesConst.IDLE_TIMEOUT_MSEC); // 10분
    }

    /**
     * cancel and purge failures are ignored, and the field is cleared either way.
     */
    public static void stopIdleTimer(String where) {
        if (idleTimer != null) {
            try {
                idleTimer.cancel();
                idleTimer.purge();
            } catch (Exception ignored) {
            }
            idleTimer = null;
        }
    }

    private static Timer idleTimer;
}
