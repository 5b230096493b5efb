/*
 * Maps AWT fonts to one PDF base font chosen per language from registry entries, and falls back to
 * the iText default mapper when no font name is configured. The constructor reads the font name
 * and encoding and tries to create the font directly. If that fails, it loads the font bytes using
 * the name as a location and builds the font from those bytes. awtToPdf then returns that single
 * font for every AWT font, while pdfToAwt delegates to the shared static default mapper.
 */
package com.sydalia.fs.repgen.jasper;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;
import com.sydalia.fs.util.RegistryElement;

import java.awt.Font;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.util.JRLoader;

public class FSFontMapper implements FontMapper {
  private static DefaultFontMapper fm = new DefaultFontMapper();

  private BaseFont defaultFont = null;

  public FSFontMapper(String language) throws JRException {
    String fontName = null;

    String fontEncoding = null;

    RegistryElement fontEl = new RegistryElement("/registry/products/foresight/default_font/" + language + "/name", "products/foresight/etc/language/name_" + language + ".backup");

    fontName = fontEl.getString();

    fontEl = new RegistryElement("/registry/products/foresight/default_font/" + language + "/encoding", "products/foresight/etc/language/encoding_" + language + ".backup");

    fontEncoding = fontEl.getString();

    // With no configured name, defaultFont stays null and awtToPdf uses the default mapper.
    if (fontName == null) {
      return;
    }

    // Any failure here is ignored and leaves defaultFont null, which sends control to the
    // byte-loading path below.
    try {
      defaultFont = BaseFont.createFont(fontName, fontEncoding, false);
    } catch (Exception e) {
    }

    if (defaultFont == null) {
      byte[] bytes = null;

      try {
        bytes = JRLoader.loadBytesFromLocation(fontName);
      } catch (JRException e) {
        throw new JRException("Could not load font from location : " + fontName);
      }

      try {
        // The font is built from the loaded bytes, not embedded but cached.
        defaultFont = BaseFont.createFont(fontName, fontEncoding, false, true, bytes, null);
      } catch (Exception e) {
        throw new JRException("Failed to create font " + fontName + ", error " + e.getMessage());
      }
    }
  }

  public BaseFont getDefaultBaseFont() {
    return defaultFont;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lowagie.text.pdf.FontMapper#awtToPdf(java.awt.Font)
   */
  public BaseFont awtToPdf(Font font) {
    if (defaultFont != null) {
      return defaultFont;
    } else {
      return fm.awtToPdf(font);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lowagie.text.pdf.FontMapper#pdfToAwt(com.lowagie.text.pdf.BaseFont, int)
   */
  public Font pdfToAwt(BaseFont font, int size) {
    return fm.pdfToAwt(font, size);
  }
}
