/*
 * Runs one converter process for the whole class and drives it over HTTP the way a client would:
 * each test uploads its own template, keeps the id that comes back, and checks either the files
 * and index the upload leaves behind or the text that PDFBox extracts from the rendered PDF. The
 * static program is started before any test and closed after all of them, so every template an
 * earlier test uploaded stays in the shared data folder. Tests therefore never depend on a fixed
 * id. The restart test and the shell test each start a separate program on their own temporary
 * folder.
 */
package org.callera.converter.app;

import static org.callera.converter.app.Program.pdfText;
import static org.callera.converter.app.Program.template;
import static org.callera.converter.app.Program.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the running program, called over HTTP as a client calls them.
 */
class ConverterIT {

	static final String PERSON_TEMPLATE = "Hello $person.firstName $person.lastName\n"
			+ "#foreach($c in $person.contact)\n$c.context $c.type $c.value\n#end";

	/**
	 * JUnit creates this folder once for the class and deletes it afterwards. The data and conf
	 * folders of the shared program live below it, along with its out.log.
	 */
	@TempDir
	static Path folder;

	static Program program;

	@BeforeAll
	static void start() throws Exception {
		// The constructor returns only after the server answers, so no test runs against a program
		// that is still starting.
		program = new Program(folder);
	}

	@AfterAll
	static void stop() throws Exception {
		program.close();
	}

	@Test
	void uploadKeepsATexTemplateAndRefusesOtherTypes() throws Exception {
		String id = program.upload("hello.tex", template("Hello"));
		// An upload leaves three traces: the template in data/<id>/ under its own file name, a
		// copy in data/backup named by id and extension, and an entry <id>.file=<name> in
		// conf/config.properties.
		assertTrue(Files.isRegularFile(program.data.resolve(id).resolve("hello.tex")));
		assertTrue(Files.isRegularFile(program.data.resolve("backup").resolve(id + ".tex")));
		assertTrue(Files.readString(program.conf.resolve("config.properties")).contains(id + ".file=hello.tex"));

		assertEquals(400, program.uploadResponse("notes.txt", template("Hello")).statusCode());
		// Only the response text is compared for an empty file name; its status code is not
		// checked.
		assertEquals("The uploaded file could not be saved.",
				new String(program.uploadResponse("", template("Hello")).body(), StandardCharsets.UTF_8));
	}

	/**
	 * The "_type" field names the EClass as the package namespace URI plus "#//Person". That URI
	 * matches TestPackage.eNS_URI.
	 */
	static final byte[] ADA = ("{\"_type\":\"http://dim.de/test#//Person\",\"firstName\":\"Ada\",\"lastName\":\"Byron\","
			+ "\"contact\":[{\"context\":\"WORK\",\"type\":\"EMAIL\",\"value\":\"ada@example.org\"}]}").getBytes(StandardCharsets.UTF_8);

	@Test
	void postedPersonRendersAndTheTemplateStays() throws Exception {
		String id = program.upload("person.tex", template(PERSON_TEMPLATE));
		// The second render proves that rendering leaves the template in place for the next call.
		for (int call = 0; call < 2; call++) {
			assertEquals("Hello Ada Byron WORK EMAIL ada@example.org 1 ",
					pdfText(program.send("POST", "/substitute/" + id, "application/json", ADA)));
		}
		// An empty body is read as a null object by the JSON reader, and the endpoint is expected
		// to answer 400.
		assertEquals(400, program.send("POST", "/substitute/" + id, "application/json", new byte[0]).statusCode());
		// pdflatex refuses the bare underscore, and the call must not answer 200 without a PDF
		byte[] underscore = new String(ADA, StandardCharsets.UTF_8).replace("ada@", "ada_byron@").getBytes(StandardCharsets.UTF_8);
		assertEquals(500, program.send("POST", "/substitute/" + id, "application/json", underscore).statusCode());
	}

	@Test
	void postedPersonRendersUnderTheNameFromThePath() throws Exception {
		String id = program.upload("named.tex", template("Dear $who.firstName $who.lastName"));
		// The last path segment ("who") sets the name the template uses for the object, in place
		// of "person".
		assertTrue(pdfText(program.send("POST", "/substitute/" + id + "/who", "application/json", ADA)).startsWith("Dear Ada Byron "));
	}

	@Test
	void postedPlainObjectRenders() throws Exception {
		String id = program.upload("doc.tex", template("$doc.title has $doc.pages pages"));
		byte[] doc = "{\"title\":\"Report\",\"pages\":3}".getBytes(StandardCharsets.UTF_8);
		// This endpoint reads a plain object through the Jackson feature rather than an EMF model,
		// so no "_type" field is needed.
		assertTrue(pdfText(program.send("POST", "/substitutePojo/" + id + "/doc", "application/json", doc)).startsWith("Report has 3 pages "));
	}

	@Test
	void templatesWithTheSameFileNameRenderTheirOwnContent() throws Exception {
		// Both uploads share the file name template.tex, but each gets its own id folder, so
		// neither overwrites the other.
		String alpha = program.upload("template.tex", template("Alpha $person.firstName"));
		String beta = program.upload("template.tex", template("Beta $person.firstName"));
		assertTrue(pdfText(program.send("POST", "/substitute/" + alpha, "application/json", ADA)).startsWith("Alpha Ada "));
		assertTrue(pdfText(program.send("POST", "/substitute/" + beta, "application/json", ADA)).startsWith("Beta Ada "));

		program.send("DELETE", "/delete/" + beta, null, null);
		// Waits a second so that beta's removal has settled before alpha is rendered again.
		Thread.sleep(1000);
		assertTrue(pdfText(program.send("POST", "/substitute/" + alpha, "application/json", ADA)).startsWith("Alpha Ada "));
	}

