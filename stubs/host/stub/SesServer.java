/*
 * Stand-in for the app's message server (SES): msg.miritor.com port 80, TLS, frames of
 * com.miritor.cmn.ses.SesData (8-byte header short type, short flag, int bodyLen, then a UTF-8
 * JSON body; a reply is the paired type with the request's flag, RT 0 is success). It keeps
 * accounts, friends, profiles, blocks, groups, message queues, receipts, invitations and the call
 * relay in memory and computes every answer from that state. It also starts the file server
 * stand-in (FileServer). Written from the app's side of the protocol (cmn/ses, FdrManager,
 * ContactsManager, ChatManager, CallManager and the config screens).
 *
 * Tests and the start runner: SesServer.start(accountsFile), SesServer.stop(),
 * SesServer.received(userId) for the frames a user sent; SesClient acts as a second user.
 */
package stub;

import com.miritor.cmn.ses.SesData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class SesServer {

    static class Account {
        String id, password, callId, name, phone, nationCode, status, photo, thumb, alias, pushId;
        boolean searchable, preview, closed;
        int points;
        final Set<String> friends = new LinkedHashSet<>(), blocked = new HashSet<>(), invited = new LinkedHashSet<>();
        final Map<String, String> sentNumbers = new HashMap<>(); // canonical number -> form the user sent
        final List<JSONObject> inbox = new ArrayList<>();        // messages waiting for 4021
        final Set<String> changed = new LinkedHashSet<>(), withdrawn = new LinkedHashSet<>(); // for 1091
        final List<JSONObject> receipts = new ArrayList<>();     // 4061 bodies not yet delivered
        Session session;
    }

    static class Group {
        final String id;
        final List<String> members = new ArrayList<>();
        final Set<String> alertOff = new HashSet<>();
        Group(String id) { this.id = id; }
    }

    static SesServer running;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Group> groups = new HashMap<>();
    final Map<String, List<SesData>> received = new HashMap<>();
    final Map<String, Object[]> calls = new HashMap<>(); // "callee-serverFlag" -> {caller session, caller flag}
    final List<Session> sessions = new ArrayList<>();
    final AtomicInteger flags = new AtomicInteger();
    final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 10);
    final SSLServerSocket listener;
    final FileServer files;
    final JSONArray events = new JSONArray(); // invitation events every login reply carries (ET)
    final List<Long> notices = new ArrayList<>(); // times (epoch s) of posted notices; NF counts those after the login's NT

    /**
     * Starts the message server on msg.miritor.com:80 and the file server. The accounts file is a
     * text file, one account a line, fields separated by '|':
     * id|password|callId|name|phone|nationCode|status|photoUrl|thumbUrl|aliasId|searchable Y/N|preview 1/0|pushId|points
     * Lines starting with '#' are comments; a line "version=X" sets the version.xml answer.
     * The server key store (server.jks, password changeit) sits beside the accounts file.
     */
    public static synchronized void start(File accountsFile) throws Exception {
        stop();
        running = new SesServer(accountsFile);
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /** Adds an invitation event (ET item: NM name, VS version, RD days, PU popup url, ST status) for the next logins. */
    public static void addEvent(String name, int version, int days, String url, int status) throws Exception {
        SesServer s = running;
        synchronized (s) {
            s.events.put(json("NM", name, "VS", version, "RD", days, "PU", url, "ST", status));
        }
    }

    /** Posts a notice at the given time (epoch seconds); later logins with an older NT get it counted in NF. */
    public static void addNotice(long time) {
        SesServer s = running;
        synchronized (s) {
            s.notices.add(time);
        }
    }

    /** The frames the user (by id; a 1021 by its UI) sent so far, in order. */
    public static List<SesData> received(String userId) {
        SesServer s = running;
        synchronized (s) {
            List<SesData> l = s.received.get(userId);
            return l == null ? new ArrayList<SesData>() : new ArrayList<SesData>(l);
        }
    }

    SesServer(File accountsFile) throws Exception {
        String version = "";
        for (String line : Files.readAllLines(accountsFile.toPath())) {
            if (line.startsWith("version=")) {
                version = line.substring(8).trim();
            } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] f = line.split("\\|", -1);
                Account a = new Account();
                a.id = f[0]; a.password = f[1]; a.callId = f[2]; a.name = f[3]; a.phone = f[4];
                a.nationCode = f[5]; a.status = f[6]; a.photo = f[7]; a.thumb = f[8]; a.alias = f[9];
                a.searchable = f[10].equals("Y"); a.preview = f[11].equals("1"); a.pushId = f[12];
                a.points = Integer.parseInt(f[13]);
                accounts.put(a.id, a);
            }
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(accountsFile.getParentFile(), "server.jks"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        listener = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("msg.miritor.com"), 80));
        files = new FileServer(this, ssl, version);
        Thread t = new Thread("SesServer-accept") {
            public void run() {
                try {
                    while (true) {
                        Session s = new Session(listener.accept());
                        synchronized (SesServer.this) { sessions.add(s); }
                        s.start();
                    }
                } catch (Exception e) {
                    // listener closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void close() {
        try { listener.close(); } catch (Exception e) { }
        files.stop();
        synchronized (this) {
            for (Session s : sessions) {
                s.close();
            }
        }
    }

    Account login(String id, String password) {
        Account a = accounts.get(id);
        return a != null && !a.closed && a.password.equals(password) ? a : null;
    }

    /** One client connection: reads frames, answers each from the state. */
    class Session extends Thread {
        final Socket sock;
        OutputStream out;
        Account user;

        Session(Socket sock) {
            super("SesServer-session");
            this.sock = sock;
            setDaemon(true);
        }

        public void run() {
            try {
                out = sock.getOutputStream();
                DataInputStream in = new DataInputStream(sock.getInputStream());
                while (true) {
                    SesData req = new SesData(in.readShort());
                    req.setFlag(in.readShort());
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    if (body.length > 0) {
                        req.setBodyText(new String(body, "UTF-8"));
                    }
                    synchronized (SesServer.this) {
                        String who = user != null ? user.id : req.getType() == 1021 ? req.getBodyString("UI") : "";
                        List<SesData> l = received.get(who);
                        if (l == null) {
                            received.put(who, l = new ArrayList<SesData>());
                        }
                        l.add(req);
                        try {
                            handle(this, req);
                        } catch (Exception e) { // a request the state can't answer
                            reply(this, req, json("RT", 1000));
                        }
                    }
                }
            } catch (Exception e) {
                // connection closed
            } finally {
                close();
                synchronized (SesServer.this) {
                    if (user != null && user.session == this) {
                        user.session = null;
                    }
                    sessions.remove(this);
                }
            }
        }

        synchronized void send(SesData d) {
            try {
                ByteBuffer b = d.toByteBuffer(null);
                out.write(b.array(), 0, b.limit());
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            try { sock.close(); } catch (Exception e) { }
        }
    }

    static JSONObject json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static void reply(Session s, SesData req, JSONObject body) {
        SesData r = new SesData(req.guessPairType());
        r.setFlag(req.getFlag());
        r.setBodyText(body.toString());
        s.send(r);
    }

    /** Sends a server request (4011, 4061, 3001) to the user if connected; returns its flag or 0. */
    int push(Account a, int type, JSONObject body) {
        if (a.session == null) {
            return 0;
        }
        SesData d = new SesData(type);
        int flag = flags.incrementAndGet() % 32766 + 1;
        d.setFlag(flag);
        d.setBodyText(body.toString());
        a.session.send(d);
        return flag;
    }

    static String canon(String number, String nationCode) {
        String n = number.replaceAll("\\D", "");
        return n.startsWith("00") ? n.substring(2) : n.startsWith("0") ? nationCode + n.substring(1) : n;
    }

    /** A user's entry in friend lists; FN in the form the asking user sent it, if it did. */
    static JSONObject profile(Account a, Account asking) throws Exception {
        String fn = asking.sentNumbers.get(canon(a.phone, a.nationCode));
        return json("FI", a.id, "FN", fn != null ? fn : a.phone, "NM", a.name, "TD", a.status,
                "PP", a.photo, "TP", a.thumb);
    }

    void changed(Account a) {
        for (Account o : accounts.values()) {
            if (o.friends.contains(a.id)) {
                o.changed.add(a.id);
            }
        }
    }

    /** Queues a message for each recipient (not the sender, not one who blocked it) and notifies. */
    String deliver(Account from, String groupId, String type, String text, List<String> to) throws Exception {
        String mi = String.valueOf(ids.incrementAndGet());
        JSONObject m = json("MI", mi, "GI", groupId == null ? "" : groupId, "MT", type, "MS", text,
                "ST", String.valueOf(System.currentTimeMillis() / 1000L), "FI", from.id, "FN", from.phone, "FM", from.name);
        for (String id : to) {
            Account a = accounts.get(id);
            if (a != null && !a.closed && !id.equals(from.id) && !a.blocked.contains(from.id)) {
                a.inbox.add(m);
                push(a, 4011, json("FI", from.id, "MT", type, "MS", text, "GI", m.get("GI")));
            }
        }
        return mi;
    }

    void groupNotice(Account actor, Group g, String fg, List<String> named, List<String> to) throws Exception {
        JSONArray fl = new JSONArray();
        for (String id : named) {
            Account a = accounts.get(id);
            fl.put(json("FI", id, "FN", a != null ? a.phone : "", "FM", a != null ? a.name : ""));
        }
        deliver(actor, g.id, "G", json("FL", fl, "FG", fg).toString(), to);
    }

    static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.optString(i));
        }
        return l;
    }

    void handle(Session s, SesData req) throws Exception {
        int type = req.getType();
        Account me = s.user;
        if (!req.isRequest()) {
            if (type == 3002 && me != null) { // the callee's answer goes back to the caller with the caller's flag
                Object[] c = calls.remove(me.id + "-" + req.getFlag());
                if (c != null) {
                    SesData r = new SesData(3002);
                    r.setFlag((Short) c[1]);
                    r.setBodyText(req.getBodyText());
                    ((Session) c[0]).send(r);
                }
            }
            return;
        }
        if (type == 1021) {
            Account a = login(req.getBodyString("UI"), req.getBodyString("PW"));
            if (a == null) {
                reply(s, req, json("RT", 1));
                return;
            }
            if (a.session != null && a.session != s) {
                a.session.close();
            }
            s.user = a;
            a.session = s;
            JSONObject ok = json("RT", 0, "CA", s.sock.getLocalAddress().getHostAddress());
            int nf = 0;
            for (long t : notices) {
                nf += t > Long.parseLong(req.getBodyString("NT")) ? 1 : 0;
            }
            ok.put("NF", nf);
            reply(s, req, events.length() > 0 ? ok.put("ET", events) : ok);
            if (!a.inbox.isEmpty()) {
                push(a, 4011, json());
            }
            for (JSONObject r : a.receipts) {
                push(a, 4061, r);
            }
            a.receipts.clear();
            return;
        }
        if (me == null) {
            reply(s, req, json("RT", 1));
            return;
        }
        JSONObject r = json("RT", 0);
        Account other = accounts.get(req.getBodyString("FI"));
        Group g = groups.get(req.getBodyString("GI"));
        switch (type) {
            case 1031: // start of a number sync: the numbers sent replace the earlier ones
                me.sentNumbers.clear();
                for (String n : strings(req.getBodyArray("NL"))) {
                    me.sentNumbers.put(canon(n, me.nationCode), n);
                }
                break;
            case 1041: { // numbers of app users become friends
                JSONArray fl = new JSONArray();
                for (String n : strings(req.getBodyArray("NL"))) {
                    String c = canon(n, me.nationCode);
                    me.sentNumbers.put(c, n);
                    for (Account a : accounts.values()) {
                        if (!a.closed && a != me && canon(a.phone, a.nationCode).equals(c)) {
                            me.friends.add(a.id);
                            fl.put(profile(a, me));
                        }
                    }
                }
                r = json("RT", fl.length() > 0 ? 0 : 1003, "FL", fl);
                break;
            }
            case 1071: {
                JSONArray fl = new JSONArray();
                for (String id : me.friends) {
                    fl.put(profile(accounts.get(id), me));
                }
                r.put("FL", fl);
                break;
            }
            case 1091: {
                JSONArray ml = new JSONArray();
                for (String id : me.changed) {
                    ml.put(profile(accounts.get(id), me));
                }
                r.put("ML", ml).put("DL", new JSONArray(me.withdrawn));
                me.changed.clear();
                me.withdrawn.clear();
                break;
            }
            case 1061:
                if (req.has("AI")) {
                    for (Account a : accounts.values()) {
                        if (a != me && a.alias.equals(req.getBodyString("AI"))) {
                            r.put("RT", 1);
                        }
                    }
                    if (r.getInt("RT") == 0) {
                        me.alias = req.getBodyString("AI");
                    }
                }
                if (req.has("NM")) me.name = req.getBodyString("NM");
                if (req.has("TD")) me.status = req.getBodyString("TD");
                if (req.has("PP")) me.photo = req.getBodyString("PP");
                if (req.has("TP")) me.thumb = req.getBodyString("TP");
                if (req.has("SF")) me.searchable = "Y".equals(req.getBodyString("SF"));
                changed(me);
                break;
            case 1081: // account closed: friends see it in their next 1091 DL
                me.closed = true;
                for (Account a : accounts.values()) {
                    if (a.friends.remove(me.id)) {
                        a.withdrawn.add(me.id);
                    }
                }
                break;
            case 1101:
                me.preview = req.getBodyInt("PV") == 1;
                break;
            case 1141: { // "F": by fdr id; "A": by alias id, only searchable users unless SF "A"
                Account found = null;
                for (Account a : accounts.values()) {
                    boolean byAlias = "A".equals(req.getBodyString("TP")) && a.alias.equals(req.getBodyString("ID"))
                            && (a.searchable || "A".equals(req.getBodyString("SF")));
                    if (!a.closed && (byAlias || "F".equals(req.getBodyString("TP")) && a.id.equals(req.getBodyString("ID")))) {
                        found = a;
                    }
                }
                r = found != null ? profile(found, me).put("RT", 0)
                        : json("RT", 1003, "FI", "", "NM", "", "TD", "", "PP", "", "TP", "");
                break;
            }
            case 1151:
                if (other == null || other.closed) {
                    r.put("RT", 1003);
                } else {
                    me.friends.add(other.id);
                    other.changed.add(me.id); // the added user gets the adder in its next 1091 ML
                }
                break;
            case 1161:
                me.friends.remove(req.getBodyString("FI"));
                break;
            case 1191:
                me.pushId = req.getBodyString("PI");
                break;
            case 1201:
                r.put("PT", me.points);
                break;
            case 2011: {
                g = new Group("G" + ids.incrementAndGet());
                groups.put(g.id, g);
                g.members.addAll(strings(req.getBodyArray("FL")));
                List<String> others = new ArrayList<>(g.members);
                others.remove(me.id);
                groupNotice(me, g, "I", others, others);
                r.put("GI", g.id);
                break;
            }
            case 2021:
                if (g == null || !g.members.contains(me.id)) {
                    r.put("RT", 1);
                } else {
                    JSONArray fl = new JSONArray();
                    for (String id : g.members) {
                        fl.put(json("FI", id, "NM", accounts.containsKey(id) ? accounts.get(id).name : ""));
                    }
                    r.put("GI", g.id).put("FL", fl);
                }
                break;
            case 2031:
                if (g == null || !g.members.contains(me.id)) {
                    r.put("RT", 1);
                } else {
                    List<String> added = strings(req.getBodyArray("FL"));
                    added.removeAll(g.members);
                    g.members.addAll(added);
                    List<String> others = new ArrayList<>(g.members);
                    others.remove(me.id);
                    groupNotice(me, g, "I", added, others);
                    r.put("GI", g.id);
                }
                break;
            case 2051:
                if (g == null || !g.members.remove(me.id)) {
                    r.put("RT", 1);
                } else {
                    groupNotice(me, g, "O", Collections.singletonList(me.id), g.members);
                }
                break;
            case 2091: // PV is the current value; the request flips it
                if (g == null || !g.members.contains(me.id)) {
                    r.put("RT", 1);
                } else if (req.getBodyInt("PV") == 1) {
                    g.alertOff.add(me.id);
                } else {
                    g.alertOff.remove(me.id);
                }
                break;
            case 2061:
                me.blocked.add(req.getBodyString("FI"));
                break;
            case 2071:
                me.blocked.remove(req.getBodyString("FI"));
                me.blocked.removeAll(strings(req.getBodyArray("FL")));
                break;
            case 3001: // relayed to a connected callee; its 3002 goes back with this flag
                other = accounts.get(req.getBodyString("DI"));
                if (other == null || other.session == null) {
                    r = new JSONObject(req.getBodyText()).put("RT", 92); // callee not registered
                } else {
                    int flag = push(other, 3001, json("SI", me.id, "SN", me.callId, "SM", me.name,
                            "CA", req.getBodyString("CA")));
                    calls.put(other.id + "-" + flag, new Object[] { s, req.getFlag() });
                    return;
                }
                break;
            case 4001:
                r.put("MI", deliver(me, null, req.getBodyString("MT"), req.getBodyString("MS"),
                        Collections.singletonList(req.getBodyString("FI"))));
                break;
            case 4031:
                if (g == null || !g.members.contains(me.id)) {
                    r.put("RT", 1);
                } else {
                    r.put("MI", deliver(me, g.id, req.getBodyString("MT"), req.getBodyString("MS"), g.members));
                }
                break;
            case 4021: { // MI is the last message handled: drop up to it, answer the next (MI "" at the end)
                String last = req.getBodyString("MI");
                for (int i = 0; last != null && !last.isEmpty() && i < me.inbox.size(); i++) {
                    if (me.inbox.get(i).getString("MI").equals(last)) {
                        me.inbox.subList(0, i + 1).clear();
                        break;
                    }
                }
                r = me.inbox.isEmpty() ? json("RT", 0, "MI", "") : new JSONObject(me.inbox.get(0).toString()).put("RT", 0);
                break;
            }
            case 4061: { // read receipt relayed to the original sender
                JSONObject receipt = json("RI", me.id);
                if (req.has("MI")) receipt.put("MI", req.getBodyString("MI"));
                if (req.has("ML")) receipt.put("ML", req.getBodyArray("ML"));
                if (other != null && push(other, 4061, receipt) == 0) {
                    other.receipts.add(receipt);
                }
                break;
            }
            case 5001:
                me.invited.addAll(strings(req.getBodyArray("NL")));
                break;
            default:
                r.put("RT", 9999);
        }
        reply(s, req, r);
    }
}
