package cohere;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

import prefuse.Constants;
import prefuse.render.ImageFactory;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.FontLib;
import prefuse.util.GraphicsLib;
import prefuse.util.StringLib;
import prefuse.visual.VisualItem;

/**
 * Label renderer for nodes of the people graph, showing the user name
 * along with optional node and user icons.
 *
 */
public class CoherePeopleLabelRenderer extends LabelRenderer {
	/**
	 * Maximum number of characters per label line before wrapping.
	 */
	protected static final int WRAP_WIDTH = 26;
	protected String m_userImageName = null;
	protected int m_userImagePos = Constants.LEFT;
	protected int m_userHImageAlign = Constants.RIGHT;
	protected int m_userVImageAlign = Constants.CENTER;
	protected boolean m_showNodeIcons = true;
	protected boolean m_showUserIcons = true;
	private CoherePeopleNodePopupMenu nodeMenu = null;

	/**
	 * Create a new cohere node label renderer which
	 * displays node text data (which may contain multiple lines).
	 */
	public CoherePeopleLabelRenderer() {
	}

	/**
	 * Create a new CoherePeopleLabelRenderer.
	 * @param textField the data field for the text label
	 */
	public CoherePeopleLabelRenderer(String textField) {
		setTextField(textField);
	}

	/**
	 * Create a new CoherePeopleLabelRenderer.
	 * @param textField the data field for the text label
	 * @param imageField the data field for a node icon
	 */
	public CoherePeopleLabelRenderer(String textField, String imageField) {
		setTextField(textField);
		setImageField(imageField);
	}

	/**
	 * Create a new CoherePeopleLabelRenderer.
	 * @param textField the data field for the text label
	 * @param imageField the data field for a node icon
	 * @param userImageField the data field for a user icon
	 */
	public CoherePeopleLabelRenderer(String textField, String imageField, String userImageField) {
		setTextField(textField);
		setImageField(imageField);
		setUserImageField(userImageField);
	}

	/**
	 * @see prefuse.render.LabelRenderer#getText(prefuse.visual.VisualItem)
	 */
	protected String getText(VisualItem item) {
		String s = null;
		
		if (item.canGetString("Node User Name")) {
			s = item.getString("Node User Name");
			
			if (s != null) {
				s = breakString(s, WRAP_WIDTH, item);
			}
		}

		return s;
	}

	/**
	 * Inserts newlines around words in a node so that a prefuse node
	 * won't get much wider than a certain threshold
	 * @param text					The string to be broken up
	 * @param wrapWidth				The width at which to wrap
	 * @return						The wrapped string
	 */
	private String breakString(String text, int wrapWidth, VisualItem item) {
		// Wraps into lines of at most wrapWidth characters, breaking after the last space in each
		// chunk or hard-cutting where there is none. At most three lines are kept. Example with
		// width 26: a 100-character name with no spaces gives chunks of 26, 26, 26 and 22, so the
		// label shows the first 78 characters on three lines followed by "...". Text of 26
		// characters or fewer is returned unchanged.
		CohereTableNodeItem node = (CohereTableNodeItem)item;
		int textWidth = text.length();
		String modifiedString = "";
		String toRet = "";
		String toolTipString = "";
		if(textWidth > wrapWidth) {
			int row = -1;
			String textLeft = text;
			while(textLeft.length() > 0) {
				row++;
				// Runs when the fourth chunk starts. It drops the trailing newline of the three
				// lines gathered so far and appends the ellipsis. Later chunks still go into the
				// tooltip text.
				if(row == 3) {
					toRet = modifiedString.substring(0,modifiedString.length()-1) + "...";    //don't display more than 3 lines
				}
				int textLen = textLeft.length();
				int curLen = wrapWidth;
				if(textLen < wrapWidth) {
					curLen = textLen;
				}
				String nextText = textLeft.substring(0,curLen);
				if(curLen < textLen) {
					// The space stays at the end of the current line, so the next line starts with
					// the following word.
					int lastSpace = nextText.lastIndexOf(" ");
					if(lastSpace != -1 && lastSpace != textLen) {
						curLen = lastSpace+1;
						nextText = textLeft.substring(0,curLen);
						modifiedString += nextText + "\n";
						toolTipString += nextText + "<br>";
						textLeft = textLeft.substring(curLen);
					} else {
						nextText = textLeft.substring(0,curLen);
						modifiedString += nextText + "\n";
						toolTipString += nextText + "<br>";
						textLeft = textLeft.substring(curLen);
					}
				} else {
					if(!textLeft.equals("")) {
						nextText = textLeft;
						modifiedString += nextText;
						toolTipString += nextText;
					}
					textLeft = "";
				}
			}
			// The HTML tooltip holding the full name is set only when the label was cut down to
			// three lines.
			if(!toRet.equals("")) {
				node.setTipText("<html>"+toolTipString+"</html>");
			}
			// Fewer than four chunks means nothing was truncated, so the full wrapped text is
			// used.
			if(row < 3) {
				toRet = modifiedString;
			}
		} else {
			toRet = text;
			toolTipString=text;
		}
		return toRet;
	}
	
