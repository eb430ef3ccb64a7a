/*
 * Sets the Swing look and feel, then switches every font default to the given family while keeping
 * each font's style and size.
 */
package jp.bellevex.office.tool.video;

import java.util.Collections;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;

public class UIManagerBootstrap {
  /**
   * Read once, when the class loads.
   */
  public static String DefaultLookAndFeel = UIManager.getSystemLookAndFeelClassName();

  public static void initialize(String lookAndFeel, String font)
    throws ClassNotFoundException,
           InstantiationException,
           IllegalAccessException,
           UnsupportedLookAndFeelException {
    UIManager.setLookAndFeel(lookAndFeel);
    for (Object key : Collections.list(UIManager.getDefaults().keys())) {
      Object object = UIManager.get(key);
      // Entries that are not FontUIResource values are left untouched.
      if (object == null || !(object instanceof FontUIResource)) continue;
      FontUIResource resource = (FontUIResource)object;
      // Wrapping the font in FontUIResource keeps it marked as a UI default, so a later
      // look-and-feel change can still replace it.
      UIManager.put(key, new FontUIResource(font, resource.getStyle(), resource.getSize()));
    }
  }
}
