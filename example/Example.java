import java.io.IOException;
import java.util.logging.Logger;

import rendadex.Status;
import rendadex.SuperSimpleWebServer;

// Answers "/" with a line showing the request's parameters, any other path with 404.
public class Example {
	public static void main(String[] args) throws Exception {
		try(SuperSimpleWebServer server = new SuperSimpleWebServer(Integer.parseInt(args[0]), Logger.getLogger("example"))) {
			while(true) {
				SuperSimpleWebServer.Request request;
				try {
					request = server.waitForRequest();
				} catch(IOException ex) {
					continue; // that client's connection is already closed and logged
				}
				if(!request.getUri().equals("/")) {
					request.getWriter(Status.NOT_FOUND).close();
					continue;
				}
				try(SuperSimpleWebServer.Request.Writer writer = request.getWriter()) {
					writer.write("<p>Parameters: " + request.getParams() + "</p>");
				}
			}
		}
	}
}
