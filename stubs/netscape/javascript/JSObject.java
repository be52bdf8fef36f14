/*
 * Stand-in for the browser Java plug-in's LiveConnect JSObject, which is not to be had outside a
 * browser. Only the members the applet calls are here. The window it returns stands in for the
 * page: each call is printed on standard output as name(args), e.g. showMultiConnections('t2','t1').
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	/**
	 * Returns the window of the page that holds the applet.
	 */
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	/**
	 * Calls a function of the page: printed as name(arg1,arg2,...).
	 */
	public Object call(String methodName, Object[] args) {
		StringBuilder line = new StringBuilder(methodName).append('(');
		for (int i = 0; i < args.length; i++) {
			line.append(i > 0 ? "," : "").append(args[i]);
		}
		System.out.println(line.append(')'));
		// Always null here; the real call returns the page function's result.
		return null;
	}
}
