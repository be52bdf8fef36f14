/*
 * Builds the popup menu for a link between two people, with an entry that shows the connection(s)
 * and a cancel entry. The constructor reads the item's "Link Count" to label the entry for one or
 * several connections. When that entry is chosen, actionPerformed builds a comma-separated list of
 * single-quoted IDs and passes it to the page's JavaScript function "showMultiConnections".
 * Choosing either entry hides the menu.
 */
package cohere;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import netscape.javascript.JSObject;

import prefuse.visual.EdgeItem;
import prefuse.visual.VisualItem;

public class CoherePeopleLinkPopupMenu extends JPopupMenu implements ActionListener{
	private static final long serialVersionUID = 1L;
	private JMenuItem miMenuItemMulti = null;
	private JMenuItem miMenuItemCancel = null;
	private int nHeight = 100;
	private int nWidth = 300;
	private VisualItem item = null;
	private int shortcutKey;
	private String sAuthor = "Unknown";
	/**
	 * Set only when the link count is above one; it makes actionPerformed also gather the other
	 * connections between the two users.
	 */
	private boolean bMultilink = false;
	
	/**
	 * Creates the popup menu for a link between two people.
	 * @param item				The link item the menu belongs to
	 */
	public CoherePeopleLinkPopupMenu(VisualItem item) {
		super("Link options");
		this.item = item;
		// Without an int "Link Count" column, only the cancel entry is added and miMenuItemMulti
		// stays null.
		if(item.canGet("Link Count", int.class)){
			int edgecount = (Integer)item.get("Link Count");
			if(edgecount > 1){
				bMultilink = true;
				miMenuItemMulti = new JMenuItem("Show All "+edgecount+" Connections");
				miMenuItemMulti.setToolTipText("View all the connections between these two people");
				miMenuItemMulti.setMnemonic('A');
				miMenuItemMulti.addActionListener(this);
				add(miMenuItemMulti);
			}
			else{
				miMenuItemMulti = new JMenuItem("Show Connection");
				miMenuItemMulti.setToolTipText("View the connection between these two people");
				miMenuItemMulti.setMnemonic('A');
				miMenuItemMulti.addActionListener(this);
				add(miMenuItemMulti);
			}

		}
		miMenuItemCancel = new JMenuItem("Cancel Menu");
		miMenuItemCancel.setToolTipText("Canel this menu");
		miMenuItemCancel.setMnemonic('N');
		miMenuItemCancel.addActionListener(this);
		add(miMenuItemCancel);
		
		this.pack();
		// The size is fixed at 300 by 100 after pack, replacing the packed size.
		this.setSize(nWidth,nHeight);
	}

	/**
	 * Handles menu items being pressed
	 * @param evt		The event fired by pressing a button
	 */
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		if (source.equals(miMenuItemMulti)){
			EdgeItem edge = (EdgeItem)item;
			try{
				// Collect the IDs of the connections to show and pass them to the page.
				String connectionids = "";
				if(bMultilink){
					String firstid = edge.getString("Source Node ID");
					String secondid = edge.getString("Target Node ID");
					String firstuser = CoherePeopleGraphView.ME.getRealUserID(firstid);
					String seconduser = CoherePeopleGraphView.ME.getRealUserID(secondid);
				    // The two real user IDs are joined with no separator to form the lookup key.
				    // An empty result sends only this link's triple ID.
				    connectionids = CoherePeopleGraphView.ME.getMultiConnections(firstuser+seconduser);
					if(!connectionids.equals("")){
						// A found list such as 'x' becomes 'x','t' once this link's ID t is
						// appended.
						connectionids +=",'"+edge.get("Triple ID")+"'";
					}
					else{
						connectionids = "'"+edge.get("Triple ID")+"'";
					}
				}
				else{
				   connectionids = "'"+edge.get("Triple ID")+"'";
				}
				JSObject win = JSObject.getWindow(CohereApplet.ME);
				win.call("showMultiConnections", new Object[] { connectionids });
				} catch(Exception e){
					e.printStackTrace();
			}
		}
		onCancel();
	}


	public void onCancel() {
		this.setVisible(false);
	}

}
