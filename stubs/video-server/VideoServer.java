// Stand-in for the member system's video server (/v1/beginUpload, /v1/fileUpload/<path>,
// /v1/completeUpload, /v1/delete), which can't be had here. It listens on 127.0.0.1 only.
//
//   java stubs/video-server/VideoServer.java PORT FOLDER
//
// FOLDER/accounts.properties maps each mail address to its password, and each sub-folder of
// FOLDER is one registered video ID. Uploaded files are stored in the video's folder at the
// relative path sent; a completed upload records its last segment in the folder's .lastSegment.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public class VideoServer {
	private final Path folder;
	/**
	 * Each token names the video its upload began for. The token stays after completion, so a
	 * second completion is told apart from an unknown token.
	 */
	private final Map<String, String> tokens = new HashMap<>();
	private final Set<String> uploading = new HashSet<>();

	public VideoServer(Path folder) {
		this.folder = folder;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			int index = field.indexOf('=');
			if (index < 0) continue;
			form.put(URLDecoder.decode(field.substring(0, index), StandardCharsets.UTF_8),
				URLDecoder.decode(field.substring(index + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private boolean authorized(Map<String, String> form) throws IOException {
		Properties accounts = new Properties();
		try (Reader reader = Files.newBufferedReader(folder.resolve("accounts.properties"))) {
			accounts.load(reader);
		}
		String password = accounts.getProperty(String.valueOf(form.get("メールアドレス")));
		return password != null && password.equals(form.get("パスワード"));
	}

	/**
	 * Null unless the ID names a registered video's folder.
	 */
	private Path video(String id) {
		if (id == null || id.isEmpty()) return null;
		Path path = folder.resolve(id).normalize();
		return path.getParent().equals(folder) && Files.isDirectory(path) ? path : null;
	}

	private int beginUpload(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		if (!authorized(form)) return 403;
		String id = form.get("動画ID");
		Path video = video(id);
		if (video == null || uploading.contains(id) || Files.exists(video.resolve(".lastSegment"))) return 404;
		String token = UUID.randomUUID().toString();
		tokens.put(token, id);
		uploading.add(id);
		exchange.getResponseHeaders().set("X-Token", token);
		return 200;
	}

	private int fileUpload(HttpExchange exchange, String relative) throws IOException {
		String id = tokens.get(exchange.getRequestHeaders().getFirst("X-Token"));
		if (id == null) return 404;
		if (!uploading.contains(id)) return 409;
		Path video = video(id);
		Path file = video.resolve(relative).normalize();
		if (relative.isEmpty() || !file.startsWith(video)) return 400;
		Files.createDirectories(file.getParent());
		try (InputStream input = exchange.getRequestBody()) {
			Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
		}
		return 200;
	}

	private int completeUpload(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String id = tokens.get(exchange.getRequestHeaders().getFirst("X-Token"));
		if (id == null) return 404;
		if (!uploading.contains(id)) return 409;
		Files.writeString(video(id).resolve(".lastSegment"), String.valueOf(form.get("最終セグメント")));
		uploading.remove(id);
		return 200;
	}

	private int delete(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		if (!authorized(form)) return 403;
		String id = form.get("動画ID");
		Path video = video(id);
		if (video == null || uploading.contains(id)) return 404;
		try (Stream<Path> paths = Files.walk(video)) {
			for (Path path : (Iterable<Path>)paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(path);
			}
		}
		return 200;
	}

	private synchronized int handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (method.equals("POST") && path.equals("/v1/beginUpload")) return beginUpload(exchange);
		if (method.equals("PUT") && path.startsWith("/v1/fileUpload/")) {
			return fileUpload(exchange, path.substring("/v1/fileUpload/".length()));
		}
		if (method.equals("POST") && path.equals("/v1/completeUpload")) return completeUpload(exchange);
		if (method.equals("POST") && path.equals("/v1/delete")) return delete(exchange);
		return 404;
	}

	public static void main(String... arguments) throws IOException {
		VideoServer server = new VideoServer(Paths.get(arguments[1]).toAbsolutePath().normalize());
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(arguments[0])), 0);
		http.createContext("/", exchange -> {
			int code;
			try {
				code = server.handle(exchange);
			} catch (IOException e) {
				e.printStackTrace();
				code = 500;
			}
			System.out.printf("%s %s %d%n", exchange.getRequestMethod(), exchange.getRequestURI(), code);
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		http.start();
		System.out.printf("listening on 127.0.0.1:%d%n", http.getAddress().getPort());
	}
}
