package GUI;

import static GUI.SettingsFrameTest.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import FileHandler.SettingsHandler;
import Main.Settings;

/**
 * The start on one file, as `<jar> settings.mxf` does it, with the update check of the start.
 */
class MainMeroXWindowTest {

	@TempDir
	Path dir;

	@Test
	void aStartOnOneFileEndsWellWhenAnUpdateIsAvailable() throws Exception {
		// the update server offers a newer version; the program reaches it through a proxy here
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A one-element array lets the handler lambda count requests; exactly one request is
		// expected, so the start asks for the version once.
		int[] asked = new int[1];
		server.createContext("/latest.version", exchange -> {
			asked[0]++;
			byte[] body = "9.9.9\nhttp://updates.example/\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String workingDirectory = System.getProperty("user.dir");
		// user.dir is moved to the temporary folder so that the start's home files are written
		// there and not into the real working directory.
		System.setProperty("user.dir", this.dir.toString());
		// With the standard http.proxyHost and http.proxyPort properties, plain http requests go
		// to this local server whatever host the program names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			SettingsHandler.loadStandardSettings();
			// a viewer test before may have loaded a result that turned the check off
			Settings.setCheckForUpdateOnStartup(true);
			String settings = this.dir.resolve("run.mxf").toString();
			Settings.save(settings);
			// The count is read right after main returns, so the update check has to finish before
			// main returns.
			MainMeroXWindow.main(new String[] { settings, "-l", "-e" });
			assertEquals(1, asked[0]);
		} finally {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.setProperty("user.dir", workingDirectory);
			// Windows are disposed on the event thread before the standard settings come back.
			// Later tests search Window.getWindows(), so they must not find this start's windows.
			onEdt(() -> {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
			});
			SettingsHandler.loadStandardSettings();
		}
	}
}
