/*
 * Builds a CoherePeopleGraphView on a small GraphML graph before each test, then checks how
 * connections are joined, how links and people are drawn, and what the popup menus pass to the
 * page. Helpers find items by a field value and place a link's two ends one above the other. They
 * also measure the width of what a link draws, and capture what a menu click prints to standard
 * output, where JSObject.call writes each page call. Three connections from n1 to n2 make the only
 * joined link; t7 alone carries Hightlight and t4 alone a role.
 */
package cohere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Before;
import org.junit.Test;

import prefuse.Constants;
import prefuse.Visualization;
import prefuse.data.Graph;
import prefuse.data.io.GraphMLReader;
import prefuse.util.ColorLib;
import prefuse.visual.VisualItem;

/**
 * What the people graph does, run through a view of a small graph as the applet builds it.
 */
public class CoherePeopleGraphTest {

	/**
	 * Long enough to be cut to three lines ending in "..."; person n3 carries it.
	 */
	private static final String LONG_NAME = "Professor Catherine Alexandra Montgomery-Fitzwilliam"
			+ " of the Open Knowledge Media Research Institute";

	/**
	 * Six people and seven directed connections: t1, t2 and t3 all run from n1 to n2, so the view
	 * joins them into t1. t7 alone has Hightlight "Y", and t4 alone has a role, at its source.
	 */
	private static final String GRAPHML = "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\">"
			+ key("node", "Node ID") + key("node", "User ID") + key("node", "Node User Name")
			+ "<key id=\"Node Creation Date\" for=\"node\" attr.name=\"Node Creation Date\" attr.type=\"double\"/>"
			+ "<key id=\"Node User Image\" for=\"node\" attr.name=\"Node User Image\" attr.type=\"string\"/>"
			+ key("edge", "Triple ID") + key("edge", "Link Label") + key("edge", "Link Group")
			+ key("edge", "Source Role") + key("edge", "Target Role")
			+ "<key id=\"Hightlight\" for=\"edge\" attr.name=\"Hightlight\" attr.type=\"string\"><default>N</default></key>"
			+ "<graph edgedefault=\"directed\">"
			+ node("n1", "u1", "Anna Bell") + node("n2", "u2", "Ben Carter") + node("n3", "u3", LONG_NAME)
			+ node("n4", "u4", "Dan Evans") + node("n5", "u5", "Alexandra Catherine Montgomery")
			+ node("n6", "u6", "Abcdefghij Klmnopqrstuvwxy")
			+ edge("n1", "n2", "t1", "supports", "Positive", "", "")
			+ edge("n1", "n2", "t2", "challenges", "Negative", "", "")
			+ edge("n1", "n2", "t3", "is related to", "", "", "")
			+ edge("n2", "n3", "t4", "agrees with", "Positive", "Idea", "")
			+ edge("n3", "n4", "t5", "disagrees with", "Negative", "", "")
			+ edge("n4", "n1", "t6", "builds on", "", "", "")
			+ edge("n1", "n3", "t7", "is similar to", "", "", "").replace("</edge>",
					"<data key=\"Hightlight\">Y</data></edge>")
			+ "</graph></graphml>";

	/**
	 * Declares a string attribute for nodes or edges with an empty default, using the name as both
	 * key id and attribute name.
	 */
	private static String key(String kind, String name) {
		return "<key id=\"" + name + "\" for=\"" + kind + "\" attr.name=\"" + name
				+ "\" attr.type=\"string\"><default></default></key>";
	}

	/**
	 * The GraphML id doubles as the Node ID, so edges can name their people by it.
	 */
	private static String node(String id, String user, String name) {
		return "<node id=\"" + id + "\"><data key=\"Node ID\">" + id + "</data><data key=\"User ID\">" + user
				+ "</data><data key=\"Node User Name\">" + name
				+ "</data><data key=\"Node Creation Date\">1</data></node>";
	}

