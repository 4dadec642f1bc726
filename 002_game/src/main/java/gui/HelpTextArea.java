/*
 * A read-only text area for help text that wraps at word boundaries.
 */
package gui;

import javax.swing.JTextArea;

public class HelpTextArea extends JTextArea
{
   private static final long serialVersionUID = 1514120417694809583L;
   JTextArea helpText;

   public HelpTextArea(String text)
   {
      super(text);
      JTextArea helpText = this;
      helpText.setEditable(false);
      helpText.setWrapStyleWord(true);
      helpText.setLineWrap(true);
      helpText.setAutoscrolls(false);
      // Not opaque, so the parent's background shows through.
      helpText.setOpaque(false);
   }
}
