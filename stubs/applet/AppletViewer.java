/*
 * Stand-in for the browser that shows the applet on its page: a window holding a CohereApplet whose
 * "data" parameter is the GraphML location given on the command line, then init() and start().
 */
package applet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

import cohere.CohereApplet;

public class AppletViewer {

	public static void main(final String[] args) {
		CohereApplet applet = new CohereApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			// Null here, where a browser gives the page's and the applet's URLs.
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return "data".equals(name) ? args[0] : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		JFrame frame = new JFrame("Cohere people graph");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(800, 600);
		applet.init();
		frame.setVisible(true);
		applet.start();
	}
}
