/*
 * Runs a small HTTP server on a fixed port so that a browser can drive the LTSA animator. The
 * toolbar button calls toggle_animator, which opens the server socket and starts a ServerThread.
 * That thread accepts connections and starts one RequestHandler per client. A handler reads the
 * GET line and either serves a file or, from a query string, updates Environment data, steps the
 * animator and then runs enabled system actions; it answers with state XML passed through
 * stylesheet.xsl. The enabled-action BitSet lives in ServerThread, and every handler reads and
 * replaces it through its synchronized getter and setter.
 */
package webplugin;

import ic.doc.extension.Animator;
import ic.doc.extension.LTSA;
import ic.doc.extension.LTSAButton;
import ic.doc.extension.LTSAPlugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class WebPlugin extends LTSAPlugin {

	/**
	 * Fixed port; if it is already bound, toggle_animator reports the failure and leaves the
	 * plugin stopped.
	 */
	private static final int s_port = 1235;
	private static final String s_datafile = "conditions.xml";

	private List o_toolbar_buttons;
	private ServerThread o_server;
	/**
	 * Flag read by the ServerThread accept loop; toggle_animator replaces the Boolean object
	 * rather than changing it in place.
	 */
	private Boolean o_running;
	private ServerSocket o_server_socket;

	public WebPlugin() {
		super();
	}

	public WebPlugin(LTSA ltsa) {
		super(ltsa);
	}

	/**
	 * Must run before getToolbarButtons is used, because it creates the list and adds the single
	 * button to it.
	 */
	public void initialise() {
		o_running = new Boolean(false);
		o_toolbar_buttons = new java.util.ArrayList();
		createButtons();
	}

	public String getName() {
		return "Web Animator";
	}

	public boolean addAsTab() {
		return false;
	}

	public boolean addToolbarButtons() {
		return true;
	}

	public List getToolbarButtons() {
		return o_toolbar_buttons;
	}

	public boolean addMenusToMenuBar() {
		return false;
	}

	public boolean useOwnMenuBar() {
		return false;
	}

	private void createButtons() {
		ImageIcon icon = new ImageIcon(getClass().getResource(
				"/webplugin/icon/web.gif"));

		LTSAButton button = new LTSAButton(icon, "Start animator",
			new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					toggle_animator();
				}
			});

		o_toolbar_buttons.add(button);
	}

	/**
	 * Flips the flag first. Starting opens the socket and the server thread. Stopping closes the
	 * socket, which makes the thread's blocked accept throw and so ends its loop, and then stops
	 * the thread.
	 */
	private void toggle_animator() {

		synchronized(o_running) {
			o_running = new Boolean(!o_running.booleanValue());
			if(o_running) {
				Animator animator = getLTSA().getAnimator();
				System.out.println("*** Starting webserver ***");

				try {
					o_server_socket = new ServerSocket(s_port);
				}
				catch(IOException e) {
					System.err.println("Failed to create new server socket." +
						e);
					// Resets the flag so the next click tries to start again instead of stopping a
					// server that never ran.
					o_running = new Boolean(false);
					return;
				}

				o_server = new ServerThread(this, animator, o_server_socket);
				o_server.start();
			} else {
				System.out.println("*** Stopping webserver ***");

				try {
					o_server_socket.close();
				}
				catch(IOException e) {
					System.err.println("Failed to close socket." + e);
				}

				o_server.stop();
			}
		}
	}

	/**
	 * Accepts connections until the socket is closed, handing each one to its own RequestHandler.
	 */
	static class ServerThread extends Thread {

		private ServerSocket o_ss;
		private Animator o_anim;
		private BitSet o_actions;
		private Environment o_env;
		private java.util.ArrayList o_request_handlers;
		private WebPlugin webPlugin;

		public ServerThread(WebPlugin webPlugin, Animator anim, ServerSocket s) {
			this.webPlugin = webPlugin;
			o_request_handlers = new java.util.ArrayList();
			this.o_anim = anim;
			this.o_ss = s;
			this.o_env = new Environment(s_datafile);
		}

		/**
		 * Synchronized because handlers on separate threads read this set and replace it after
		 * each animator step.
		 */
		public synchronized BitSet getActions() {
			return o_actions;
		}

		public synchronized void setState(BitSet actions) {
			o_actions = actions;
		}


		public void run() {
			// Each set bit at a menu index marks an enabled action; callers skip index 0.
			o_actions = o_anim.initialise(null);

			try {
				// The flag is checked only after accept returns, so stopping relies on the socket
				// close to break the loop.
				while(webPlugin.o_running) {
					Socket client = o_ss.accept();
					RequestHandler rh = new RequestHandler(webPlugin, client, o_anim,
						o_env, this);
					rh.start();

					// Interrupting earlier handlers only cuts short their sleep between system
					// actions in processrequest.
					java.util.Iterator i = o_request_handlers.iterator();
					while(i.hasNext()) {
						((Thread) i.next()).interrupt();
					}
					o_request_handlers.add(rh);
				}
			}
			catch(Exception e) {
				System.err.println(e.getMessage());
			}
		}
	}

	/**
	 * Handles one connection; it is created per client, so o_role and o_error last for that
	 * request only.
	 */
	static class RequestHandler extends Thread {

		private ServerThread o_server;
		private Socket o_client;
		private Animator o_anim;
		private Environment o_env;
		private BitSet o_actions;
		private String o_role;
		private boolean o_error;
		private WebPlugin webPlugin;


		//
		// CONSTRUCTOR
		//

		RequestHandler(WebPlugin webPlugin, Socket client, Animator anim, Environment env,
			ServerThread server)
		{
			this.webPlugin = webPlugin;
			o_error = false;
			o_client = client;
			o_anim = anim;
			o_env = env;
			o_server = server;
		}


		//
		// RUNNABLE IMPL
		//

		public void run() {
			// Reads header lines up to the first blank line and acts only on a GET line. For
			// example, "GET /?role=r&3=go HTTP/1.1" is processed and then answered with XML. "GET
			// /a.html HTTP/1.0" gives "/a.html", and the leading slash is stripped before
			// serveFile.
			try {
				BufferedReader is = new BufferedReader(new InputStreamReader(
					o_client.getInputStream()));

				String request;
				while((request = is.readLine()) != null) {
					if(request.length() == 0) {
						break;
					}

					if(request.startsWith("GET")) {
						if(request.indexOf("?") > -1) {
							processrequest(request);
							writeOutXML();
							break;
						}
						else {
							String filepath = request.substring(
								request.indexOf("/"), request.indexOf(" HTTP")).trim();

							//look for a file & serve as appropriate
							if(filepath.trim().equals("") || filepath.trim().equals("/")) {
								writeOutXML();
								break;
							}
							else {
								serveFile(filepath.substring(1));
								break;
							}
						}
					}
				}
			}
			catch(IOException e) {
				System.err.println(e);
			}
			finally {
				try {
					o_client.close();
				}
				catch(IOException e) {}
			}
		}


		//
		// INTERNAL UTILITY METHODS
		//

		private boolean userActionPossible() {
			// True when any enabled action from index 1 upward is a user action;
			// systemActionPossible below is the complement test.
			String[] menunames = o_anim.getMenuNames();
			boolean result = false;

			for(int i = 1; i < menunames.length; i++) {
				result |=
					o_env.getUserActions().contains(menunames[i]) &&
					o_server.getActions().get(i);
			}
			return result;
		}

		private boolean systemActionPossible() {
			String[] menunames = o_anim.getMenuNames();
			boolean result = false;

			for(int i = 1; i < menunames.length; i++) {

				result |=
					!o_env.getUserActions().contains(menunames[i]) &&
					o_server.getActions().get(i);
			}
			return result;
		}

		private boolean actionPossibleForRole(String role) {
			String[] menunames = o_anim.getMenuNames();
			boolean result = false;

			for(int i = 1; i < menunames.length; i++) {
				result |=
					isPossibleActionForRole(menunames[i], role) &&
					o_server.getActions().get(i);
			}

			return result;
		}

		private boolean isPossibleActionForRole(String a, String r) {
			return o_env.getActionsForRole(r).contains(a);
		}

		/**
		 * Paths are resolved against the working directory. On a 404 only a log line is written,
		 * so the client gets an empty response when the stream closes.
		 */
		private void serveFile(String filepath){
			FileInputStream fis = null;
			PrintStream ps = null;

			try {
				File file = new File(filepath);
				final byte data[] = new byte[10000];

				ps = new PrintStream(o_client.getOutputStream());

				// only serve files below the working directory
				if(!file.exists() || file.isAbsolute() || filepath.indexOf("..") > -1){
					notFound(filepath);
				}
				else {
					fis  = new FileInputStream(file);
					// Takes the text after the last dot. A name with no dot gives lastIndexOf -1,
					// so the whole name becomes the suffix and the type stays unknown/unknown.
					String suffix = filepath.substring(filepath.lastIndexOf(".") + 1);

					String mime_type = "unknown/unknown";
					if(suffix.equals("jpg")) {
						mime_type = "image/jpeg";
					}
					else if(suffix.equals("jpeg")) {
						mime_type = "image/jpeg";
					}
					else if(suffix.equals("gif")) {
						mime_type = "image/gif";
					}
					else if(suffix.equals("png")) {
						mime_type = "image/png";
					}
					else if(suffix.equals("html")){
						mime_type = "text/html";
					}

					ps.print("HTTP/1.0 200\nContent-Type: " + mime_type + "\n\n");

					int bytesRead;
					while((bytesRead = fis.read(data)) > 0){
						ps.write(data,0,bytesRead);
					}
				}


			}
			catch(Exception e) {
				System.err.println(e);
			}
			finally {
				// The print stream is closed before fis. When the file was not found, fis is null,
				// and the resulting exception is swallowed after the response is already closed.
				try {
					ps.flush();
					ps.close();
					fis.close();
				}
				catch(Exception ex){}
			}
		}


		private void notFound(String filepath){
			System.out.println("404 - file " + filepath + " not found.");
		}

		// escapes text for use as XML element content
		private static String escapeXml(Object value) {
			String text = String.valueOf(value);
			// Ampersand is replaced first so the entities added by the later replacements are not
			// escaped again; "a<b" becomes "a&lt;b".
			return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
		}


		/**
		 * Builds the document in memory, transforms it with stylesheet.xsl from the working
		 * directory, and sends it with status 200, or 500 if the transform fails.
		 */
		private void writeOutXML() {
			try {
			BufferedReader is = new BufferedReader(new InputStreamReader(
				o_client.getInputStream()));

			PrintWriter os = new PrintWriter(new OutputStreamWriter(
				o_client.getOutputStream()));

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PrintWriter xml = new PrintWriter(new OutputStreamWriter(bos));

			String[] names = o_anim.getMenuNames();

			if(!o_error) {
				xml.println("<state>");
				xml.println("<header />");

				xml.println("<env>");

				for(java.util.Iterator i =
					o_env.getDataKeys().iterator();i.hasNext();)
				{
					String key = (String) i.next();
					xml.println("  <" + key + ">" + escapeXml(o_env.get(key)) + "</" +
						key + ">");
				}

				xml.println("</env>");

				for(int i = 0; i < names.length - 1; i++) {
					System.err.println(i + " : " + names[i] + " : " +
						o_server.getActions().get(i));
				}

				// A transition is listed only if it is enabled and allowed for the request's role;
				// its number is the index a client sends back as a parameter name to step it.
				for(int i = 1; i < names.length; i++) {
					if(
						o_server.getActions().get(i) &&
						isPossibleActionForRole(names[i], o_role))
					{
						xml.println(
							"<transition>\n" +
							"  <name>" + names[i] + "</name>\n" +
							"  <number>" + i + "</number>\n" +
							"</transition>"
						);
					}
				}

				xml.println("<footer />\n</state>");
			}
			else {
				xml.println("<error />");
				// Cleared so the error is reported once only.
				o_error = false;
			}

			xml.flush();
			System.out.println("Generated the following XML : \n" + bos.toString());

			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			String status = "200";

			try {

				Transformer transformer = TransformerFactory.newInstance().newTransformer(
					new StreamSource(new File("stylesheet.xsl")));
				transformer.transform(new StreamSource(new ByteArrayInputStream(
					bos.toByteArray())), new StreamResult(bos2));
			}
			catch(TransformerException e) {
				System.err.println(e);
				status = "500";
			}

			os.print("HTTP/1.0 " + status + "\nContent-Type: text/plain\n\n");
			os.println(bos2.toString());

			os.close();
			is.close();
			o_client.close();

			}
			catch(IOException e) {
				System.err.println(e);
			}
		}

		/**
		 * Parses the query string. Example: "role=r&3.x=7" sets o_role to "r" and also stores
		 * role=r in the environment, because "role" is all letters. "3.x" is cut to "3", which is
		 * not all letters, so it parses as action 3. A later numeric name overrides an earlier
		 * one.
		 */
		private void processrequest(String req) {
			int action = -1;

			//isolate the parameters from the HTTP request
			String params = req.substring(req.indexOf("?") + 1);
			params = params.substring(0, params.indexOf(" "));

			//split the params into name value pairs
			StringTokenizer st = new StringTokenizer(params.trim(), "&");

			while(st.hasMoreTokens()) {
				String nvpair = st.nextToken();
				// A pair without "=" or with an empty value splits into one piece and is ignored;
				// in "a=b=c" only "a" and "b" are used.
				String pieces[] = nvpair.split("=");

				if(pieces.length > 1) {
					pieces[0] = URLDecoder.decode(pieces[0]);
					pieces[1] = URLDecoder.decode(pieces[1]);

					if(pieces[0].equals("role")) {
						o_role = pieces[1];
					}

					if(pieces[0].indexOf(".") > -1) {
						pieces[0] = pieces[0].substring(0, pieces[0].indexOf("."));
					}

					final char[] s = pieces[0].toCharArray();
					boolean allLetters = true;
					for(int i = 0; i < s.length; i++) {
						allLetters &= Character.isLetter(s[i]);
					}

					if(allLetters) {
						o_env.put(pieces[0], pieces[1]);
					}
					else {
						try {
							action = Integer.parseInt(pieces[0]);
						}
						catch(NumberFormatException e) {
						}
					}
				}
			}


			String menunames[] = o_anim.getMenuNames();

			// Steps only for a parsed number of 0 or more; a number whose bit is not set,
			// including one beyond the BitSet, marks an error for the XML reply instead.
			if(!o_anim.isError() && action > - 1) {
				if(o_server.getActions().get(action)) {

					o_server.setState(o_anim.menuStep(action));

					Action act = o_env.getAction(menunames[action]);
					act.execute();

					// After the user step, keeps firing system actions while any is enabled,
					// considering only those whose Action reports isValid; if none are valid, the
					// loop breaks.
					while(systemActionPossible()) {
						try {
							java.util.List system_actions = new java.util.ArrayList();

							for(int i = 1; i < menunames.length; i++) {
								Action a = o_env.getAction(menunames[i]);

								if(o_server.getActions().get(i) && a.isValid() &&
									!o_env.getUserActions().contains(menunames[i]))
								{
									system_actions.add(new Integer(i));
								}
							}

							int system_action_index;
							if(system_actions.size() > 1) {
								//Randomly pick a system action...
								int r = (int) (Math.random() * system_actions.size());

								if(r < 0) {
									r = 0;
								}
								if(r >= system_actions.size()) {
									r = system_actions.size() - 1;
								}

								system_action_index = ((Integer) system_actions.get(r)).intValue();
							}
							else if (system_actions.size() == 0) {
								break;
							}
							else {
								system_action_index = ((Integer) system_actions.get(0)).intValue();
							}

							o_server.setState(o_anim.menuStep(system_action_index));

							Action a = o_env.getAction(menunames[system_action_index]);
							a.execute();

							// Pauses for the action's own time before the next system step; an
							// interrupt from ServerThread ends the pause early, but the loop goes
							// on.
							sleep(a.getTime());
						}
						catch(InterruptedException e) {
						}
					}
				}
				else {
					System.out.println("***************************************");
					System.out.println("**              ERROR                **");
					System.out.println("***************************************");
					o_error = true;
				}
			}
		}
	}
}