	/**
	 * One connection between two GraphML node ids, carrying its Triple ID, label, group and both
	 * roles.
	 */
	private static String edge(String source, String target, String id, String label, String group,
			String sourceRole, String targetRole) {
		return "<edge source=\"" + source + "\" target=\"" + target + "\"><data key=\"Triple ID\">" + id
				+ "</data><data key=\"Link Label\">" + label + "</data><data key=\"Link Group\">" + group
				+ "</data><data key=\"Source Role\">" + sourceRole + "</data><data key=\"Target Role\">"
				+ targetRole + "</data></edge>";
	}

	private CoherePeopleGraphView view;
	private Visualization vis;

	/**
	 * Runs before every test, so each test gets a fresh graph already joined; it also makes
	 * CoherePeopleGraphView.ME this view, which the popup menus look up.
	 */
	@Before
	public void buildView() throws Exception {
		view = new CoherePeopleGraphView(readGraph());
		vis = view.getVisualization();
	}

	/**
	 * Decodes GRAPHML as UTF-8 and returns a new Graph on every call.
	 */
	private static Graph readGraph() throws Exception {
		return new GraphMLReader().readGraph(new ByteArrayInputStream(GRAPHML.getBytes("UTF-8")));
	}

	/**
	 * Linear scan returning the first item whose field equals value, or null; link("t2") is null,
	 * for example, once t2 has been joined into t1.
	 */
	private VisualItem item(String group, String field, String value) {
		for (Iterator it = vis.items(group); it.hasNext();) {
			VisualItem item = (VisualItem)it.next();
			if (value.equals(item.getString(field))) {
				return item;
			}
		}
		return null;
	}

	private VisualItem link(String tripleId) {
		return item("graph.edges", "Triple ID", tripleId);
	}

	/**
	 * The cast holds because the view installs CohereTableNodeItem as the node tuple class.
	 */
	private CohereTableNodeItem person(String nodeId) {
		return (CohereTableNodeItem)item("graph.nodes", "Node ID", nodeId);
	}

	/** Draws a link from above to below its label; returns the width of what was drawn. */
	private int drawLink(VisualItem link, BufferedImage image) {
		// The cast holds because the view installs CohereTableEdgeItem as the edge tuple class.
		CohereTableEdgeItem edge = (CohereTableEdgeItem)link;
		// Both ends share x = 150 and sit 260 pixels apart, so the link runs straight down the
		// image and its label is expected to be the widest thing drawn.
		place(edge.getSourceItem(), 150, 20);
		place(edge.getTargetItem(), 150, 280);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		// Clearing to white lets the scan below count any other colour as drawn, and lets one
		// image be reused across calls.
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		vis.getRenderer(link).render(g, link);
		// left starts past the last column and right before the first, so each non-white pixel
		// narrows them in. Columns 140 to 160 give 21; an image with nothing drawn gives -1 - 300
		// + 1 = -300.
		int left = image.getWidth(), right = -1;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		return right - left + 1;
	}

	private static void place(VisualItem node, double x, double y) {
		node.setX(x);
		node.setY(y);
		// Recomputes the bounds from the new position, since rendering and getBounds rely on them.
		node.validateBounds();
	}

	/**
	 * Measures in Arial plain 12, the size the assertions expect the drawn link label to match
	 * within 2 pixels.
	 */
	private static int labelWidth(BufferedImage image, String label) {
		Graphics2D g = image.createGraphics();
		return g.getFontMetrics(new Font("Arial", Font.PLAIN, 12)).stringWidth(label);
	}

