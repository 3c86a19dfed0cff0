/*
 * Drives the plug-in end to end over the stub host with the example model, speaking HTTP/1.0 to
 * its server on port 1235 through raw sockets. Its single toolbar button toggles the server, so
 * setup presses it once to start it and teardown presses it once to stop it.
 */
package webplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ic.doc.extension.Animator;
import ic.doc.extension.LTSA;
import ic.doc.extension.LTSAButton;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The plug-in as the host stand-in loads it, with the example model, its animator started. */
public class WebPluginTest {

	private WebPlugin plugin;

	@Before
	public void start() throws Exception {
		plugin = new WebPlugin(new LTSA(new Animator("stubs/example.lts")));
		plugin.initialise();
		// initialise alone leaves the server stopped; this press starts it.
		press();
	}

	@After
	public void stop() throws Exception {
		press();
	}

	private void press() throws InterruptedException {
		((LTSAButton) plugin.getToolbarButtons().get(0)).doClick();
		// a closed server socket takes new connections until the server thread has left accept()
		Thread.sleep(50);
	}

	/**
	 * Reads until the server closes the connection; the five-second timeout turns a hung server
	 * into a failure rather than a stuck test.
	 */
	private static String get(String path) throws IOException {
		try(Socket socket = new Socket("localhost", 1235)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	@Test
	public void givesOneToolbarButtonWithAnIconAndItsName() {
		assertEquals("Web Animator", plugin.getName());
		assertEquals(1, plugin.getToolbarButtons().size());
		assertNotNull(((LTSAButton) plugin.getToolbarButtons().get(0)).getIcon());
	}

	@Test
	public void theButtonStopsAndStartsTheServer() throws Exception {
		// Each listed transition shows as its number and action name, here chat as 2.
		assertTrue(get("/?role=student").contains("2 chat"));
		press();
		// Only a refused connection counts as stopped; any other IOException ends the test with an
		// error.
		try {
			get("/?role=student");
			fail("the server still answers");
		}
		catch(ConnectException e) {
		}
		press();
		assertTrue(get("/?role=student").contains("2 chat"));
	}

	@Test
	public void aRolePageListsTheTransitionsOfThatRoleOnly() throws Exception {
		String page = get("/?role=instructor");
		assertTrue(page.contains("1 grid"));
		assertFalse(page.contains("chat"));
		assertFalse(get("/?role=teacher").contains("chat"));
	}

	@Test
	public void dataIsSetFromTheRequest() throws Exception {
		// Query parameters other than role become data entries, shown as key = value.
		assertTrue(get("/?role=student&Topic=Maths").contains("Topic = Maths"));
	}

	@Test
	public void takingATransitionSetsOffTheSystemAction() throws Exception {
		// 1=1 takes the transition numbered 1, grid; afterwards grid is no longer offered, so
		// repeating the request is refused.
		String page = get("/?role=instructor&1=1");
		assertTrue(page.contains("GridRequested = True"));
		assertTrue(page.contains("GridInDisplay = True"));
		assertTrue(page.contains("4 hidegrid"));
		assertTrue(get("/?role=instructor&1=1").contains("can't be taken now"));
	}

	@Test
	public void servesAFileBelowTheWorkingDirectoryAndNothingForAMissingOne() throws Exception {
		Files.writeString(Path.of("target/page.html"), "<p>page</p>");
		// Headers end in bare newlines, and a missing file gets an empty reply.
		assertEquals("HTTP/1.0 200\nContent-Type: text/html\n\n<p>page</p>", get("/target/page.html"));
		assertEquals("", get("/nothere.html"));
	}
}
