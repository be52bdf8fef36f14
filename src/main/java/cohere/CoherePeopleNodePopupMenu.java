package cohere;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import netscape.javascript.JSObject;

import prefuse.visual.EdgeItem;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualItem;

/**
 * Popup for one person. It offers to show all the person's connections or to close the menu.
 */
public class CoherePeopleNodePopupMenu extends JPopupMenu implements ActionListener{
	private static final long serialVersionUID = 1L;
	private JMenuItem miMenuItemAll = null;
	private JMenuItem miMenuItemCancel = null;
	private VisualItem item = null;

	/**
	 * Creates the popup menu for a person.
	 * @param item				The person item the menu belongs to
	 */
	public CoherePeopleNodePopupMenu(VisualItem item) {
		super("Person options");
		// item must be a NodeItem; the casts below assume it.
		this.item = item;
		// A person with no links gets only the cancel item.
		if(((NodeItem)item).getDegree() > 0){
			miMenuItemAll = new JMenuItem("Show All Connections");
			miMenuItemAll.setToolTipText("View all the connections of this person");
			miMenuItemAll.setMnemonic('A');
			miMenuItemAll.addActionListener(this);
			add(miMenuItemAll);
		}
		miMenuItemCancel = new JMenuItem("Cancel Menu");
		miMenuItemCancel.setToolTipText("Cancel this menu");
		miMenuItemCancel.setMnemonic('N');
		miMenuItemCancel.addActionListener(this);
		add(miMenuItemCancel);
		this.pack();
	}

	/**
	 * Handles menu items being pressed
	 * @param evt		The event fired by pressing a button
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource().equals(miMenuItemAll)){
			// For each link of the person: its other connections, then its own Triple ID.
			String connectionids = "";
			// edges() gives both the person's outgoing and incoming links. For n1, with t1 (joined
			// t2 and t3), t7, and t6 from n4, the result is 't2','t3','t1','t7','t6'.
			for (Iterator edges = ((NodeItem)item).edges(); edges.hasNext();) {
				EdgeItem edge = (EdgeItem)edges.next();
				// The links hold Node IDs, so these are turned back into User IDs to rebuild the
				// key joinConnections used.
				String others = CoherePeopleGraphView.ME.getMultiConnections(
						CoherePeopleGraphView.ME.getRealUserID(edge.getString("Source Node ID"))
						+ CoherePeopleGraphView.ME.getRealUserID(edge.getString("Target Node ID")));
				if(!others.equals("")){
					connectionids += (connectionids.equals("") ? "" : ",") + others;
				}
				connectionids += (connectionids.equals("") ? "" : ",") + "'"+edge.get("Triple ID")+"'";
			}
			// Needs CohereApplet.init to have set ME.
			JSObject win = JSObject.getWindow(CohereApplet.ME);
			win.call("showMultiConnections", new Object[] { connectionids });
		}
		// Runs for either item, so pressing Show All also closes the menu.
		onCancel();
	}

	public void onCancel() {
		this.setVisible(false);
	}
}
