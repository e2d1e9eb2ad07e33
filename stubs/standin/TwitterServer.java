// Stand-in for Twitter's sign-in and posting, and for the web host of TweetActivity's image, none of
// which can be reached here: a plain HTTP server on 127.0.0.1. twitter4j reaches it through its own
// settings (twitter4j.restBaseURL and twitter4j.oauth.*URL); requests for other hosts reach it as the
// JVM's http proxy (http.proxyHost, http.proxyPort), and it answers them with files from its folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer implements HttpHandler
{
	/** A status that was posted: its text and the size of its image (0 without one). */
	public static class Post
	{
		public final String text;
		public final int mediaBytes;

		Post(String text, int mediaBytes)
		{
			this.text = text;
			this.mediaBytes = mediaBytes;
		}
	}

	private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

	public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

	private final HttpServer server;
	private final File files;
	private final AtomicInteger counter = new AtomicInteger();
	/** Request tokens issued, with the callback each was given. */
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	/** Request tokens approved, with their verifier. */
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();

	public TwitterServer(int port, File files) throws IOException
	{
		this.files = files;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * What the browser and the user do with an authorization address: open the sign-in page and
	 * approve. Gives the address that the page redirects to.
	 */
	public String approve(String authorizationUrl) throws IOException
	{
		HttpURLConnection page = (HttpURLConnection) new URL(authorizationUrl).openConnection(Proxy.NO_PROXY);
		page.setInstanceFollowRedirects(false);
		try
		{
			if (page.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP)
			{
				throw new IOException("sign-in refused: " + page.getResponseCode());
			}
			return page.getHeaderField("Location");
		}
		finally
		{
			page.disconnect();
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, String> oauth = oauthParameters(exchange.getRequestHeaders().getFirst("Authorization"));
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Map<String, byte[]> form = contentType.startsWith("multipart/form-data") ? multipart(body, contentType) : urlEncoded(body);
			// Endpoints are matched by path alone, whatever the HTTP method, while Twitter's token
			// and status endpoints require POST.
			if (path.equals("/oauth/request_token"))
			{
				requestToken(exchange, oauth, form);
			}
			else if (path.equals("/oauth/authorize"))
			{
				authorize(exchange);
			}
			else if (path.equals("/oauth/access_token"))
			{
				accessToken(exchange, oauth, form);
			}
			else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json"))
			{
				update(exchange, oauth, form);
			}
			else
			{
				file(exchange, path);
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private void requestToken(HttpExchange exchange, Map<String, String> oauth, Map<String, byte[]> form) throws IOException
	{
		String callback = form.containsKey("oauth_callback") ? text(form.get("oauth_callback")) : oauth.get("oauth_callback");
		if (callback == null)
		{
			answer(exchange, 400, "text/plain", "oauth_callback missing");
			return;
		}
		int n = counter.incrementAndGet();
		callbacks.put("request-" + n, callback);
		answer(exchange, 200, "text/plain", "oauth_token=request-" + n + "&oauth_token_secret=request-secret-" + n + "&oauth_callback_confirmed=true");
	}

	private void authorize(HttpExchange exchange) throws IOException
	{
		String token = urlEncodedText(exchange.getRequestURI().getRawQuery()).get("oauth_token");
		String callback = token == null ? null : callbacks.get(token);
		if (callback == null)
		{
			answer(exchange, 401, "text/plain", "unknown request token");
			return;
		}
		// The sign-in approves at once: the first GET of /oauth/authorize issues a verifier and
		// redirects, with no page for a user to accept or refuse, unlike Twitter, which shows a
		// sign-in screen.
		String verifier = "verifier-" + counter.incrementAndGet();
		verifiers.put(token, verifier);
		exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
		answer(exchange, 302, "text/plain", "");
	}

	private void accessToken(HttpExchange exchange, Map<String, String> oauth, Map<String, byte[]> form) throws IOException
	{
		String token = oauth.get("oauth_token");
		String verifier = form.containsKey("oauth_verifier") ? text(form.get("oauth_verifier")) : oauth.get("oauth_verifier");
		// Only the token and verifier are compared; the OAuth signature in the Authorization
		// header is never checked here, unlike Twitter, which refuses a request with a bad
		// signature.
		if (token == null || verifier == null || !verifier.equals(verifiers.get(token)))
		{
			answer(exchange, 401, "text/plain", "unknown request token or verifier");
			return;
		}
		verifiers.remove(token);
		callbacks.remove(token);
		int n = counter.incrementAndGet();
		accessTokens.put(n + "-access", "player" + n);
		answer(exchange, 200, "text/plain", "oauth_token=" + n + "-access&oauth_token_secret=access-secret-" + n + "&user_id=" + n + "&screen_name=player" + n);
	}

	private void update(HttpExchange exchange, Map<String, String> oauth, Map<String, byte[]> form) throws IOException
	{
		String token = oauth.get("oauth_token");
		if (token == null || !accessTokens.containsKey(token))
		{
			answer(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			return;
		}
		if (!form.containsKey("status"))
		{
			answer(exchange, 403, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
			return;
		}
		String text = text(form.get("status"));
		byte[] media = form.get("media[]");
		// Every request with a status field is recorded, with no length limit and no check for a
		// repeat of an earlier text, unlike Twitter, which refuses both.
		posts.add(new Post(text, media == null ? 0 : media.length));
		int id = counter.incrementAndGet();
		answer(exchange, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"" + jsonEscaped(text)
				+ "\",\"user\":{\"id\":" + token.substring(0, token.indexOf('-')) + ",\"screen_name\":\"" + accessTokens.get(token) + "\"}}");
	}

	private void file(HttpExchange exchange, String path) throws IOException
	{
		File file = new File(files, path);
		if (path.contains("..") || !file.isFile())
		{
			answer(exchange, 404, "text/plain", "not found");
			return;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/octet-stream");
		exchange.sendResponseHeaders(200, content.length);
		exchange.getResponseBody().write(content);
	}

	private static void answer(HttpExchange exchange, int status, String contentType, String text) throws IOException
	{
		byte[] content = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
		exchange.getResponseBody().write(content);
	}

	private static Map<String, String> oauthParameters(String authorization) throws UnsupportedEncodingException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		if (authorization != null && authorization.startsWith("OAuth "))
		{
			for (Matcher m = OAUTH_PARAMETER.matcher(authorization); m.find();)
			{
				parameters.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		return parameters;
	}

	private static Map<String, String> urlEncodedText(String query) throws UnsupportedEncodingException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		if (query != null && !query.isEmpty())
		{
			for (String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				parameters.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return parameters;
	}

	private static Map<String, byte[]> urlEncoded(byte[] body) throws UnsupportedEncodingException
	{
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		for (Map.Entry<String, String> field : urlEncodedText(new String(body, StandardCharsets.US_ASCII)).entrySet())
		{
			form.put(field.getKey(), field.getValue().getBytes(StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The fields of a multipart/form-data body, each by its name. */
	private static Map<String, byte[]> multipart(byte[] body, String contentType)
	{
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
		// ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
		String whole = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : whole.split(Pattern.quote(boundary)))
		{
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = FIELD_NAME.matcher(part);
			if (headersEnd < 0 || !name.find() || name.start() > headersEnd)
			{
				continue;
			}
			String content = part.substring(headersEnd + 4);
			if (content.endsWith("\r\n"))
			{
				content = content.substring(0, content.length() - 2);
			}
			form.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return form;
	}

	private static String text(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static String jsonEscaped(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray())
		{
			if (c == '"' || c == '\\')
			{
				escaped.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				escaped.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
