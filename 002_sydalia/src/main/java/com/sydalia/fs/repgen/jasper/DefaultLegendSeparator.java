package com.sydalia.fs.repgen.jasper;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;

/**
 * The default legend separator implementation.
 */
public class DefaultLegendSeparator implements LegendSeparator {
	
	/**
	 * Align the separator to the left side of the chart
	 */
	public static final double ALIGN_LEFT = 0.0;
	
	/**
	 * Align the separator to the right side of the chart
	 */
	public static final double ALIGN_RIGHT = 1.0;
	
	/**
	 * Align the separator to the center side of the chart
	 */
	public static final double ALIGN_CENTER = 0.5;
	
	/**
	 * In order to wait for the image to get loaded in 
	 * miliseconds when doing image loading from resource
	 */
	public static final int SLEEP = 100;
	
	/**
	 * No preferred width is given for the separator
	 */
	public static final double NO_PREFERRED_WIDTH = -1.0;
	
	/**
	 * The image to represent the bottom part of the separator
	 */
	private Image m_bottomImage;
	
	/**
	 * The image to represent the middle repeating part of the separator
	 */
	private Image m_middleImage;
	
	/**
	 * The image to represent the top part of the separator
	 */
	private Image m_topImage;
	
	/**
	 * The horizontal alignment of the separator
	 */
	private double m_horizontalAlignment = ALIGN_CENTER;
	
	/**
	 * The preferred width, needs to be greater than the image width.
	 * In case it is smaller, the width will equal the widest image width.
	 */
	private double m_preferredWidth = NO_PREFERRED_WIDTH;
	
	/**
	 * Default constructor.
	 */
	public DefaultLegendSeparator() {
		
		//Get the default images
		Class<? extends DefaultLegendSeparator> cls = getClass();
		// Toolkit images load asynchronously; getWidth starts loading and the short sleep gives it
		// time, but sizes may still be -1 when drawing.
		Toolkit t = Toolkit.getDefaultToolkit();
    	
    	m_topImage = t.createImage(cls.getResource("separator-top.png"));
    	m_middleImage = t.createImage(cls.getResource("separator-middle-short.png"));
    	m_bottomImage = t.createImage(cls.getResource("separator-bottom.png"));
    	
    	try {
    		//Start loading the images and wait briefly for them to load.
			m_topImage.getWidth(null);
			m_middleImage.getWidth(null);
			m_bottomImage.getWidth(null);
			Thread.sleep(SLEEP);
		} catch (InterruptedException e) {
			//Do nothing
		}
	}
	
	/**
	 * Set the bottom image
	 * @param bottomImage The bottom image
	 */
	public void setBottomImage(Image bottomImage) {
		
		m_bottomImage = bottomImage;
		
		try {
    		//Start loading the image and wait briefly for it to load.
			m_bottomImage.getWidth(null);
			Thread.sleep(SLEEP);
		} catch (InterruptedException e) {
			//Do nothing
		}
	}

	/**
	 * Set the bottom image from a resource
	 * @param imageFileName The resource name of the bottom image
	 */
	public void setBottomImage(String imageFileName) {
    	Class<? extends DefaultLegendSeparator> cls = getClass();
    	Toolkit t = Toolkit.getDefaultToolkit();
    	
    	m_bottomImage = t.createImage(cls.getResource(imageFileName));
    	
    	try {
    		//Start loading the image and wait briefly for it to load.
			m_bottomImage.getWidth(null);
			Thread.sleep(SLEEP);
		} catch (InterruptedException e) {
			//Do nothing
		}
	}
	
	/**
	 * Get the bottom image
	 * @return The bottom image
	 */
	public Image getBottomImage() {
		return m_bottomImage;
	}
	
	/**
	 * Set the horizontal alignment of the separator
	 * @param horizontalAlignment
	 */
	public void setHorizontalAlignment(double horizontalAlignment) {
		// Alignment is a fraction of the spare width: 0 is left, 1 is right.
		if ((horizontalAlignment < 0.0) || (horizontalAlignment > 1.0)) {
			throw new IllegalArgumentException("alignment must be between 0.0 to 1.0");
		}
		m_horizontalAlignment = horizontalAlignment;
	}

	/**
	 * Get the horizontal alignment of the separator 
	 * @return The horizontal alignment of the separator in a range of [0.0 - 1.0].
	 */
	public double getHorizontalAlignment() {
		return m_horizontalAlignment;
	}