	/**
	 * Clicks the item with standard output redirected and returns what was printed, trimmed; an
	 * empty result means no page call. The finally block restores System.out even if the click
	 * throws.
	 */
	private static String pageCalls(JMenuItem menuItem) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			menuItem.doClick();
		} finally {
			System.setOut(out);
		}
		return printed.toString().trim();
	}

	/**
	 * The cast assumes every component of the menu is a JMenuItem; a missing text fails with an
	 * AssertionError that names it.
	 */
	private static JMenuItem menuItem(JPopupMenu menu, String text) {
		for (int i = 0; i < menu.getComponentCount(); i++) {
			JMenuItem menuItem = (JMenuItem)menu.getComponent(i);
			if (menuItem.getText().equals(text)) {
				return menuItem;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	// Joining, drawing and the menus

	@Test
	public void startJoinsTheConnectionsBetweenTwoUsersIntoOneLink() {
		// Seven connections minus the joined t2 and t3 leave five links.
		assertEquals(5, vis.getGroup("graph.edges").getTupleCount());
		// t1 is read first of the three from u1 to u2, so it keeps the link with a count of 3.
		assertEquals(3, link("t1").getInt("Link Count"));
		assertNull(link("t2"));
		assertEquals("'t2','t3'", view.getMultiConnections("u1u2"));
		// The key is fromUserID + toUserID, so direction counts, and no connection runs from u2 to
		// u1.
		assertEquals("", view.getMultiConnections("u2u1"));
		assertEquals("u3", view.getRealUserID("n3"));
	}

	@Test
	public void joinedLinkIsDrawnBlackAndLabelledWithoutArrows() {
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		VisualItem link = link("t1");
		int width = drawLink(link, image);
		CohereLabelEdgeRenderer renderer = (CohereLabelEdgeRenderer)vis.getRenderer(link);
		// The joined link is black with width 3 and no arrow, even though the view builds its edge
		// renderer with a forward arrow.
		assertEquals(Color.BLACK.getRGB(), link.getStrokeColor());
		assertEquals(3, renderer.getDefaultLineWidth(), 0);
		assertEquals(Constants.EDGE_ARROW_NONE, renderer.getArrowType());
		// The drawn width should be that of the label "3 Connections".
		assertEquals(labelWidth(image, "3 Connections"), width, 2);
	}

	@Test
	public void foundLinkMarksBothPeopleNewer() {
		// t7 joins n1 and n3 and is the only connection with Hightlight "Y"; n2 is not on it.
		drawLink(link("t7"), new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB));
		assertTrue(person("n1").getIsNewer());
		assertTrue(person("n3").getIsNewer());
		assertFalse(person("n2").getIsNewer());
	}

	@Test
	public void linkWithASourceRoleKeepsOnlyASourceCircle() {
		CohereTableEdgeItem link = (CohereTableEdgeItem)link("t4");
		drawLink(link, new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB));
		// t4 has Source Role "Idea" and an empty Target Role, so only the source end gets a
		// circle.
		assertNotNull(link.getSourceRole());
		assertNull(link.getTargetRole());
	}

	@Test
	public void longNameIsCutToThreeLinesWithTheWholeNameInTheTip() {
		CohereTableNodeItem person = person("n3");
		String text = ((CoherePeopleLabelRenderer)vis.getRenderer(person)).getText(person);
		// The cut name must fill three lines, the last ending in "...", while the tip, with its
		// <br> breaks removed, holds the whole name.
		assertEquals(3, text.split("\n").length);
		assertTrue(text.endsWith("..."));
		assertEquals("<html>" + LONG_NAME + "</html>", person.getTipText().replace("<br>", ""));
	}

	@Test
	public void selectedPersonIsFilledYellowAndKeepsItsOwnFill() {
		CohereTableNodeItem person = person("n2");
		person.setFillColor(ColorLib.rgb(200, 200, 200));
		// selectedNode is static, and the renderer reads it from there.
		CoherePeopleGraphView.selectedNode = person;
		place(person, 100, 50);
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		vis.getRenderer(person).render(image.createGraphics(), person);
		Rectangle2D bounds = person.getBounds();
		// The pixel one step inside the top-left corner of the bounds must be yellow while the
		// item's own fill stays grey, so the selection colour is painted without being stored on
		// the item.
		assertEquals(Color.YELLOW.getRGB(), image.getRGB((int)bounds.getMinX() + 1, (int)bounds.getMinY() + 1));
		assertEquals(ColorLib.rgb(200, 200, 200), person.getFillColor());
	}

	@Test
	public void linkMenuPassesAllTheLinksConnectionsToThePage() {
		CoherePeopleLinkPopupMenu menu = new CoherePeopleLinkPopupMenu(link("t1"));
		// The two connections joined into t1 come first, then t1's own Triple ID; the menu item's
		// text carries the count of 3.
		assertEquals("showMultiConnections('t2','t3','t1')", pageCalls(menuItem(menu, "Show All 3 Connections")));
	}

	@Test
	public void cancelMenuHidesTheLinkMenu() {
		// A one-element array lets the anonymous subclass record the last setVisible call; it
		// turns true on setVisible(false).
		final boolean[] hidden = { false };
		CoherePeopleLinkPopupMenu menu = new CoherePeopleLinkPopupMenu(link("t1")) {
			public void setVisible(boolean visible) {
				hidden[0] = !visible;
			}
		};
		// Cancel prints nothing, so it makes no page call.
		assertEquals("", pageCalls(menuItem(menu, "Cancel Menu")));
		assertTrue(hidden[0]);
	}

	@Test
	public void personMenuPassesEveryConnectionOfThePersonToThePage() {
		CoherePeopleNodePopupMenu menu = new CoherePeopleNodePopupMenu(person("n1"));
		// n1's links are t1, t7 and t6, with t6 coming in from n4. t1 gives its joined 't2','t3'
		// before itself; the other two give only their own Triple IDs.
		assertEquals("showMultiConnections('t2','t3','t1','t7','t6')", pageCalls(menuItem(menu, "Show All Connections")));
	}

	// Colours, labels, wrapping and settings

	@Test
	public void singleLinksAreColouredByTheirGroup() {
		// One image is reused for all three links, because drawLink clears it each time.
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		drawLink(link("t4"), image);
		drawLink(link("t5"), image);
		drawLink(link("t6"), image);
		// t4 is in the Positive group, t5 in the Negative group, and t6, with no group, gets gray
		// 100.
		assertEquals(new Color(0, 189, 83).getRGB(), link("t4").getStrokeColor());
		assertEquals(new Color(193, 0, 49).getRGB(), link("t5").getStrokeColor());
		assertEquals(ColorLib.gray(100), link("t6").getStrokeColor());
	}

	@Test
	public void singleLinkIsLabelledWithItsLabelAtWidthOne() {
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		// The joined link is drawn first, so the checks below show that a single link goes back to
		// width 1 and its own label after a count of 3.
		drawLink(link("t1"), image);
		VisualItem link = link("t6");
		int width = drawLink(link, image);
		assertEquals(1, ((CohereLabelEdgeRenderer)vis.getRenderer(link)).getDefaultLineWidth(), 0);
		assertEquals(labelWidth(image, "builds on"), width, 2);
	}

	@Test
	public void namesWrapAtTheLastSpaceAndShortNamesStayWhole() {
		CoherePeopleLabelRenderer renderer = (CoherePeopleLabelRenderer)vis.getRenderer(person("n5"));
		// The break falls at the last space, which stays at the end of the first line. Neither
		// name is cut, so neither person gets a tip.
		assertEquals("Alexandra Catherine \nMontgomery", renderer.getText(person("n5")));
		assertNull(person("n5").getTipText());
		assertEquals("Abcdefghij Klmnopqrstuvwxy", renderer.getText(person("n6")));
		assertNull(person("n6").getTipText());
	}

	@Test
	public void linkWithoutALinkCountOffersOnlyCancel() throws Exception {
		// A plain Visualization over a freshly read graph does no joining, so its edges have no
		// Link Count column; the menu then holds only Cancel Menu.
		Visualization plain = new Visualization();
		plain.addGraph("graph", readGraph());
		VisualItem link = (VisualItem)plain.items("graph.edges").next();
		CoherePeopleLinkPopupMenu menu = new CoherePeopleLinkPopupMenu(link);
		assertEquals(1, menu.getComponentCount());
		assertEquals("Cancel Menu", ((JMenuItem)menu.getComponent(0)).getText());
	}

	@Test
	public void rendererRefusesAnIllegalImagePositionOrAlignment() {
		final CoherePeopleLabelRenderer renderer = new CoherePeopleLabelRenderer();
		// A position of -1 is refused, and so are TOP and LEFT passed to the wrong alignment
		// setters.
		assertThrows(IllegalArgumentException.class, () -> renderer.setUserImagePosition(-1));
		assertThrows(IllegalArgumentException.class, () -> renderer.setUserHorizontalImageAlignment(Constants.TOP));
		assertThrows(IllegalArgumentException.class, () -> renderer.setUserVerticalImageAlignment(Constants.LEFT));
	}
}