	/**
	 * @see prefuse.render.Renderer#render
	 *      (java.awt.Graphics2D, prefuse.visual.VisualItem)
	 */
	public void render(Graphics2D g, VisualItem item) {
		// getShape runs first because getRawShape stores m_text, m_font and m_textDim, and the
		// text drawing below reads them.
		CohereTableNodeItem node = (CohereTableNodeItem)item;
		RectangularShape shape = (RectangularShape)getShape(item);
		if ( shape == null ) return;
		
		int type = getRenderType(item);
		boolean isNewer = false;

		// fill the shape; newer nodes and the selected node get their own colors
		if ((type == RENDER_TYPE_FILL ||
				type == RENDER_TYPE_DRAW_AND_FILL) &&
				item.canGet("Node Creation Date", Double.class)) {
			if (node.getIsNewer()) {
				// If the node is newer, fill it with the highlight color for newer nodes
				isNewer = true;
				item.setFillColor(ColorLib.rgb(141,151,201));
				// The newer-node color is written into the item and left there; it is not restored
				// after painting.
				GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_FILL);
			} else if (item == CoherePeopleGraphView.selectedNode) {
				// If the node is the selected node, give it a special highlight color
	            g.setColor(new Color(255,255,0));

	            // Temporarily fill with yellow, then restore the node's own fill color
	            int fillColor = item.getFillColor();
				// The item's own fill color is swapped out only for this paint call and restored
				// right after, so the selection highlight disappears once another node is
				// selected.
				item.setFillColor(ColorLib.rgb(255,255,0)); 
				GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_FILL);
				item.setFillColor(fillColor);
			} else {
				GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_FILL);
			}
				
		}

		String text = m_text;
		double size = item.getSize();
		Image img = this.getImage(item);
		Image userimg = this.getUserImage(item);
		if ( text==null && img==null && userimg==null ) {
			return;
		}

		// Below a 1.5 zoom, text is drawn at integer coordinates; at higher zoom it is drawn at
		// float coordinates.
		boolean useInt = 1.5 > Math.max(g.getTransform().getScaleX(),
				g.getTransform().getScaleY());

		// render text
		double x = shape.getMinX() + size*m_horizBorder;
		double y = shape.getMinY() + size*m_vertBorder;

		// render user image
		if (userimg != null && m_showUserIcons) {
			double w = size * userimg.getWidth(null);
			double h = size * userimg.getHeight(null);
			double ix=x, iy=y;
			switch ( m_userImagePos ) {
			//TODO: make user image offsets prettier and configurable
			case Constants.LEFT:
				// A left-side user icon pushes the text start right by the scaled icon width plus
				// the margin; a top icon pushes it down instead.
				x += w + (size*m_imageMargin);
				break;
			case Constants.TOP:
				y += h + (size*m_imageMargin);
				break;
			case Constants.RIGHT:
				ix = shape.getMaxX() - size*m_horizBorder - w;
				break;
			case Constants.BOTTOM:
				iy = shape.getMaxY() - size*m_vertBorder - h;
				break;
			default:
				throw new IllegalStateException(
				"Unrecognized image alignment setting.");
			}
			// fix alignment across the image position
			switch ( m_userImagePos ) {
			case Constants.LEFT:
			case Constants.RIGHT:
				// Left or right icons take their vertical placement from the user vertical
				// alignment; top or bottom icons use the user horizontal alignment.
				switch ( m_userVImageAlign ) {
				case Constants.CENTER:
					iy = shape.getCenterY() - h/2;
					break;
				case Constants.BOTTOM:
					iy = shape.getMaxY() - size*m_vertBorder - h;
					break;
				}
				break;
			case Constants.TOP:
			case Constants.BOTTOM:
				switch ( m_userHImageAlign ) {
				case Constants.RIGHT:
					ix = shape.getMaxX() - size*m_horizBorder - w;
					break;
				case Constants.CENTER:
					ix = shape.getCenterX() - w/2;
					break;
				}
				break;
			}
			iy += m_imageMargin;

			g.drawImage(userimg, (int)ix, (int)iy, null);
			// The drawn icon bounds are stored on the node item in the same coordinates used for
			// drawing.
			node.setUserImageRectangle(new Rectangle2D.Double(ix, iy, w, h));
		}

		// Set default color if needed
		int textColor = item.getTextColor();
		if (isNewer) {
			textColor = ColorLib.rgb(255,255,255); 
		}
		
		// A fully transparent text color is replaced with opaque black so the label is still
		// drawn.
		if ( ColorLib.alpha(textColor) <= 0 ) {
			textColor = 0xFF000000;
		}

		// render text
		if ( text != null && ColorLib.alpha(textColor)>0 ) {
			g.setPaint(ColorLib.getColor(textColor));
			g.setFont(m_font);
			FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
			double tw,th;
			// get layout dimensions (width of column or row)
			switch ( m_imagePos ) {
			case Constants.LEFT:
			case Constants.RIGHT:
				// With the node image beside the text, the text column spans the whole inner
				// height of the shape. Otherwise it is only as tall as the text.
				th = shape.getHeight() - (2*size*m_vertBorder);
				break;
			default:
				th = m_textDim.height;
			}
			// drawString expects a baseline, so the first line is moved down by the font ascent.
			y += fm.getAscent();
			switch ( m_vTextAlign ) {
			case Constants.CENTER:
				y += (th - m_textDim.height) / 2;
				break;
			case Constants.BOTTOM:
				y += th - m_textDim.height;
			}
			switch ( m_imagePos ) {
			case Constants.TOP:
			case Constants.BOTTOM:
				tw = shape.getWidth() - (2*size*m_horizBorder);
				break;
			default:
				tw = m_textDim.width;
			}
			// If there are no images shown at all, indent the text by the border
			if ( img==null && !m_showNodeIcons && userimg==null && !m_showUserIcons ) {
				x += m_horizBorder;
			}
			// get text starting positions
			int lh = fm.getHeight();
			int start = 0;
			int end = text.indexOf(m_delim);
			// One line height above the first baseline; used as the top of the text rectangle
			// stored on the node.
			double initialY = y - lh;
			while ( end >= 0 ) {
				drawString(g, fm, text.substring(start,end), useInt, x, y, tw);
				start = end+1;
				end = text.indexOf(m_delim, start);
				y += lh;
			}
			drawString(g, fm, text.substring(start), useInt, x, y, tw);
			node.setTextRectangle(new Rectangle2D.Double(x, initialY, tw, th));
		}

		// draw border
		GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_DRAW);
	}

	/**
	 * Scales the item font by the item size, measures each line, and shortens any line wider than
	 * m_maxTextWidth. Returns the original string when no line was shortened.
	 */
	private String computeTextDimensions(VisualItem item, String text, double size) {
		m_font = item.getFont();
		if ( size != 1 ) {
			//TODO: create font cache if this will be used permanently
			m_font = FontLib.getFont(m_font.getName(), m_font.getStyle(),
					size*m_font.getSize());
		}
		FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);

		StringBuffer str = null;
		int nlines = 1;
		int w, start=0, end = text.indexOf(m_delim);
		m_textDim.width = 0;
		while (end >= 0) {
			String line;
			w = fm.stringWidth(line = text.substring(start,end));
			if ( m_maxTextWidth > -1 && w > m_maxTextWidth ) {
				// The buffer is created only at the first over-wide line, seeded with all earlier
				// lines unchanged.
				if ( str == null ) {
					str = new StringBuffer(text.substring(0,start));
				}
				str.append(StringLib.abbreviate(line, fm, m_maxTextWidth));
				str.append(m_delim);
				w = m_maxTextWidth;
			} else if ( str != null ) {
				str.append(line).append(m_delim);
			}
			m_textDim.width = Math.max(m_textDim.width, w);
			start = end+1;
			end = text.indexOf(m_delim, start);
			nlines++;
		}
		String line;
		w = fm.stringWidth(line = text.substring(start));
		if ( m_maxTextWidth > -1 && w > m_maxTextWidth ) {
			if ( str == null ) {
				str = new StringBuffer(text.substring(0,start));
			}
			str.append(StringLib.abbreviate(line, fm, m_maxTextWidth));
			w = m_maxTextWidth;
		} else if ( str != null ) {
			str.append(line);
		}
		m_textDim.width = Math.max(m_textDim.width, w);
		// Height is the font line height times the number of lines. For example, three lines with
		// a 15-pixel line height give 45.
		m_textDim.height = fm.getHeight() * nlines;
		return str==null ? text : str.toString();
	}

	/**
	 * @see prefuse.render.AbstractShapeRenderer#getRawShape(prefuse.visual.VisualItem)
	 */
	protected Shape getRawShape(VisualItem item) {
		// m_text is kept as the possibly abbreviated text, because render draws m_text rather than
		// recomputing it.
		m_text = getText(item);
		Image img = getImage(item);
		Image userimg = getUserImage(item);
		double size = item.getSize();
		double iw=0, ih=0;
		double iuw=0, iuh=0;
		int tw = 0;
		int th = 0;

		// get text dimensions, if applicable
		if ( m_text != null ) {
			m_text = computeTextDimensions(item, m_text, size);
			th = m_textDim.height;
			tw = m_textDim.width;
		}
		double w=0, h=0;
		if ( img != null && m_showNodeIcons) {
			ih = img.getHeight(null);
			iw = img.getWidth(null);
			switch ( m_imagePos ) {
			case Constants.LEFT:
			case Constants.RIGHT:
				// The two image margins count only when both text and icon have nonzero width.
				w = tw + size*( iw + 2*m_horizBorder +
						(tw>0 && iw>0 ? 2*m_imageMargin : 0));
				h = Math.max(th, ih)+2*m_vertBorder+2*m_imageMargin;
				break;
			case Constants.TOP:
			case Constants.BOTTOM:
				w = Math.max(tw,size*iw) + 2*size*m_horizBorder;
				h = th + size*( ih + 2*m_vertBorder + (th>0 && ih>0 ? m_imageMargin : 0));
				break;
			default:
				throw new IllegalStateException(
				"Unrecognized image alignment setting.");
			}
		}
		// If we have a user icon, add the relevant amounts in.
		if ( userimg != null && m_showUserIcons ) {
			iuh = userimg.getHeight(null);
			iuw = userimg.getWidth(null);
			// With both icons present, the user icon's width and borders are added unscaled on top
			// of the node-icon layout.
			if ( img != null && m_showNodeIcons ) {
				// If we have a node icon added on, then add 2*m_imageMargin, otherwise don't.
				switch ( m_userImagePos ) {
				case Constants.LEFT:
				case Constants.RIGHT:
					w += iuw + (3*m_horizBorder) + (2*m_imageMargin);
					if ( iuh > ih ) {
						h = Math.max(th, iuh)+2*m_vertBorder+2*m_imageMargin;
					}
					break;
				case Constants.TOP:
				case Constants.BOTTOM:
					if ( (iuw) > w ) {
						w = iuw + (2*m_horizBorder);
					}
					if ( (iuh + (2*m_vertBorder) > h )) {
						h = iuh + (2*m_vertBorder);
					}
					break;
				default:
					throw new IllegalStateException(
					"Unrecognized image alignment setting.");
				}
			} else { // Just the usericon stuff
				switch ( m_userImagePos ) {
				case Constants.LEFT:
				case Constants.RIGHT:
					w = tw + size*( iuw + 2*m_horizBorder +
							(tw>0 && iuw>0 ? m_imageMargin : 0));
					h = Math.max(th, iuh)+2*m_vertBorder+2*m_imageMargin;
					break;
				case Constants.TOP:
				case Constants.BOTTOM:
					w = Math.max(tw,size*iuw) + 2*size*m_horizBorder;
					h = th + size*( iuh + 2*m_vertBorder + (th>0 && iuh>0 ? m_imageMargin : 0));
					break;
				default:
					throw new IllegalStateException(
					"Unrecognized image alignment setting.");
				}
			}
		}
		// Nothing got set
		if ( w==0 && h==0 ) {
			// Text-only box. Example: tw=100, size=1, horizontal border 3 and margin 2 give a
			// width of 100 + (6 + 2) = 108.
			w = tw + size*(2*m_horizBorder + (tw>0 ? m_imageMargin : 0));
			h = th + size*(2*m_vertBorder);
		}

		// get the top-left point and set rectangle dimensions
		getAlignedPoint(m_pt, item, w, h, m_xAlign, m_yAlign);
		if ( m_bbox instanceof RoundRectangle2D ) {
			RoundRectangle2D rr = (RoundRectangle2D)m_bbox;
			// Corner arcs scale with the item size, like the rest of the box.
			rr.setRoundRect(m_pt.getX(), m_pt.getY(), w, h,
					size*m_arcWidth, size*m_arcHeight);
		} else {
			m_bbox.setFrame(m_pt.getX(), m_pt.getY(), w, h);
		}
		return m_bbox;
	}

	/**
	 * Gets the user image for an item, looked up from its user image field.
	 * @param item the item to get the user image for
	 * @return the user image, or null if the field holds no location
	 */
	protected Image getUserImage(VisualItem item) {
		String imageLoc = "";
		if (item.canGetString(m_userImageName)) {
			imageLoc = item.getString(m_userImageName);
		}
		// Null is returned only when the field exists and holds null; any other value goes to the
		// image factory.
		return (imageLoc == null ? null : m_images.getImage(imageLoc));
	}

	private final void drawString(Graphics2D g, FontMetrics fm, String text,
			boolean useInt, double x, double y, double w) {
		double tx;
		// get x-coordinate
		switch ( m_hTextAlign ) {
		case Constants.LEFT:
			tx = x;
			break;
		case Constants.RIGHT:
			tx = x + w - fm.stringWidth(text);
			break;
		case Constants.CENTER:
			tx = x + (w - fm.stringWidth(text))/2;
			break;
		default:
			throw new IllegalStateException(
			"Unrecognized text alignment setting.");
		}
		// draw string
		if ( useInt ) {
			g.drawString(text, (int)tx, (int)y);
		} else {
			g.drawString(text, (float)tx, (float)y);
		}
	}

	/**
	 * Get the data field for the imags's URL to use for the user's icon.
	 * @return the data field for the user image's URL.
	 */
	public String getUserImageField() {
		return m_userImageName;
	}

	/**
	 * Sets the data field for the user image's URL.
	 * @param userImageField the data field for the user image's URL to set
	 */
	public void setUserImageField(String userImageField) {
		// A non-null field installs a new ImageFactory. It replaces the factory that node image
		// lookups also use. A null field keeps the current factory.
		if ( userImageField != null ) {
			m_images = new ImageFactory();
		}
		m_userImageName = userImageField;
	}

	/**
	 * Gets the horizontal alignment of this user image.
	 * @return the user horizontal image alignment.
	 */
	public int getUserHorizontalImageAlignment() {
		return m_userHImageAlign;
	}

	/**
	 * Sets the horizontal alignment of this user image.
	 * @param halign the user horizontal image alignment to set.
	 */
	public void setUserHorizontalImageAlignment(int halign) {
		if ( halign != Constants.LEFT &&
				halign != Constants.RIGHT &&
				halign != Constants.CENTER )
		{
			throw new IllegalArgumentException(
			"Illegal user horizontal text alignment value.");
		}
		m_userHImageAlign = halign;
	}

	/**
	 * Gets the vertical alignment of this user image.
	 * @return the user vertical image alignment.
	 */
	public int getUserVerticalImageAlignment() {
		return m_userVImageAlign;
	}

	/**
	 * Sets the vertical alignment of this user image.
	 * @param valign the user vertical image alignment to set.
	 */
	public void setUserVerticalImageAlignment(int valign) {
		if ( valign != Constants.TOP &&
				valign != Constants.BOTTOM &&
				valign != Constants.CENTER )
		{
			throw new IllegalArgumentException(
			"Illegal user vertical text alignment value.");
		}
		m_userVImageAlign = valign;
	}

	/**
	 * Get the position of this user image.
	 * @return the user image position.
	 */
	public int getUserImagePosition() {
		return m_userImagePos;
	}

	/**
	 * Sets the position of the user image.
	 * @param pos the user image position to set.
	 */
	public void setUserImagePosition(int pos) {
		if ( pos != Constants.TOP &&
				pos != Constants.BOTTOM &&
				pos != Constants.LEFT &&
				pos != Constants.RIGHT &&
				pos != Constants.CENTER )
		{
			throw new IllegalArgumentException(
			"Illegal user image position value.");
		}
		m_userImagePos = pos;
	}

	/**
	 * Returns whether or not a node's images will be shown.
	 * @return whether or not a node's images will be shown.
	 */
	public boolean getDisplayNodeIcons() {
		return m_showNodeIcons;
	}

	/**
	 * Sets whether or not a node's images will be shown.
	 * @param displayIcons a boolean indicating whether or not a node's images will be shown.
	 */
	public void setDisplayNodeIcons(boolean displayIcons) {
		m_showNodeIcons = displayIcons;
	}

	/**
	 * Returns whether or not a node's user images will be shown.
	 * @return whether or not a node's user images will be shown.
	 */
	public boolean getDisplayUserIcons() {
		return m_showUserIcons;
	}

	/**
	 * Sets whether or not a node's user images will be shown.
	 * @param displayIcons a boolean indicating whether or not a node's user images will be shown.
	 */
	public void setDisplayUserIcons(boolean displayIcons) {
		m_showUserIcons = displayIcons;
	}
	
	public void showNodeMenu(){
		nodeMenu = new CoherePeopleNodePopupMenu(CoherePeopleGraphView.selectedNode);
		nodeMenu.setLocation(MouseInfo.getPointerInfo().getLocation());
		nodeMenu.setVisible(true);

	}
}
