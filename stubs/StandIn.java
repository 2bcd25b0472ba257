// StandIn.java - the stand-in for the FootMesh app's servers, for running the app here (Robolectric).
// One small JDK-only program that answers, from one https origin on 127.0.0.1, every path the app
// calls on h5.app.example (index, match/review/news documents, i18n, /data/_me, /api/watched-live),
// www.sportsapp.example (e-mail sign-in API), h5.sportsapp.example (avatar, Pro web page) and
// h5.pitchapp.example (promos, hits, handoff). It builds every document from the sample data in
// stubs/data, shifts all sample times so that the sample's main day is today (its first kickoffs a
// few hours ago), writes the data's host names as its own origin and fills each {url, revision}
// with the SHA-256 of the bytes it serves.
// Run from the repo root: java stubs/StandIn.java [port]   (port 8443 by default; -Dstandin.data=<dir>
// overrides stubs/data, -Dstandin.now=<ISO instant> pins the clock). TLS: stubs/localhost.p12.
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

@SuppressWarnings({"unchecked", "rawtypes"})
public class StandIn {
    static Path dir;
    static String origin, mainDay;
    static Duration shift;
    static long dayShift;
    static Instant T0;
    static Map<String, Object> world, teams, texts, leagues;
    static List<Object> matches, promos;
    static final Map<String, byte[]> docs = new ConcurrentHashMap<>(), images = new ConcurrentHashMap<>();
    static final Map<String, String> revs = new ConcurrentHashMap<>();
    static final String[] HOSTS = {"https://h5.app.example", "https://www.sportsapp.example", "https://h5.sportsapp.example",
        "https://sportsapp.example", "https://h5.pitchapp.example", "https://www.pitchapp.example", "https://pitchapp.example"};
    static final SecureRandom RND = new SecureRandom();

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8443;
        dir = Paths.get(System.getProperty("standin.data", "stubs/data"));
        origin = "https://localhost:" + port;
        world = (Map) read("world.json"); teams = (Map) read("teams.json"); texts = (Map) read("texts.json");
        matches = (List) read("matches.json"); promos = (List) read("promos.json");
        leagues = (Map) world.get("leagues"); mainDay = s(world, "mainDay");
        T0 = Instant.parse(s(world, "sampleNow"));
        String pin = System.getProperty("standin.now");
        Instant now = (pin == null ? Instant.now() : Instant.parse(pin)).truncatedTo(java.time.temporal.ChronoUnit.MINUTES);
        shift = Duration.between(T0, now);
        dayShift = LocalDate.parse(mainDay).until(LocalDate.ofInstant(now, ZoneOffset.UTC), java.time.temporal.ChronoUnit.DAYS);
        for (Object u : (List) read("users.json")) { Map m = (Map) u; user(s(m, "email"), s(m, "password"), s(m, "displayName"), s(m, "status")); }
        build();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.keystore", dir.resolveSibling("localhost.p12").toString())))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer srv = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        srv.setHttpsConfigurator(new HttpsConfigurator(ssl));
        srv.createContext("/", StandIn::handle);
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> srv.stop(0)));
        System.err.println("stand-in: sample day " + mainDay + " is " + LocalDate.parse(mainDay).plusDays(dayShift) + ", times shifted by " + shift);
        System.out.println("stand-in ready on " + origin);
        System.out.flush();
    }

    // ---------------------------------------------------------------- JSON (parse, write, paths)
    static Object read(String f) throws IOException { return parse(Files.readString(dir.resolve(f))); }

    static Object parse(String t) {
        return new Object() {
            int i;
            void ws() { while (i < t.length() && t.charAt(i) <= ' ') i++; }
            Object v() {
                ws();
                char c = t.charAt(i);
                if (c == '{') {
                    Map<String, Object> m = new LinkedHashMap<>(); i++; ws();
                    if (t.charAt(i) == '}') { i++; return m; }
                    while (true) { ws(); String k = (String) v(); ws(); i++; m.put(k, v()); ws(); if (t.charAt(i++) == '}') return m; }
                }
                if (c == '[') {
                    List<Object> l = new ArrayList<>(); i++; ws();
                    if (t.charAt(i) == ']') { i++; return l; }
                    while (true) { l.add(v()); ws(); if (t.charAt(i++) == ']') return l; }
                }
                if (c == '"') {
                    StringBuilder b = new StringBuilder(); i++;
                    while ((c = t.charAt(i++)) != '"') {
                        if (c != '\\') { b.append(c); continue; }
                        c = t.charAt(i++);
                        switch (c) {
                            case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                            case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                            case 'u' -> { b.append((char) Integer.parseInt(t.substring(i, i + 4), 16)); i += 4; }
                            default -> b.append(c);
                        }
                    }
                    return b.toString();
                }
                if (t.startsWith("true", i)) { i += 4; return true; }
                if (t.startsWith("false", i)) { i += 5; return false; }
                if (t.startsWith("null", i)) { i += 4; return null; }
                int j = i;
                while (i < t.length() && "+-0123456789.eE".indexOf(t.charAt(i)) >= 0) i++;
                return Double.parseDouble(t.substring(j, i));
            }
        }.v();
    }

    static final Pattern INSTANT = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(:\\d\\d(\\.\\d+)?)?(Z|[+-]\\d\\d:\\d\\d)");
    static final Pattern DAY = Pattern.compile("\\d{4}-\\d\\d-\\d\\d");

    /** What every served string goes through: sample instants and days move to today, app hosts become this origin. */
    static String tx(String v) {
        if (INSTANT.matcher(v).matches()) return OffsetDateTime.parse(v).toInstant().plus(shift).toString();
        if (DAY.matcher(v).matches()) return LocalDate.parse(v).plusDays(dayShift).toString();
        for (String h : HOSTS) if (v.startsWith(h)) return origin + v.substring(h.length());
        return v;
    }

    static String unDay(String v) { return v == null || !DAY.matcher(v).matches() ? v : LocalDate.parse(v).minusDays(dayShift).toString(); }

    static String json(Object o) { StringBuilder b = new StringBuilder(); w(b, o); return b.toString(); }

    static void w(StringBuilder b, Object o) {
        if (o == null) b.append("null");
        else if (o instanceof String v) q(b, tx(v));
        else if (o instanceof Boolean) b.append(o);
        else if (o instanceof Number n) {
            double d = n.doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d);
            else b.append(new java.math.BigDecimal(Double.toString(d)).toPlainString());
        } else if (o instanceof Map<?, ?> m) {
            b.append('{'); boolean f = true;
            for (Map.Entry<?, ?> e : m.entrySet()) { if (!f) b.append(','); f = false; q(b, tx((String) e.getKey())); b.append(':'); w(b, e.getValue()); }
            b.append('}');
        } else if (o instanceof Collection<?> l) {
            b.append('['); boolean f = true;
            for (Object e : l) { if (!f) b.append(','); f = false; w(b, e); }
            b.append(']');
        } else q(b, o.toString());
    }

    static void q(StringBuilder b, String v) {
        b.append('"');
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** Object from key/value pairs; null values are left out. */
    static Map<String, Object> M(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> A(Object... v) { return new ArrayList<>(Arrays.asList(v)); }

    static Object g(Object o, Object... path) {
        for (Object k : path) {
            if (o instanceof Map m) o = m.get(k);
            else if (o instanceof List l && k instanceof Integer i) o = i < l.size() ? l.get(i) : null;
            else return null;
        }
        return o;
    }

    static String s(Object o, Object... p) { Object v = g(o, p); return v == null ? null : v instanceof Double d ? json(d) : v.toString(); }
    static double d(Object o, Object... p) { Object v = g(o, p); return v instanceof Number n ? n.doubleValue() : 0; }
    static int n(Object o, Object... p) { return (int) d(o, p); }
    static List<Object> l(Object o, Object... p) { Object v = g(o, p); return v instanceof List ? (List) v : new ArrayList<>(); }
    static boolean b(Object o, Object... p) { return Boolean.TRUE.equals(g(o, p)); }
    static String fmt(String t, Object... kv) { for (int i = 0; i < kv.length; i += 2) t = t.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1])); return t; }
    static String tt(String lang, String key) { return s(texts, lang, key); }
    static double r2(double x) { return Math.round(x * 100) / 100.0; }
    static double r1(double x) { return Math.round(x * 10) / 10.0; }
    static Instant I(Object o, Object... p) { return OffsetDateTime.parse(s(o, p)).toInstant(); }
    static String T(Instant i) { return i.toString(); }
    static String sign(double x) { String v = x == Math.rint(x) ? String.valueOf((long) x) : String.valueOf(x); return x > 0 ? "+" + v : v; }

    static String sha(String alg, byte[] b) throws Exception {
        StringBuilder h = new StringBuilder();
        for (byte x : MessageDigest.getInstance(alg).digest(b)) h.append(String.format("%02x", x));
        return h.toString();
    }

    // ---------------------------------------------------------------- the sample world
    static Map team(String id) { return (Map) teams.get(id); }
    static Map league(Map team) { return (Map) leagues.get(s(team, "league")); }
    static Map match(String id) { for (Object m : matches) if (id.equals(s(m, "id"))) return (Map) m; return null; }
    static Instant ko(Map m) { return I(m, "kickoff"); }
    static String side(Map m, String hs) { return s(m, hs.equals("h") ? "home" : "away"); }
    static long pid(String tid, int idx) { return Long.parseLong(tid) * 100 + idx + 1; }
    static String pname(String tid, int idx) { return s(team(tid), "squad", idx, 0); }

    /** Starting eleven (squad indexes in formation order) and bench, leaving out the players ruled out. */
    static List<Integer>[] xi(String tid, List<Object> inj) {
        Set<Integer> out = new HashSet<>();
        for (Object x : inj) if (!b(x, 2)) out.add(n(x, 0));
        String[] f = s(team(tid), "formation").split("-");
        Map<String, Integer> need = new HashMap<>(Map.of("G", 1, "D", Integer.parseInt(f[0]), "F", Integer.parseInt(f[f.length - 1])));
        int mid = 0;
        for (int i = 1; i < f.length - 1; i++) mid += Integer.parseInt(f[i]);
        need.put("M", mid);
        List<Object> sq = l(team(tid), "squad");
        List<Integer> xi = new ArrayList<>(), bench = new ArrayList<>();
        for (String p : List.of("G", "D", "M", "F"))
            for (int i = 0, k = 0; i < sq.size(); i++)
                if (p.equals(s(sq, i, 1)) && !out.contains(i) && k < need.get(p)) { xi.add(i); k++; }
        for (int i = 0; i < sq.size(); i++) if (!xi.contains(i) && !out.contains(i)) bench.add(i);
        return new List[]{xi, bench};
    }

    static Map player(String tid, int idx, String grid) {
        List<Object> p = l(team(tid), "squad", idx);
        return M("player_id", pid(tid, idx), "player_name", p.get(0), "position", p.get(1), "number", p.get(2), "grid", grid);
    }

    static Map lineup(String tid, List<Object> inj, boolean starters) {
        List<Integer>[] x = xi(tid, inj);
        String[] f = ("1-" + s(team(tid), "formation")).split("-");
        List<Object> xi = new ArrayList<>(), subs = new ArrayList<>();
        int k = 0;
        for (int r = 0; r < f.length; r++)
            for (int c = 1; c <= Integer.parseInt(f[r]) && k < x[0].size(); c++) xi.add(player(tid, x[0].get(k++), (r + 1) + ":" + c));
        for (int i : x[1].subList(0, Math.min(7, x[1].size()))) subs.add(player(tid, i, null));
        return M("formation", s(team(tid), "formation"), "coach", s(team(tid), "coach"), starters ? "starters" : "players", xi, "substitutes", subs);
    }

    /** Where a match stands at sample time t: status, clock, events so far, score and half-time score. */
    static class St {
        String status = "NS"; Integer minute, extra; int e; boolean started, done, live;
        int[] score = {0, 0}, ht; List<Object> events = new ArrayList<>();
    }

    static int evAt(Object ev) { int m = n(ev, 0), x = n(ev, 1); return m <= 45 ? m + x : m + 16 + x; }

    static St st(Map m, Instant t) {
        St s = new St();
        if (g(m, "status") != null) { s.status = s(m, "status"); return s; }
        s.e = (int) Math.floorDiv(Duration.between(ko(m), t).getSeconds(), 60);
        int e = s.e;
        if (e < 0) return s;
        s.started = true;
        if (e < 47) { s.status = "1H"; s.minute = Math.min(e, 45); if (e >= 45) s.extra = e - 44; }
        else if (e < 62) { s.status = "HT"; s.minute = 45; }
        else if (e < 111) { s.status = "2H"; s.minute = Math.min(e - 16, 90); if (e >= 107) s.extra = e - 106; }
        else { s.status = "FT"; s.minute = 90; s.done = true; }
        s.live = !s.done;
        for (Object ev : l(m, "events")) if (s.done || evAt(ev) <= e) s.events.add(ev);
        for (Object ev : s.events) if ("GPO".contains(s(ev, 3))) s.score["h".equals(s(ev, 2)) ? 0 : 1]++;
        if (e >= 47) {
            s.ht = new int[]{0, 0};
            for (Object ev : s.events) if (n(ev, 0) <= 45 && "GPO".contains(s(ev, 3))) s.ht["h".equals(s(ev, 2)) ? 0 : 1]++;
        }
        return s;
    }

    static Map score(int[] v) { return v == null ? null : M("home", v[0], "away", v[1]); }

    static Instant cap(Map m) { Instant a = ko(m).minusSeconds(3600), b = T0.minusSeconds(600); return a.isBefore(b) ? a : b; }

    static Map identity(Map m) {
        String id = s(m, "id");
        return M("fixture", id, "date", s(m, "day"), "publication", "pub-" + id + "-1", "event", "ev-" + id, "kickoff", s(m, "kickoff"));
    }

    // ---------------------------------------------------------------- Poisson model on the sample xG
    static double[][] pm(double lh, double la) {
        double[][] p = new double[11][11];
        for (int i = 0; i < 11; i++) for (int j = 0; j < 11; j++) p[i][j] = po(lh, i) * po(la, j);
        return p;
    }

    static double po(double l, int k) { double r = Math.exp(-l); for (int i = 1; i <= k; i++) r *= l / i; return r; }

    static double[] x12(double[][] p, int gh, int ga) {
        double[] r = new double[3];
        for (int i = 0; i < 11; i++) for (int j = 0; j < 11; j++) r[Integer.compare(ga + j, gh + i) + 1] += p[i][j];
        return r;
    }

    static String likely(double[][] p) {
        int bi = 0, bj = 0;
        for (int i = 0; i < 11; i++) for (int j = 0; j < 11; j++) if (p[i][j] > p[bi][bj]) { bi = i; bj = j; }
        return bi + "-" + bj;
    }

    /** {win share, loss share} of a line: kind 0 home handicap, 1 away handicap, 2 over, 3 under; quarter lines split in two. */
    static double[] settle(double[][] p, double line, int kind) {
        double s2 = line * 2, w = 0, lo = 0;
        double[] parts = Math.abs(s2 - Math.rint(s2)) > 1e-3 ? new double[]{Math.floor(s2) / 2, Math.ceil(s2) / 2} : new double[]{line};
        for (int i = 0; i < 11; i++)
            for (int j = 0; j < 11; j++) {
                double r = 0;
                for (double pt : parts) {
                    double v = kind == 0 ? i - j + pt : kind == 1 ? j - i + pt : kind == 2 ? i + j - pt : pt - i - j;
                    r += Math.signum(v) / parts.length;
                }
                w += p[i][j] * Math.max(r, 0); lo += p[i][j] * Math.max(-r, 0);
            }
        return new double[]{w, lo};
    }

    static double share(double[] wl) { return wl[0] / (wl[0] + wl[1]); }
    static double odd(double[] wl, double mg) { return r2((1 + wl[1] / wl[0]) / (1 + mg)); }
    static double odd(double p, double mg) { return r2(1 / (p * (1 + mg))); }

    static double line(double[][] p, boolean totals) {
        double best = 0, gap = 9;
        for (int k = totals ? 2 : -12; k <= (totals ? 20 : 12); k++) {
            double g = Math.abs(share(settle(p, k / 4.0, totals ? 2 : 0)) - 0.5);
            if (g < gap - 1e-9) { gap = g; best = k / 4.0; }
        }
        return best;
    }

    static double[][] pm(Map m, String key) { return pm(d(m, key, 0), d(m, key, 1)); }

    // ---------------------------------------------------------------- documents
    static void put(String url, Object o) throws Exception {
        byte[] b = json(o).getBytes(StandardCharsets.UTF_8);
        docs.put(url, b); revs.put(url, sha("SHA-256", b));
    }

    static Map res(String url) { return M("url", url, "revision", revs.get(url)); }

    static void build() throws Exception {
        Map<String, List<Object>> reviews = new TreeMap<>();
        for (Object o : matches) {
            Map m = (Map) o;
            String id = s(m, "id"), u = "/data/m/" + id + "/";
            Instant cap = cap(m);
            for (String lang : List.of("zh-CN", "en")) {
                put(u + "view." + lang + ".json", M("identity", identity(m), "value", view(m, lang, cap)));
                put(u + "news." + lang + ".json", M("identity", identity(m), "value", news(m, lang, cap)));
            }
            put(u + "market.json", M("identity", identity(m), "value", market(m, cap)));
            put(u + "base.json", M("identity", identity(m), "value", base(m, cap)));
            put(u + "statistics.json", M("identity", identity(m), "value", M("schema_version", 1, "match_id", id, "kickoff", s(m, "kickoff"),
                "captured_at", T(cap), "errors", M(), "history", M("home", hist(s(m, "home"), cap), "away", hist(s(m, "away"), cap), "h2h", h2h(m, true))))));
            put(u + "extras.json", M("identity", identity(m), "value", extras(m, cap)));
            put(u + "live.json", M("identity", identity(m), "value", live(m, T0)));
            if (st(m, T0).done) reviews.put(s(m, "kickoff") + id, review(m));
        }
        List<Object> rows = new ArrayList<>();
        reviews.values().forEach(rows::addAll);
        Collections.reverse(rows);
        put("/data/index.json", index(rows));
    }

    static Map index(List<Object> reviews) throws Exception {
        Map<String, List<Map>> byDay = new TreeMap<>();
        for (Object o : matches) byDay.computeIfAbsent(s(o, "day"), k -> new ArrayList<>()).add((Map) o);
        Map<String, Object> catalogs = new LinkedHashMap<>();
        List<Object> refs = new ArrayList<>(), refsLater = new ArrayList<>(), top = new ArrayList<>();
        for (Map.Entry<String, List<Map>> day : byDay.entrySet()) {
            String d = day.getKey();
            Instant c = g(world, "days", d, "capturedAt") == null ? T0 : I(world, "days", d, "capturedAt");
            List<Map> ms = day.getValue();
            ms.sort(Comparator.comparing(StandIn::ko));
            List<Object> entries = new ArrayList<>(), heads = new ArrayList<>();
            Map<String, Object> news = new LinkedHashMap<>();
            for (String lang : List.of("zh-CN", "en")) {
                Map fixtures = new LinkedHashMap();
                for (Map m : ms) { Instant cp = cap(m); fixtures.put(s(m, "id"), M("items", items(m, lang), "prematch_intelligence", intel(m, lang, cp), "prematch_validation", validation(m, cp))); }
                String url = "/data/news/day" + LocalDate.parse(mainDay).until(LocalDate.parse(d)).getDays() + "." + lang + ".json";
                put(url, M("date", d, "fixtures", fixtures));
                Map r = res(url); r.put("date", d); news.put(lang, r);
            }
            for (int i = 0; i < ms.size(); i++) {
                entries.add(entry(ms.get(i), c));
                (d.equals(mainDay) ? refs : refsLater).add(A(d, i));
                for (Object a : visible(ms.get(i))) heads.add(headline(ms.get(i), (List) a));
            }
            heads.sort(Comparator.comparing(h -> s(h, "published_at")).reversed());
            if (d.equals(mainDay)) top.addAll(heads.subList(0, Math.min(3, heads.size())));
            catalogs.put(d, M("date", d, "capturedAt", T(c), "entries", entries, "headlines", heads.subList(0, Math.min(6, heads.size())), "news", news));
        }
        refs.addAll(refsLater);
        Map zhT = new TreeMap(), arT = new TreeMap(), zhC = new TreeMap(), arC = new TreeMap();
        List<Object> players = new ArrayList<>();
        for (Object k : teams.keySet()) {
            zhT.put(k, s(teams, k, "zh")); arT.put(k, s(teams, k, "ar"));
            for (int i = 0; i < l(teams, k, "squad").size(); i++) players.add(String.valueOf(pid((String) k, i)));
        }
        for (Object k : leagues.keySet()) { zhC.put(k, s(leagues, k, "zh")); arC.put(k, s(leagues, k, "ar")); }
        return M("currentDate", mainDay, "catalogs", catalogs, "matchRefs", refs, "news", top, "reviews", reviews,
            "i18nNames", M("zh-CN", M("teams", zhT, "competitions", zhC), "ar", M("teams", arT, "competitions", arC)),
            "assetMaps", M("playerIds", players));
    }

    static Map entry(Map m, Instant c) {
        String id = s(m, "id"), h = s(m, "home"), a = s(m, "away"), u = "/data/m/" + id + "/";
        Map H = team(h), A = team(a), lg = league(H);
        St st = st(m, c);
        double[] p = x12(pm(m, "xg"), 0, 0);
        boolean pst = g(m, "status") != null;
        Map r = new LinkedHashMap();
        for (String role : List.of("viewBasic", "view"))
            for (String lang : List.of("zh-CN", "en")) r.put(role + (lang.equals("en") ? ":en" : ""), res(u + "view." + lang + ".json"));
        for (String role : List.of("marketCurrent:market", "base:base", "statistics:statistics", "extras:extras", "live:live", "news:zh-CN:news.zh-CN", "news:en:news.en")) {
            int k = role.lastIndexOf(':');
            r.put(role.substring(0, k), res(u + role.substring(k + 1) + ".json"));
        }
        return M("id", id, "kickoff", s(m, "kickoff"), "cutoff", T(ko(m).minusSeconds(3600)), "home", s(H, "name"), "away", s(A, "name"),
            "home_team_id", h, "away_team_id", a, "home_logo", "https://h5.app.example/logos/" + h + ".png", "away_logo", "https://h5.app.example/logos/" + a + ".png",
            "league", s(lg, "name"), "league_key", s(lg, "key"), "competition_id", s(H, "league"), "competition_season", s(lg, "season"),
            "league_id", Integer.parseInt(s(H, "league")), "searchNames", s(H, "code") + " " + s(A, "code") + " " + s(H, "zh") + " " + s(A, "zh"),
            "venue", M("name", s(H, "stadium", 0), "city", s(H, "stadium", 1)), "referee", s(m, "referee"),
            "status", st.status, "minute", st.minute, "extra", st.extra, "score", st.started ? score(st.score) : null,
            "score_breakdown", st.ht == null ? null : M("halftime", score(st.ht)), "scoreUpdatedAt", st.started ? T(c) : null,
            "identity", identity(m),
            "contentAvailability", M("basicAI", !pst, "basicProbability", A(r1(p[0] * 100), r1(p[1] * 100), r1(p[2] * 100)),
                "readableProRoles", b(m, "chief") ? A("football", "market", "chief") : A()),
            "resources", r);
    }

    /** The team's finished matches before t, newest first: its saved history plus the sample's own finished matches. */
    static List<Object> hist(String tid, Instant t) {
        List<Map> out = new ArrayList<>();
        List<Object> keys = l(world, "historyMetrics");
        Map lg = league(team(tid));
        for (Object r : l(team(tid), "history")) {
            if (!I(r, 1).isBefore(t)) continue;
            Map met = new LinkedHashMap();
            for (int k = 0; k < keys.size(); k++) met.put(keys.get(k), M("for", g(r, 6 + 2 * k), "against", g(r, 7 + 2 * k)));
            out.add(row(s(r, 0), s(r, 1), "h".equals(s(r, 2)), s(r, 3), lg, n(r, 4), n(r, 5), met));
        }
        for (Object o : matches) {
            Map m = (Map) o;
            boolean home = tid.equals(s(m, "home"));
            if (!home && !tid.equals(s(m, "away"))) continue;
            St st = st(m, t);
            if (!st.done) continue;
            Map met = new LinkedHashMap();
            int me = home ? 0 : 1, ot = 1 - me;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) m.get("stats")).entrySet()) {
                List<Object> v = (List) e.getValue();
                boolean pos = e.getKey().equals("Ball Possession");
                met.put(e.getKey(), M("for", pos ? Math.round((d(v, me) + d(v, 2 + me)) / 2) : r2(d(v, me) + d(v, 2 + me)),
                    "against", pos ? Math.round((d(v, ot) + d(v, 2 + ot)) / 2) : r2(d(v, ot) + d(v, 2 + ot))));
            }
            int[] yc = {0, 0};
            for (Object ev : st.events) if ("Y".equals(s(ev, 3))) yc["h".equals(s(ev, 2)) ? 0 : 1]++;
            met.put("Yellow Cards", M("for", yc[me], "against", yc[ot]));
            out.add(row(s(m, "id"), s(m, "kickoff"), home, side(m, home ? "a" : "h"), lg, st.score[me], st.score[ot], met));
        }
        out.sort(Comparator.comparing((Map r) -> s(r, "date")).reversed());
        return new ArrayList<>(out);
    }

    static Map row(String fid, String date, boolean home, String opp, Map lg, int gf, int ga, Map met) {
        return M("fixture_id", "fixture:" + fid, "date", date, "status", "FT", "venue", home ? "home" : "away", "opponent", s(team(opp), "name"),
            "opponent_id", "team:" + opp, "competition", s(lg, "name"), "competition_id", s(team(opp), "league"), "goals_for", gf, "goals_against", ga, "metrics", met);
    }

    static List<Object> h2h(Map m, boolean stats) {
        List<Object> out = new ArrayList<>();
        Map A = team(s(m, "away")), lg = league(A);
        int k = 0;
        for (Object r : l(m, "h2h")) {
            boolean home = "h".equals(s(r, 1));
            if (stats) out.add(row("h2h-" + s(m, "id") + "-" + k++, s(r, 0), home, s(m, "away"), lg, n(r, 2), n(r, 3),
                M("Total Shots", M("for", g(r, 4), "against", g(r, 5)), "Shots on Goal", M("for", g(r, 6), "against", g(r, 7)),
                    "Corner Kicks", M("for", g(r, 8), "against", g(r, 9)), "Ball Possession", M("for", g(r, 10), "against", 100 - n(r, 10)))));
            else out.add(M("date", s(r, 0), "competition", s(lg, "name"), "venue", home ? "home" : "away", "opponent", s(A, "name"),
                "opponent_id", "team:" + s(m, "away"), "goals_for", g(r, 2), "goals_against", g(r, 3)));
        }
        return out;
    }

    static Map base(Map m, Instant cap) {
        Map H = team(s(m, "home")), lg = league(H);
        List<Object[]> tab = new ArrayList<>();
        for (Object r : l(lg, "table")) tab.add(new Object[]{r, 3 * n(r, 2) + n(r, 3), n(r, 5) - n(r, 6), n(r, 5)});
        tab.sort(Comparator.comparing((Object[] x) -> (Integer) x[1]).thenComparing(x -> (Integer) x[2]).thenComparing(x -> (Integer) x[3]).reversed());
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < tab.size(); i++) {
            Object r = tab.get(i)[0];
            rows.add(M("rank", i + 1, "team", M("id", Integer.parseInt(s(r, 0)), "name", s(teams, s(r, 0), "name")), "points", tab.get(i)[1], "goalsDiff", tab.get(i)[2],
                "all", M("played", g(r, 1), "win", g(r, 2), "draw", g(r, 3), "lose", g(r, 4), "goals", M("for", g(r, 5), "against", g(r, 6))),
                "description", i == 0 ? "Promotion - Continental Cup" : i >= tab.size() - 2 ? "Relegation - Second Tier" : null));
        }
        Object season = g(lg, "season");
        return M("capturedAt", T(cap), "row", M(
            "fixture", M("competition_id", Integer.parseInt(s(H, "league")), "competition_season", season, "round", s(lg, "round"), "competition_has_standings", true),
            "teams", M("home", M("id", "team:" + s(m, "home"), "matches", A()), "away", M("id", "team:" + s(m, "away"), "matches", A())),
            "source_checks", M("standings", T(cap), "home_future", T(cap), "away_future", T(cap)),
            "standings", A(M("league", M("id", Integer.parseInt(s(H, "league")), "season", season, "standings", A(rows)))),
            "head_to_head", h2h(m, false),
            "upcoming", M("home", upcoming(s(m, "home"), ko(m)), "away", upcoming(s(m, "away"), ko(m)))));
    }

    static List<Object> upcoming(String tid, Instant after) {
        List<Map> out = new ArrayList<>();
        String lg = s(league(team(tid)), "name");
        for (Object r : l(team(tid), "next"))
            out.add(M("date", s(r, 0), "competition", lg, "venue", "h".equals(s(r, 1)) ? "home" : "away", "opponent", s(team(s(r, 2)), "name")));
        for (Object o : matches) {
            boolean home = tid.equals(s(o, "home"));
            if ((home || tid.equals(s(o, "away"))) && ko((Map) o).isAfter(after))
                out.add(M("date", s(o, "kickoff"), "competition", lg, "venue", home ? "home" : "away", "opponent", s(team(s(o, home ? "away" : "home")), "name")));
        }
        out.removeIf(r -> !I(r, "date").isAfter(after));
        out.sort(Comparator.comparing(r -> s(r, "date")));
        return new ArrayList<>(out);
    }

    static Map view(Map m, String lang, Instant cap) {
        String h = s(m, "home"), a = s(m, "away");
        String hn = lang.equals("en") ? s(team(h), "name") : s(team(h), "zh"), an = lang.equals("en") ? s(team(a), "name") : s(team(a), "zh");
        double[][] p = pm(m, "xg");
        double[] r = x12(p, 0, 0);
        List<Object> hh = hist(h, cap), ha = hist(a, cap);
        int fh = 0, fa = 0;
        for (int i = 0; i < 5; i++) { fh += pts(hh, i); fa += pts(ha, i); }
        String head = Math.abs(r[0] - r[2]) < 0.06 ? tt(lang, "headEven") : r[0] > r[2] ? fmt(tt(lang, "headHome"), "home", hn) : fmt(tt(lang, "headAway"), "away", an);
        Object[] v = {"home", hn, "away", an, "ph", r1(r[0] * 100), "pd", r1(r[1] * 100), "pa", r1(r[2] * 100), "xh", d(m, "xg", 0), "xa", d(m, "xg", 1),
            "score", likely(p), "fh", fh, "fa", fa, "nh", l(m, "inj", "home").size(), "na", l(m, "inj", "away").size(), "n", Math.min(hh.size(), ha.size())};
        Map players = new LinkedHashMap(), exp = new LinkedHashMap(), prev = new LinkedHashMap(), abs = new LinkedHashMap();
        for (String sd : List.of("home", "away")) {
            String tid = s(m, sd);
            List<Object> inj = l(m, "inj", sd), list = new ArrayList<>(), ab = new ArrayList<>();
            for (int i = 0; i < l(team(tid), "squad").size(); i++) {
                List<Object> q = l(team(tid), "squad", i);
                Object hurt = null;
                for (Object x : inj) if (n(x, 0) == i) hurt = x;
                String reason = hurt == null ? null : s(hurt, 1);
                list.add(M("player_id", pid(tid, i), "player_name", q.get(0), "registered_position", q.get(1), "number", q.get(2), "age", q.get(3),
                    "starts", q.get(4), "minutes", n(q, 4) * 84, "goals", q.get(5), "assists", q.get(6), "photo", "/players/player-" + pid(tid, i) + ".png",
                    "reported_status", hurt == null ? "available" : b(hurt, 2) ? "questionable" : reason.contains("Card") ? "suspended" : "unavailable", "injury_reason", reason));
                if (hurt != null) ab.add(M("name", q.get(0), "reason", reason, "doubtful", b(hurt, 2)));
            }
            players.put(sd, list); abs.put(sd, ab);
            Map e = lineup(tid, inj, false);
            e.put("lineup_kind", "projected"); e.put("authority", "model");
            exp.put(sd, e);
            List<Object> past = sd.equals("home") ? hh : ha;
            if (!past.isEmpty()) {
                Map pv = lineup(tid, List.of(), false), last = (Map) past.get(0);
                pv.put("source_kickoff_at", last.get("date")); pv.put("source_fixture_id", last.get("fixture_id"));
                pv.put("opponent_name", last.get("opponent")); pv.put("coach", M("name", s(team(tid), "coach")));
                prev.put(sd, pv);
            }
        }
        return M("basic", M("generatedAt", T(cap), "homeWinProbability", r1(r[0] * 100), "drawProbability", r1(r[1] * 100), "awayWinProbability", r1(r[2] * 100),
                "homeExpectedGoals", d(m, "xg", 0), "awayExpectedGoals", d(m, "xg", 1), "mostLikelyScore", likely(p), "qualityMessage", fmt(tt(lang, "quality"), v)),
            "basicAnalysis", M("provider", "model", "generatedAt", T(cap), "headline", head, "summary", fmt(tt(lang, "summary"), v),
                "paragraphs", A(fmt(tt(lang, "xg"), v), fmt(tt(lang, "form"), v), fmt(tt(lang, "absent"), v)), "riskNote", tt(lang, "risk")),
            "players", players, "expected", exp, "previous", prev, "absences", abs);
    }

    static int pts(List<Object> rows, int i) {
        if (i >= rows.size()) return 0;
        int f = n(rows.get(i), "goals_for"), a = n(rows.get(i), "goals_against");
        return f > a ? 3 : f == a ? 1 : 0;
    }

    static Map market(Map m, Instant cap) {
        boolean pst = g(m, "status") != null;
        List<Object> cos = new ArrayList<>();
        String[][] keys = {{"one_x_two", "home_odds", "draw_odds", "away_odds"}, {"handicap", "home_decimal_odds", "home_line", "away_decimal_odds"},
            {"totals", "over_decimal_odds", "line", "under_decimal_odds"}};
        if (!pst) {
            for (Object bk : l(world, "bookmakers")) {
                double mg = d(bk, 1), tilt = d(bk, 2);
                Map c = M("bookmaker", s(bk, 0), "recorded", true);
                Map[] op = quotes(d(m, "openXg", 0) * (1 + tilt), d(m, "openXg", 1) * (1 - tilt), mg), cu = quotes(d(m, "xg", 0) * (1 + tilt), d(m, "xg", 1) * (1 - tilt), mg);
                for (int k = 0; k < 3; k++) c.put(keys[k][0], M("opening", op[k], "current", cu[k], "history_count", n(bk, 3)));
                cos.add(c);
            }
            Map avg = M("bookmaker", "机构平均", "recorded", false);
            for (String[] k : keys) {
                Map mk = new LinkedHashMap();
                for (String ph : List.of("opening", "current")) {
                    Map v = new LinkedHashMap();
                    for (int i = 1; i < 4; i++) {
                        List<Double> xs = new ArrayList<>();
                        for (Object c : cos) if (!s(c, "bookmaker").contains("竞彩")) xs.add(d(c, k[0], ph, k[i]));
                        Collections.sort(xs);
                        v.put(k[i], k[i].contains("line") ? xs.get(xs.size() / 2) : r2(xs.stream().mapToDouble(x -> x).average().orElse(0)));
                    }
                    mk.put(ph, v);
                }
                avg.put(k[0], mk);
            }
            cos.add(avg);
        }
        String state = pst ? "inactive" : "available";
        return M("captured_at", T(cap), "companies", cos,
            "market_availability", M("one_x_two", M("state", state), "handicap", M("state", state), "totals", M("state", state)));
    }

    static Map[] quotes(double lh, double la, double mg) {
        double[][] p = pm(lh, la);
        double[] r = x12(p, 0, 0);
        double ah = line(p, false), ou = line(p, true);
        return new Map[]{M("home_odds", odd(r[0], mg), "draw_odds", odd(r[1], mg), "away_odds", odd(r[2], mg)),
            M("home_decimal_odds", odd(settle(p, ah, 0), mg), "home_line", ah, "away_decimal_odds", odd(settle(p, -ah, 1), mg)),
            M("over_decimal_odds", odd(settle(p, ou, 2), mg), "line", ou, "under_decimal_odds", odd(settle(p, ou, 3), mg))};
    }

    static Map V(String v, double odd) { return M("value", v, "odd", odd); }

    static Map extras(Map m, Instant cap) {
        double[][] p = pm(m, "xg"), p1 = pm(d(m, "xg", 0) * .45, d(m, "xg", 1) * .45);
        double[] r = x12(p, 0, 0);
        double mg = 0.06, btts = (1 - po(d(m, "xg", 0), 0)) * (1 - po(d(m, "xg", 1), 0)), odd = 0, ch = 0, ca = 0;
        for (int i = 0; i < 11; i++) for (int j = 0; j < 11; j++) if ((i + j) % 2 == 1) odd += p[i][j];
        List<Object> exact = new ArrayList<>();
        List<int[]> sc = new ArrayList<>();
        for (int i = 0; i < 5; i++) for (int j = 0; j < 5; j++) sc.add(new int[]{i, j});
        sc.sort((x, y) -> Double.compare(p[y[0]][y[1]], p[x[0]][x[1]]));
        for (int[] x : sc.subList(0, 6)) exact.add(V(x[0] + ":" + x[1], odd(p[x[0]][x[1]], mg)));
        List<Object> hh = hist(s(m, "home"), cap), ha = hist(s(m, "away"), cap);
        for (Object row : hh) ch += d(row, "metrics", "Corner Kicks", "for") / hh.size();
        for (Object row : ha) ca += d(row, "metrics", "Corner Kicks", "for") / ha.size();
        double over = 0;
        for (int k = 10; k < 30; k++) over += po(ch + ca, k);
        String hn = s(team(s(m, "home")), "name"), an = s(team(s(m, "away")), "name");
        double pu = share(settle(p, 2.5, 2));
        String adv = r[0] >= .5 ? "Winner : " + hn : r[2] >= .5 ? "Winner : " + an : r[0] >= r[2] ? "Double chance : " + hn + " or draw" : "Double chance : draw or " + an;
        double low = 0;
        for (int i = 0; i < 11; i++) for (int j = 0; j < 11; j++) if (i + j <= 3) low += p[i][j];
        if (low >= .75) adv += " and -3.5 goals"; else if (1 - p[0][0] - p[1][0] - p[0][1] >= .75) adv += " and +1.5 goals";
        String fav = r[0] >= r[2] ? "home" : "away";
        return M("captured_at", T(cap), "bookmaker", "Pinnacle", "markets", A(
                M("name", "Both Teams Score", "values", A(V("Yes", odd(btts, mg)), V("No", odd(1 - btts, mg)))),
                M("name", "Double Chance", "values", A(V("Home/Draw", odd(r[0] + r[1], mg)), V("Home/Away", odd(r[0] + r[2], mg)), V("Draw/Away", odd(r[1] + r[2], mg)))),
                M("name", "Exact Score", "values", exact),
                M("name", "Goals Over/Under First Half", "values", A(V("Over 0.5", odd(settle(p1, .5, 2), mg)), V("Under 0.5", odd(settle(p1, .5, 3), mg)),
                    V("Over 1.5", odd(settle(p1, 1.5, 2), mg)), V("Under 1.5", odd(settle(p1, 1.5, 3), mg)))),
                M("name", "Odd/Even", "values", A(V("Odd", odd(odd, mg)), V("Even", odd(1 - odd, mg)))),
                M("name", "Clean Sheet - Home", "values", A(V("Yes", odd(po(d(m, "xg", 1), 0), mg)), V("No", odd(1 - po(d(m, "xg", 1), 0), mg)))),
                M("name", "Clean Sheet - Away", "values", A(V("Yes", odd(po(d(m, "xg", 0), 0), mg)), V("No", odd(1 - po(d(m, "xg", 0), 0), mg)))),
                M("name", "Corners Over Under", "values", A(V("Over 9.5", odd(over, mg)), V("Under 9.5", odd(1 - over, mg))))),
            "predictions", M("advice", adv, "winner", M("id", Integer.parseInt(s(m, fav)), "name", fav.equals("home") ? hn : an, "comment", adv.startsWith("Double") ? "Win or draw" : null),
                "win_or_draw", adv.startsWith("Double"), "under_over", pu >= .5 ? "+2.5" : "-2.5",
                "percent", M("home", Math.round(r[0] * 100) + "%", "draw", Math.round(r[1] * 100) + "%", "away", Math.round(r[2] * 100) + "%")),
            "venue", M("name", s(team(s(m, "home")), "stadium", 0), "city", s(team(s(m, "home")), "stadium", 1), "capacity", g(team(s(m, "home")), "stadium", 2),
                "surface", s(team(s(m, "home")), "stadium", 3)));
    }

    /** The live document at sample time t: state, line-ups (from an hour before kickoff), events, statistics and in-play odds. */
    static Map live(Map m, Instant t) {
        St st = st(m, t);
        String id = s(m, "id"), h = s(m, "home"), a = s(m, "away");
        Instant obs = st.done ? ko(m).plusSeconds(113 * 60) : t;
        Map v = M("capturedAt", T(obs), "coverage", M("match", M("observed_at", T(obs))),
            "match", M("fixture_id", id, "status", st.status, "minute", st.minute, "extra", st.extra, "score", st.started ? score(st.score) : null,
                "score_breakdown", st.ht == null ? null : M("halftime", score(st.ht))));
        if (g(m, "status") == null && !t.isBefore(ko(m).minusSeconds(3600)))
            v.put("lineups", M("home", lineup(h, l(m, "inj", "home"), true), "away", lineup(a, l(m, "inj", "away"), true)));
        if (!st.started) return v;
        double f1 = Math.min(st.e, 45) / 45.0, f2 = Math.max(0, Math.min(st.e - 62, 45)) / 45.0;
        List<Object> stats = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) m.get("stats")).entrySet()) {
            List<Object> x = (List) e.getValue();
            boolean pos = e.getKey().equals("Ball Possession"), xg = e.getKey().equals("expected_goals");
            double[] q = new double[4];
            for (int i = 0; i < 4; i++) q[i] = pos ? d(x, i) : xg ? r2(d(x, i) * (i < 2 ? f1 : f2)) : Math.round(d(x, i) * (i < 2 ? f1 : f2));
            double hv = pos ? Math.round((q[0] + q[2] * f2) / (1 + f2)) : r2(q[0] + q[2]), av = pos ? 100 - hv : r2(q[1] + q[3]);
            stats.add(M("key", e.getKey(), "home", hv, "away", av, "periods", M("first", M("home", q[0], "away", q[1]), "second", f2 > 0 ? M("home", q[2], "away", q[3]) : null)));
        }
        int[][] yc = new int[2][2];
        int[] subs = {0, 0};
        List<Object> evs = new ArrayList<>();
        for (Object ev : st.events) {
            int sd = "h".equals(s(ev, 2)) ? 0 : 1;
            String k = s(ev, 3), tid = sd == 0 ? h : a, other = sd == 0 ? a : h;
            if (k.equals("Y")) yc[sd][n(ev, 0) <= 45 ? 0 : 1]++;
            String[] td = switch (k) {
                case "G" -> new String[]{"Goal", "Normal Goal"}; case "P" -> new String[]{"Goal", "Penalty"}; case "O" -> new String[]{"Goal", "Own Goal"};
                case "Y" -> new String[]{"Card", "Yellow Card"}; case "R" -> new String[]{"Card", "Red Card"};
                case "S" -> new String[]{"subst", "Substitution " + ++subs[sd]}; default -> new String[]{"Var", "Goal cancelled"};
            };
            int x = n(ev, 1);
            evs.add(M("minute", n(ev, 0), "extra", x > 0 ? x : null, "minute_label", x > 0 ? n(ev, 0) + "+" + x : null, "side", sd == 0 ? "home" : "away",
                "type", td[0], "detail", td[1], "is_goal", "GPO".contains(k), "player", M("name", pname(k.equals("O") ? other : tid, n(ev, 4))),
                "assist", g(ev, 5) == null ? null : M("name", pname(tid, n(ev, 5)))));
        }
        stats.add(M("key", "Yellow Cards", "home", yc[0][0] + yc[0][1], "away", yc[1][0] + yc[1][1],
            "periods", M("first", M("home", yc[0][0], "away", yc[1][0]), "second", f2 > 0 ? M("home", yc[0][1], "away", yc[1][1]) : null)));
        v.put("statistics", stats);
        v.put("events", evs);
        if (st.live) {
            double rest = Math.max(0, 90 - st.minute) / 90.0, mg = 0.07;
            double[][] p = pm(d(m, "xg", 0) * rest, d(m, "xg", 1) * rest);
            double[] r = x12(p, st.score[0], st.score[1]);
            int goals = st.score[0] + st.score[1];
            double over = 0;
            for (int i = 0; i < 11; i++) for (int j = 0; j < 11; j++) if (i + j >= 1) over += p[i][j];
            List<Object> mk = A(M("name", "Match Winner", "values", A(V("Home", odd(r[0], mg)), V("Draw", odd(r[1], mg)), V("Away", odd(r[2], mg)))),
                M("name", "Goals Over/Under", "values", A(V("Over " + goals + ".5", odd(over, mg)), V("Under " + goals + ".5", odd(1 - over, mg)))));
            if (st.score[0] == 0 || st.score[1] == 0) {
                double bt = (st.score[0] > 0 ? 1 : 1 - po(d(m, "xg", 0) * rest, 0)) * (st.score[1] > 0 ? 1 : 1 - po(d(m, "xg", 1) * rest, 0));
                mk.add(M("name", "Both Teams Score", "values", A(V("Yes", odd(bt, mg)), V("No", odd(1 - bt, mg)))));
            }
            v.put("liveOdds", M("bookmaker", "Bet365", "observed_at", T(t), "minute", st.minute, "status", st.status, "markets", mk));
        }
        return v;
    }

    // ---------------------------------------------------------------- news, prematch brief, reviews
    /** The match's articles already published at sample now. */
    static List<Object> visible(Map m) {
        List<Object> out = new ArrayList<>();
        for (Object a : l(m, "articles")) if (!ko(m).plusSeconds(60L * n(a, 1)).isAfter(T0)) out.add(a);
        return out;
    }

    static String para(String body, int i) { String[] p = body.split("\n"); return p[Math.min(i, p.length - 1)]; }

    static Map headline(Map m, List a) {
        return M("title", a.get(7), "summary", para((String) a.get(8), 0), "publisher", a.get(5), "published_at", T(ko(m).plusSeconds(60L * n(a, 1))),
            "url", "https://news.example/" + s(m, "id") + "/" + a.get(0), "match", M("id", s(m, "id")));
    }

    static List<Object> items(Map m, String lang) {
        boolean zh = lang.equals("zh-CN");
        List<Object> out = new ArrayList<>();
        for (Object o : visible(m)) {
            List a = (List) o;
            String cat = (String) a.get(2), scope = (String) a.get(6), title = (String) a.get(zh ? 9 : 7), body = (String) a.get(zh ? 10 : 8);
            int off = n(a, 1);
            out.add(M("id", s(m, "id") + "-" + a.get(0), "title", title, "reading_title", title, "publisher", a.get(5), "published_at", T(ko(m).plusSeconds(60L * off)),
                "url", "https://news.example/" + s(m, "id") + "/" + a.get(0), "category", cat, "categories", cat.equals("injury") ? A(cat, "lineup") : A(cat),
                "relationship", a.get(3), "side", a.get(4), "match_timing", off > 0 ? "after_kickoff" : null, "historical_context", a.size() > 11 ? true : null,
                "content_scope", scope, "language", "en", "reading_body", scope.equals("full_body") ? body : null, "has_reading_body", scope.equals("full_body") ? true : null,
                "body", scope.equals("article_excerpt") ? para(body, 0) : null,
                "translation", zh ? M("status", "ready", "language", "zh-CN", "original_language", "en", "title_translated", true, "body_translated", true) : null));
        }
        return out;
    }

    /** The prematch brief, built from the saved injuries, expected line-ups and the articles published before kickoff. */
    static Map intel(Map m, String lang, Instant cap) {
        if (g(m, "status") != null) return null;
        boolean zh = lang.equals("zh-CN");
        String id = s(m, "id");
        Map<String, List> src = new LinkedHashMap<>();
        for (Object a : visible(m)) if (n(a, 1) <= 0) src.put((String) ((List) a).get(0), (List) a);
        if (!src.containsKey("pv")) return null;
        Map<String, Object> used = new LinkedHashMap<>();
        List<Object> facts = new ArrayList<>(), changes = new ArrayList<>(), lineups = new ArrayList<>();
        String[] names = new String[2];
        int[] cnt = new int[2];
        for (int k = 0; k < 2; k++) {
            String sd = k == 0 ? "home" : "away", tid = s(m, sd);
            names[k] = zh ? s(team(tid), "zh") : s(team(tid), "name");
            cnt[k] = l(m, "inj", sd).size();
            List in = src.get("in");
            String sid = in != null && sd.equals(in.get(4)) ? "in" : "pv";
            for (Object x : l(m, "inj", sd)) {
                String pn = pname(tid, n(x, 0)), reason = s(x, 1), pos = s(texts, lang, "pos", s(team(tid), "squad", n(x, 0), 1));
                String title = fmt(tt(lang, b(x, 2) ? "doubt" : "out"), "player", pn);
                facts.add(M("id", "f-" + sd + "-" + n(x, 0), "side", sd, "category", "injury", "status", b(x, 2) ? "possible" : "official", "title", title,
                    "summary", zh ? s(texts, lang, "reasons", reason) : reason, "impact", fmt(tt(lang, "impact"), "team", names[k], "pos", pos),
                    "evidence", A(M("source_id", "s-" + sid, "paragraph_id", "p1"))));
                changes.add(M("kind", "added", "side", sd, "title", title));
                used.put(sid, src.get(sid));
            }
            String lid = src.containsKey("lu") ? "lu" : "pv";
            List<Object> xi = new ArrayList<>();
            for (Object p : l(lineup(tid, l(m, "inj", sd), false), "players")) xi.add(M("name", s(p, "player_name")));
            lineups.add(M("side", sd, "source_id", "s-" + lid, "status", lid.equals("lu") ? "official_confirmed" : "predicted", "formation", s(team(tid), "formation"), "players", xi));
            used.put(lid, src.get(lid));
        }
        if (src.containsKey("pr")) {
            List a = src.get("pr");
            facts.add(M("id", "f-press", "side", "home", "category", "press", "status", "coach_statement", "title", a.get(zh ? 9 : 7),
                "summary", para((String) a.get(zh ? 10 : 8), 1), "impact", "", "evidence", A(M("source_id", "s-pr", "paragraph_id", "p2"))));
            used.put("pr", a);
        }
        List<Object> sources = new ArrayList<>();
        for (Map.Entry<String, Object> e : used.entrySet()) {
            List a = (List) e.getValue();
            sources.add(M("id", "s-" + e.getKey(), "url", "https://news.example/" + id + "/" + e.getKey(), "publisher", a.get(5),
                "kind", String.valueOf(a.get(5)).startsWith("Club") ? "club" : "media", "title", a.get(7), "published_at", T(ko(m).plusSeconds(60L * n(a, 1)))));
        }
        Map H = team(s(m, "home")), A = team(s(m, "away"));
        return M("schema_version", 1, "generated_at", T(cap), "retrospective", ko(m).isBefore(T0),
            "fixture", M("match_id", id, "kickoff", s(m, "kickoff"), "home_name", names[0], "away_name", names[1], "home_aliases", A(s(H, "code")), "away_aliases", A(s(A, "code"))),
            "overview", fmt(tt(lang, "overview"), "home", names[0], "away", names[1], "nh", cnt[0], "na", cnt[1]),
            "changes", changes, "facts", facts, "lineups", lineups, "limitations", g(texts, lang, "limits"), "sources", sources);
    }

    static Map validation(Map m, Instant cap) {
        if (g(m, "status") != null) return null;
        return M("schema_version", 1, "fixture", M("match_id", s(m, "id"), "kickoff", s(m, "kickoff")), "checked_at", T(cap.plusSeconds(300)),
            "status", "current", "original_generated_at", T(cap), "blocked_source_ids", A(), "withdrawn_fact_ids", A());
    }

    static Map news(Map m, String lang, Instant cap) {
        boolean pending = false;
        for (Object a : visible(m)) { Instant p = ko(m).plusSeconds(60L * n(a, 1)); pending |= p.isAfter(cap) && !p.isAfter(ko(m)); }
        return M("match_id", s(m, "id"), "status", "complete", "items", items(m, lang), "prematch_intelligence", intel(m, lang, cap),
            "prematch_validation", validation(m, cap),
            "prematch_checks", M("match_id", s(m, "id"), "kickoff", s(m, "kickoff"), "checked_at", T(cap.plusSeconds(300)), "pending_update", pending));
    }

    /** Review rows and documents of a finished match: the saved pre-match picks settled against the final score. */
    static List<Object> review(Map m) throws Exception {
        String id = s(m, "id");
        Map H = team(s(m, "home")), A = team(s(m, "away"));
        double[][] p = pm(m, "xg");
        double[] r = x12(p, 0, 0);
        St st = st(m, T0);
        Map match = M("id", id, "kickoff", s(m, "kickoff"), "home", s(H, "name"), "away", s(A, "name"), "league", s(league(H), "name"));
        Map zh = (Map) texts.get("zh-CN");
        List<Object> js = new ArrayList<>();
        String pickSide = "home";
        for (Object k : l(m, "judge")) {
            String key = (String) k, dir, sel;
            Double ln = null;
            double pp;
            if (key.equals("result")) {
                int i = r[0] >= r[1] && r[0] >= r[2] ? 0 : r[2] >= r[1] ? 2 : 1;
                dir = new String[]{"home", "draw", "away"}[i]; sel = s(zh, "picks", dir); pp = r[i];
                if (i != 1) pickSide = dir;
            } else if (key.equals("handicap")) {
                double ah = line(p, false);
                double sh = share(settle(p, ah, 0));
                dir = sh >= .5 ? "home" : "away"; ln = dir.equals("home") ? ah : -ah; pp = Math.max(sh, 1 - sh);
                sel = s(zh, "picks", dir + "Side") + " " + sign(ln);
            } else {
                double ou = line(p, true), so = share(settle(p, ou, 2));
                dir = so >= .5 ? "over" : "under"; ln = ou; pp = Math.max(so, 1 - so);
                sel = s(zh, "picks", dir) + " " + sign(ou).replace("+", "");
            }
            js.add(M("key", key, "selection", sel, "direction", dir, "line", ln, "reasoning", fmt(s(zh, "review"), "home", s(H, "zh"), "away", s(A, "zh"),
                "xh", d(m, "xg", 0), "xa", d(m, "xg", 1), "pick", sel, "p", r1(pp * 100))));
        }
        List<Object> tl = new ArrayList<>();
        int[] run = {0, 0};
        for (Object ev : st.events) {
            String k = s(ev, 3);
            if (!"GPO".contains(k)) continue;
            int sd = "h".equals(s(ev, 2)) ? 0 : 1;
            run[sd]++;
            tl.add(M("index", tl.size(), "minute_label", n(ev, 1) > 0 ? n(ev, 0) + "+" + n(ev, 1) : String.valueOf(n(ev, 0)), "side", sd == 0 ? "home" : "away",
                "score", score(run.clone()), "player", M("name", pname(s(m, k.equals("O") ? (sd == 0 ? "away" : "home") : (sd == 0 ? "home" : "away")), n(ev, 4))),
                "detail", k.equals("G") ? "Normal Goal" : k.equals("P") ? "Penalty" : "Own Goal"));
        }
        List<Object> poss = l(m, "stats", "Ball Possession");
        double own = pickSide.equals("home") ? d(poss, 0) + d(poss, 2) : d(poss, 1) + d(poss, 3);
        List<Object> rows = new ArrayList<>();
        for (String tier : b(m, "proReview") ? List.of("ai", "pro") : List.of("ai")) {
            String url = "/data/reviews/" + id + (tier.equals("pro") ? "-pro-1.json" : "-ai.json");
            put(url, M("tier", tier, "match", match, "frozenBeforeKickoff", true, "frozenAt", T(ko(m).minusSeconds(3600)),
                "result", M("state", "ready", "status", "FT", "score", score(st.score), "halftime", score(st.ht)), "judgments", js,
                "audit", M("timelineComplete", true, "timeline", tl, "scenarioMatch", tier.equals("pro") ? likely(p).equals(st.score[0] + "-" + st.score[1]) : null,
                    "control", tier.equals("pro") ? M("state", own >= 100 ? "support" : "against") : null),
                "probability", M("homeWin", Math.round(r[0] * 1000) / 1000.0, "draw", Math.round(r[1] * 1000) / 1000.0, "awayWin", Math.round(r[2] * 1000) / 1000.0, "mostLikelyScore", likely(p)),
                "preReasoning", s(js, 0, "reasoning")));
            List<Object> keys = new ArrayList<>();
            for (Object j : js) keys.add(s(j, "key"));
            rows.add(M("tier", tier, "reviewDay", s(m, "day"), "reviewState", "ready", "judgmentKeys", keys, "match", match,
                "result", M("state", "ready", "status", "FT", "score", score(st.score), "observedAt", T(ko(m).plusSeconds(113 * 60))), "resource", res(url)));
        }
        return rows;
    }

    // ---------------------------------------------------------------- accounts (sign-in service, session, avatar)
    static class User { String email, name, status = "ACTIVE", avatar; byte[] salt, hash; List<Long> uploads = new ArrayList<>(); }

    static final Map<String, User> users = new ConcurrentHashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>(), handoffs = new ConcurrentHashMap<>();
    static final Map<String, String[]> codes = new ConcurrentHashMap<>();
    static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    static final Map<String, byte[]> avatars = new ConcurrentHashMap<>();

    static User user(String email, String pw, String name, String status) {
        User u = new User();
        u.email = email; u.name = name != null ? name : email.substring(0, email.indexOf('@'));
        if (status != null) u.status = status;
        if (pw != null) setPw(u, pw);
        users.put(email, u);
        return u;
    }

    static byte[] pbk(String pw, byte[] salt) {
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(pw.toCharArray(), salt, 20000, 256)).getEncoded(); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    static void setPw(User u, String pw) { u.salt = new byte[16]; RND.nextBytes(u.salt); u.hash = pbk(pw, u.salt); }
    static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); StringBuilder h = new StringBuilder(); for (byte x : b) h.append(String.format("%02x", x)); return h.toString(); }

    static class AuthFail extends Exception { int status; AuthFail(int s, String c) { super(c); status = s; } }

    static void checkCode(String email, String scene, String code) throws AuthFail {
        String[] c = codes.get(email + "|" + scene);
        if (c == null || code == null || !c[0].equals(code.trim()) || Long.parseLong(c[1]) < System.currentTimeMillis()) throw new AuthFail(400, "APP_EMAIL_CODE_INVALID");
        codes.remove(email + "|" + scene);
    }

    static String email(Map body) throws AuthFail {
        String e = s(body, "email");
        if (e == null || !e.trim().toLowerCase().matches("[^@\\s]+@[^@\\s.][^@\\s]*\\.[^@\\s]*[^@\\s.]")) throw new AuthFail(400, "EMAIL_INVALID");
        return e.trim().toLowerCase();
    }

    static String pw(Map body) throws AuthFail {
        String p = s(body, "password");
        if (p == null || p.length() < 8 || p.length() > 128) throw new AuthFail(400, "APP_PASSWORD_INVALID");
        return p;
    }

    static Map session(User u) throws AuthFail {
        if (!"ACTIVE".equals(u.status)) throw new AuthFail(403, "APP_USER_DISABLED");
        String t = hex(32);
        tokens.put(t, u.email);
        return M("accessToken", t, "tokenType", "Bearer", "expiresIn", 2592000, "profile", M("status", u.status, "email", u.email, "displayName", u.name));
    }

    static synchronized Object auth(String op, String meth, Map body, String bearer) throws AuthFail {
        switch (op) {
            case "readiness":
                return M("schemaVersion", "FOOTMESHAI_NATIVE_AUTH_V1", "emailLogin", M("enabled", true, "status", "READY"),
                    "emailPassword", M("contractVersion", "footmesh-email-password-auth-v1", "loginEnabled", true, "registerEnabled", true, "resetEnabled", true));
            case "email/send": {
                String e = email(body), scene = s(body, "scene");
                if (!List.of("LOGIN", "PASSWORD_REGISTER", "PASSWORD_RESET").contains(scene)) throw new AuthFail(400, "APP_SCENE_INVALID");
                String code = String.format("%06d", RND.nextInt(1_000_000));
                codes.put(e + "|" + scene, new String[]{code, String.valueOf(System.currentTimeMillis() + 600_000)});
                System.out.println("code sent: email=" + e + " scene=" + scene + " code=" + code);
                System.out.flush();
                return M("sent", true, "expiresIn", 600, "resendAfter", 60);
            }
            case "email/login": {
                String e = email(body);
                checkCode(e, "LOGIN", s(body, "code"));
                User u = users.get(e);
                return session(u != null ? u : user(e, null, null, null));
            }
            case "email/password/login": {
                String e = email(body), p = s(body, "password");
                User u = users.get(e);
                if (u == null) throw new AuthFail(404, "APP_USER_NOT_FOUND");
                if (u.hash == null) throw new AuthFail(400, "APP_PASSWORD_NOT_SET");
                if (p == null || !MessageDigest.isEqual(u.hash, pbk(p, u.salt))) throw new AuthFail(401, "APP_EMAIL_PASSWORD_INVALID");
                return session(u);
            }
            case "email/password/register": {
                String e = email(body), p = pw(body);
                User u = users.get(e);
                if (u != null && u.hash != null) throw new AuthFail(409, "APP_USER_EXISTS");
                checkCode(e, "PASSWORD_REGISTER", s(body, "code"));
                if (u == null) u = user(e, null, null, null);
                setPw(u, p);
                return session(u);
            }
            case "email/password/reset": {
                String e = email(body), p = pw(body);
                User u = users.get(e);
                if (u == null) throw new AuthFail(404, "APP_USER_NOT_FOUND");
                checkCode(e, "PASSWORD_RESET", s(body, "code"));
                setPw(u, p);
                tokens.values().removeIf(e::equals);
                return M("passwordReset", true);
            }
            case "me": {
                User u = bearer == null ? null : users.get(tokens.getOrDefault(bearer, ""));
                if (u == null) throw new AuthFail(401, "UNAUTHORIZED");
                if (meth.equals("GET")) return M("status", u.status, "email", u.email, "displayName", u.name);
                throw new AuthFail(405, "METHOD_NOT_ALLOWED");
            }
            case "me/logout": {
                if (bearer == null || tokens.remove(bearer) == null) throw new AuthFail(401, "UNAUTHORIZED");
                return M("loggedOut", true);
            }
        }
        throw new AuthFail(404, "NOT_FOUND");
    }

    static User cookieUser(HttpExchange x) {
        for (String c : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : c.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("mf_np_session") && tokens.containsKey(kv[1])) return users.get(tokens.get(kv[1]));
            }
        return null;
    }

    // ---------------------------------------------------------------- http
    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(b); }
        x.close();
    }

    static void js(HttpExchange x, int code, Object o) throws IOException { send(x, code, "application/json; charset=utf-8", json(o).getBytes(StandardCharsets.UTF_8)); }
    static void html(HttpExchange x, int code, String title, String text) throws IOException {
        send(x, code, "text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=utf-8><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
            + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String p : q.split("&")) { String[] kv = p.split("=", 2); m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""); }
        return m;
    }

    static Instant sampleNow() { return Instant.now().minus(shift); }

    static void handle(HttpExchange x) {
        String path = x.getRequestURI().getPath(), meth = x.getRequestMethod();
        try {
            Map<String, String> qs = query(x.getRequestURI().getRawQuery());
            byte[] body = x.getRequestBody().readAllBytes();
            byte[] doc = docs.get(path);
            if (doc != null && meth.equals("GET")) { send(x, 200, "application/json; charset=utf-8", doc); return; }
            if (path.startsWith("/api/v1/app/")) {
                String op = path.substring(12).replaceFirst("^native-auth/[A-Z]+/", "");
                String auth = x.getRequestHeaders().getFirst("Authorization");
                try {
                    Map in = body.length == 0 ? M() : (Map) parse(new String(body, StandardCharsets.UTF_8));
                    js(x, 200, M("code", 0, "data", auth(op, meth, in, auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null)));
                } catch (AuthFail f) {
                    Map e = new LinkedHashMap(); e.put("code", f.status); e.put("data", null); e.put("errorCode", f.getMessage());
                    js(x, f.status, e);
                }
                return;
            }
            if (path.startsWith("/i18n/") && path.matches("/i18n/[A-Za-z-]+\\.json") && Files.exists(dir.resolve("i18n").resolve(path.substring(6)))) {
                send(x, 200, "application/json; charset=utf-8", Files.readAllBytes(dir.resolve("i18n").resolve(path.substring(6)))); return;
            }
            User u = cookieUser(x);
            switch (path) {
                case "/data/_me" -> {
                    js(x, 200, M("data", u == null ? M("signedIn", false, "pro", false, "mode", "PAID")
                        : M("signedIn", true, "pro", false, "mode", "PAID", "displayName", u.name, "email", u.email,
                            "avatarUrl", u.avatar == null ? null : "https://h5.sportsapp.example/avatar-assets/" + u.avatar + ".jpg")));
                    return;
                }
                case "/api/watched-live" -> {
                    Map m = match(qs.getOrDefault("fixture", ""));
                    if (m == null || (qs.get("date") != null && !s(m, "day").equals(unDay(qs.get("date"))))) { js(x, 404, M("error", "no such fixture")); return; }
                    Instant t = sampleNow();
                    St st = st(m, t);
                    js(x, 200, M("identity", identity(m), "live", live(m, t), "nextPollMs", st.live ? Integer.valueOf(30000) : st.started || g(m, "status") != null ? null : 60000));
                    return;
                }
                case "/data/_avatar", "/data/_avatar/remove" -> {
                    if (!meth.equals("POST")) { js(x, 405, M("error", "POST only")); return; }
                    if (u == null) { js(x, 401, M("error", "sign in first")); return; }
                    synchronized (u) {
                        if (path.endsWith("remove")) { u.avatar = null; js(x, 200, M("removed", true)); return; }
                        long now = System.currentTimeMillis();
                        u.uploads.removeIf(t -> t < now - 60_000);
                        if (u.uploads.size() >= 5) { js(x, 429, M("error", "too many uploads")); return; }
                        if (body.length < 4 || (body[0] & 0xff) != 0xFF || (body[1] & 0xff) != 0xD8 || body.length > 5_000_000) { js(x, 400, M("error", "a JPEG image is expected")); return; }
                        u.uploads.add(now);
                        String h = sha("SHA-1", body);
                        avatars.put(h, body);
                        u.avatar = h;
                        js(x, 200, M("avatarUrl", "https://h5.sportsapp.example/avatar-assets/" + h + ".jpg"));
                    }
                    return;
                }
                case "/data/_promo" -> {
                    Instant t = sampleNow();
                    List<Object> out = new ArrayList<>();
                    for (Object p : promos) {
                        if (!qs.getOrDefault("slot", "").equals(s(p, "slot")) || I(p, "from").isAfter(t) || !I(p, "to").isAfter(t)) continue;
                        if (g(p, "league") != null && !s(p, "league").equals(qs.get("league"))) continue;
                        if (g(p, "langs") != null && !l(p, "langs").contains(qs.get("lang"))) continue;
                        out.add(M("id", n(p, "id"), "slot", s(p, "slot"), "imageUrl", "https://h5.pitchapp.example/promo/" + n(p, "id") + ".png", "title", s(p, "title"),
                            "link", g(p, "link"), "dismissible", b(p, "dismissible"), "dismissDays", g(p, "dismissDays")));
                    }
                    js(x, 200, M("success", true, "data", M("slot", qs.get("slot"), "items", out)));
                    return;
                }
                case "/data/_promo/hit" -> {
                    String id = qs.getOrDefault("id", ""), kind = qs.getOrDefault("kind", "");
                    boolean known = promos.stream().anyMatch(p -> id.equals(s(p, "id")));
                    if (!known || !List.of("view", "click").contains(kind)) { js(x, 404, M("success", false)); return; }
                    int c = hits.merge(id + ":" + kind, 1, Integer::sum);
                    System.err.println("promo hit: id=" + id + " kind=" + kind + " count=" + c);
                    js(x, 200, M("success", true, "data", M("id", Integer.parseInt(id), "kind", kind, "count", c)));
                    return;
                }
                case "/data/_handoff" -> {
                    if (u == null || !meth.equals("POST")) { js(x, 401, M("success", false)); return; }
                    String c = hex(16);
                    handoffs.put(c, u.email + "|" + (System.currentTimeMillis() + 300_000));
                    js(x, 200, M("success", true, "data", M("code", c, "expiresIn", 300)));
                    return;
                }
                case "/auth/handoff" -> {
                    String v = handoffs.remove(qs.getOrDefault("code", ""));
                    if (v == null || Long.parseLong(v.split("\\|")[1]) < System.currentTimeMillis()) html(x, 400, "FootMesh", "This sign-in link has expired.");
                    else html(x, 200, "FootMesh", "Signed in as " + v.split("\\|")[0] + " · page " + qs.getOrDefault("page", "me") + " · " + qs.getOrDefault("lang", "en"));
                    return;
                }
                case "/" -> {
                    html(x, 200, "FootMesh Pro", u == null ? "Sign in with your FootMesh account to read the Pro analysis."
                        : "Signed in as " + u.name + ". Pro is not active on this account; the Pro analysis opens once it is.");
                    return;
                }
            }
            if (path.startsWith("/avatar-assets/") && avatars.containsKey(path.substring(15).replace(".jpg", ""))) {
                send(x, 200, "image/jpeg", avatars.get(path.substring(15).replace(".jpg", ""))); return;
            }
            byte[] png = image(path);
            if (png != null) { send(x, 200, "image/png", png); return; }
            js(x, 404, M("error", "not found", "path", path));
        } catch (Exception e) {
            e.printStackTrace();
            try { js(x, 500, M("error", String.valueOf(e))); } catch (IOException ignored) { }
        }
    }

    // ---------------------------------------------------------------- placeholder images: one solid shape each
    static byte[] image(String path) throws IOException {
        java.util.regex.Matcher mm = Pattern.compile("/(logos|players|promo)/(?:player-)?(\\d+)\\.png").matcher(path);
        if (!mm.matches()) return null;
        byte[] c = images.get(path);
        if (c != null) return c;
        String kind = mm.group(1), id = mm.group(2);
        String color = null;
        int w = 96, h = 96;
        boolean circle = true;
        if (kind.equals("logos")) color = s(teams, id, "color");
        else if (kind.equals("players") && id.length() > 2 && teams.containsKey(id.substring(0, id.length() - 2))) { color = s(teams, id.substring(0, id.length() - 2), "color"); circle = false; }
        else if (kind.equals("promo")) for (Object p : promos) if (id.equals(s(p, "id"))) { color = s(p, "color"); boolean tall = "launch".equals(s(p, "slot")); w = tall ? 360 : 600; h = tall ? 640 : 200; }
        if (color == null) return null;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = img.createGraphics();
        if (kind.equals("promo")) { gr.setColor(new Color(0xF4F1EA)); gr.fillRect(0, 0, w, h); }
        gr.setColor(Color.decode(color));
        int sz = Math.min(w, h) * 3 / 4;
        if (circle) gr.fillOval((w - sz) / 2, (h - sz) / 2, sz, sz); else gr.fillRect((w - sz) / 2, (h - sz) / 2, sz, sz);
        gr.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        images.put(path, out.toByteArray());
        return out.toByteArray();
    }
}
