/*
 * Starts the packaged converter as a separate java process, points its data and conf folders at a
 * given test folder, and serves it on a free port. The process's output is appended to out.log in
 * that folder. The helpers send raw HTTP requests, build multipart uploads, LaTeX documents and
 * zip archives, and write lines to the process's standard input. Callers must close the instance
 * so that the process has ended before its folders or port are reused.
 */
package org.callera.converter.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * The program started as the README says, from the repo root with java -jar, on the data and
 * conf folders below a test folder and a free port.
 */
class Program implements AutoCloseable {

	final Path data;

	final Path conf;

	private final Process process;

	private final String url;

	private final HttpClient http = HttpClient.newHttpClient();

	Program(Path folder) throws Exception {
		data = folder.resolve("data");
		conf = folder.resolve("conf");
		int port;
		// Port 0 makes the system pick a free port. The socket is closed again at once so that the
		// program can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://localhost:" + port;
		// The jar path is resolved against the parent of the test's working directory.
		process = new ProcessBuilder("java", "-Dgecko.data.dir=" + data, "-Dgecko.conf.dir=" + conf,
				"-Dorg.osgi.service.http.port=" + port, "-jar", "app/target/converter.jar").directory(new File(".."))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(folder.resolve("out.log").toFile()))
				.start();
		// Tries up to 600 times at 100 ms each, about a minute. A 200 on deleting an unknown id
		// means the REST endpoint is up, not just the socket.
		for (int i = 0; i < 600; i++) {
			try {
				if (send("DELETE", "/delete/none", null, null).statusCode() == 200) {
					return;
				}
			} catch (IOException notYet) {
				// the server is not listening yet
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("the program did not start");
	}

	/** Uploads a template and returns its id, once its rendering service has had time to start. */
	String upload(String fileName, byte[] content) throws Exception {
		HttpResponse<byte[]> response = uploadResponse(fileName, content);
		String answer = new String(response.body(), StandardCharsets.UTF_8);
		if (response.statusCode() != 200 || !answer.startsWith("Template file added with id ")) {
			throw new IllegalStateException(answer);
		}
		// Waits 1.5 seconds so that the new template's rendering service has time to start.
		Thread.sleep(1500);
		// The id is the last word of the answer. For example, "Template file added with id abc"
		// gives "abc".
		return answer.substring(answer.lastIndexOf(' ') + 1);
	}

	HttpResponse<byte[]> uploadResponse(String fileName, byte[] content) throws Exception {
		// A boundary built from nanoTime is unlikely to appear inside the template bytes.
		String boundary = "b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send("POST", "/upload", "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	HttpResponse<byte[]> send(String method, String path, String contentType, byte[] body)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path)).method(method,
				body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		return http.send(request.build(), BodyHandlers.ofByteArray());
	}

	/** Types a line at the program's shell. */
	void type(String line) throws IOException {
		process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		// Without the flush the line could stay buffered and never reach the program's shell.
		process.getOutputStream().flush();
	}

	static String pdfText(HttpResponse<byte[]> response) throws IOException {
		if (response.statusCode() != 200) {
			// Puts the status and the server's text into the failure, so a failing test shows why
			// rendering failed.
			throw new IllegalStateException(response.statusCode() + " " + new String(response.body(), StandardCharsets.UTF_8));
		}
		try (PDDocument document = Loader.loadPDF(response.body())) {
			// Collapses every run of whitespace to a single space. For example, "Hello
			// Ada\nByron\n1\n" becomes "Hello Ada Byron 1 ", including the trailing space.
			return new PDFTextStripper().getText(document).replaceAll("\\s+", " ");
		}
	}

	static byte[] template(String body) {
		return ("\\documentclass{article}\n\\begin{document}\n" + body + "\n\\end{document}\n").getBytes(StandardCharsets.UTF_8);
	}

	/** A zip archive of templates, given as pairs of entry name and document body. */
	static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Entries must come in pairs. An odd count throws ArrayIndexOutOfBoundsException on
			// the last name.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(template(entries[i + 1]));
			}
		}
		return zip.toByteArray();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		// Waiting for the exit frees the port and the folders before the caller goes on.
		process.waitFor();
	}
}
