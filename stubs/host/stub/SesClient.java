/*
 * Stand-in for a second user's app on the message server: a test-side client that speaks the
 * protocol over TLS to msg.miritor.com:80 (the stand-in SesServer), framing with the app's own
 * com.miritor.cmn.ses.SesData.
 *
 * new SesClient(id, password) connects and logs in (1021); request(type, key, value, ...) sends a
 * request and returns its reply (null after 10 s); received() lists the server's requests
 * (4011, 4061, 3001) so far; reply(request, key, value, ...) answers one; close().
 */
package stub;

import com.miritor.cmn.ses.SesData;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SesClient {
    final SSLSocket sock;
    final Map<String, SesData> replies = new HashMap<>();
    final List<SesData> requests = new ArrayList<>();
    int flag;

    public SesClient(String userId, String password) throws Exception {
        sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket("msg.miritor.com", 80);
        SSLParameters p = sock.getSSLParameters();
        p.setEndpointIdentificationAlgorithm("HTTPS");
        sock.setSSLParameters(p);
        Thread t = new Thread("SesClient-" + userId) {
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(sock.getInputStream());
                    while (true) {
                        SesData d = new SesData(in.readShort());
                        d.setFlag(in.readShort());
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        d.setBodyText(body.length > 0 ? new String(body, "UTF-8") : "{}");
                        synchronized (SesClient.this) {
                            if (d.isRequest()) {
                                requests.add(d);
                            } else {
                                replies.put(d.guessPairKey(), d);
                            }
                            SesClient.this.notifyAll();
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
        SesData r = request(1021, "UI", userId, "PW", password);
        if (r == null || r.getRT() != 0) {
            throw new IllegalStateException("login failed: " + r);
        }
    }

    static SesData frame(int type, int flag, Object[] kv) {
        SesData d = new SesData(type);
        d.setFlag(flag);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof List) {
                d.putBodyArray((String) kv[i], (List<?>) kv[i + 1]);
            } else {
                d.putBodyVal((String) kv[i], kv[i + 1]);
            }
        }
        return d;
    }

    synchronized void send(SesData d) throws Exception {
        ByteBuffer b = d.toByteBuffer(null);
        sock.getOutputStream().write(b.array(), 0, b.limit());
        sock.getOutputStream().flush();
    }

    public synchronized SesData request(int type, Object... kv) throws Exception {
        SesData d = frame(type, ++flag, kv);
        send(d);
        long end = System.currentTimeMillis() + 10000;
        while (!replies.containsKey(d.getKey()) && System.currentTimeMillis() < end) {
            wait(100);
        }
        return replies.remove(d.getKey());
    }

    public synchronized List<SesData> received() {
        return new ArrayList<>(requests);
    }

    public void reply(SesData request, Object... kv) throws Exception {
        send(frame(request.guessPairType(), request.getFlag(), kv));
    }

    public void close() throws Exception {
        sock.close();
    }
}
