/*
 * Reads the GraphML graph at the location given in the "data" parameter into a
 * CoherePeopleGraphView; start then runs that view's "layout" action, so init must come first.
 */
package cohere;

import javax.swing.JApplet;

import prefuse.data.Graph;
import prefuse.data.io.DataIOException;
import prefuse.data.io.GraphMLReader;

/**
 * The people-graph applet: shows the GraphML graph named by its "data" parameter.
 */
public class CohereApplet extends JApplet {
	private static final long serialVersionUID = 1L;
	public static CohereApplet ME = null;
	private CoherePeopleGraphView view = null;

	public void init() {
		// Set before the view is built so the popup menus can reach the page window through
		// CohereApplet.ME.
		ME = this;
		try {
			Graph graph = new GraphMLReader().readGraph(getParameter("data"));
			view = new CoherePeopleGraphView(graph);
			getContentPane().add(view);
		} catch (DataIOException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		view.getVisualization().run("layout");
	}
}