	@Test
	void trialRendersOfThePersonFillTheTemplateAndDeleteIt() throws Exception {
		String id = program.upload("person.tex", template(PERSON_TEMPLATE));
		// The trial endpoint ignores any body and renders a built-in sample person with two
		// contacts. The following check shows that it deletes the template afterwards.
		assertEquals("Hello Emil Tester HOME EMAIL jane.doe@example.com WORK MOBILE 0123456789 1 ",
				pdfText(program.send("GET", "/substituteTest/" + id, null, null)));
		assertFalse(Files.exists(program.data.resolve(id)));

		id = program.upload("named.tex", template("Dear $who.firstName"));
		assertTrue(pdfText(program.send("GET", "/substituteTest/" + id + "/who", null, null)).startsWith("Dear Emil "));
		assertFalse(Files.exists(program.data.resolve(id)));
	}

	@Test
	void trialRenderOfThePlainObjectFromAZipWithItsTopFolder() throws Exception {
		String id = program.upload("report.zip", zip("report/main.tex", "Pojo $obj.name $obj.num $obj.property.id"));
		// The archive's top folder "report/" is dropped, so main.tex lands directly in the id
		// folder.
		assertTrue(Files.isRegularFile(program.data.resolve(id).resolve("main.tex")));

		// The built-in sample object has name "test", num 23 and a nested property whose id is
		// "idTest".
		assertTrue(pdfText(program.send("GET", "/substitutePojoTest/" + id + "/obj", null, null)).startsWith("Pojo test 23 idTest "));
		assertFalse(Files.exists(program.data.resolve(id)));
		assertFalse(Files.exists(program.data.resolve("backup").resolve(id + ".zip")));
	}

	@Test
	void uploadAndDeleteStayInsideTheDataFolder() throws Exception {
		// The entry "../escape.tex" must not be written above the id folder, while the ordinary
		// entry still is.
		String id = program.upload("pack.zip", zip("../escape.tex", "Escape", "main.tex", "Main"));
		assertTrue(Files.isRegularFile(program.data.resolve(id).resolve("main.tex")));
		assertFalse(Files.exists(program.data.resolve("escape.tex")));

		// %2E%2E is a URL-encoded "..". The call answers 200 but must leave the existing template
		// untouched.
		assertEquals(200, program.send("DELETE", "/delete/%2E%2E", null, null).statusCode());
		assertTrue(Files.isRegularFile(program.data.resolve(id).resolve("main.tex")));
	}

	@Test
	void deleteRemovesFolderBackupAndIndexEntry() throws Exception {
		String id = program.upload("gone.tex", template("Gone"));
		// The confirmation text is compared exactly as the server sends it.
		assertEquals("The template with id " + id + " has been succesfully deleted.",
				new String(program.send("DELETE", "/delete/" + id, null, null).body(), StandardCharsets.UTF_8));
		assertFalse(Files.exists(program.data.resolve(id)));
		assertFalse(Files.exists(program.data.resolve("backup").resolve(id + ".tex")));
		assertFalse(Files.readString(program.conf.resolve("config.properties")).contains(id));
	}

	@Test
	void templatesRenderAgainAfterARestart(@TempDir Path own) throws Exception {
		String id;
		// Closing the first program waits for its process to exit before the second one starts on
		// the same folders.
		try (Program first = new Program(own)) {
			id = first.upload("person.tex", template(PERSON_TEMPLATE));
		}
		try (Program second = new Program(own)) {
			// Gives the restarted program time to recreate the templates' configurations from the
			// index before rendering.
			Thread.sleep(1500);
			assertTrue(pdfText(second.send("POST", "/substitute/" + id, "application/json", ADA)).startsWith("Hello Ada Byron "));
		}
	}

	@Test
	void shellCommandRefreshesATemplateFromItsIndexEntry(@TempDir Path own) throws Exception {
		try (Program running = new Program(own)) {
			for (String id : new String[] { "indexed", "unindexed" }) {
				Files.createDirectories(running.data.resolve(id));
				// Both template folders are written directly on disk. Only "indexed" gets an index
				// entry in the next line, so the shell command can rebuild that one alone.
				Files.write(running.data.resolve(id).resolve(id + ".tex"), template(PERSON_TEMPLATE));
			}
			Files.writeString(running.conf.resolve("config.properties"), "indexed.id=indexed\nindexed.file=indexed.tex\n");
			running.type("config:refreshConfiguration indexed");
			running.type("config:refreshConfiguration unindexed");
			int status = 0;
			// Polls up to 50 times at 200 ms each, about 10 seconds, until the refreshed template
			// renders.
			for (int i = 0; i < 50 && status != 200; i++) {
				Thread.sleep(200);
				status = running.send("POST", "/substitute/indexed", "application/json", ADA).statusCode();
			}
			assertEquals(200, status);
			assertEquals(500, running.send("POST", "/substitute/unindexed", "application/json", ADA).statusCode());
		}
	}
}