	/**
	 * Set the image that will repeat in the middle
	 * @param middleImage The image that will repeat
	 */
	public void setMiddleImage(Image middleImage) {
		m_middleImage = middleImage;
		
		try {
    		//Start loading the image and wait briefly for it to load.
			m_middleImage.getWidth(null);
			Thread.sleep(SLEEP);
		} catch (InterruptedException e) {
			//Do nothing
		}
	}

	/**
	 * Set the image that will repeat in the middle from a resource
	 * @param imageFileName The resource name of the image that will repeat
	 */
	public void setMiddleImage(String imageFileName) {
		Class<? extends DefaultLegendSeparator> cls = getClass();
    	Toolkit t = Toolkit.getDefaultToolkit();
    	
    	m_middleImage = t.createImage(cls.getResource(imageFileName));
    	
    	try {
    		//Start loading the image and wait briefly for it to load.
			m_middleImage.getWidth(null);
			Thread.sleep(SLEEP);
		} catch (InterruptedException e) {
			//Do nothing
		}
	}
	
	/**
	 * Get the image that will repeat in the middle
	 * @return The image that will repeat
	 */
	public Image getMiddleImage() {
		return m_middleImage;
	}

	/**
	 * Set preferred width.
	 * @param preferredWidth The preferred width
	 */
	public void setPreferredWidth(double preferredWidth) {
		m_preferredWidth = preferredWidth;
	}
		
	/**
	 * Get the preferred width.
	 * @return The preferred width.
	 */
	public double getPreferredWidth() {
		return m_preferredWidth;
	}

	/**
	 * Set the top image
	 * @param topImage The top image
	 */
	public void setTopImage(Image topImage) {
		m_topImage = topImage;
		
		try {
    		//Start loading the image and wait briefly for it to load.
			m_topImage.getWidth(null);
			Thread.sleep(SLEEP);
		} catch (InterruptedException e) {
			//Do nothing
		}
	}
	
	/**
	 * Set the top image from a resource
	 * @param imageFileName The resource name of the top image
	 */
	public void setTopImage(String imageFileName) {
		Class<? extends DefaultLegendSeparator> cls = getClass();
    	Toolkit t = Toolkit.getDefaultToolkit();
    	
    	m_topImage = t.createImage(cls.getResource(imageFileName));
    	
    	try {
    		//Start loading the image and wait briefly for it to load.
			m_topImage.getWidth(null);
			Thread.sleep(SLEEP);
		} catch (InterruptedException e) {
			//Do nothing
		}
	}
	
	/**
	 * Get the top image
	 * @return The top image
	 */
	public Image getTopImage() {
		return m_topImage;
	}
	
	/**
	 * Draws the separator
	 * @param g2 The graphics2D
	 * @param available The available rectangle
	 * @return the remaining rectangle
	 */
	public Rectangle2D draw(Graphics2D g2, Rectangle2D available) {
		
		// The separator takes the full chart height; the middle image stretches to the height left
		// after top and bottom, e.g. 200 - 10 - 10 = 180.
		int topImageWidth = m_topImage.getWidth(null);
		int topImageHeight = m_topImage.getHeight(null);
		int middleImageWidth = m_middleImage.getWidth(null);
		int bottomImageWidth = m_bottomImage.getWidth(null);
		int bottomImageHeight = m_bottomImage.getHeight(null);
		
		double minWidth = Math.max(topImageWidth , middleImageWidth);
		minWidth = Math.max(minWidth, bottomImageWidth);
		// A preferred width below the widest image is ignored; NO_PREFERRED_WIDTH (-1) always
		// falls back to the image width.
		double width = Math.max(minWidth, m_preferredWidth);
		
		double height = available.getHeight();
		
		// Padding shifts the images within the spare width, e.g. width 40, min 20, center gives
		// 10.
		double padding = (width - minWidth) * m_horizontalAlignment;
		
		double x = available.getMaxX() - width + padding;
		double maxY = available.getMaxY();
		
		//Draw the top image
		g2.drawImage(m_topImage, (int)x, (int)available.getMinY(), null);
		
		//Draw the middle image
		int middleHeight = (int)height - topImageHeight - bottomImageHeight;
		
		g2.drawImage(m_middleImage , (int)x , (int)available.getMinY() + topImageHeight, middleImageWidth, middleHeight, null);
		
		//Draw the bottom image
		g2.drawImage(m_bottomImage , (int)x , (int)maxY - bottomImageHeight, null);
		
		// The separator's width is cut from the right side of the area that is returned.
		available = new Rectangle2D.Double(
				available.getMinX(),
				available.getMinY(), 
				available.getWidth() - width, 
				available.getHeight());
		
		return available;
	}
}
