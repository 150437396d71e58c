// Stand-in for the app's gateway, image, upload and media servers: one local HTTP server that the JVM proxy
// (http.proxyHost/http.proxyPort) sends every app request to; HTTPS requests reach the same handler through a CONNECT
// tunnel (https.proxyHost/https.proxyPort) and a local HTTPS server whose self-signed certificate, made once per JVM by
// the JDK's keytool, names the served hosts and is the only one the JVM's HTTPS connections trust. It answers by
// host + path from state held in memory, seeded from stubs/gateway/seed.json, and serves the files under
// stubs/gateway/files/ (URL path = file path).
package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GatewayServer implements HttpHandler {

	/** One request as received: over HTTPS or not, host, path, query + form parameters (a file part maps to its file name). */
	public static class Call {
		public final boolean https;
		public final String host, path;
		public final Map<String, String> params;

		Call(boolean https, String host, String path, Map<String, String> params) {
			this.https = https;
			this.host = host;
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return host + path + " " + params;
		}
	}

	private static final String PATIENT = "m.patient-app.example", CLINIC = "m.clinic-app.example",
			CHATS = "m.clinic.example", SERVICE = "m.service.example", UPLOAD = "upload.patient-app.example";
	/** Hosts that serve files, each with the path prefix it serves. */
	private static final String[][] FILE_HOSTS = {{"image.patient-app.example", "/media/account/"},
			{"image.clinic-app.example", "/media/account/"}, {"media.example", "/media/"}, {PATIENT, "/download/"}};

	private static SSLContext ssl;
	private final HttpServer server;
	private final HttpsServer tls;
	private final ServerSocket tunnel;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File dir;
	private final Map<String, JsonObject> patients = new HashMap<>(), doctors = new HashMap<>(),
			flows = new HashMap<>(), inquiries = new HashMap<>();
	private final Set<String> links = new HashSet<>();
	private final List<JsonObject> chats = new ArrayList<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<Map<String, String>> errorLogs = new ArrayList<>();
	private final List<Call> calls = new CopyOnWriteArrayList<>();
	private long lastChatId;

	private GatewayServer(File dir) throws IOException {
		this.dir = dir;
		JsonObject seed;
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(dir, "seed.json")), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(r).getAsJsonObject();
		}
		for (JsonElement e : seed.getAsJsonArray("patients")) patients.put(str(e.getAsJsonObject(), "accountNo"), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("doctors")) doctors.put(str(e.getAsJsonObject(), "accountNo"), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("links")) {
			links.add(str(e.getAsJsonObject(), "doctorAccountNo") + "/" + str(e.getAsJsonObject(), "patientAccountNo"));
		}
		for (JsonElement e : seed.getAsJsonArray("chats")) {
			chats.add(e.getAsJsonObject());
			lastChatId = Math.max(lastChatId, e.getAsJsonObject().get("chatId").getAsLong());
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("informationFlows").entrySet()) flows.put(e.getKey(), e.getValue().getAsJsonObject());
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("medicalInquiry").entrySet()) inquiries.put(e.getKey(), e.getValue().getAsJsonObject());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(ssl()));
		tls.createContext("/", this);
		tls.setExecutor(executor);
		tls.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		executor.execute(() -> {
			while (!tunnel.isClosed()) {
				try {
					Socket client = tunnel.accept();
					executor.execute(() -> tunnel(client));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	/** Answers the CONNECT request, then pipes the connection both ways to the HTTPS server. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket s = new Socket("127.0.0.1", tls.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			for (int b, n = 0; n < 4; n = b == "\r\n\r\n".charAt(n) ? n + 1 : b == '\r' ? 1 : 0) {
				if ((b = in.read()) < 0) return;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			executor.submit(() -> in.transferTo(s.getOutputStream()));
			s.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException e) {
			// either side closed
		}
	}

	/** The certificate for every served host, made once; the JVM's HTTPS connections trust it alone. */
	private static synchronized SSLContext ssl() throws IOException {
		if (ssl != null) return ssl;
		try {
			File store = File.createTempFile("gateway", ".p12");
			store.delete();
			store.deleteOnExit();
			Set<String> hosts = new HashSet<>(Arrays.asList(PATIENT, CLINIC, CHATS, SERVICE, UPLOAD));
			for (String[] h : FILE_HOSTS) hosts.add(h[0]);
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "gateway", "-alias", "gateway",
					"-keyalg", "RSA", "-dname", "CN=gateway stand-in", "-validity", "2", "-ext", "SAN=dns:" + String.join(",dns:", hosts))
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) throw new IOException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, "gateway".toCharArray());
			}
			KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			km.init(keys, "gateway".toCharArray());
			TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			tm.init(keys);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			return ssl = context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** Binds 127.0.0.1 on a free port, loads the seed (stubs/gateway under the working directory) and points the JVM's HTTP and HTTPS proxies here. */
	public static GatewayServer start() {
		try {
			GatewayServer g = new GatewayServer(new File("stubs/gateway"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(g.server.getAddress().getPort()));
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(g.tunnel.getLocalPort()));
			return g;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		if (String.valueOf(server.getAddress().getPort()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		server.stop(0);
		tls.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
		executor.shutdownNow();
	}

	// ---- for tests ----

	/** Requests to this path (all requests for null), on any host. */
	public List<Call> requests(String path) {
		List<Call> list = new ArrayList<>();
		for (Call c : calls) if (path == null || c.path.equals(path)) list.add(c);
		return list;
	}

	/** The patient record (live), or null. */
	public synchronized JsonObject patient(String accountNo) {
		return patients.get(accountNo);
	}

	public synchronized boolean linked(String doctorAccountNo, String patientAccountNo) {
		return links.contains(doctorAccountNo + "/" + patientAccountNo);
	}

	public synchronized List<JsonObject> chats() {
		return new ArrayList<>(chats);
	}

	/** Bytes uploaded to this path (e.g. /media/account/0_p10001.png), or null. */
	public synchronized byte[] uploaded(String path) {
		return uploads.get(path);
	}

	/** Parameters of each recorded addAppSystemErrorLog call. */
	public synchronized List<Map<String, String>> errorLogs() {
		return new ArrayList<>(errorLogs);
	}

	/** Closes the account's voice (or video) order, as the doctor hanging up would. */
	public synchronized void closeOrder(String accountNo, String closedBy) {
		JsonObject f = flows.get(accountNo);
		f.addProperty(f.has("voiceOrderNo") ? "voiceCloseBy" : "vedioCloseBy", closedBy);
	}

	// ---- serving ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			Map<String, String> params = new LinkedHashMap<>();
			Map<String, byte[]> files = new LinkedHashMap<>();
			form(uri.getRawQuery(), params);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) multipart(body, type, params, files);
			else form(new String(body, StandardCharsets.UTF_8), params);
			calls.add(new Call(ex instanceof HttpsExchange, host, uri.getPath(), params));
			Object out;
			synchronized (this) {
				out = answer(host, uri.getPath(), params, files);
			}
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
			String ct = out instanceof byte[] ? URLConnection.guessContentTypeFromName(uri.getPath()) : "application/json;charset=UTF-8";
			ex.getResponseHeaders().set("Content-Type", ct == null ? "application/octet-stream" : ct);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
		} finally {
			ex.close();
		}
	}

	private Object answer(String host, String path, Map<String, String> p, Map<String, byte[]> files) throws IOException {
		String acc = p.get("fromAccountNo");
		switch (host + path) {
			case PATIENT + "/gateway/getPatient.action":
				return patients.containsKey(acc) ? patients.get(acc) : error("患者不存在");
			case PATIENT + "/gateway/updatePatientByField.action": {
				JsonObject pt = patients.get(acc);
				String field = p.get("fieldName");
				if (pt == null || field == null || !p.containsKey(field)) return error("更新失败");
				pt.addProperty(field, p.get(field));
				return ack();
			}
			case PATIENT + "/gateway/appLogout.action":
				return ack();
			case UPLOAD + "/uploadServlet": {
				if (!patients.containsKey(acc) || files.isEmpty()) return error("上传失败");
				Map.Entry<String, byte[]> f = files.entrySet().iterator().next();
				// a new name for each upload, so a changed picture gets a new URL
				String stored = "/media/account/" + uploads.size() + "_" + f.getKey().replaceAll(".*[/\\\\]", "");
				uploads.put(stored, f.getValue());
				JsonObject r = ack();
				r.addProperty("result", stored);
				return r;
			}
			case CLINIC + "/gateway/getPatient.action": {
				if (!patients.containsKey(acc)) return error("患者不存在");
				JsonObject r = patients.get(acc).deepCopy();
				r.addProperty("errorCode", "ACK");
				return r;
			}
			case CLINIC + "/gateway/delDoctorPatient.action":
				return links.remove(p.get("doctorAccountNo") + "/" + p.get("patientAccountNo")) ? ack() : error("该患者不在您的患者列表中");
			case CLINIC + "/gateway/addChat.action": {
				String to = p.get("toAccountNo");
				if (!known(acc) || !known(to)) return error("账号不存在");
				JsonObject c = new JsonObject();
				c.addProperty("chatId", ++lastChatId);
				c.addProperty("fromAccountNo", acc);
				c.addProperty("toAccountNo", to);
				c.addProperty("lastTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				chats.add(c);
				JsonObject r = ack();
				r.addProperty("chatId", String.valueOf(lastChatId));
				return r;
			}
			case CHATS + "/gateway/getMyChats.action": {
				JsonArray a = new JsonArray();
				for (JsonObject c : chats) {
					if (acc != null && (acc.equals(str(c, "fromAccountNo")) || acc.equals(str(c, "toAccountNo")))) a.add(c);
				}
				JsonObject r = ack();
				r.add("chats", a);
				return r;
			}
			case CHATS + "/gateway/getInformationFlowsForPatient.action":
				return flows.containsKey(acc) ? flows.get(acc) : new JsonObject();
			case CHATS + "/gateway/addAppSystemErrorLog.action":
				errorLogs.add(p);
				return ack();
			case SERVICE + "/gateway/getMedicalInquiryInfo.action": {
				JsonObject in = inquiries.get(acc);
				if (in == null) return error("暂无问诊信息");
				JsonObject r = ack();
				r.add("doctor", doctors.get(str(in, "doctorAccountNo")));
				r.add("actualPatientId", in.get("actualPatientId"));
				return r;
			}
		}
		for (String[] h : FILE_HOSTS) {
			if (h[0].equals(host) && path.startsWith(h[1]) && !path.contains("..")) {
				if (uploads.containsKey(path)) return uploads.get(path);
				File f = new File(dir, "files" + path);
				return f.isFile() ? readAll(new FileInputStream(f)) : null;
			}
		}
		return null;
	}

	private boolean known(String accountNo) {
		return patients.containsKey(accountNo) || doctors.containsKey(accountNo);
	}

	private static JsonObject ack() {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", "ACK");
		return o;
	}

	private static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", "ERROR");
		o.addProperty("message", message);
		return o;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : null;
	}

	private static void form(String s, Map<String, String> params) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	/** Splits a multipart body: plain fields go to params, file parts to files (file name -> bytes) and params (part name -> file name). */
	private static void multipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String delim = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		int i = s.indexOf(delim);
		while (i >= 0 && !s.startsWith("--", i + delim.length())) {
			int start = i + delim.length(), head = s.indexOf("\r\n\r\n", start), next = s.indexOf("\r\n" + delim, start);
			if (head < 0 || next < head) break;
			String headers = new String(s.substring(start, head).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			String name = attr(headers, "name"), fileName = attr(headers, "filename");
			byte[] content = Arrays.copyOfRange(body, head + 4, next);
			if (fileName != null) {
				params.put(name, fileName);
				files.put(fileName, content);
			} else {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			i = next + 2;
		}
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
