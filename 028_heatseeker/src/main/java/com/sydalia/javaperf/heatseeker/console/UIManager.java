/*
 * Eagerly created singleton that holds the console's shared fonts and colors: 12-point Dialog in
 * plain, bold, italic and bold-italic, a 12-point Courier, black and grey. The values are built
 * once in the private constructor, and the getters return those same objects.
 */
package com.sydalia.javaperf.heatseeker.console;

import java.awt.Color;
import java.awt.Font;

/**
 * A singleton that supplies the fonts and colors of the console.
 */
final class UIManager
{
  /**
   * Returns the unique instance.
   *
   * @return the unique instance.
   */
  public static UIManager getInstance()
  {
    // The instance is made when the class initializes, so this never returns null and every caller
    // gets the same fonts.
    return instance;
  }
  
  /**
   * Constructs the unique instance.
   */
  private UIManager()
  {
    {
      String fontName = "Dialog";
      int style = Font.PLAIN;
      int pointSize = 12;
      font = new Font(fontName, style, pointSize);
    }
    {
      String fontName = "Dialog";
      int style = Font.BOLD;
      int pointSize = 12;
      boldFont = new Font(fontName, style, pointSize);
    }
    {
      String fontName = "Dialog";
      int style = Font.ITALIC;
      int pointSize = 12;
      italicFont = new Font(fontName, style, pointSize);
    }
    {
      String fontName = "Dialog";
      // The style flags are bits, so OR-ing them gives a font that is both bold and italic.
      int style = Font.BOLD | Font.ITALIC;
      int pointSize = 12;
      boldItalicFont = new Font(fontName, style, pointSize);
    }
    {
      String fontName = "Courier";
      int style = Font.PLAIN;
      int pointSize = 12;
      courierFont = new Font(fontName, style, pointSize);
    }
    blackColor = new Color(0, 0, 0);
    // Grey uses 192 for each of red, green and blue.
    greyColor = new Color(192, 192, 192);
  }
  
  // constant attributes
  
  public Font getFont()
  {
    return font;
  }
  
  public Font getBoldFont()
  {
    return boldFont;
  }
  
  public Font getItalicFont()
  {
    return italicFont;
  }
  
  public Font getBoldItalicFont()
  {
    return boldItalicFont;
  }
  
  public Font getCourierFont()
  {
    return courierFont;
  }
  
  public Color getGreyColor()
  {
    return greyColor;
  }
  
  public Color getBlackColor()
  {
    return blackColor;
  }
  
  // instance variables
  private Font font;
  private Font boldFont;
  private Font italicFont;
  private Font boldItalicFont;
  private Font courierFont;
  private Color greyColor;
  private Color blackColor;
  
  // constant class variables
  private static UIManager instance = new UIManager();
}
