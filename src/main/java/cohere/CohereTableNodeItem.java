/*
 * Node item of the people graph holding per-person state that other code sets: whether a
 * highlighted link touches it, its hover tip, and two rectangles from drawing.
 */
package cohere;

import java.awt.Shape;

import prefuse.visual.tuple.TableNodeItem;

/**
 * A person of the people graph, keeping what its renderer works out while drawing it.
 */
public class CohereTableNodeItem extends TableNodeItem {
	/**
	 * Drawing a link with Hightlight "Y" sets this true on both of its people.
	 */
	private boolean isNewer = false;
	/**
	 * Null while the name fits; holds the whole name as HTML once it is cut, and the view shows it
	 * on hover.
	 */
	private String tipText = null;
	private Shape userImageRectangle = null;
	private Shape textRectangle = null;

	public boolean getIsNewer() {
		return isNewer;
	}

	public void setIsNewer(boolean isNewer) {
		this.isNewer = isNewer;
	}

	public String getTipText() {
		return tipText;
	}

	public void setTipText(String tipText) {
		this.tipText = tipText;
	}

	public void setUserImageRectangle(Shape userImageRectangle) {
		this.userImageRectangle = userImageRectangle;
	}

	public void setTextRectangle(Shape textRectangle) {
		this.textRectangle = textRectangle;
	}
}
