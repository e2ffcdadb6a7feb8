/*
 * Provides runnables that log exceptions instead of throwing them, a runnable whose result another
 * thread can wait for, and a helper that stops a HandlerThread.
 */
package com.miritor.cmn;

import android.os.HandlerThread;

import com.normetix.utils.Compatibility;

import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

public class CmnCode {
    /**
     * CmnRunnable.run()에서 doRun()으로 수행하면 예외처리 대체
     */
    public abstract static class CmnRunnable implements Runnable {
        /**
         * Only Exception subclasses are caught and logged; Errors still propagate out of run.
         */
        public void run() {
            try {
                doRun();
            } catch (final Exception ex) {
                FdrUtil.log(ex);
            }
        }
        protected abstract void doRun() throws Exception;
    }

    /**
     * A non-static inner class, so creating one needs an enclosing CmnCode instance.
     */
    public abstract class ReturnRunnable extends CmnRunnable {
        private Object resultObject;
        private Semaphore runSemaphore;

        public ReturnRunnable() {
            // No permits at first, so getResult blocks until doRun has finished.
            runSemaphore = new Semaphore(0);
        }

        /**
         * Each call consumes one permit, so one run satisfies exactly one getResult; a second call
         * blocks until the task runs again.
         */
        public Object getResult() {
            try {
                runSemaphore.acquire();
            } catch (InterruptedException e) {
                FdrUtil.log("Can't acquire run semaphore... problem...");
            }
            return resultObject;
        }

        public void doRun() throws Exception {
            Object o = null;
            try {
                o = runWithReturn();
            } finally {
                setResult(o);
            }
        }

        private void setResult(Object o) {
            resultObject = o;
            runSemaphore.release();
        }

        /**
         * A permit is released even when this throws; getResult then returns null.
         */
        protected abstract Object runWithReturn() throws Exception;
    }

    public static class Threading {
        /**
         * HandlerThread를 종결한다. API level 5 이상이면 quit()을 호출하고,
         * 실패한 경우 wait이면 join으로 잠시 기다린다.
         * @param thread
         * @param wait
         */
        public static final void stopHandlerThread(HandlerThread thread, boolean wait) {
            // A null thread is ignored.
            if (thread != null) {
                boolean fails = true;

                //API 5 or more, can quit gently
                if (Compatibility.isCompatible(5)) {
                    try {
                        Method method = thread.getClass().getMethod("quit");
                        method.invoke(thread);
                        fails = false;
                    } catch (Exception e) {
                        FdrUtil.log("Something is wrong with api level declared use fallback method");
                    }
                }

                // Waits up to 500 ms only when quit was not called successfully, the thread is
                // still alive and the caller asked to wait.
                if (fails && thread.isAlive() && wait) {
                    try {
                        thread.join(500);
                    } catch (Exception e) {
                        FdrUtil.log("Can t finish handler thread....", e);
                    }
                }
            }
        }
    }
}
