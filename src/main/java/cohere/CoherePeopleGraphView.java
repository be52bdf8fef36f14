package cohere;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.layout.graph.ForceDirectedLayout;
import prefuse.activity.Activity;
import prefuse.controls.ControlAdapter;
import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Table;
import prefuse.data.tuple.TupleManager;
import prefuse.render.DefaultRendererFactory;
import prefuse.util.force.SpringForce;
import prefuse.visual.EdgeItem;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;

/**
 * The people graph: one person per node and one link per pair of people, whatever the number of
 * connections between them.
 */
public class CoherePeopleGraphView extends Display {
	private static final long serialVersionUID = 1L;
	public static CoherePeopleGraphView ME = null;
	public static VisualItem selectedNode = null;
	private Graph graph = null;
	// The other connections of each joined link, keyed by fromUserID + toUserID.
	private Hashtable<String, String> multiConnections = new Hashtable<String, String>();
	private CoherePeopleLabelRenderer nodeRenderer = null;

	/**
	 * Creates the view of a people graph.
	 * @param graph		The graph read from the GraphML data
	 */
	public CoherePeopleGraphView(Graph graph) {
		super(new Visualization());
		// Kept static so the popup menus can reach getMultiConnections and getRealUserID.
		ME = this;
		this.graph = graph;
		// Runs on the data graph before addGraph, so the visual graph holds only the joined links
		// and sees the added columns.
		joinConnections();

		VisualGraph vg = m_vis.addGraph("graph", graph);
		// Makes every node and edge item a CohereTableNodeItem or CohereTableEdgeItem. The
		// renderers, the menus' casts and the instanceof checks below rely on this, so the
		// managers go on both tables and on the graph.
		TupleManager nodes = new TupleManager(vg.getNodeTable(), vg, CohereTableNodeItem.class);
		TupleManager edges = new TupleManager(vg.getEdgeTable(), vg, CohereTableEdgeItem.class);
		vg.getNodeTable().setTupleManager(nodes);
		vg.getEdgeTable().setTupleManager(edges);
		vg.setTupleManagers(nodes, edges);

		nodeRenderer = new CoherePeopleLabelRenderer("Node User Name", null, "Node User Image");
		m_vis.setRendererFactory(new DefaultRendererFactory(nodeRenderer,
				new CohereLabelEdgeRenderer(Constants.EDGE_TYPE_LINE, Constants.EDGE_ARROW_FORWARD)));

		ActionList layout = new ActionList(Activity.INFINITY);
		ForceDirectedLayout forces = new ForceDirectedLayout("graph");
		// Springs long enough for the people's labels to stand apart.
		forces.getForceSimulator().getForces()[2].setParameter(SpringForce.SPRING_LENGTH, 150);
		layout.add(forces);
		layout.add(new RepaintAction());
		m_vis.putAction("layout", layout);

		// The 800 by 600 size, panned by half of it, puts the graph's origin at the centre of the
		// display.
		setSize(800, 600);
		pan(400, 300);
		addControlListener(new ControlAdapter() {
			public void itemClicked(VisualItem item, MouseEvent e) {
				if (item instanceof CohereTableNodeItem) {
					// Set on any click, left or right; the node renderer reads this static field
					// to fill the selected person yellow.
					selectedNode = item;
					if (SwingUtilities.isRightMouseButton(e)) {
						nodeRenderer.showNodeMenu();
					}
				} else if (item instanceof EdgeItem && SwingUtilities.isRightMouseButton(e)) {
					// A new link menu each time, opened at the click point.
					new CoherePeopleLinkPopupMenu(item).show(CoherePeopleGraphView.this, e.getX(), e.getY());
				}
			}

			public void itemEntered(VisualItem item, MouseEvent e) {
				if (item instanceof CohereTableNodeItem) {
					// The renderer fills the tip while drawing. It stays null for names shown
					// whole, and a null tip shows no tooltip.
					setToolTipText(((CohereTableNodeItem)item).getTipText());
				}
			}

			public void itemExited(VisualItem item, MouseEvent e) {
				// Clears the tip on leaving any item, links included.
				setToolTipText(null);
			}
		});
	}

	/**
	 * Gives each connection the "Node ID"s of its two people, and joins the connections from one
	 * user to another into the first one read, whose "Link Count" becomes their number. The other
	 * connections are removed and their "Triple ID"s kept for getMultiConnections.
	 */
	private void joinConnections() {
		Table edgeTable = graph.getEdgeTable();
		edgeTable.addColumn("Source Node ID", String.class, "");
		edgeTable.addColumn("Target Node ID", String.class, "");
		// Every link starts at a count of 1, so a link with no joined connections reads 1.
		edgeTable.addColumn("Link Count", int.class, Integer.valueOf(1));
		Hashtable<String, Edge> links = new Hashtable<String, Edge>();
		ArrayList<Edge> joined = new ArrayList<Edge>();
		for (Iterator it = graph.edges(); it.hasNext();) {
			Edge edge = (Edge)it.next();
			Node source = edge.getSourceNode();
			Node target = edge.getTargetNode();
			edge.setString("Source Node ID", source.getString("Node ID"));
			edge.setString("Target Node ID", target.getString("Node ID"));
			// Keyed by User ID in direction order, so connections from u2 to u1 form a link apart
			// from those from u1 to u2.
			String key = source.getString("User ID") + target.getString("User ID");
			Edge link = links.get(key);
			if (link == null) {
				links.put(key, edge);
			} else {
				// E.g. t1, t2 and t3 all go from u1 to u2: t1 stays with Link Count 3, and the key
				// "u1u2" holds "'t2','t3'".
				link.setInt("Link Count", link.getInt("Link Count") + 1);
				String ids = getMultiConnections(key);
				multiConnections.put(key, (ids.equals("") ? "" : ids + ",") + "'" + edge.get("Triple ID") + "'");
				joined.add(edge);
			}
		}
		// Removed after the loop, not during it, so the edge iterator is not disturbed.
		for (Edge edge : joined) {
			graph.removeEdge(edge);
		}
	}

	/**
	 * Returns the "User ID" of the person with the given "Node ID", or null when there is none.
	 */
	public String getRealUserID(String nodeId) {
		for (Iterator it = graph.nodes(); it.hasNext();) {
			Node node = (Node)it.next();
			// nodeId must not be null. Each call scans all the people.
			if (nodeId.equals(node.getString("Node ID"))) {
				return node.getString("User ID");
			}
		}
		return null;
	}

	/**
	 * Returns the other connections joined into the link from one user to another, as
	 * comma-separated single-quoted "Triple ID"s, or "" when there are none.
	 * @param key		The two users' IDs, fromUserID + toUserID
	 */
	public String getMultiConnections(String key) {
		String ids = multiConnections.get(key);
		// Never null, so callers can compare with "" directly.
		return ids == null ? "" : ids;
	}
}
