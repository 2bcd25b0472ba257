// StandIn.java - the stand-in for the FootMesh app's servers, for running the app here (Robolectric).
// One small JDK-only program that answers, from one https origin on 127.0.0.1, every path the app calls on
// h5.app.example (index, match/review/news documents, i18n, /data/_me, /api/watched-live), www.sportsapp.example
// (e-mail sign-in API), h5.sportsapp.example (avatar, Pro web page) and h5.pitchapp.example (promos, hits, handoff).
// It builds every document from the sample data in stubs/data (teams, matches, leagues, texts, promos, users,
// i18n), shifts all sample times so that the sample's main day is today with its first kickoffs a few hours ago,
// writes the app's host names as its own origin (but not in a promo's link target, which the browser opens) and
// fills each {url, revision} with the SHA-256 of the bytes served.
// Run from the repo root: java stubs/StandIn.java [port]   (8443 by default; -Dstandin.data=<dir> replaces
// stubs/data, -Dstandin.now=<ISO instant> pins the clock, -Dstandin.zone=<zone> picks the zone whose date is "today", UTC by
// default). TLS key and certificate: stubs/localhost.p12 (password changeit), also the trust store of what runs the app.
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
import java.util.regex.*;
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
  static Instant T0; // the sample's "now": documents are built for it, and it maps to the real clock at start
  static Map world, teams, texts, leagues;
  static List<Object> matches, promos;
  static final Map<String, byte[]> docs = new ConcurrentHashMap<>(), images = new ConcurrentHashMap<>(), avatars = new ConcurrentHashMap<>();
  static final Map<String, String> revs = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>(), handoffs = new ConcurrentHashMap<>();
  static final String[] HOSTS = {"https://h5.app.example", "https://www.sportsapp.example", "https://h5.sportsapp.example",
    "https://sportsapp.example", "https://h5.pitchapp.example", "https://www.pitchapp.example", "https://pitchapp.example"};
  static final SecureRandom RND = new SecureRandom();
  static final List<String> SIDES = List.of("home", "away");

  public static void main(String[] a) throws Exception {
    int port = a.length > 0 ? Integer.parseInt(a[0]) : 8443;
    dir = Paths.get(System.getProperty("standin.data", "stubs/data"));
    origin = "https://localhost:" + port;
    world = (Map) read("world.json"); teams = (Map) read("teams.json"); texts = (Map) read("texts.json");
    matches = (List) read("matches.json"); promos = (List) read("promos.json");
    leagues = (Map) world.get("leagues"); mainDay = s(world, "mainDay"); T0 = I(world, "sampleNow");
    String pin = System.getProperty("standin.now");
    Instant now = (pin == null ? Instant.now() : Instant.parse(pin)).truncatedTo(java.time.temporal.ChronoUnit.MINUTES);
    shift = Duration.between(T0, now);
    dayShift = LocalDate.parse(mainDay).until(LocalDate.ofInstant(now, ZoneId.of(System.getProperty("standin.zone", "UTC"))), java.time.temporal.ChronoUnit.DAYS);
    for (Object u : (List) read("users.json")) user(s(u, "email"), s(u, "password"), s(u, "displayName"), s(u, "status"));
    build();
    char[] pw = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(dir.resolveSibling("localhost.p12"))) { ks.load(in, pw); }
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
    System.err.println("stand-in: sample day " + mainDay + " is " + LocalDate.parse(mainDay).plusDays(dayShift) + "; sample times moved by " + shift);
    System.out.println("stand-in ready on " + origin);
    System.out.flush();
  }

  // ------------------------------------------------------------------------------------------ JSON
  static Object read(String f) throws IOException { return parse(Files.readString(dir.resolve(f))); }

  static Object parse(String t) {
    return new Object() {
      int i;
      char c() { while (t.charAt(i) <= ' ') i++; return t.charAt(i); }
      Object v() {
        char c = c();
        if (c == '{' || c == '[') {
          Map m = new LinkedHashMap(); List l = new ArrayList(); i++;
          while (c() != (c == '{' ? '}' : ']')) {
            if (c == '{') { String k = (String) v(); c(); i++; m.put(k, v()); } else l.add(v());
            if (c() == ',') i++;
          }
          i++;
          return c == '{' ? m : l;
        }
        if (c == '"') {
          StringBuilder b = new StringBuilder(); i++;
          while ((c = t.charAt(i++)) != '"') {
            if (c == '\\') {
              c = t.charAt(i++);
              if (c == 'u') { c = (char) Integer.parseInt(t.substring(i, i + 4), 16); i += 4; }
              else if ("nrtbf".indexOf(c) >= 0) c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
            }
            b.append(c);
          }
          return b.toString();
        }
        for (String w : new String[]{"true", "false", "null"}) if (t.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
        int j = i;
        while ("+-0123456789.eE".indexOf(t.charAt(i)) >= 0) i++;
        return Double.parseDouble(t.substring(j, i));
      }
    }.v();
  }

  static final Pattern INSTANT = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(:\\d\\d(\\.\\d+)?)?(Z|[+-]\\d\\d:\\d\\d)"), DAY = Pattern.compile("\\d{4}-\\d\\d-\\d\\d");

  /** Every served string passes here: sample instants and days move by the shift, the app's hosts become this origin. */
  static String tx(String v) {
    if (INSTANT.matcher(v).matches()) return OffsetDateTime.parse(v).toInstant().plus(shift).toString();
    if (DAY.matcher(v).matches()) return LocalDate.parse(v).plusDays(dayShift).toString();
    for (String h : HOSTS) if (v.startsWith(h)) return origin + v.substring(h.length());
    return v;
  }

  static String json(Object o) { StringBuilder b = new StringBuilder(); w(b, o); return b.toString(); }

  static void w(StringBuilder b, Object o) {
    if (o == null || o instanceof Boolean) b.append(o);
    else if (o instanceof Number n) {
      double d = n.doubleValue();
      b.append(d == Math.rint(d) ? String.valueOf((long) d) : new java.math.BigDecimal(Double.toString(d)).toPlainString());
    } else if (o instanceof Map<?, ?> m) {
      String sep = "{";
      for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); sep = ","; q(b, tx((String) e.getKey())); b.append(':'); w(b, e.getValue()); }
      b.append(m.isEmpty() ? "{}" : "}");
    } else if (o instanceof List<?> l) {
      String sep = "[";
      for (Object e : l) { b.append(sep); sep = ","; w(b, e); }
      b.append(l.isEmpty() ? "[]" : "]");
    } else if (o instanceof Kept k) q(b, k.v());
    else q(b, tx(o.toString()));
  }

  /** A string served as written: a promo's link target keeps its real host, the browser (not the app) opens it. */
  record Kept(String v) { }

  static void q(StringBuilder b, String v) {
    b.append('"');
    for (char c : v.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    b.append('"');
  }

  /** An object from key/value pairs; null values are left out. */
  static Map M(Object... kv) {
    Map m = new LinkedHashMap();
    for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put(kv[i], kv[i + 1]);
    return m;
  }

  static List<Object> A(Object... v) { return new ArrayList<>(Arrays.asList(v)); }

  static Object g(Object o, Object... path) {
    for (Object k : path) o = o instanceof Map m ? m.get(k) : o instanceof List l && k instanceof Integer i && i < l.size() ? l.get(i) : null;
    return o;
  }

  static String s(Object o, Object... p) { Object v = g(o, p); return v == null ? null : v instanceof Double ? json(v) : v.toString(); }
  static double d(Object o, Object... p) { return g(o, p) instanceof Number n ? n.doubleValue() : 0; }
  static int n(Object o, Object... p) { return (int) d(o, p); }
  static List<Object> l(Object o, Object... p) { return g(o, p) instanceof List v ? v : new ArrayList<>(); }
  static boolean b(Object o, Object... p) { return Boolean.TRUE.equals(g(o, p)); }
  static String fmt(String t, Object... kv) { for (int i = 0; i < kv.length; i += 2) t = t.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1])); return t; }
  static String tt(String lang, String key) { return s(texts, lang, key); }
  static double r2(double x) { return Math.round(x * 100) / 100.0; }
  static double pc(double x) { return Math.round(x * 1000) / 10.0; }
  static Instant I(Object o, Object... p) { return OffsetDateTime.parse(s(o, p)).toInstant(); }
  static String T(Instant i) { return i.toString(); }
  static String at(Map m, int minutes) { return T(ko(m).plusSeconds(60L * minutes)); }
  static String sign(double x) { String v = x == Math.rint(x) ? String.valueOf((long) x) : String.valueOf(x); return x > 0 ? "+" + v : v; }

  static String sha(String alg, byte[] b) throws Exception {
    StringBuilder h = new StringBuilder();
    for (byte x : MessageDigest.getInstance(alg).digest(b)) h.append(String.format("%02x", x));
    return h.toString();
  }

  // ------------------------------------------------------------------------------------------ the sample world
  static Map team(Object id) { return (Map) teams.get(id); }
  static Map league(Object tid) { return (Map) leagues.get(s(team(tid), "league")); }
  static Instant ko(Map m) { return I(m, "kickoff"); }
  static long pid(Object tid, int idx) { return Long.parseLong((String) tid) * 100 + idx + 1; }
  static String pname(Object tid, int idx) { return s(team(tid), "squad", idx, 0); }
  static String tname(Object tid, String lang) { return s(team(tid), "en".equals(lang) ? "name" : "zh"); }
  static boolean fixed(Map m) { return g(m, "status") != null; } // postponed and the like: the clock does not move it

  /** Starting eleven (squad indexes, formation order) and bench, without the players ruled out. */
  static List<Integer>[] xi(Object tid, List<Object> inj) {
    Set<Integer> out = new HashSet<>();
    for (Object x : inj) if (!b(x, 2)) out.add(n(x, 0));
    String[] f = s(team(tid), "formation").split("-");
    int nf = Integer.parseInt(f[f.length - 1]), nm = 0;
    for (int i = 1; i < f.length - 1; i++) nm += Integer.parseInt(f[i]);
    Map<String, Integer> need = Map.of("G", 1, "D", Integer.parseInt(f[0]), "M", nm, "F", nf);
    List<Object> sq = l(team(tid), "squad");
    List<Integer> xi = new ArrayList<>(), bench = new ArrayList<>();
    for (String p : List.of("G", "D", "M", "F"))
      for (int i = 0, k = 0; i < sq.size(); i++) if (p.equals(s(sq, i, 1)) && !out.contains(i) && k < need.get(p)) { xi.add(i); k++; }
    for (int i = 0; xi.size() < 11 && i < sq.size(); i++) if (!xi.contains(i) && !out.contains(i) && !"G".equals(s(sq, i, 1))) xi.add(xi.size() - nf, i);
    for (int i = 0; i < sq.size(); i++) if (!xi.contains(i) && !out.contains(i)) bench.add(i);
    return new List[]{xi, bench};
  }

  static Map player(Object tid, int idx, String grid) {
    List<Object> p = l(team(tid), "squad", idx);
    return M("player_id", pid(tid, idx), "player_name", p.get(0), "position", p.get(1), "number", p.get(2), "grid", grid);
  }

  static Map lineup(Object tid, List<Object> inj, String key) {
    List<Integer>[] x = xi(tid, inj);
    String[] f = ("1-" + s(team(tid), "formation")).split("-");
    List<Object> xi = new ArrayList<>(), subs = new ArrayList<>();
    for (int r = 0, k = 0; r < f.length; r++)
      for (int c = 1; c <= Integer.parseInt(f[r]) && k < x[0].size(); c++) xi.add(player(tid, x[0].get(k++), (r + 1) + ":" + c));
    for (int i : x[1].subList(0, Math.min(7, x[1].size()))) subs.add(player(tid, i, null));
    return M("formation", s(team(tid), "formation"), "coach", s(team(tid), "coach"), key, xi, "substitutes", subs);
  }

  /** Where a match stands at sample time t: status, clock, the events so far, score and half-time score. */
  static class St { String status = "NS"; Integer minute, extra; int e; boolean started, done, live; int[] score = {0, 0}, ht; List<Object> events = new ArrayList<>(); }

  static int evAt(Object ev) { int m = n(ev, 0); return (m <= 45 ? m : m + 16) + n(ev, 1); } // minutes after kickoff, 15 minutes of half-time
  static boolean goal(Object ev) { return "GPO".contains(s(ev, 3)); }
  static int sd(Object ev) { return "h".equals(s(ev, 2)) ? 0 : 1; }

  static St st(Map m, Instant t) {
    St s = new St();
    if (fixed(m)) { s.status = s(m, "status"); return s; }
    int e = s.e = (int) Math.floorDiv(Duration.between(ko(m), t).getSeconds(), 60);
    if (e < 0) return s;
    s.started = true;
    if (e < 47) { s.status = "1H"; s.minute = Math.min(e, 45); if (e >= 45) s.extra = e - 44; }
    else if (e < 62) { s.status = "HT"; s.minute = 45; }
    else if (e < 111) { s.status = "2H"; s.minute = Math.min(e - 16, 90); if (e >= 107) s.extra = e - 106; }
    else { s.status = "FT"; s.minute = 90; s.done = true; }
    s.live = !s.done;
    for (Object ev : l(m, "events")) if (s.done || evAt(ev) <= e) s.events.add(ev);
    for (Object ev : s.events) if (goal(ev)) s.score[sd(ev)]++;
    if (e >= 47) { s.ht = new int[2]; for (Object ev : s.events) if (goal(ev) && n(ev, 0) <= 45) s.ht[sd(ev)]++; }
    return s;
  }

  static Map score(int[] v) { return v == null ? null : M("home", v[0], "away", v[1]); }
  static Instant cap(Map m) { Instant a = ko(m).minusSeconds(3600), b = T0.minusSeconds(600); return a.isBefore(b) ? a : b; } // when the pre-match documents were saved

  static Map identity(Map m) {
    String id = s(m, "id");
    return M("fixture", id, "date", s(m, "day"), "publication", "pub-" + id + "-1", "event", "ev-" + id, "kickoff", s(m, "kickoff"));
  }

  // ------------------------------------------------------------------------------------------ Poisson model on the sample xG
  static double po(double l, int k) { double r = Math.exp(-l); for (int i = 1; i <= k; i++) r *= l / i; return r; }

  static double[][] pm(double lh, double la) {
    double[][] p = new double[11][11];
    for (int i = 0; i < 11; i++) for (int j = 0; j < 11; j++) p[i][j] = po(lh, i) * po(la, j);
    return p;
  }

  static double[][] pm(Map m, double f) { return pm(d(m, "xg", 0) * f, d(m, "xg", 1) * f); }

  /** Home, draw, away from the score now (gh, ga) plus the goals still to come. */
  static double[] x12(double[][] p, int gh, int ga) {
    double[] r = new double[3];
    for (int i = 0; i < 11; i++) for (int j = 0; j < 11; j++) r[Integer.compare(ga + j, gh + i) + 1] += p[i][j];
    return r;
  }

  static double sum(double[][] p, java.util.function.BiPredicate<Integer, Integer> f) {
    double r = 0;
    for (int i = 0; i < 11; i++) for (int j = 0; j < 11; j++) if (f.test(i, j)) r += p[i][j];
    return r;
  }

  static String likely(double[][] p) {
    int b = 0;
    for (int k = 0; k < 121; k++) if (p[k / 11][k % 11] > p[b / 11][b % 11]) b = k;
    return b / 11 + "-" + b % 11;
  }

  /** {win, loss} weight of a line: kind 0 home handicap, 1 away handicap, 2 over, 3 under; quarter lines count half on each side. */
  static double[] settle(double[][] p, double line, int kind) {
    double s2 = line * 2, w = 0, lo = 0;
    double[] parts = Math.abs(s2 - Math.rint(s2)) > 1e-3 ? new double[]{Math.floor(s2) / 2, Math.ceil(s2) / 2} : new double[]{line};
    for (int i = 0; i < 11; i++)
      for (int j = 0; j < 11; j++) {
        double r = 0;
        for (double pt : parts) r += Math.signum(kind == 0 ? i - j + pt : kind == 1 ? j - i + pt : kind == 2 ? i + j - pt : pt - i - j) / parts.length;
        w += p[i][j] * Math.max(r, 0); lo += p[i][j] * Math.max(-r, 0);
      }
    return new double[]{w, lo};
  }

  static double share(double[] wl) { return wl[0] / (wl[0] + wl[1]); }
  static double odd(double[] wl, double mg) { return r2((1 + wl[1] / wl[0]) / (1 + mg)); }
  static double odd(double p, double mg) { return r2(1 / (p * (1 + mg))); }
  static Map V(String v, double odd) { return M("value", v, "odd", odd); }

  /** The quarter line nearest to an even bet: home handicap, or the goals line. */
  static double line(double[][] p, boolean totals) {
    double best = 0, gap = 9;
    for (int k = totals ? 2 : -12; k <= (totals ? 20 : 12); k++) {
      double gp = Math.abs(share(settle(p, k / 4.0, totals ? 2 : 0)) - 0.5);
      if (gp < gap - 1e-9) { gap = gp; best = k / 4.0; }
    }
    return best;
  }

  // ------------------------------------------------------------------------------------------ documents
  static void put(String url, Object o) throws Exception { byte[] b = json(o).getBytes(StandardCharsets.UTF_8); docs.put(url, b); revs.put(url, sha("SHA-256", b)); }
  static Map res(String url) { return M("url", url, "revision", revs.get(url)); }
  static void role(Map m, String file, Object value) throws Exception { put("/data/m/" + s(m, "id") + "/" + file + ".json", M("identity", identity(m), "value", value)); }

  static void build() throws Exception {
    Map<String, List<Object>> reviews = new TreeMap<>(Comparator.reverseOrder());
    for (Object o : matches) {
      Map m = (Map) o;
      Instant cap = cap(m);
      for (String lang : List.of("zh-CN", "en")) { role(m, "view." + lang, view(m, lang, cap)); role(m, "news." + lang, news(m, lang, cap)); }
      role(m, "market", market(m, cap));
      role(m, "base", base(m, cap));
      role(m, "statistics", M("schema_version", 1, "match_id", s(m, "id"), "kickoff", s(m, "kickoff"), "captured_at", T(cap), "errors", M(),
        "history", M("home", hist(s(m, "home"), cap), "away", hist(s(m, "away"), cap), "h2h", h2h(m, true))));
      role(m, "extras", extras(m, cap));
      role(m, "live", live(m, T0));
      if (b(m, "chief")) for (String lang : List.of("zh-CN", "en")) role(m, "report." + lang, M("fixture", s(m, "id"), "language", lang, "generatedAt", T(cap), "roles", A("football", "market", "chief")));
      if (st(m, T0).done) reviews.put(s(m, "kickoff") + s(m, "id"), review(m));
    }
    List<Object> rows = new ArrayList<>();
    reviews.values().forEach(rows::addAll);
    put("/data/index.json", index(rows));
  }

  static Map index(List<Object> reviews) throws Exception {
    Map<String, List<Map>> byDay = new TreeMap<>();
    for (Object o : matches) byDay.computeIfAbsent(s(o, "day"), k -> new ArrayList<>()).add((Map) o);
    Map catalogs = new LinkedHashMap();
    List<Object> refs = new ArrayList<>(), later = new ArrayList<>(), top = new ArrayList<>(), players = new ArrayList<>();
    for (Map.Entry<String, List<Map>> day : byDay.entrySet()) {
      String d = day.getKey();
      Instant c = g(world, "days", d) == null ? T0 : I(world, "days", d, "capturedAt"); // earlier days were saved before their kickoffs
      List<Map> ms = day.getValue();
      ms.sort(Comparator.comparing(StandIn::ko));
      List<Object> entries = new ArrayList<>(), heads = new ArrayList<>();
      Map news = new LinkedHashMap();
      for (String lang : List.of("zh-CN", "en")) {
        Map fixtures = new LinkedHashMap();
        for (Map m : ms) fixtures.put(s(m, "id"), M("items", items(m, lang), "prematch_intelligence", intel(m, lang, cap(m)), "prematch_validation", validation(m, cap(m))));
        String url = "/data/news/day" + LocalDate.parse(mainDay).until(LocalDate.parse(d)).getDays() + "." + lang + ".json";
        put(url, M("date", d, "fixtures", fixtures));
        news.put(lang, M("url", url, "revision", revs.get(url), "date", d));
      }
      for (int i = 0; i < ms.size(); i++) {
        entries.add(entry(ms.get(i), c));
        (d.equals(mainDay) ? refs : later).add(A(d, i));
        for (Object a : visible(ms.get(i))) heads.add(M("title", g(a, 7), "summary", para(a, 8, 0), "publisher", g(a, 5), "published_at", at(ms.get(i), n(a, 1)),
          "url", "https://news.example/" + s(ms.get(i), "id") + "/" + g(a, 0), "match", M("id", s(ms.get(i), "id"))));
      }
      heads.sort(Comparator.comparing(h -> s(h, "published_at")).reversed());
      if (d.equals(mainDay)) top.addAll(heads.subList(0, Math.min(3, heads.size())));
      catalogs.put(d, M("date", d, "capturedAt", T(c), "entries", entries, "headlines", heads.subList(0, Math.min(6, heads.size())), "news", news));
    }
    refs.addAll(later);
    Map names = new LinkedHashMap();
    for (String lang : List.of("zh-CN", "ar")) {
      String k = lang.equals("ar") ? "ar" : "zh";
      Map tn = new TreeMap(), cn = new TreeMap();
      for (Object t : teams.keySet()) tn.put(t, s(teams, t, k));
      for (Object c : leagues.keySet()) cn.put(c, s(leagues, c, k));
      names.put(lang, M("teams", tn, "competitions", cn));
    }
    for (Object t : teams.keySet()) for (int i = 0; i < l(teams, t, "squad").size(); i++) players.add(String.valueOf(pid(t, i)));
    return M("currentDate", mainDay, "catalogs", catalogs, "matchRefs", refs, "news", top, "reviews", reviews, "i18nNames", names, "assetMaps", M("playerIds", players));
  }

  static Map entry(Map m, Instant c) {
    String id = s(m, "id"), h = s(m, "home"), a = s(m, "away"), u = "/data/m/" + id + "/";
    Map H = team(h), lg = league(h);
    St st = st(m, c);
    double[] p = x12(pm(m, 1), 0, 0);
    Map r = new LinkedHashMap();
    for (String role : List.of("viewBasic", "view")) { r.put(role, res(u + "view.zh-CN.json")); r.put(role + ":en", res(u + "view.en.json")); }
    for (String role : List.of("marketCurrent=market", "base", "statistics", "extras", "live", "news:zh-CN=news.zh-CN", "news:en=news.en"))
      r.put(role.split("=")[0], res(u + role.substring(role.indexOf('=') + 1) + ".json"));
    if (b(m, "chief")) { r.put("report", res(u + "report.zh-CN.json")); r.put("report:en", res(u + "report.en.json")); } // the saved Pro report, a Pro role
    return M("id", id, "kickoff", s(m, "kickoff"), "cutoff", at(m, -60), "home", s(H, "name"), "away", s(team(a), "name"), "home_team_id", h, "away_team_id", a,
      "home_logo", "https://h5.app.example/logos/" + h + ".png", "away_logo", "https://h5.app.example/logos/" + a + ".png",
      "league", s(lg, "name"), "league_key", s(lg, "key"), "competition_id", s(H, "league"), "competition_season", s(lg, "season"),
      "league_id", Integer.parseInt(s(H, "league")), "searchNames", String.join(" ", s(H, "code"), s(team(a), "code"), s(H, "zh"), s(team(a), "zh")),
      "venue", M("name", s(H, "stadium", 0), "city", s(H, "stadium", 1)), "referee", s(m, "referee"),
      "status", st.status, "minute", st.minute, "extra", st.extra, "score", st.started ? score(st.score) : null,
      "score_breakdown", st.ht == null ? null : M("halftime", score(st.ht)), "scoreUpdatedAt", st.started ? T(c) : null, "identity", identity(m),
      "contentAvailability", M("basicAI", !fixed(m), "basicProbability", A(pc(p[0]), pc(p[1]), pc(p[2])),
        "readableProRoles", b(m, "chief") ? A("football", "market", "chief") : A()),
      "resources", r);
  }

  /** A team's finished matches before t, newest first: its saved history plus the sample's own finished matches. */
  static List<Object> hist(String tid, Instant t) {
    List<Map> out = new ArrayList<>();
    List<Object> keys = l(world, "historyMetrics");
    for (Object r : l(team(tid), "history")) {
      if (!I(r, 1).isBefore(t)) continue;
      Map met = new LinkedHashMap();
      for (int k = 0; k < keys.size(); k++) met.put(keys.get(k), M("for", g(r, 6 + 2 * k), "against", g(r, 7 + 2 * k)));
      out.add(row(tid, s(r, 0), s(r, 1), "h".equals(s(r, 2)), s(r, 3), n(r, 4), n(r, 5), met));
    }
    for (Object o : matches) {
      Map m = (Map) o;
      int me = SIDES.indexOf(tid.equals(s(m, "home")) ? "home" : tid.equals(s(m, "away")) ? "away" : "");
      St st = st(m, t);
      if (me < 0 || !st.done) continue;
      Map met = new LinkedHashMap();
      ((Map<String, List>) m.get("stats")).forEach((k, v) -> {
        double f = d(v, me) + d(v, 2 + me), a = d(v, 1 - me) + d(v, 3 - me);
        met.put(k, k.equals("Ball Possession") ? M("for", Math.round(f / 2), "against", Math.round(a / 2)) : M("for", r2(f), "against", r2(a)));
      });
      int[] yc = new int[2];
      for (Object ev : st.events) if ("Y".equals(s(ev, 3))) yc[sd(ev)]++;
      met.put("Yellow Cards", M("for", yc[me], "against", yc[1 - me]));
      out.add(row(tid, s(m, "id"), s(m, "kickoff"), me == 0, s(m, SIDES.get(1 - me)), st.score[me], st.score[1 - me], met));
    }
    out.sort(Comparator.comparing((Map r) -> s(r, "date")).reversed());
    return new ArrayList<>(out);
  }

  static Map row(String tid, String fid, String date, boolean home, String opp, int gf, int ga, Map met) {
    return M("fixture_id", "fixture:" + fid, "date", date, "status", "FT", "venue", home ? "home" : "away", "opponent", s(team(opp), "name"), "opponent_id", "team:" + opp,
      "competition", s(league(tid), "name"), "competition_id", s(team(tid), "league"), "goals_for", gf, "goals_against", ga, "metrics", met);
  }

  /** Past meetings from the home side's view: statistics rows, or the raw rows of base. */
  static List<Object> h2h(Map m, boolean stats) {
    List<Object> out = new ArrayList<>();
    String h = s(m, "home"), a = s(m, "away");
    for (Object r : l(m, "h2h")) {
      boolean home = "h".equals(s(r, 1));
      out.add(stats ? row(h, "h2h-" + s(m, "id") + "-" + out.size(), s(r, 0), home, a, n(r, 2), n(r, 3),
          M("Total Shots", M("for", g(r, 4), "against", g(r, 5)), "Shots on Goal", M("for", g(r, 6), "against", g(r, 7)),
            "Corner Kicks", M("for", g(r, 8), "against", g(r, 9)), "Ball Possession", M("for", g(r, 10), "against", 100 - n(r, 10))))
        : M("date", s(r, 0), "competition", s(league(h), "name"), "venue", home ? "home" : "away", "opponent", s(team(a), "name"), "opponent_id", "team:" + a,
          "goals_for", g(r, 2), "goals_against", g(r, 3)));
    }
    return out;
  }

  static Map base(Map m, Instant cap) {
    Map lg = league(s(m, "home"));
    List<Object> tab = new ArrayList<>(l(lg, "table")), rows = new ArrayList<>();
    java.util.function.ToIntFunction<Object> pts = r -> 3 * n(r, 2) + n(r, 3);
    tab.sort(Comparator.comparingInt(pts).thenComparingInt(r -> n(r, 5) - n(r, 6)).thenComparingInt(r -> n(r, 5)).reversed());
    for (Object r : tab)
      rows.add(M("rank", rows.size() + 1, "team", M("id", Integer.parseInt(s(r, 0)), "name", s(teams, s(r, 0), "name")), "points", pts.applyAsInt(r),
        "goalsDiff", n(r, 5) - n(r, 6), "all", M("played", g(r, 1), "win", g(r, 2), "draw", g(r, 3), "lose", g(r, 4), "goals", M("for", g(r, 5), "against", g(r, 6))),
        "description", rows.isEmpty() ? "Promotion - Continental Cup" : rows.size() >= tab.size() - 2 ? "Relegation - Second Tier" : null));
    Object lid = Integer.parseInt(s(team(s(m, "home")), "league")), season = g(lg, "season");
    return M("capturedAt", T(cap), "row", M(
      "fixture", M("competition_id", lid, "competition_season", season, "round", s(lg, "round"), "competition_has_standings", true),
      "teams", M("home", M("id", "team:" + s(m, "home"), "matches", A()), "away", M("id", "team:" + s(m, "away"), "matches", A())),
      "source_checks", M("standings", T(cap), "home_future", T(cap), "away_future", T(cap)),
      "standings", A(M("league", M("id", lid, "season", season, "standings", A(rows)))),
      "head_to_head", h2h(m, false), "upcoming", M("home", upcoming(s(m, "home"), ko(m)), "away", upcoming(s(m, "away"), ko(m)))));
  }

  /** A team's next fixtures after a kickoff: its saved ones plus the sample's later matches. */
  static List<Object> upcoming(String tid, Instant after) {
    List<Map> out = new ArrayList<>();
    String lg = s(league(tid), "name");
    for (Object r : l(team(tid), "next")) out.add(M("date", s(r, 0), "competition", lg, "venue", "h".equals(s(r, 1)) ? "home" : "away", "opponent", s(team(s(r, 2)), "name")));
    for (Object o : matches) {
      boolean home = tid.equals(s(o, "home"));
      if (home || tid.equals(s(o, "away"))) out.add(M("date", s(o, "kickoff"), "competition", lg, "venue", home ? "home" : "away", "opponent", s(team(s(o, home ? "away" : "home")), "name")));
    }
    out.removeIf(r -> !I(r, "date").isAfter(after));
    out.sort(Comparator.comparing(r -> s(r, "date")));
    return new ArrayList<>(out);
  }

  static int pts(List<Object> rows) {
    int p = 0;
    for (Object r : rows.subList(0, Math.min(5, rows.size()))) p += Integer.compare(n(r, "goals_for"), n(r, "goals_against")) == 1 ? 3 : n(r, "goals_for") == n(r, "goals_against") ? 1 : 0;
    return p;
  }

  static Map view(Map m, String lang, Instant cap) {
    String h = s(m, "home"), a = s(m, "away"), hn = tname(h, lang), an = tname(a, lang);
    double[][] p = pm(m, 1);
    double[] r = x12(p, 0, 0);
    List<Object> hh = hist(h, cap), ha = hist(a, cap);
    String head = Math.abs(r[0] - r[2]) < 0.06 ? tt(lang, "headEven") : fmt(tt(lang, r[0] > r[2] ? "headHome" : "headAway"), "home", hn, "away", an);
    Object[] v = {"home", hn, "away", an, "ph", pc(r[0]), "pd", pc(r[1]), "pa", pc(r[2]), "xh", d(m, "xg", 0), "xa", d(m, "xg", 1), "score", likely(p),
      "fh", pts(hh), "fa", pts(ha), "nh", l(m, "inj", "home").size(), "na", l(m, "inj", "away").size(), "n", Math.min(hh.size(), ha.size())};
    Map players = new LinkedHashMap(), exp = new LinkedHashMap(), prev = new LinkedHashMap(), abs = new LinkedHashMap();
    for (String side : SIDES) {
      String tid = s(m, side);
      List<Object> inj = l(m, "inj", side), list = new ArrayList<>(), ab = new ArrayList<>(), past = side.equals("home") ? hh : ha;
      for (int i = 0; i < l(team(tid), "squad").size(); i++) {
        List<Object> q = l(team(tid), "squad", i);
        Object hurt = null;
        for (Object x : inj) if (n(x, 0) == i) hurt = x;
        String why = s(hurt, 1);
        list.add(M("player_id", pid(tid, i), "player_name", q.get(0), "registered_position", q.get(1), "number", q.get(2), "age", q.get(3), "starts", q.get(4),
          "minutes", n(q, 4) * 84, "goals", q.get(5), "assists", q.get(6), "photo", "/players/player-" + pid(tid, i) + ".png", "injury_reason", why,
          "reported_status", hurt == null ? "available" : b(hurt, 2) ? "questionable" : why.contains("Card") ? "suspended" : "unavailable"));
        if (hurt != null) ab.add(M("name", q.get(0), "reason", why, "doubtful", b(hurt, 2)));
      }
      players.put(side, list);
      abs.put(side, ab);
      Map e = lineup(tid, inj, "players");
      e.put("lineup_kind", "projected"); e.put("authority", "model");
      exp.put(side, e);
      if (past.isEmpty()) continue;
      Map pv = lineup(tid, List.of(), "players"), last = (Map) past.get(0);
      pv.putAll(M("source_kickoff_at", last.get("date"), "source_fixture_id", last.get("fixture_id"), "opponent_name", last.get("opponent"), "coach", M("name", s(team(tid), "coach"))));
      prev.put(side, pv);
    }
    return M("basic", M("generatedAt", T(cap), "homeWinProbability", pc(r[0]), "drawProbability", pc(r[1]), "awayWinProbability", pc(r[2]),
        "homeExpectedGoals", d(m, "xg", 0), "awayExpectedGoals", d(m, "xg", 1), "mostLikelyScore", likely(p), "qualityMessage", fmt(tt(lang, "quality"), v)),
      "basicAnalysis", M("provider", "model", "generatedAt", T(cap), "headline", head, "summary", fmt(tt(lang, "summary"), v),
        "paragraphs", A(fmt(tt(lang, "xg"), v), fmt(tt(lang, "form"), v), fmt(tt(lang, "absent"), v)), "riskNote", tt(lang, "risk")),
      "players", players, "expected", exp, "previous", prev, "absences", abs);
  }

  static final String[][] MARKETS = {{"one_x_two", "home_odds", "draw_odds", "away_odds"}, {"handicap", "home_decimal_odds", "home_line", "away_decimal_odds"},
    {"totals", "over_decimal_odds", "line", "under_decimal_odds"}};

  /** Each bookmaker's opening and current prices from the opening and current xG, its margin and tilt; then their average. */
  static Map market(Map m, Instant cap) {
    List<Object> cos = new ArrayList<>();
    for (Object bk : fixed(m) ? List.of() : l(world, "bookmakers")) {
      Map c = M("bookmaker", s(bk, 0), "recorded", true);
      Map[] op = quotes(d(m, "openXg", 0) * (1 + d(bk, 2)), d(m, "openXg", 1) * (1 - d(bk, 2)), d(bk, 1)), cu = quotes(d(m, "xg", 0) * (1 + d(bk, 2)), d(m, "xg", 1) * (1 - d(bk, 2)), d(bk, 1));
      for (int k = 0; k < 3; k++) c.put(MARKETS[k][0], M("opening", op[k], "current", cu[k], "history_count", n(bk, 3)));
      cos.add(c);
    }
    if (!cos.isEmpty()) {
      Map avg = M("bookmaker", "机构平均", "recorded", false);
      for (String[] k : MARKETS) {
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
    Map state = M("state", fixed(m) ? "inactive" : "available");
    return M("captured_at", T(cap), "companies", cos, "market_availability", M("one_x_two", state, "handicap", state, "totals", state));
  }

  static Map[] quotes(double lh, double la, double mg) {
    double[][] p = pm(lh, la);
    double[] r = x12(p, 0, 0);
    double ah = line(p, false), ou = line(p, true);
    return new Map[]{M("home_odds", odd(r[0], mg), "draw_odds", odd(r[1], mg), "away_odds", odd(r[2], mg)),
      M("home_decimal_odds", odd(settle(p, ah, 0), mg), "home_line", ah, "away_decimal_odds", odd(settle(p, -ah, 1), mg)),
      M("over_decimal_odds", odd(settle(p, ou, 2), mg), "line", ou, "under_decimal_odds", odd(settle(p, ou, 3), mg))};
  }

  /** More markets and a prediction, priced from the same model; corners from the teams' saved corner averages. */
  static Map extras(Map m, Instant cap) {
    double[][] p = pm(m, 1), p1 = pm(m, .45);
    double[] r = x12(p, 0, 0);
    double mg = 0.06, xh = d(m, "xg", 0), xa = d(m, "xg", 1), btts = (1 - po(xh, 0)) * (1 - po(xa, 0)), odd = sum(p, (i, j) -> (i + j) % 2 == 1), corners = 0, over = 0;
    double ah = line(p, false);
    List<Object> exact = new ArrayList<>();
    List<Integer> sc = new ArrayList<>();
    for (int k = 0; k < 25; k++) sc.add(k);
    sc.sort(Comparator.comparingDouble(k -> -p[k / 5][k % 5]));
    for (int k : sc.subList(0, 6)) exact.add(V(k / 5 + ":" + k % 5, odd(p[k / 5][k % 5], mg)));
    for (String side : SIDES) { List<Object> hs = hist(s(m, side), cap); for (Object row : hs) corners += d(row, "metrics", "Corner Kicks", "for") / hs.size(); }
    for (int k = 10; k < 40; k++) over += po(corners, k);
    String hn = tname(s(m, "home"), "en"), an = tname(s(m, "away"), "en");
    String adv = r[0] >= .5 ? "Winner : " + hn : r[2] >= .5 ? "Winner : " + an : r[0] >= r[2] ? "Double chance : " + hn + " or draw" : "Double chance : draw or " + an;
    adv += sum(p, (i, j) -> i + j <= 3) >= .75 ? " and -3.5 goals" : sum(p, (i, j) -> i + j >= 2) >= .75 ? " and +1.5 goals" : "";
    String fav = r[0] >= r[2] ? "home" : "away";
    return M("captured_at", T(cap), "bookmaker", "Pinnacle", "markets", A(
        M("name", "Asian Handicap", "values", A(M("value", "Home", "handicap", sign(ah), "odd", odd(settle(p, ah, 0), mg)), M("value", "Away", "handicap", sign(-ah), "odd", odd(settle(p, -ah, 1), mg)))),
        M("name", "Both Teams Score", "values", A(V("Yes", odd(btts, mg)), V("No", odd(1 - btts, mg)))),
        M("name", "Double Chance", "values", A(V("Home/Draw", odd(r[0] + r[1], mg)), V("Home/Away", odd(r[0] + r[2], mg)), V("Draw/Away", odd(r[1] + r[2], mg)))),
        M("name", "Exact Score", "values", exact),
        M("name", "Goals Over/Under First Half", "values", A(V("Over 0.5", odd(settle(p1, .5, 2), mg)), V("Under 0.5", odd(settle(p1, .5, 3), mg)),
          V("Over 1.5", odd(settle(p1, 1.5, 2), mg)), V("Under 1.5", odd(settle(p1, 1.5, 3), mg)))),
        M("name", "Odd/Even", "values", A(V("Odd", odd(odd, mg)), V("Even", odd(1 - odd, mg)))),
        M("name", "Clean Sheet - Home", "values", A(V("Yes", odd(po(xa, 0), mg)), V("No", odd(1 - po(xa, 0), mg)))),
        M("name", "Clean Sheet - Away", "values", A(V("Yes", odd(po(xh, 0), mg)), V("No", odd(1 - po(xh, 0), mg)))),
        M("name", "Corners Over Under", "values", A(V("Over 9.5", odd(over, mg)), V("Under 9.5", odd(1 - over, mg))))),
      "predictions", M("advice", adv, "winner", M("id", Integer.parseInt(s(m, fav)), "name", fav.equals("home") ? hn : an, "comment", adv.startsWith("Double") ? "Win or draw" : null),
        "win_or_draw", adv.startsWith("Double"), "under_over", share(settle(p, 2.5, 2)) >= .5 ? "+2.5" : "-2.5",
        "percent", M("home", Math.round(r[0] * 100) + "%", "draw", Math.round(r[1] * 100) + "%", "away", Math.round(r[2] * 100) + "%")),
      "venue", M("name", s(team(s(m, "home")), "stadium", 0), "city", s(team(s(m, "home")), "stadium", 1), "capacity", g(team(s(m, "home")), "stadium", 2),
        "surface", s(team(s(m, "home")), "stadium", 3)));
  }

  /** The live document at sample time t: state, line-ups (from an hour before kickoff), events, statistics so far, in-play odds. */
  static Map live(Map m, Instant t) {
    St st = st(m, t);
    String h = s(m, "home"), a = s(m, "away");
    String obs = st.done ? at(m, 113) : T(t);
    Map v = M("capturedAt", obs, "coverage", M("match", M("observed_at", obs)), "match", M("fixture_id", s(m, "id"), "status", st.status, "minute", st.minute,
      "extra", st.extra, "score", st.started ? score(st.score) : null, "score_breakdown", st.ht == null ? null : M("halftime", score(st.ht))));
    if (!fixed(m) && !t.isBefore(ko(m).minusSeconds(3600))) v.put("lineups", M("home", lineup(h, l(m, "inj", "home"), "starters"), "away", lineup(a, l(m, "inj", "away"), "starters")));
    if (!st.started) return v;
    double[] f = {Math.min(st.e, 45) / 45.0, Math.max(0, Math.min(st.e - 62, 45)) / 45.0}; // share of each half played
    List<Object> stats = new ArrayList<>(), evs = new ArrayList<>();
    ((Map<String, List>) m.get("stats")).forEach((k, x) -> {
      boolean pos = k.equals("Ball Possession");
      double[] q = new double[4];
      for (int i = 0; i < 4; i++) q[i] = pos ? d(x, i) : k.equals("expected_goals") ? r2(d(x, i) * f[i / 2]) : Math.round(d(x, i) * f[i / 2]);
      double hv = pos ? Math.round((q[0] + q[2] * f[1]) / (1 + f[1])) : r2(q[0] + q[2]);
      stats.add(M("key", k, "home", hv, "away", pos ? 100 - hv : r2(q[1] + q[3]), "periods", M("first", M("home", q[0], "away", q[1]), "second", f[1] > 0 ? M("home", q[2], "away", q[3]) : null)));
    });
    int[] yc = new int[4], subs = new int[2];
    for (Object ev : st.events) {
      int side = sd(ev), x = n(ev, 1);
      String k = s(ev, 3), tid = side == 0 ? h : a;
      if (k.equals("Y")) yc[side + (n(ev, 0) <= 45 ? 0 : 2)]++;
      String[] td = switch (k) {
        case "G" -> new String[]{"Goal", "Normal Goal"}; case "P" -> new String[]{"Goal", "Penalty"}; case "O" -> new String[]{"Goal", "Own Goal"};
        case "Y" -> new String[]{"Card", "Yellow Card"}; case "R" -> new String[]{"Card", "Red Card"};
        case "S" -> new String[]{"subst", "Substitution " + ++subs[side]}; default -> new String[]{"Var", "Goal cancelled"};
      };
      evs.add(M("minute", n(ev, 0), "extra", x > 0 ? x : null, "minute_label", x > 0 ? n(ev, 0) + "+" + x : null, "side", SIDES.get(side), "type", td[0], "detail", td[1],
        "is_goal", goal(ev), "player", M("name", pname(k.equals("O") ? (side == 0 ? a : h) : tid, n(ev, 4))), "assist", g(ev, 5) == null ? null : M("name", pname(tid, n(ev, 5)))));
    }
    stats.add(M("key", "Yellow Cards", "home", yc[0] + yc[2], "away", yc[1] + yc[3], "periods", M("first", M("home", yc[0], "away", yc[1]), "second", f[1] > 0 ? M("home", yc[2], "away", yc[3]) : null)));
    v.put("statistics", stats);
    v.put("events", evs);
    if (st.live) { // in-play prices: the goals still to come over the minutes left, on top of the score now
      double rest = Math.max(0, 90 - st.minute) / 90.0, mg = 0.07;
      double[][] p = pm(m, rest);
      double[] r = x12(p, st.score[0], st.score[1]), none = {po(d(m, "xg", 0) * rest, 0), po(d(m, "xg", 1) * rest, 0)};
      double over = 1 - p[0][0], bt = (st.score[0] > 0 ? 1 : 1 - none[0]) * (st.score[1] > 0 ? 1 : 1 - none[1]);
      String line = st.score[0] + st.score[1] + ".5";
      List<Object> odds = A(M("name", "Match Winner", "values", A(V("Home", odd(r[0], mg)), V("Draw", odd(r[1], mg)), V("Away", odd(r[2], mg)))),
        M("name", "Goals Over/Under", "values", A(V("Over " + line, odd(over, mg)), V("Under " + line, odd(1 - over, mg)))));
      if (bt < .99) odds.add(M("name", "Both Teams Score", "values", A(V("Yes", odd(bt, mg)), V("No", odd(1 - bt, mg)))));
      v.put("liveOdds", odds);
    }
    return v;
  }

  // ------------------------------------------------------------------------------------------ news, prematch brief, reviews
  /** The match's articles already published at the sample's now; an article is [key, minutes from kickoff, category, relationship, side, publisher, scope, title, body, zh title, zh body, historical]. */
  static List<Object> visible(Map m) {
    List<Object> out = new ArrayList<>();
    for (Object a : l(m, "articles")) if (!pub(m, a).isAfter(T0)) out.add(a);
    return out;
  }

  static Instant pub(Map m, Object a) { return ko(m).plusSeconds(60L * n(a, 1)); }

  static String para(Object a, int field, int i) { String[] p = s(a, field).split("\n"); return p[Math.min(i, p.length - 1)]; }

  static List<Object> items(Map m, String lang) {
    boolean zh = lang.equals("zh-CN");
    List<Object> out = new ArrayList<>();
    for (Object a : visible(m)) {
      String cat = s(a, 2), scope = s(a, 6), title = s(a, zh ? 9 : 7);
      out.add(M("id", s(m, "id") + "-" + g(a, 0), "title", title, "reading_title", title, "publisher", g(a, 5), "published_at", at(m, n(a, 1)),
        "url", "https://news.example/" + s(m, "id") + "/" + g(a, 0), "category", cat, "categories", cat.equals("injury") ? A(cat, "lineup") : A(cat),
        "relationship", g(a, 3), "side", g(a, 4), "match_timing", n(a, 1) > 0 ? "after_kickoff" : null, "historical_context", g(a, 11),
        "content_scope", scope, "language", "en", "reading_body", scope.equals("full_body") ? s(a, zh ? 10 : 8) : null, "has_reading_body", scope.equals("full_body") ? true : null,
        "body", scope.equals("article_excerpt") ? para(a, zh ? 10 : 8, 0) : null,
        "translation", zh ? M("status", "ready", "language", "zh-CN", "original_language", "en", "title_translated", true, "body_translated", true) : null));
    }
    return out;
  }

  /** The prematch brief: facts from the saved absences and the press article, line-ups, and the articles published before kickoff as sources. */
  static Map intel(Map m, String lang, Instant cap) {
    Map<String, Object> src = new LinkedHashMap<>(), used = new LinkedHashMap<>();
    for (Object a : visible(m)) if (n(a, 1) <= 0) src.put(s(a, 0), a);
    if (fixed(m) || !src.containsKey("pv")) return null;
    boolean zh = lang.equals("zh-CN");
    String id = s(m, "id");
    List<Object> facts = new ArrayList<>(), changes = new ArrayList<>(), lineups = new ArrayList<>(), sources = new ArrayList<>();
    for (String side : SIDES) {
      String tid = s(m, side), sid = src.containsKey("in") && side.equals(g(src.get("in"), 4)) ? "in" : "pv", lu = src.containsKey("lu") ? "lu" : "pv";
      for (Object x : l(m, "inj", side)) {
        String title = fmt(tt(lang, b(x, 2) ? "doubt" : "out"), "player", pname(tid, n(x, 0)));
        facts.add(M("id", "f-" + side + "-" + n(x, 0), "side", side, "category", "injury", "status", b(x, 2) ? "possible" : "official", "title", title,
          "summary", Objects.toString(zh ? s(texts, lang, "reasons", s(x, 1)) : null, s(x, 1)), "impact", fmt(tt(lang, "impact"), "team", tname(tid, lang), "pos", s(texts, lang, "pos", s(team(tid), "squad", n(x, 0), 1))),
          "evidence", A(M("source_id", "s-" + sid, "paragraph_id", "p1"))));
        changes.add(M("kind", "added", "side", side, "title", title));
        used.put(sid, src.get(sid));
      }
      List<Object> names = new ArrayList<>();
      for (Object p : l(lineup(tid, l(m, "inj", side), "players"), "players")) names.add(M("name", s(p, "player_name")));
      lineups.add(M("side", side, "source_id", "s-" + lu, "status", lu.equals("lu") ? "official_confirmed" : "predicted", "formation", s(team(tid), "formation"), "players", names));
      used.put(lu, src.get(lu));
    }
    if (src.containsKey("pr")) {
      used.put("pr", src.get("pr"));
      facts.add(M("id", "f-press", "side", "home", "category", "press", "status", "coach_statement", "title", s(src.get("pr"), zh ? 9 : 7),
        "summary", para(src.get("pr"), zh ? 10 : 8, 1), "impact", "", "evidence", A(M("source_id", "s-pr", "paragraph_id", "p2"))));
    }
    used.forEach((k, a) -> sources.add(M("id", "s-" + k, "url", "https://news.example/" + id + "/" + k, "publisher", g(a, 5),
      "kind", s(a, 5).startsWith("Club") ? "club" : "media", "title", g(a, 7), "published_at", at(m, n(a, 1)))));
    String hn = tname(s(m, "home"), lang), an = tname(s(m, "away"), lang);
    return M("schema_version", 1, "generated_at", T(cap), "retrospective", ko(m).isBefore(T0),
      "fixture", M("match_id", id, "kickoff", s(m, "kickoff"), "home_name", hn, "away_name", an, "home_aliases", A(s(team(s(m, "home")), "code")), "away_aliases", A(s(team(s(m, "away")), "code"))),
      "overview", fmt(tt(lang, "overview"), "home", hn, "away", an, "nh", l(m, "inj", "home").size(), "na", l(m, "inj", "away").size()),
      "changes", changes, "facts", facts, "lineups", lineups, "limitations", g(texts, lang, "limits"), "sources", sources);
  }

  static Map validation(Map m, Instant cap) {
    return fixed(m) ? null : M("schema_version", 1, "fixture", M("match_id", s(m, "id"), "kickoff", s(m, "kickoff")), "checked_at", T(cap.plusSeconds(300)),
      "status", "current", "original_generated_at", T(cap), "blocked_source_ids", A(), "withdrawn_fact_ids", A());
  }

  static Map news(Map m, String lang, Instant cap) {
    boolean pending = false; // an article published after the brief but before kickoff waits for the next one
    for (Object a : visible(m)) pending |= n(a, 1) <= 0 && pub(m, a).isAfter(cap);
    return M("match_id", s(m, "id"), "status", "complete", "items", items(m, lang), "prematch_intelligence", intel(m, lang, cap), "prematch_validation", validation(m, cap),
      "prematch_checks", M("match_id", s(m, "id"), "kickoff", s(m, "kickoff"), "checked_at", T(cap.plusSeconds(300)), "pending_update", pending));
  }

  /** Review rows and documents of a finished match: the pre-match picks of the model, settled later against the score. */
  static List<Object> review(Map m) throws Exception {
    String id = s(m, "id"), h = s(m, "home"), a = s(m, "away"), pick = "home";
    double[][] p = pm(m, 1);
    double[] r = x12(p, 0, 0);
    St st = st(m, T0);
    Map zh = (Map) texts.get("zh-CN"), match = M("id", id, "kickoff", s(m, "kickoff"), "home", tname(h, "en"), "away", tname(a, "en"), "league", s(league(h), "name"));
    List<Object> js = new ArrayList<>(), keys = l(m, "judge"), tl = new ArrayList<>();
    for (Object k : keys) {
      String dir, sel;
      Double ln = null;
      double pp;
      if (k.equals("result")) {
        int i = r[0] >= r[1] && r[0] >= r[2] ? 0 : r[2] >= r[1] ? 2 : 1;
        dir = List.of("home", "draw", "away").get(i); sel = s(zh, "picks", dir); pp = r[i];
        if (i != 1) pick = dir;
      } else {
        boolean hc = k.equals("handicap");
        double ln0 = line(p, !hc), sh = share(settle(p, ln0, hc ? 0 : 2));
        dir = hc ? (sh >= .5 ? "home" : "away") : sh >= .5 ? "over" : "under";
        ln = hc && dir.equals("away") ? -ln0 : ln0; pp = Math.max(sh, 1 - sh);
        sel = hc ? s(zh, "picks", dir + "Side") + " " + sign(ln) : s(zh, "picks", dir) + " " + sign(ln).replace("+", "");
      }
      js.add(M("key", k, "selection", sel, "direction", dir, "line", ln,
        "reasoning", fmt(s(zh, "review"), "home", tname(h, "zh"), "away", tname(a, "zh"), "xh", d(m, "xg", 0), "xa", d(m, "xg", 1), "pick", sel, "p", pc(pp))));
    }
    int[] run = new int[2];
    for (Object ev : st.events) {
      if (!goal(ev)) continue;
      run[sd(ev)]++;
      String k = s(ev, 3);
      tl.add(M("index", tl.size(), "minute_label", n(ev, 0) + (n(ev, 1) > 0 ? "+" + n(ev, 1) : ""), "side", SIDES.get(sd(ev)), "score", score(run),
        "player", M("name", pname(s(m, SIDES.get(k.equals("O") ? 1 - sd(ev) : sd(ev))), n(ev, 4))), "detail", k.equals("G") ? "Normal Goal" : k.equals("P") ? "Penalty" : "Own Goal"));
    }
    double own = d(m, "stats", "Ball Possession", pick.equals("home") ? 0 : 1) + d(m, "stats", "Ball Possession", pick.equals("home") ? 2 : 3);
    List<Object> rows = new ArrayList<>();
    for (String tier : b(m, "proReview") ? List.of("pro", "ai") : List.of("ai")) {
      String url = "/data/reviews/" + id + (tier.equals("pro") ? "-pro-1.json" : "-ai.json");
      boolean pro = tier.equals("pro");
      put(url, M("tier", tier, "match", match, "frozenBeforeKickoff", true, "frozenAt", at(m, -60),
        "result", M("state", "ready", "status", "FT", "score", score(st.score), "halftime", score(st.ht)), "judgments", js,
        "audit", M("timelineComplete", true, "timeline", tl, "scenarioMatch", pro ? likely(p).equals(st.score[0] + "-" + st.score[1]) : null,
          "control", pro ? M("state", own >= 100 ? "support" : "against") : null),
        "probability", M("homeWin", pc(r[0]) / 100, "draw", pc(r[1]) / 100, "awayWin", pc(r[2]) / 100, "mostLikelyScore", likely(p)), "preReasoning", s(js, 0, "reasoning")));
      rows.add(M("tier", tier, "reviewDay", s(m, "day"), "reviewState", "ready", "judgmentKeys", keys, "match", match,
        "result", M("state", "ready", "status", "FT", "score", score(st.score), "observedAt", at(m, 113)), "resource", res(url)));
    }
    return rows;
  }

  // ------------------------------------------------------------------------------------------ accounts: sign-in service, session, avatar
  static class User { String email, name, status = "ACTIVE", avatar; byte[] salt, hash; List<Long> uploads = new ArrayList<>(); }
  static class AuthFail extends Exception { int status; AuthFail(int s, String code) { super(code); status = s; } }
  static final Map<String, User> users = new ConcurrentHashMap<>();
  static final Map<String, String[]> codes = new ConcurrentHashMap<>();
  static final Map<String, Integer> hits = new ConcurrentHashMap<>();

  static User user(String email, String pw, String name, String status) {
    User u = new User();
    u.email = email; u.name = name != null ? name : email.substring(0, email.indexOf('@'));
    if (status != null) u.status = status;
    if (pw != null) setPw(u, pw);
    users.put(email, u);
    return u;
  }

  static byte[] pbk(String pw, byte[] salt) throws AuthFail {
    try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(pw.toCharArray(), salt, 20000, 256)).getEncoded(); }
    catch (GeneralSecurityException e) { throw new AuthFail(500, "APP_AUTH_UNAVAILABLE"); }
  }

  static void setPw(User u, String pw) { u.salt = new byte[16]; RND.nextBytes(u.salt); try { u.hash = pbk(pw, u.salt); } catch (AuthFail e) { throw new IllegalStateException(e); } }
  static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return String.format("%0" + 2 * bytes + "x", new java.math.BigInteger(1, b)); }

  static void code(String email, String scene, Object code) throws AuthFail {
    String[] c = codes.get(email + "|" + scene);
    if (c == null || !c[0].equals(String.valueOf(code).trim()) || Long.parseLong(c[1]) < System.currentTimeMillis()) throw new AuthFail(400, "APP_EMAIL_CODE_INVALID");
    codes.remove(email + "|" + scene);
  }

  static String email(Map body) throws AuthFail {
    String e = String.valueOf(g(body, "email")).trim().toLowerCase();
    if (!e.matches("[^@\\s]+@[^@\\s.][^@\\s]*\\.[^@\\s]*[^@\\s.]") || e.length() > 254) throw new AuthFail(400, "EMAIL_INVALID");
    return e;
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

  /** The sign-in API under /api/v1/app/: returns the envelope's data, or throws the status and error code. */
  static synchronized Object auth(String op, String meth, Map body, String bearer) throws AuthFail {
    User u = users.get(op.startsWith("email/") && !op.equals("email/send") ? email(body) : "");
    switch (op) {
      case "readiness": return M("schemaVersion", "FOOTMESHAI_NATIVE_AUTH_V1", "emailLogin", M("enabled", true, "status", "READY"),
        "emailPassword", M("contractVersion", "footmesh-email-password-auth-v1", "loginEnabled", true, "registerEnabled", true, "resetEnabled", true));
      case "email/send": {
        String e = email(body), scene = s(body, "scene"), code = String.format("%06d", RND.nextInt(1_000_000));
        if (!List.of("LOGIN", "PASSWORD_REGISTER", "PASSWORD_RESET").contains(scene)) throw new AuthFail(400, "APP_SCENE_INVALID");
        codes.put(e + "|" + scene, new String[]{code, String.valueOf(System.currentTimeMillis() + 600_000)});
        System.out.println("code sent: email=" + e + " scene=" + scene + " code=" + code);
        System.out.flush();
        return M("sent", true, "expiresIn", 600, "resendAfter", 60);
      }
      case "email/login": code(email(body), "LOGIN", g(body, "code")); return session(u != null ? u : user(email(body), null, null, null));
      case "email/password/login":
        if (u == null) throw new AuthFail(404, "APP_USER_NOT_FOUND");
        if (u.hash == null) throw new AuthFail(400, "APP_PASSWORD_NOT_SET");
        if (s(body, "password") == null || !MessageDigest.isEqual(u.hash, pbk(s(body, "password"), u.salt))) throw new AuthFail(401, "APP_EMAIL_PASSWORD_INVALID");
        return session(u);
      case "email/password/register": {
        String p = pw(body);
        if (u != null && u.hash != null) throw new AuthFail(409, "APP_USER_EXISTS");
        code(email(body), "PASSWORD_REGISTER", g(body, "code"));
        if (u == null) u = user(email(body), null, null, null);
        setPw(u, p);
        return session(u);
      }
      case "email/password/reset": {
        String p = pw(body);
        if (u == null) throw new AuthFail(404, "APP_USER_NOT_FOUND");
        code(u.email, "PASSWORD_RESET", g(body, "code"));
        setPw(u, p);
        tokens.values().removeIf(u.email::equals); // a reset ends the account's sessions
        return M("passwordReset", true);
      }
      case "me":
        u = users.get(tokens.getOrDefault(String.valueOf(bearer), ""));
        if (u == null || !meth.equals("GET")) throw new AuthFail(401, "UNAUTHORIZED");
        return M("status", u.status, "email", u.email, "displayName", u.name);
      case "me/logout":
        if (tokens.remove(String.valueOf(bearer)) == null) throw new AuthFail(401, "UNAUTHORIZED");
        return M("loggedOut", true);
    }
    throw new AuthFail(404, "NOT_FOUND");
  }

  static User cookieUser(HttpExchange x) {
    Matcher c = Pattern.compile("(?:^|;\\s*)mf_np_session=([^;\\s]+)").matcher(String.join(";", x.getRequestHeaders().getOrDefault("Cookie", List.of())));
    return c.find() && tokens.containsKey(c.group(1)) ? users.get(tokens.get(c.group(1))) : null;
  }

  // ------------------------------------------------------------------------------------------ http
  static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
    System.out.println("served: " + x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + code);
    x.getResponseHeaders().set("Content-Type", type);
    x.getResponseHeaders().set("Cache-Control", "no-store");
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }

  static void js(HttpExchange x, int code, Object o) throws IOException { send(x, code, "application/json; charset=utf-8", json(o).getBytes(StandardCharsets.UTF_8)); }

  static void html(HttpExchange x, int code, String title, String text) throws IOException {
    send(x, code, "text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=utf-8><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
      + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
  }

  static void handle(HttpExchange x) {
    String path = x.getRequestURI().getPath(), meth = x.getRequestMethod();
    try {
      Map<String, String> q = new HashMap<>();
      for (String kv : Objects.toString(x.getRequestURI().getRawQuery(), "").split("&")) {
        String[] p = kv.split("=", 2);
        q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
      }
      byte[] body = x.getRequestBody().readAllBytes(), doc = docs.get(path);
      Instant now = Instant.now().minus(shift).truncatedTo(java.time.temporal.ChronoUnit.SECONDS); // the clock in sample time
      User u = cookieUser(x);
      if (doc != null && meth.equals("GET")) send(x, 200, "application/json; charset=utf-8", doc);
      else if (path.startsWith("/api/v1/app/")) {
        String auth = Objects.toString(x.getRequestHeaders().getFirst("Authorization"), "");
        try {
          js(x, 200, M("code", 0, "data", auth(path.substring(12).replaceFirst("^native-auth/[A-Z]+/", ""), meth, body.length == 0 ? M() : (Map) parse(new String(body, StandardCharsets.UTF_8)),
            auth.startsWith("Bearer ") ? auth.substring(7) : null)));
        } catch (AuthFail f) {
          Map e = M("code", f.status);
          e.put("data", null);
          e.put("errorCode", f.getMessage());
          js(x, f.status, e);
        }
      } else if (path.matches("/i18n/[A-Za-z-]+\\.json") && Files.exists(dir.resolve(path.substring(1)))) send(x, 200, "application/json; charset=utf-8", Files.readAllBytes(dir.resolve(path.substring(1))));
      else if (path.equals("/data/_me"))
        js(x, 200, M("data", u == null ? M("signedIn", false, "pro", false, "mode", "PAID") : M("signedIn", true, "pro", false, "mode", "PAID", "displayName", u.name,
          "email", u.email, "avatarUrl", u.avatar == null ? null : "https://h5.sportsapp.example/avatar-assets/" + u.avatar + ".jpg")));
      else if (path.equals("/api/watched-live")) {
        Map m = null;
        for (Object o : matches) if (s(o, "id").equals(q.get("fixture")) && tx(s(o, "day")).equals(q.getOrDefault("date", tx(s(o, "day"))))) m = (Map) o;
        if (m == null) { js(x, 404, M("error", "no such fixture on that day")); return; }
        St st = st(m, now);
        js(x, 200, M("identity", identity(m), "live", live(m, now), "nextPollMs", st.live ? (Object) 30000 : st.started || fixed(m) ? null : 60000));
      } else if (path.startsWith("/data/_avatar")) {
        if (!meth.equals("POST") || u == null) { js(x, u == null ? 401 : 405, M("error", "POST with the session cookie")); return; }
        synchronized (u) {
          long t = System.currentTimeMillis();
          u.uploads.removeIf(v -> v < t - 60_000);
          if (path.endsWith("/remove")) { u.avatar = null; js(x, 200, M("removed", true)); }
          else if (u.uploads.size() >= 5) js(x, 429, M("error", "too many changes, wait a minute"));
          else if (body.length < 4 || (body[0] & 0xff) != 0xFF || (body[1] & 0xff) != 0xD8 || body.length > 5_000_000) js(x, 400, M("error", "a JPEG image is expected"));
          else {
            u.uploads.add(t);
            u.avatar = sha("SHA-1", body);
            avatars.put(u.avatar, body);
            js(x, 200, M("avatarUrl", "https://h5.sportsapp.example/avatar-assets/" + u.avatar + ".jpg"));
          }
        }
      } else if (path.equals("/data/_promo")) {
        List<Object> out = new ArrayList<>();
        for (Object p : promos) {
          Map link = new LinkedHashMap((Map) g(p, "link"));
          if (link.get("target") instanceof String t) link.put("target", new Kept(t));
          if (s(p, "slot").equals(q.get("slot")) && !I(p, "from").isAfter(now) && I(p, "to").isAfter(now) && (g(p, "league") == null || s(p, "league").equals(q.get("league")))
            && (g(p, "langs") == null || l(p, "langs").contains(q.get("lang"))))
            out.add(M("id", n(p, "id"), "slot", s(p, "slot"), "imageUrl", "https://h5.pitchapp.example/promo/" + n(p, "id") + ".png", "title", s(p, "title"), "link", link,
              "dismissible", b(p, "dismissible"), "dismissDays", g(p, "dismissDays")));
        }
        js(x, 200, M("success", true, "data", M("slot", q.get("slot"), "items", out)));
      } else if (path.equals("/data/_promo/hit")) {
        String id = q.getOrDefault("id", ""), kind = q.getOrDefault("kind", "");
        if (promos.stream().noneMatch(p -> id.equals(s(p, "id"))) || !List.of("view", "click").contains(kind)) { js(x, 404, M("success", false)); return; }
        int c = hits.merge(id + ":" + kind, 1, Integer::sum);
        System.err.println("promo hit: id=" + id + " kind=" + kind + " count=" + c);
        js(x, 200, M("success", true, "data", M("id", Integer.parseInt(id), "kind", kind, "count", c)));
      } else if (path.equals("/data/_handoff")) {
        if (u == null || !meth.equals("POST")) { js(x, 401, M("success", false)); return; }
        String c = hex(16);
        handoffs.put(c, u.email + " " + (System.currentTimeMillis() + 300_000));
        js(x, 200, M("success", true, "data", M("code", c, "expiresIn", 300)));
      } else if (path.equals("/auth/handoff")) { // the site's page that a promo opens with a one-time code
        String[] v = Objects.toString(handoffs.remove(q.getOrDefault("code", "")), "- 0").split(" ");
        if (Long.parseLong(v[1]) < System.currentTimeMillis()) html(x, 400, "FootMesh", "This sign-in link has expired.");
        else html(x, 200, "FootMesh", "Signed in as " + v[0] + " · " + q.getOrDefault("page", "me") + " · " + q.getOrDefault("lang", "en"));
      } else if (path.equals("/")) // the Pro web page that the app opens in a WebView with the session cookie
        html(x, 200, "FootMesh Pro", u == null ? "Sign in with your FootMesh account to read the Pro analysis."
          : "Signed in as " + u.name + ". Pro is not active on this account; the Pro analysis opens once it is.");
      else if (path.startsWith("/avatar-assets/") && avatars.containsKey(path.substring(15).replace(".jpg", ""))) send(x, 200, "image/jpeg", avatars.get(path.substring(15).replace(".jpg", "")));
      else if (image(path) != null) send(x, 200, "image/png", image(path));
      else js(x, 404, M("error", "not found", "path", path));
    } catch (Exception e) {
      e.printStackTrace();
      try { js(x, 500, M("error", String.valueOf(e))); } catch (Exception ignored) { }
    } finally {
      x.close();
    }
  }

  // ------------------------------------------------------------------------------------------ placeholder images, one solid shape each
  static byte[] image(String path) throws IOException {
    Matcher mm = Pattern.compile("/(logos|players|promo)/(?:player-)?(\\d+)\\.png").matcher(path);
    if (!mm.matches() || images.containsKey(path)) return images.get(path);
    String kind = mm.group(1), id = mm.group(2), color = null;
    int w = 96, h = 96;
    if (kind.equals("logos")) color = s(teams, id, "color"); // crests: a disc in the team's colour
    if (kind.equals("players") && id.length() > 2) color = s(team(id.substring(0, id.length() - 2)), "color"); // faces: a square in the team's colour
    if (kind.equals("promo")) for (Object p : promos) if (id.equals(s(p, "id"))) { color = s(p, "color"); w = "launch".equals(s(p, "slot")) ? 360 : 600; h = w == 360 ? 640 : 200; }
    if (color == null) return null;
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gr = img.createGraphics();
    if (kind.equals("promo")) { gr.setColor(new Color(0xF4F1EA)); gr.fillRect(0, 0, w, h); }
    gr.setColor(Color.decode(color));
    int z = Math.min(w, h) * 3 / 4;
    if (kind.equals("players")) gr.fillRect((w - z) / 2, (h - z) / 2, z, z); else gr.fillOval((w - z) / 2, (h - z) / 2, z, z);
    gr.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    images.put(path, out.toByteArray());
    return out.toByteArray();
  }
}
