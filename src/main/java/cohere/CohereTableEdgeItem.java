package cohere;

import java.awt.Shape;

import prefuse.visual.tuple.TableEdgeItem;

/**
 * A link of the people graph, keeping the role circles its renderer draws at each end.
 */
public class CohereTableEdgeItem extends TableEdgeItem {
	/**
	 * Each stays null when the renderer draws no circle at that end, as for a link with an empty
	 * target role.
	 */
	private Shape sourceRole = null;
	private Shape targetRole = null;

	public Shape getSourceRole() {
		return sourceRole;
	}

	public Shape getTargetRole() {
		return targetRole;
	}

	public void setSourceRole(Shape sourceRole) {
		this.sourceRole = sourceRole;
	}

	public void setTargetRole(Shape targetRole) {
		this.targetRole = targetRole;
	}
}
