package cohere;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import prefuse.render.EdgeRenderer;
import prefuse.util.ColorLib;
import prefuse.util.GraphicsLib;
import prefuse.visual.VisualItem;

/**
 * Subclass of PREFUSE EdgeRenderer that allows for edges
 * to be labelled and if required a multi edge to be drawn 
 * between two nodes
 **/
public class CohereLabelEdgeRenderer extends EdgeRenderer {

    private static Color NEGATIVE_COLOUR = new Color(193,0,49);
    private static Color POSITIVE_COLOUR = new Color(0,189,83);
    private static Color DEFAULT_COLOUR = ColorLib.getColor(ColorLib.gray(100));
    private static Color MULTI_COLOUR = new Color(0,0,0); 
    private String sourceRole = "";
    private String targetRole = "";
    
    Line2D.Double line;
    Point2D.Double[] vertices;
    
    public CohereLabelEdgeRenderer(int edgeType, int arrowType) {
        super(edgeType,arrowType);
    }
    
   /**
     * @see prefuse.render.EdgeRenderer#render(java.awt.Graphics2D,
     * prefuse.visual.VisualItem)
     */
    @Override
	public void render(Graphics2D g, VisualItem item) {
    	
    	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	
    	// Items must be Cohere table edges with Cohere table node endpoints, or these casts throw.
    	CohereTableEdgeItem edge = (CohereTableEdgeItem)item;
        CohereTableNodeItem sourceItem = (CohereTableNodeItem)edge.getSourceItem();
        CohereTableNodeItem targetItem = (CohereTableNodeItem)edge.getTargetItem();
        
    	String label = "";
    	String linkGroup = "";
    	
    	// Without a "Link Count" column the label and group stay empty and the line width is left
    	// as the previous call set it.
    	if (item.canGet("Link Count", int.class)) {
    		int edgecount = (Integer)item.get("Link Count");
    		// A count above one means several links are drawn as one edge. The count becomes the
    		// label, and the edge gets no per-link colour.
    		if (edgecount > 1) {
    			//multi edge between nodes = draw thick line if required
    			this.setDefaultLineWidth(3);
    			label = String.valueOf(edgecount) + " Connections";
    			linkGroup = "Multi";
    		} else {
    			//set default line size
    			this.setDefaultLineWidth(1);
    			//single edge between nodes - check link type for label
    			//if not within a multi edge
	    		if (item.canGet("Link Label", String.class)) {
	    			label = (String)item.get("Link Label");
	    		}
	    		//check specific field for positive or negative type links
	    		if (item.canGet("Link Group", String.class)) {
	    			linkGroup = (String)item.get("Link Group");
	    		}
    		}
    	}
    	
    	//check if document link has roles    	
    	sourceRole = "";
    	targetRole = "";
    	if (item.canGet("Target Role", String.class)) {
    		targetRole = (String)item.get("Target Role");
    	}
    	
    	if (item.canGet("Source Role", String.class)) {
    		sourceRole = (String)item.get("Source Role");
    	}
    	
    	//check highlight field for found edges
    	String highlight = item.getString("Hightlight");
    	    	
    	//default to forward arrows, multi edges switch them off below
    	setArrowType(prefuse.Constants.EDGE_ARROW_FORWARD);   
    	
    	// Highlight takes precedence over the link group. It also forces width 3 and flags both
    	// end nodes as newer.
    	if (highlight.equals("Y")) {
			item.setFillColor(ColorLib.rgb(141,151,201));
			item.setStrokeColor(ColorLib.rgb(141,151,201));
			//render thick edge
			this.setDefaultLineWidth(3);
			sourceItem.setIsNewer(true);
			targetItem.setIsNewer(true);
    	} else if (linkGroup.equals("Positive")) {
			//render in green for positive links
			item.setFillColor(POSITIVE_COLOUR.getRGB());
			item.setStrokeColor(POSITIVE_COLOUR.getRGB());
		} else if (linkGroup.equals("Negative")) {
			//render in red for negative links
			item.setFillColor(NEGATIVE_COLOUR.getRGB());
			item.setStrokeColor(NEGATIVE_COLOUR.getRGB());
		} else if (linkGroup.equals("Multi")) {
			//render in black for multi links
			item.setFillColor(MULTI_COLOUR.getRGB());
			item.setStrokeColor(MULTI_COLOUR.getRGB());
			//dont draw arrows on multi edge
            setArrowType(prefuse.Constants.EDGE_ARROW_NONE);
		} else {			
			//show just as default colour
			item.setFillColor(DEFAULT_COLOUR.getRGB());
			item.setStrokeColor(DEFAULT_COLOUR.getRGB());
		}
    	
    	// Width, colours and arrow type must all be set before this call, which draws the line
    	// from them.
    	super.render(g, item);
    	
    	// initialize line end points
        
        Point2D start = m_tmpPoints[1];
        // The base render leaves its endpoints here. "end" is then clipped to the source node's
        // box below, so "start" is the target side and "end" is the source side.
        Point2D end = m_tmpPoints[0];
              
        // adjust the line endpoints to the edge of the source bounding box
        int intersectionCount = GraphicsLib.intersectLineRectangle(start, 
            end, sourceItem.getBounds(), m_isctPoints);
        // With no intersection, for example overlapping boxes, "end" stays at the unclipped point.
        if ( intersectionCount > 0 ) {
            // we know there is at least one intersection (intersectCount is 1 or 2)
            end = m_isctPoints[0];
        }
        
        // Width and height are absolute spans and never negative.
        double width = 0.0;
        if (end.getX() > start.getX()) {
        	width = end.getX()-start.getX();
        } else {
        	width = start.getX()-end.getX();
        }
    	
        double height = 0.0;
        if (end.getY() > start.getY()) {
        	height = end.getY()-start.getY();
        } else {
        	height = start.getY()-end.getY();
        }
        
        //draw label in between link       
		if (label != null && !label.equals("")) {
			
	        AffineTransform oldTransform = g.getTransform();
	        double x = Math.min(start.getX(),end.getX());
	        double y = Math.min(start.getY(),end.getY());        
			
			//find centre place of edge line
	        Font font = new Font("Arial", Font.PLAIN, 12);
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			int textWidth = fm.stringWidth(label);	
			float labelY;
			if (start.getY() == y) {
				labelY = (float) (start.getY() + ((end.getY()-start.getY())/2));
			} else {
				labelY = (float) (end.getY() + ((start.getY()-end.getY())/2));
			}
			float labelX;
			if (start.getX() == x) {
				// The text is centred on the midpoint with its baseline on the line. Example: x
				// from 0 to 100 with text 50 wide gives labelX = 50 - 25 = 25.
				labelX = (float) (start.getX() + ((end.getX()-start.getX())/2)) - (textWidth/2);
			} else {
				labelX = (float) (end.getX() + ((start.getX()-end.getX())/2)) - (textWidth/2);
			}	
			g.setPaint(DEFAULT_COLOUR);
			g.drawString(label,labelX,labelY);	
			//restore the original transform
			g.setTransform(oldTransform);
		}
		
		//draw role circles on non-multi edges
		if (!linkGroup.equals("Multi")) {
			
			double lineLength = Math.sqrt(width * width + height * height);
			int positionAddition = 10;
			// On edges of length 20 or less, the circles sit 2 px from the ends so they stay on
			// the short line.
			if (lineLength <= 20) {
				//move circles closer together
				positionAddition = 2;
			}
			// Both spans are non-negative, so the angle is in [0, π/2]. Example: width 30, height
			// 40, offset 10 gives newWidth 6 and newHeight 8.
			double angle = Math.atan(height/width);	
			double newHeight = Math.sin(angle)*positionAddition;
			double newWidth = Math.cos(angle)*positionAddition;
	      
			Shape ellipseTarget = null;
			Shape ellipseSource = null;
			
			if (!sourceRole.equals("")) {
				//draw circle for source link
				if (start.getX() < end.getX()) {
					if (start.getY() > end.getY()) {
						// Each 8x8 circle is centred by subtracting 4. The signs step it from
						// "end" toward "start".
						ellipseSource = new Ellipse2D.Double(end.getX()-newWidth-4, end.getY()+newHeight-4, 8, 8);
					} else {
						ellipseSource = new Ellipse2D.Double(end.getX()-newWidth-4, end.getY()-newHeight-4, 8, 8);
					}
				} else {
					if (start.getY() > end.getY()) {
						ellipseSource = new Ellipse2D.Double(end.getX()+newWidth-4, end.getY()+newHeight-4, 8, 8);
					} else {
						ellipseSource = new Ellipse2D.Double(end.getX()+newWidth-4, end.getY()-newHeight-4, 8, 8);
					}
				}
				g.setPaint(ColorLib.getColor(item.getFillColor()));
				g.fill(ellipseSource);
			}
			
			if (!targetRole.equals("")) {
				//draw a circle for target link
				if (start.getX() > end.getX()) {
					if (start.getY() < end.getY()) {
						// This mirrors the source case, stepping from "start" toward "end".
						ellipseTarget = new Ellipse2D.Double(start.getX()-newWidth-4, start.getY()+newHeight-4, 8, 8);
					} else {
						ellipseTarget = new Ellipse2D.Double(start.getX()-newWidth-4, start.getY()-newHeight-4, 8, 8);
					}
				} else {
					if (start.getY() < end.getY()) {
						ellipseTarget = new Ellipse2D.Double(start.getX()+newWidth-4, start.getY()+newHeight-4, 8, 8);
					} else {
						ellipseTarget = new Ellipse2D.Double(start.getX()+newWidth-4, start.getY()-newHeight-4, 8, 8);
					}
				}
				g.setPaint(ColorLib.getColor(item.getFillColor()));
				g.fill(ellipseTarget);
			}
			
			// The shapes are stored only when drawn, so an edge without a role keeps whatever
			// shape it already held.
			if (ellipseTarget != null) {
				edge.setTargetRole(ellipseTarget);
			}
			if (ellipseSource != null) {
				edge.setSourceRole(ellipseSource);
			}
			
		}	
		
    }

    private Point2D.Double[] getVertices(Line2D.Double line) {
    	Point2D.Double[] p = new Point2D.Double[2];
    	Point2D p1 = line.getP1();
    	Point2D p2 = line.getP2();
    	
    	p[0] = new Point2D.Double(p2.getX(), p1.getY());
    	p[1] = new Point2D.Double(p1.getX(), p2.getY());
    	
    	return p;
    }
    
}
