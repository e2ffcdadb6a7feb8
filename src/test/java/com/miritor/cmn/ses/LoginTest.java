/*
 * Drives the login against the test message server: setUp starts TestEnv, launchAs replaces the
 * stored password and builds the launcher, and the tests watch SesManager's static flags and the
 * frames the server recorded for "me". Besides a good and a wrong login, they cover the reconnect
 * loop after the server stops, a reconnect followed at once by a connect, and delivery of a
 * message from a second client into the fdr_msg table.
 */
package com.miritor.cmn.ses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.database.Cursor;
import android.preference.PreferenceManager;

import com.miritor.FdrApplication;
import com.miritor.MiritorActivity;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stub.SesClient;
import stub.SesServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.start();
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.stop();
    }

    /** The prefs a registration leaves (account "me" of stubs/accounts.txt) with this password, then the launcher. */
    static void launchAs(String password) {
        // loadVars runs again so the app uses the new password rather than the one TestEnv.start
        // stored.
        PreferenceManager.getDefaultSharedPreferences(TestEnv.app()).edit().putString("USERPASS", password).commit();
        FdrManager.loadVars();
        Robolectric.buildActivity(MiritorActivity.class).setup();
    }

    static boolean sent1021() {
        // True once the first frame from me is the 1021 login request.
        return !SesServer.received("me").isEmpty() && SesServer.received("me").get(0).getType() == 1021;
    }

    @Test
    public void logsInOnStart() throws Exception {
        launchAs("mepass");
        TestEnv.waitFor(() -> SesManager.authed);
        // The login frame is the first the server received from me, with the user id in UI and the
        // password in PW.
        SesData d1021 = SesServer.received("me").get(0);
        assertEquals(1021, d1021.getType());
        assertEquals("me", d1021.getBodyString("UI"));
        assertEquals("mepass", d1021.getBodyString("PW"));
    }

    @Test
    public void wrongPasswordLeavesUnauthed() throws Exception {
        launchAs("wrong");
        // A wrong password ends with the connection closed; the condition also requires the login
        // to have been sent, so a connected flag that was never set cannot pass at once.
        TestEnv.waitFor(() -> sent1021() && !SesManager.connected);
        assertEquals("wrong", SesServer.received("me").get(0).getBodyString("PW"));
        assertFalse(SesManager.authed);
    }

    /** The server goes away: the connector retries each second, and the core stopped during a wait stays stopped. */
    @Test
    public void stopWhileWaitingToReconnectEndsTheRetries() throws Exception {
        launchAs("mepass");
        TestEnv.waitFor(() -> SesManager.authed);
        SesServer.stop();
        // Waits until a thread sleeps in FdrUtil.delay inside whenDisconnected, the pause between
        // retries.
        TestEnv.waitFor(() -> TestEnv.inThread(stack -> stack.contains("FdrUtil.delay") && stack.contains("SesManager.whenDisconnected")));
        FdrManager.stopFdr();
        // Longer than the one-second retry pause, so a retry would already have happened if the
        // stop had not ended them.
        Thread.sleep(1500);
        assertFalse(SesManager.reconnect);
    }

    /** A network change, then a send at once: the old connection's end leaves the new one in place. */
    @Test
    public void sendRightAfterNetworkChangeKeepsTheNewConnection() throws Exception {
        launchAs("mepass");
        TestEnv.waitFor(() -> SesManager.authed);
        SesConnector old = SesManager.connector;
        // Waits until the old connector thread is sleeping in FdrUtil.delay, so the reconnect
        // reaches it mid-wait.
        TestEnv.waitFor(() -> Arrays.toString(old.getStackTrace()).contains("FdrUtil.delay"));
        SesManager.reconnect();
        SesManager.connect(); // as send() does when it finds no connector
        SesConnector current = SesManager.connector;
        // The old thread must end before the check, so its exit cannot replace the connector
        // afterwards.
        old.join(10000);
        TestEnv.waitFor(() -> SesManager.authed);
        // The connector that connect created must still be the current one.
        assertSame(current, SesManager.connector);
    }

    @Test
    public void messageFromSecondUserReachesDatabase() throws Exception {
        launchAs("mepass");
        TestEnv.waitFor(() -> SesManager.authed);
        SesClient friend = new SesClient("friend", "friendpass");
        // Frame 4001 from friend, addressed to me in FI, with the text in MS.
        friend.request(4001, "FI", "me", "MT", "M", "MS", "hello from friend");
        TestEnv.waitFor(() -> {
            // Polls until exactly one row holds this text from friend.
            Cursor c = FdrApplication.getReadableDatabase().rawQuery(
                    "select count(*) from fdr_msg where from_id = 'friend' and msg_str = 'hello from friend' and gbn = 2", null);
            c.moveToFirst();
            boolean found = c.getInt(0) == 1;
            c.close();
            return found;
        });
        friend.close();
    }
}
