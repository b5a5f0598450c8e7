package scl.android.app.ttg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A network hop between the app and the API stand-in. It passes every request on and keeps each
 * as "METHOD /path" and its body; it may rewrite the XML answers, and it may hold back a request
 * until the test lets it through, as a slow network would.
 */
class Gate
{
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	volatile UnaryOperator<String> rewrite = UnaryOperator.identity();
	/** Requests ("METHOD /path") that wait for letHeldThrough, at most 3 s. */
	volatile Predicate<String> hold = r -> false;
	private final CountDownLatch arrived = new CountDownLatch(1), released = new CountDownLatch(1);
	private volatile boolean waitedOut;
	private final HttpServer http;
	private final int target;

	Gate(int target) throws IOException
	{
		this.target = target;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::pass);
		http.start();
	}

	String url()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	void stop()
	{
		http.stop(0);
	}

	/**
	 * Runs the main looper until a held request arrives and lets it through. Fails when that
	 * request had to wait out its time: the main looper itself was waiting for its answer.
	 */
	void letHeldThrough()
	{
		AppTest.waitFor(() -> arrived.getCount() == 0);
		released.countDown();
		assertFalse("the UI thread waited for the network", waitedOut);
	}

	private void pass(HttpExchange ex) throws IOException
	{
		String request = ex.getRequestMethod() + " " + ex.getRequestURI();
		byte[] body = ex.getRequestBody().readAllBytes();
		requests.add(request + "\n" + new String(body, UTF_8));
		if (hold.test(request))
		{
			arrived.countDown();
			try
			{
				waitedOut = !released.await(3, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				throw new IOException(e);
			}
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + target + ex.getRequestURI()).openConnection();
		c.setRequestMethod(ex.getRequestMethod());
		for (String h : new String[]{"UserToken", "Content-Type"})
		{
			if (ex.getRequestHeaders().containsKey(h))
			{
				c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
			}
		}
		if (body.length > 0)
		{
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		int status = c.getResponseCode();
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		byte[] answer = in == null ? new byte[0] : in.readAllBytes();
		String type = c.getContentType();
		if (type != null)
		{
			ex.getResponseHeaders().set("Content-Type", type);
			if (type.contains("xml"))
			{
				answer = rewrite.apply(new String(answer, UTF_8)).getBytes(UTF_8);
			}
		}
		ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}
}
