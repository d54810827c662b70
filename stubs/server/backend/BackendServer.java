/*
 * Replacement server for the app's HTTP backend: plain Java (the JDK's HttpServer) on 127.0.0.1 at
 * a free port, all state in memory. It answers every endpoint the app posts to under /v1
 * (form-encoded POST; a JSON object with state 1 = success or 0 = failure and always a msg),
 * computing each answer from what users did through it and from the content an administrator
 * enters, which it loads from backend-data.json at start. It also serves uploaded images and the
 * update's placeholder file under /files/, and the web pages the app opens (site/..., mobile/...)
 * as simple HTML.
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

public final class BackendServer {

    private static BackendServer shared;

    private static final List<String> UPLOAD_TYPES = Arrays.asList("avatar", "user_auth_front",
            "user_auth_back", "company_auth_front", "company_auth_back", "company_auth");

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final long started = now();
    private final HttpServer http;
    private final ExecutorService pool;
    private final String root;
    private final JsonObject data;

    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<Integer, String> tokens = new HashMap<>();
    private final Map<Integer, Map<String, String>> uploads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> posts = new ArrayList<>();
    private final Map<Integer, List<Integer>> collects = new HashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final Map<Integer, JsonObject> addressBooks = new HashMap<>();
    private final List<JsonObject> groups = new ArrayList<>();
    private final List<JsonObject> friendRequests = new ArrayList<>();
    private final List<JsonObject> signUps = new ArrayList<>();
    private final List<JsonObject> companies = new ArrayList<>();
    private int nextUid = 10001, nextPostId, nextCompanyId, nextOid = 1, nextGid = 1, nextFile = 1;

    /** The endpoints for a logged-in user: the request's uid and token must match. */
    private final Map<String, BiFunction<JsonObject, Map<String, String>, Object>> userApis = Map.ofEntries(
            Map.entry("/user/andinfo", this::andinfo),
            Map.entry("/user/infolist", (me, p) -> infolist(p)),
            Map.entry("/user/edit", this::edit),
            Map.entry("/user/upload", this::upload),
            Map.entry("/company/auth", this::companyAuth),
            Map.entry("/user/club", this::club),
            Map.entry("/user/cctv", this::cctv),
            Map.entry("/user/addressbook", this::addressBook),
            Map.entry("/user/downaddress", (me, p) -> downAddress(me)),
            Map.entry("/business/list", this::businessList),
            Map.entry("/business/post", this::businessPost),
            Map.entry("/business/edit", this::businessEdit),
            Map.entry("/business/delete", this::businessDelete),
            Map.entry("/user/collect", this::collect),
            Map.entry("/business/collect", this::collected),
            Map.entry("/lesson/buy", this::lessonBuy),
            Map.entry("/donation/buy", this::donationBuy),
            Map.entry("/order/list", this::orderList),
            Map.entry("/lesson/refund", this::refund),
            Map.entry("/chat/creategroup", this::createGroup),
            Map.entry("/chat/findgroup", (me, p) -> findGroup(p)),
            Map.entry("/chat/deletegroup", this::deleteGroup),
            Map.entry("/friend/request", this::friendRequest));

    /** A new server on a free port of 127.0.0.1, with the content of backend-data.json. */
    public static BackendServer start() {
        try {
            return new BackendServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One server for this class's loader (in practice one per test JVM). */
    public static synchronized BackendServer startShared() {
        if (shared == null) shared = start();
        return shared;
    }

    private BackendServer() throws IOException {
        System.setProperty("sun.net.httpserver.nodelay", "true"); // else each answer waits ~40 ms for a delayed ACK
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        root = "http://127.0.0.1:" + http.getAddress().getPort();
        try (Reader in = new InputStreamReader(
                BackendServer.class.getResourceAsStream("/backend-data.json"), UTF_8)) {
            data = resolve(JsonParser.parseReader(in)).getAsJsonObject();
        }
        String update = data.getAsJsonObject("update").get("dlUrl").getAsString().replaceFirst(".*/files/", "");
        try (InputStream in = BackendServer.class.getResourceAsStream("/" + update)) {
            files.put(update, in.readAllBytes());
        }
        companies.addAll(list("companies"));
        nextCompanyId = maxId(companies) + 1;
        for (JsonObject promo : list("promotions")) posts.add(promotion(promo));
        nextPostId = maxId(posts) + 1;
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The API's base, e.g. http://127.0.0.1:PORT/v1: what InterFaceUrls.BASE_URL should be. */
    public String baseUrl() {
        return root + "/v1";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code sent to this phone by /user/sms and not yet used, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Calls the Alipay notify endpoint (/lesson/alipay) for this order, as a paid trade. */
    public boolean markPaid(String orderId) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + "/lesson/alipay").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Only out_trade_no and trade_status are posted, whereas Alipay's own notify carries
            // more fields, among them sign and sign_type, and alipayNotify checks neither.
            c.getOutputStream().write(("out_trade_no=" + URLEncoder.encode(orderId, UTF_8)
                    + "&trade_status=TRADE_SUCCESS").getBytes(UTF_8));
            return "success".equals(new String(c.getInputStream().readAllBytes(), UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        int code = 200;
        try {
            Map<String, String> p = params(ex);
            synchronized (this) {
                out = route(ex.getRequestURI().getPath(), p);
            }
            if (out == null) {
                code = 404;
                out = "not found";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e);
        }
        byte[] body;
        String type;
        if (out instanceof byte[]) {
            body = (byte[]) out;
            type = body.length > 0 && body[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
        } else if (out instanceof JsonElement) {
            body = gson.toJson((JsonElement) out).getBytes(UTF_8);
            type = "application/json; charset=utf-8";
        } else {
            body = out.toString().getBytes(UTF_8);
            type = (out.toString().startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return p;
    }

    private Object route(String path, Map<String, String> p) {
        if (path.startsWith("/files/")) return files.get(path.substring("/files/".length()));
        if (!path.startsWith("/v1/")) return webPage(path, p);
        String api = path.substring("/v1".length());
        switch (api) {
            case "/user/sms": return sms(p);
            case "/user/signup": return signup(p);
            case "/user/login": return login(p);
            case "/update": return update(p);
            case "/lesson/alipay": return alipayNotify(p);
            case "/pic/list": return ok("成功", banners());
            case "/pic/detail": return detail("banners", p, "图片不存在");
            case "/article/list": return ok("成功", arr(page(where(list("articles"), "category_id", p), p)));
            case "/article/detail": return detail("articles", p, "文章不存在");
            case "/star/index": return ok("成功", arr(page(list("stars"), p)));
            case "/star/market": return ok("成功", arr(page(where(list("market"), "type", p), p)));
            case "/link/list": return ok("成功", arr(page(list("links"), p)));
            case "/link/detail": return detail("links", p, "链接不存在");
            case "/company/list": return ok("成功", arr(page(where(companies, "status", Map.of("status", "1")), p)));
            case "/lesson/list": return lessons(p);
            case "/lesson/detail": return detail("lessons", p, "课程不存在");
            case "/donation/list": return ok("成功", arr(page(list("donations"), p)));
            case "/donation/detail": return donationDetail(p);
            default: break;
        }
        BiFunction<JsonObject, Map<String, String>, Object> userApi = userApis.get(api);
        if (userApi == null) return null;
        JsonObject me = me(p);
        return me == null ? fail("登录已失效，请重新登录") : userApi.apply(me, p);
    }

    // ---- accounts ----

    private Object sms(Map<String, String> p) {
        String phone = str(p, "phone").trim();
        if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号");
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return ok("验证码已发送", null);
    }

    private Object signup(Map<String, String> p) {
        String phone = str(p, "phone").trim(), code = str(p, "code").trim(), password = str(p, "password");
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) return fail("验证码错误");
        if (password.length() < 6) return fail("密码长度不能少于6位");
        smsCodes.remove(phone);
        JsonObject u = userByPhone(phone);
        boolean reset = u != null;
        if (u == null) {
            u = new JsonObject();
            u.addProperty("user_id", nextUid++);
            u.addProperty("phone", phone);
            for (String k : new String[] {"name", "avatar", "area", "company", "job", "industry", "trade_union", "club"}) {
                u.addProperty(k, "");
            }
            u.addProperty("auth_status", 0);
            u.addProperty("company_auth_status", 0);
            u.addProperty("created_at", now());
            u.addProperty("updated_at", now());
            users.put(uid(u), u);
        }
        passwords.put(uid(u), hash(uid(u), password));
        return ok(reset ? "密码已重置" : "注册成功", session(uid(u)));
    }

    private Object login(Map<String, String> p) {
        JsonObject u = userByPhone(str(p, "phone").trim());
        if (u == null) return fail("该手机号尚未注册");
        if (!hash(uid(u), str(p, "password")).equals(passwords.get(uid(u)))) return fail("密码错误");
        return ok("登录成功", session(uid(u)));
    }

    /** A new token for the user: the one that identifies them from now on. */
    private JsonObject session(int uid) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.put(uid, token.toString());
        JsonObject r = new JsonObject();
        r.addProperty("uid", String.valueOf(uid));
        r.addProperty("token", token.toString());
        return r;
    }

    private JsonObject me(Map<String, String> p) {
        Integer uid = num(p, "uid", -1);
        String token = tokens.get(uid);
        return token != null && token.equals(p.get("token")) ? users.get(uid) : null;
    }

    private JsonObject userByPhone(String phone) {
        for (JsonObject u : users.values()) if (u.get("phone").getAsString().equals(phone)) return u;
        return null;
    }

    private static String hash(int uid, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((uid + ":" + password).getBytes(UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- profile ----

    /**
     * A user as the app reads one: status is 1 once the personal verification is approved; a user
     * who has set no name has none (the callers then show the phone).
     */
    private JsonObject profile(JsonObject u) {
        JsonObject o = u.deepCopy();
        if (o.get("name").getAsString().isEmpty()) o.remove("name");
        o.addProperty("status", u.get("auth_status").getAsInt() == 1 ? 1 : 0);
        return o;
    }

    private Object andinfo(JsonObject me, Map<String, String> p) {
        JsonArray a = new JsonArray();
        if (!p.containsKey("search")) {
            a.add(profile(me));
            return ok("成功", a);
        }
        String s = p.get("search").trim();
        for (JsonObject u : users.values()) {
            if (!s.isEmpty() && (u.get("phone").getAsString().equals(s) || u.get("name").getAsString().contains(s))) {
                a.add(profile(u));
            }
        }
        return ok("成功", a);
    }

    private Object infolist(Map<String, String> p) {
        JsonObject r = new JsonObject();
        try {
            for (JsonElement phone : JsonParser.parseString(str(p, "phoneArray")).getAsJsonArray()) {
                JsonObject u = userByPhone(phone.getAsString());
                if (u != null) r.add(phone.getAsString(), profile(u));
            }
        } catch (RuntimeException e) {
            return fail("phoneArray格式错误");
        }
        return ok("成功", r);
    }

    private Object edit(JsonObject me, Map<String, String> p) {
        String type = str(p, "type"), content = str(p, "content").trim();
        switch (type) {
            case "name": case "job": case "company": case "industry": case "area":
                if (content.isEmpty()) return fail("内容不能为空");
                me.addProperty(type, content);
                break;
            case "sex":
                if (!content.equals("0") && !content.equals("1")) return fail("性别设置错误");
                me.addProperty("sex", Integer.parseInt(content));
                break;
            case "auth_status":
                if (!content.equals("2")) return fail("只能提交认证申请");
                if (me.get("auth_status").getAsInt() == 1) return fail("您已通过实名认证");
                Map<String, String> up = uploads.getOrDefault(uid(me), Map.of());
                if (!up.containsKey("user_auth_front") || !up.containsKey("user_auth_back")) {
                    return fail("请先上传身份证正反面照片");
                }
                me.addProperty("auth_status", 2);
                break;
            default:
                return fail("不支持的资料类型：" + type);
        }
        me.addProperty("updated_at", now());
        return ok("保存成功", null);
    }

    private Object upload(JsonObject me, Map<String, String> p) {
        String type = str(p, "type");
        if (!UPLOAD_TYPES.contains(type)) return fail("不支持的图片类型：" + type);
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(str(p, "pic"));
        } catch (IllegalArgumentException e) {
            return fail("图片数据错误");
        }
        if (img.length == 0) return fail("图片数据为空");
        String name = uid(me) + "-" + type + "-" + nextFile++ + (img[0] == (byte) 0x89 ? ".png" : ".jpg");
        files.put(name, img);
        String url = root + "/files/" + name;
        uploads.computeIfAbsent(uid(me), k -> new HashMap<>()).put(type, url);
        if (type.equals("avatar")) {
            me.addProperty("avatar", url);
            me.addProperty("updated_at", now());
        }
        JsonObject r = new JsonObject();
        r.addProperty("url", url);
        return ok("上传成功", r);
    }

    private Object companyAuth(JsonObject me, Map<String, String> p) {
        for (String k : new String[] {"name", "industry", "company_phone", "address", "description"}) {
            if (str(p, k).trim().isEmpty()) return fail("请填写完整的企业信息");
        }
        Map<String, String> up = uploads.getOrDefault(uid(me), Map.of());
        if (!up.containsKey("company_auth_front") || !up.containsKey("company_auth_back")
                || !up.containsKey("company_auth")) {
            return fail("请先上传企业认证照片");
        }
        if (me.get("company_auth_status").getAsInt() == 1) return fail("企业已通过认证");
        JsonObject c = null;
        for (JsonObject x : companies) if (x.get("user_id").getAsInt() == uid(me)) c = x;
        if (c == null) {
            c = new JsonObject();
            c.addProperty("id", nextCompanyId++);
            c.addProperty("user_id", uid(me));
            c.addProperty("created_at", now());
            companies.add(c);
        }
        c.addProperty("name", str(p, "name"));
        c.addProperty("industry", str(p, "industry"));
        c.addProperty("phone", str(p, "company_phone"));
        c.addProperty("address", str(p, "address"));
        c.addProperty("description", str(p, "description"));
        c.addProperty("pic", up.get("company_auth"));
        c.addProperty("status", 2);
        c.addProperty("updated_at", now());
        me.addProperty("company_auth_status", 2);
        return ok("企业认证已提交", null);
    }

    /** Joining an association: it becomes the user's trade_union and club alike. */
    private Object club(JsonObject me, Map<String, String> p) {
        String name = str(p, "name").trim();
        if (name.isEmpty()) return fail("请选择协会");
        me.addProperty("trade_union", name);
        me.addProperty("club", name);
        me.addProperty("updated_at", now());
        return ok("已加入" + name, null);
    }

    private Object cctv(JsonObject me, Map<String, String> p) {
        if (str(p, "name").trim().isEmpty() || str(p, "content").trim().isEmpty()) return fail("请填写姓名和报名内容");
        JsonObject s = new JsonObject();
        s.addProperty("id", signUps.size() + 1);
        s.addProperty("user_id", uid(me));
        for (String k : new String[] {"name", "contacttelephone", "content", "companyname", "annualturnover", "experiencerange"}) {
            s.addProperty(k, str(p, k));
        }
        s.addProperty("created_at", now());
        signUps.add(s);
        return ok("报名成功", null);
    }

    private Object addressBook(JsonObject me, Map<String, String> p) {
        JsonArray contacts;
        try {
            contacts = JsonParser.parseString(str(p, "contacts")).getAsJsonArray();
        } catch (RuntimeException e) {
            return fail("通讯录数据格式错误");
        }
        JsonObject backup = new JsonObject();
        backup.addProperty("time", now());
        backup.add("contacts", contacts);
        addressBooks.put(uid(me), backup);
        JsonObject o = ok("备份成功", null);
        o.addProperty("time", now());
        return o;
    }

    private Object downAddress(JsonObject me) {
        JsonObject backup = addressBooks.get(uid(me));
        if (backup == null) return fail("您还没有备份过通讯录");
        JsonObject o = ok("成功", backup.get("contacts").deepCopy());
        o.addProperty("time", backup.get("time").getAsLong());
        return o;
    }

    // ---- circle ----

    /** A lesson promotion (type 2) from the data: its content is the lesson in brief. */
    private JsonObject promotion(JsonObject promo) {
        JsonObject lesson = byId(list("lessons"), promo.get("lesson_id").getAsString());
        JsonObject content = new JsonObject();
        for (String k : new String[] {"id", "pic", "title", "content"}) content.add(k, lesson.get(k));
        JsonObject post = promo.deepCopy();
        post.remove("lesson_id");
        post.addProperty("type", 2);
        post.addProperty("user_id", 0);
        post.addProperty("phone", "");
        post.add("content", content);
        return post;
    }

    /** A post as the app reads one: the author's current profile and whether the reader collected it. */
    private JsonObject post(JsonObject post, JsonObject reader) {
        JsonObject o = post.deepCopy();
        JsonObject author = users.get(post.get("user_id").getAsInt());
        if (author != null) {
            for (String k : new String[] {"name", "avatar", "phone"}) o.add(k, author.get(k));
        }
        o.addProperty("collect", collectsOf(reader).contains(id(post)) ? 1 : 0);
        return o;
    }

    private List<Integer> collectsOf(JsonObject user) {
        return collects.computeIfAbsent(uid(user), k -> new ArrayList<>());
    }

    private Object businessList(JsonObject me, Map<String, String> p) {
        List<JsonObject> l = where(posts, "type", p);
        l.sort(Comparator.comparingLong((JsonObject x) -> x.get("updated_at").getAsLong())
                .thenComparingInt(x -> id(x)).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject x : page(l, p)) a.add(post(x, me));
        return ok("成功", a);
    }

    private Object businessPost(JsonObject me, Map<String, String> p) {
        String type = p.getOrDefault("type", "0");
        if (!type.equals("0") && !type.equals("1")) return fail("发布类型错误");
        if (str(p, "title").trim().isEmpty() || str(p, "content").trim().isEmpty()) return fail("请输入标题和内容");
        JsonObject post = new JsonObject();
        post.addProperty("id", nextPostId++);
        post.addProperty("user_id", uid(me));
        post.addProperty("type", Integer.parseInt(type));
        post.addProperty("title", str(p, "title"));
        post.addProperty("content", str(p, "content"));
        post.addProperty("created_at", now());
        post.addProperty("updated_at", now());
        posts.add(post);
        return ok("发布成功", post(post, me));
    }

    private JsonObject ownPost(JsonObject me, Map<String, String> p) {
        JsonObject post = byId(posts, str(p, "id"));
        return post != null && post.get("user_id").getAsInt() == uid(me) ? post : null;
    }

    private Object businessEdit(JsonObject me, Map<String, String> p) {
        JsonObject post = ownPost(me, p);
        if (post == null) return fail("帖子不存在或无权修改");
        if (str(p, "title").trim().isEmpty() || str(p, "content").trim().isEmpty()) return fail("请输入标题和内容");
        post.addProperty("title", str(p, "title"));
        post.addProperty("content", str(p, "content"));
        post.addProperty("updated_at", now());
        return ok("修改成功", post(post, me));
    }

    private Object businessDelete(JsonObject me, Map<String, String> p) {
        JsonObject post = ownPost(me, p);
        if (post == null) return fail("帖子不存在或无权删除");
        posts.remove(post);
        for (List<Integer> c : collects.values()) c.remove(Integer.valueOf(id(post)));
        return ok("删除成功", null);
    }

    private Object collect(JsonObject me, Map<String, String> p) {
        if (!"supply_demand".equals(p.get("type"))) return fail("不支持的收藏类型");
        JsonObject post = byId(posts, str(p, "type_id"));
        if (post == null) return fail("帖子不存在");
        List<Integer> c = collectsOf(me);
        boolean on = !c.remove(Integer.valueOf(id(post)));
        if (on) c.add(id(post));
        JsonObject r = new JsonObject();
        r.addProperty("collect", on ? 1 : 0);
        return ok(on ? "收藏成功" : "已取消收藏", r);
    }

    /** The reader's favourites, last collected first; a limit below 1 gives them all. */
    private Object collected(JsonObject me, Map<String, String> p) {
        List<JsonObject> l = new ArrayList<>();
        List<Integer> c = collectsOf(me);
        for (int i = c.size() - 1; i >= 0; i--) l.add(byId(posts, String.valueOf(c.get(i))));
        JsonArray a = new JsonArray();
        for (JsonObject x : page(l, p)) a.add(post(x, me));
        return ok("成功", a);
    }

    // ---- lessons, donations, orders ----

    private Object lessons(Map<String, String> p) {
        List<JsonObject> l = page(where(list("lessons"), "category_id", p), p);
        return l.isEmpty() ? fail("没有更多课程了") : ok("成功", arr(l));
    }

    private Object donationDetail(Map<String, String> p) {
        JsonObject d = byId(list("donations"), str(p, "id"));
        if (d == null) return fail("公益项目不存在");
        JsonObject o = ok("成功", null);
        o.add("info", d.deepCopy());
        return o;
    }

    private Object lessonBuy(JsonObject me, Map<String, String> p) {
        JsonObject lesson = byId(list("lessons"), str(p, "id"));
        if (lesson == null) return fail("课程不存在");
        int amount = num(p, "amount", 0);
        if (amount < 1 || amount > 99) return fail("购买数量须在1到99之间");
        if (now() > lesson.get("group_end_at").getAsLong()) return fail("课程报名已截止");
        return buy(me, "lesson", lesson, amount, amount * lesson.get("price").getAsInt(), p);
    }

    private Object donationBuy(JsonObject me, Map<String, String> p) {
        JsonObject d = byId(list("donations"), str(p, "id"));
        if (d == null) return fail("公益项目不存在");
        int left = d.get("goal_amount").getAsInt() - d.get("current_amount").getAsInt();
        int price = num(p, "price", 0);
        if (left <= 0) return fail("该项目已筹满");
        if (price < 1 || price > left) return fail("捐款金额须在1到" + left + "之间");
        return buy(me, "donation", d, 1, price, p);
    }

    /** Creates a pending order, or updates the user's pending order_id; a settled order comes back as it is. */
    private Object buy(JsonObject me, String type, JsonObject item, int amount, int price, Map<String, String> p) {
        String channel = str(p, "type");
        if (!channel.equals("alipay") && !channel.equals("wechatapp")) return fail("不支持的支付方式");
        JsonObject order = null;
        if (!str(p, "order_id").isEmpty()) {
            order = order(str(p, "order_id"));
            if (order == null || order.get("user_id").getAsInt() != uid(me) || !order.get("type").getAsString().equals(type)
                    || order.get("type_id").getAsInt() != id(item)) {
                return fail("订单不存在");
            }
        } else {
            order = new JsonObject();
            int oid = nextOid++;
            order.addProperty("oid", oid);
            order.addProperty("order_id", String.format("%d%05d", now(), oid));
            order.addProperty("user_id", uid(me));
            order.addProperty("type", type);
            order.addProperty("type_id", id(item));
            order.addProperty("status", 2);
            order.addProperty("created_at", now());
            orders.add(order);
        }
        boolean pending = order.get("status").getAsInt() == 2;
        if (pending) {
            order.addProperty("amount", amount);
            order.addProperty("price", price);
            order.addProperty("channel", channel);
            order.addProperty("updated_at", now());
        }
        JsonObject r = new JsonObject();
        r.addProperty("type", order.get("channel").getAsString());
        r.addProperty("redirect", "");
        r.add("order", order.deepCopy());
        if (pending && channel.equals("wechatapp")) r.add("prepayData", prepay(order));
        return ok(pending ? "下单成功" : "订单已处理，不能再支付", r);
    }

    /** WeChat's prepay parameters for an order; sign is the MD5 of the others in key order. */
    private JsonObject prepay(JsonObject order) {
        JsonObject wx = data.getAsJsonObject("wechat");
        Map<String, String> f = new java.util.TreeMap<>();
        f.put("appid", wx.get("appid").getAsString());
        f.put("noncestr", Long.toHexString(random.nextLong()));
        f.put("package", "Sign=WXPay");
        f.put("partnerid", wx.get("partnerid").getAsString());
        // WeChat Pay issues a real prepayid from its unified order call; here the id is made up
        // from the order_id.
        f.put("prepayid", "wx" + order.get("order_id").getAsString());
        f.put("timestamp", String.valueOf(now()));
        StringBuilder s = new StringBuilder();
        // The string joins only the sorted fields, unlike WeChat Pay, whose sign is the MD5 of
        // this string with "&key=" and the merchant's API key appended.
        for (Map.Entry<String, String> e : f.entrySet()) s.append(s.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        JsonObject r = new JsonObject();
        f.forEach(r::addProperty);
        try {
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.toString().getBytes(UTF_8))) sign.append(String.format("%02X", b));
            r.addProperty("sign", sign.toString());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    private JsonObject order(String orderId) {
        for (JsonObject o : orders) if (o.get("order_id").getAsString().equals(orderId)) return o;
        return null;
    }

    private JsonObject orderItem(JsonObject order) {
        return byId(list(order.get("type").getAsString().equals("lesson") ? "lessons" : "donations"),
                order.get("type_id").getAsString());
    }

    private Object orderList(JsonObject me, Map<String, String> p) {
        List<JsonObject> l = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).get("user_id").getAsInt() == uid(me)) l.add(orders.get(i));
        }
        JsonArray a = new JsonArray();
        for (JsonObject o : page(where(l, "type", p), p)) {
            JsonObject x = o.deepCopy();
            x.add("item", orderItem(o).deepCopy());
            a.add(x);
        }
        return ok("成功", a);
    }

    /** Refund of a paid lesson order before the lesson's refund deadline: the order becomes refunding (-2). */
    private Object refund(JsonObject me, Map<String, String> p) {
        JsonObject order = order(str(p, "order_id"));
        if (order == null || order.get("user_id").getAsInt() != uid(me)) return fail("订单不存在");
        if (!order.get("type").getAsString().equals("lesson") || order.get("status").getAsInt() != 1) {
            return fail("只有已支付的课程订单可以退款");
        }
        if (now() > orderItem(order).get("refund_end_at").getAsLong()) return fail("已过退款截止日期");
        if (str(p, "type").trim().isEmpty() || str(p, "name").trim().isEmpty() || str(p, "account").trim().isEmpty()) {
            return fail("请填写完整的退款账户");
        }
        JsonObject r = new JsonObject();
        for (String k : new String[] {"type", "name", "account"}) r.addProperty(k, str(p, k));
        order.add("refund", r);
        order.addProperty("status", -2);
        order.addProperty("updated_at", now());
        return ok("退款申请已提交", null);
    }

    /** Alipay's notify: a successful trade marks its pending order paid (status 1). */
    private String alipayNotify(Map<String, String> p) {
        JsonObject order = order(str(p, "out_trade_no"));
        String status = str(p, "trade_status");
        if (order == null || !(status.equals("TRADE_SUCCESS") || status.equals("TRADE_FINISHED"))) return "fail";
        if (order.get("status").getAsInt() != 2) return "success";
        order.addProperty("status", 1);
        order.addProperty("updated_at", now());
        JsonObject item = orderItem(order);
        if (order.get("type").getAsString().equals("lesson")) {
            item.addProperty("sell_amount", item.get("sell_amount").getAsInt() + order.get("amount").getAsInt());
        } else {
            int price = order.get("price").getAsInt();
            item.addProperty("current_amount", String.valueOf(item.get("current_amount").getAsInt() + price));
            JsonObject u = users.get(order.get("user_id").getAsInt());
            JsonObject donor = byId(toList(item.getAsJsonArray("users")), String.valueOf(uid(u)));
            if (donor == null) {
                donor = new JsonObject();
                donor.addProperty("id", uid(u));
                donor.addProperty("amount", 0);
                item.getAsJsonArray("users").add(donor);
            }
            donor.addProperty("amount", donor.get("amount").getAsInt() + price);
            for (String k : new String[] {"avatar", "name", "phone"}) donor.add(k, u.get(k));
        }
        return "success";
    }

    // ---- chat ----

    private Object createGroup(JsonObject me, Map<String, String> p) {
        String groupId = str(p, "group_id").trim(), name = str(p, "name").trim();
        if (groupId.isEmpty() || name.isEmpty()) return fail("缺少群组id或群名称");
        for (JsonObject g : groups) if (g.get("group_id").getAsString().equals(groupId)) return fail("群组已存在");
        JsonObject g = new JsonObject();
        g.addProperty("gid", nextGid++);
        g.addProperty("user_id", uid(me));
        g.addProperty("status", "1");
        g.addProperty("group_id", groupId);
        g.addProperty("name", name);
        g.addProperty("created_at", now());
        g.addProperty("update_at", now());
        groups.add(g);
        return ok("创建成功", g.deepCopy());
    }

    private Object findGroup(Map<String, String> p) {
        String s = str(p, "search").trim();
        if (s.isEmpty()) return fail("请输入搜索内容");
        JsonArray a = new JsonArray();
        for (JsonObject g : groups) {
            if (g.get("name").getAsString().contains(s) || g.get("group_id").getAsString().equals(s)) a.add(g.deepCopy());
        }
        return ok("成功", a);
    }

    private Object deleteGroup(JsonObject me, Map<String, String> p) {
        String groupId = str(p, "group_id");
        if (groupId.isEmpty()) return fail("缺少群组id");
        for (JsonObject g : groups) {
            if (g.get("group_id").getAsString().equals(groupId)) {
                if (g.get("user_id").getAsInt() != uid(me)) return fail("只有群主可以解散群组");
                groups.remove(g);
                return ok("群组已解散", null);
            }
        }
        return fail("群组不存在");
    }

    private Object friendRequest(JsonObject me, Map<String, String> p) {
        JsonObject friend = users.get(num(p, "friend_id", -1));
        if (friend == null) return fail("用户不存在");
        if (friend == me) return fail("不能添加自己为好友");
        for (JsonObject r : friendRequests) {
            if (r.get("user_id").getAsInt() == uid(me) && r.get("friend_id").getAsInt() == uid(friend)) return fail("已发送过好友请求");
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", friendRequests.size() + 1);
        r.addProperty("user_id", uid(me));
        r.addProperty("friend_id", uid(friend));
        r.addProperty("from", str(p, "from"));
        r.addProperty("created_at", now());
        friendRequests.add(r);
        return ok("好友请求已发送", null);
    }

    // ---- content ----

    /** Published banners; a news banner (type 1) carries its article as info. */
    private JsonArray banners() {
        JsonArray a = new JsonArray();
        for (JsonObject b : where(list("banners"), "status", Map.of("status", "1"))) {
            JsonObject o = b.deepCopy();
            JsonObject article = b.get("type").getAsInt() == 1 ? byId(list("articles"), b.get("type_id").getAsString()) : null;
            if (article != null) o.add("info", article.deepCopy());
            a.add(o);
        }
        return a;
    }

    private Object detail(String name, Map<String, String> p, String missing) {
        JsonObject o = byId(list(name), str(p, "id"));
        return o == null ? fail(missing) : ok("成功", o.deepCopy());
    }

    /** /update: msg is an object; dlUrl is empty unless a newer version than version_id exists. */
    private Object update(Map<String, String> p) {
        JsonObject latest = data.getAsJsonObject("update");
        int version = num(p, "version_id", -1);
        boolean newer = version >= 0 && version < latest.get("version_id").getAsInt();
        JsonObject msg = new JsonObject();
        msg.add("version_id", latest.get("version_id"));
        msg.add("version_name", latest.get("version_name"));
        msg.addProperty("dlUrl", newer ? latest.get("dlUrl").getAsString() : "");
        msg.addProperty("updateIntro", newer ? latest.get("updateIntro").getAsString() : "已是最新版本");
        JsonObject o = new JsonObject();
        o.addProperty("state", version >= 0 ? 1 : 0);
        o.add("msg", msg);
        return o;
    }

    /** The web pages the app opens: an item of the data as simple HTML. */
    private String webPage(String path, Map<String, String> p) {
        String name = switch (path) {
            case "/site/news" -> "articles";
            case "/site/market" -> "market";
            case "/site/star" -> "stars";
            case "/mobile/charity/detail" -> "donations";
            case "/mobile/shop/detail", "/site/down_content" -> "lessons";
            default -> null;
        };
        JsonObject o = name == null ? null : byId(list(name), str(p, "id"));
        if (o == null) return null;
        String title = esc(o.has("title") ? o.get("title").getAsString() : o.get("name").getAsString());
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><img src=\"" + esc(o.get("pic").getAsString()) + "\"><p>"
                + esc(o.get("content").getAsString()) + "</p></body></html>";
    }

    // ---- helpers ----

    private static JsonObject ok(String msg, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("state", 1);
        o.addProperty("msg", msg);
        if (result != null) o.add("result", result);
        return o;
    }

    private static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("state", 0);
        o.addProperty("msg", msg);
        return o;
    }

    /** Data strings: "/path" is a path on this server, "-30d" / "+14d" a time that many days from start. */
    private JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(resolve(en.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolve(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.matches("[+-]\\d+d")) return new JsonPrimitive(started + Long.parseLong(s.substring(0, s.length() - 1)) * 86400);
            if (s.startsWith("/")) return new JsonPrimitive(root + s);
        }
        return e;
    }

    private List<JsonObject> list(String name) {
        return toList(data.getAsJsonArray(name));
    }

    private static List<JsonObject> toList(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    private static JsonObject byId(List<JsonObject> l, String id) {
        for (JsonObject o : l) if (o.get("id").getAsString().equals(id)) return o;
        return null;
    }

    private static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    private static int uid(JsonObject user) {
        return user.get("user_id").getAsInt();
    }

    private static int maxId(List<JsonObject> l) {
        int max = 0;
        for (JsonObject o : l) max = Math.max(max, id(o));
        return max;
    }

    /** The items whose key equals the request's param of that name; all of them without the param. */
    private static List<JsonObject> where(List<JsonObject> l, String key, Map<String, String> p) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : l) if (!p.containsKey(key) || o.get(key).getAsString().equals(p.get(key))) r.add(o);
        return r;
    }

    /** offset/limit paging; a limit below 1 (or none) gives the whole list. */
    private static List<JsonObject> page(List<JsonObject> l, Map<String, String> p) {
        int limit = num(p, "limit", 0);
        if (limit <= 0) return l;
        int from = Math.min(Math.max(num(p, "offset", 0), 0), l.size());
        return l.subList(from, Math.min(l.size(), from + limit));
    }

    private static JsonArray arr(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o.deepCopy());
        return a;
    }

    private static String str(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static int num(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(str(p, key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
