/*
 * JUnit tests drive the server over real loopback sockets: each test gets a fresh server on a port
 * just found free, writes raw HTTP text through send, takes the parsed request from
 * waitForRequest, and checks its path and parameters or the bytes the writer returns, read by
 * answer. The server is closed after every test.
 */
package rendadex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SuperSimpleWebServerTest {
	private int m_port;
	private SuperSimpleWebServer m_server;

	@BeforeEach
	void open() throws IOException {
		// Binding port 0 lets the system pick a free port, and closing it at once releases it for
		// the server.
		try(ServerSocket free = new ServerSocket(0)) {
			m_port = free.getLocalPort();
		}
		m_server = new SuperSimpleWebServer(m_port, Logger.getLogger("test"));
	}

	@AfterEach
	void close() throws IOException {
		m_server.close();
	}

	private Socket send(String request) throws IOException {
		Socket client = new Socket("127.0.0.1", m_port);
		// Nothing is read here; the caller keeps the socket open so the server can answer on it.
		client.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		return client;
	}

	// the answer as { headers (UTF-8, up to the blank line), body (UTF-16) }
	private static String[] answer(Socket client) throws IOException {
		byte[] bytes = client.getInputStream().readAllBytes();
		// ISO-8859-1 maps each byte to one char, so the string index equals the byte offset; +2
		// skips both newlines, e.g. "A\n\nB" gives index 1 and a body start of 3.
		int end = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("\n\n") + 2;
		return new String[] { new String(bytes, 0, end, StandardCharsets.UTF_8),
				new String(bytes, end, bytes.length - end, StandardCharsets.UTF_16) };
	}

	@Test
	void getGivesPathAndQueryParameters() throws IOException {
		// A client that connects and closes without sending anything makes waitForRequest throw.
		new Socket("127.0.0.1", m_port).close();
		assertThrows(IOException.class, m_server::waitForRequest);
		try(Socket client = send("GET /page?a=1&flag&s=J%C3%B6+b%26c&e=x=y?z HTTP/1.1\r\nHost: x\r\n\r\n");
				SuperSimpleWebServer.Request request = m_server.waitForRequest()) {
			assertEquals("/page", request.getUri());
			// "flag" has no '=' and maps to "", %C3%B6 decodes as UTF-8 'ö', '+' becomes a space,
			// %26 becomes '&', and only the first '=' splits "e".
			assertEquals(Map.of("a", "1", "flag", "", "s", "Jö b&c", "e", "x=y?z"), request.getParams());
		}
	}

	@Test
	void postMergesFormBodyWithQuery() throws IOException {
		try(Socket client = send("POST /form?q=1 HTTP/1.1\r\nContent-Length: 11\r\n\r\nname=jo&x=2");
				SuperSimpleWebServer.Request request = m_server.waitForRequest()) {
			assertEquals("/form", request.getUri());
			assertEquals(Map.of("q", "1", "name", "jo", "x", "2"), request.getParams());
		}
		try(Socket client = send("POST /form?q=1 HTTP/1.1\r\nContent-Length: 0\r\n\r\n");
				SuperSimpleWebServer.Request request = m_server.waitForRequest()) {
			assertEquals(Map.of("q", "1"), request.getParams());
		}
	}

	@Test
	void writerSendsStatusHeadersAndBody() throws IOException {
		try(Socket client = send("GET / HTTP/1.1\r\n\r\n")) {
			SuperSimpleWebServer.Request request = m_server.waitForRequest();
			try(SuperSimpleWebServer.Request.Writer writer = request.getWriter()) {
				writer.write("<p>héllo</p>");
				writer.write("second");
				// After getWriter has sent a status, asking for another writer throws.
				assertThrows(UnsupportedOperationException.class, () -> request.getWriter(Status.NOT_FOUND));
			}
			String[] answer = answer(client);
			assertEquals("HTTP/1.1 200 OK\nCache-control: no-cache\ncontent-type: text/html\n\n", answer[0]);
			// Each write adds "\n", and the body is UTF-16 while the headers are UTF-8.
			assertEquals("<p>héllo</p>\nsecond\n", answer[1]);
		}
		try(Socket client = send("GET /missing HTTP/1.1\r\n\r\n")) {
			m_server.waitForRequest().getWriter(Status.NOT_FOUND).close();
			assertTrue(answer(client)[0].startsWith("HTTP/1.1 404 Not found\n"));
		}
	}

	@Test
	void oneRequestAtATime() throws IOException {
		// Both clients connect before any waitForRequest, so the second waits while the first is
		// unanswered.
		try(Socket first = send("GET /one HTTP/1.1\r\n\r\n"); Socket second = send("GET /two HTTP/1.1\r\n\r\n")) {
			SuperSimpleWebServer.Request request = m_server.waitForRequest();
			// were the guard dead, this would take the second client's request instead of throwing
			assertThrows(PreviousConnectionNotClosed.class, m_server::waitForRequest);
			// Closing the first request's writer is what lets the next waitForRequest proceed.
			request.getWriter().close();
			assertEquals("/two", m_server.waitForRequest().getUri());
		}
	}

	@Test
	void closeFreesThePort() throws IOException {
		m_server.close();
		// Binding the same port again would throw if the server still held it.
		new ServerSocket(m_port).close();
	}
}
