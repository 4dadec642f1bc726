/*
 * Asks the user, in a modal dialog, which anchor of one placeable object should snap to which
 * anchor of another. ObjectAlignment gathers each object's anchor names, and configure builds two
 * single-selection lists from them with OK and Cancel. It then blocks until the dialog closes and
 * writes the chosen names back into the alignment. Choosing Origin leaves the matching anchor
 * field null. The dialog field is set at the start of configure and cleared at its end.
 */
package gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import main.Main;

import mechanics.editor.Anchorable;
import mechanics.editor.Placeable;

import util.IOrderHashSet;

public class AlignObjectsUI extends DialogWrapper {
  
  private static final String ORIGIN = "Origin";
  private static final String [] ORIGIN_ONLY = new String [] { ORIGIN };
  
  @Override
  public AlignObjectsUI destroy() {
    super.destroy();
    return null;
  }

  /**
   * Pairs the two objects with their selectable anchor names; anchor1 and anchor2 are filled by
   * configure and stay null for Origin or on cancel.
   */
  public static class ObjectAlignment {
    public final Placeable boy1, boy2;
    public final String[] anchors1, anchors2;
    
    public String anchor1 = null, anchor2 = null; 
    
    public ObjectAlignment(Placeable boy1, Placeable boy2) {
      this.boy1 = boy1;
      this.boy2 = boy2;
      
      anchors1 = getAnchors(boy1);
      anchors2 = getAnchors(boy2);
    }
    
    /**
     * Every returned array contains Origin, so the default selection in the lists always exists.
     * Objects that are not Anchorable share the single constant array.
     */
    private String[] getAnchors(Placeable boy) {
      if(boy instanceof Anchorable) {
        // unique names, origin first
        IOrderHashSet<String> names = new IOrderHashSet<>();
        // Adding Origin here keeps it in the list even if the object reports no anchors.
        names.add(ORIGIN);
        ((Anchorable)boy).getAnchorNames(names);
        
        return names.toArray(new String[names.size()]);
      } else {
        return ORIGIN_ONLY;
      }
    }
  }
  
  /**
   * Shows a modal dialog for choosing the anchors to snap together.
   *
   * @param windowRoot
   *          The parent for the dialog window
   * @param alignment
   *          The objects to align; receives the chosen anchors
   * @return 1 if confirmed, otherwise 0
   */
  @SuppressWarnings("serial")
  protected int configure(Window windowRoot, ObjectAlignment alignment) {
    dialog = new JDialog(windowRoot, "Snap object anchors");
    
    
    JPanel rootPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints(
        0, 0, 1, 1, 0, 0, 
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
        new Insets(0, 0, 0, 0), 0, 0);
    
    JList list1 = mkList(alignment.boy1, alignment.anchors1);
    JPanel panel1 = mkPanel("Snap anchor:", alignment.boy1, list1);
    
    JList list2 = mkList(alignment.boy2, alignment.anchors2);
    JPanel panel2 = mkPanel("To anchor:", alignment.boy2, list2);

    // A one-element array, because the anonymous actions can only capture effectively final locals
    // but must change the result.
    int exitCode[] = new int [] { 0 }; // cancel
    AbstractAction okAction = new AbstractAction("OK") {
      public void actionPerformed(ActionEvent e) {
        exitCode[0] = 1;
        dialog.dispose();
      }
    };
    AbstractAction cancelAction = new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent e) {
        exitCode[0] = 0;
        dialog.dispose();
      }
    };
    // Enter and Escape run the same actions as the buttons whenever the dialog window has focus.
    rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok");
    rootPanel.getActionMap().put("ok", okAction);

    rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
    rootPanel.getActionMap().put("cancel", cancelAction);

    JButton okButton = new JButton(okAction);
    JButton cancelButton = new JButton(cancelAction);

    Dimension emptySize = new Dimension(0, 0);
    Dimension filler = Main.scaler.dimension(16, 16);
    // The grid is six columns wide: filler, first panel over two columns, second panel over two
    // columns, filler, with full-width filler rows between.
    gbc.gridwidth = 6;
    rootPanel.add(new Box.Filler(emptySize, filler, filler), gbc);
    
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy++;
    rootPanel.add(new Box.Filler(emptySize, filler, filler), gbc);
    
    
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.gridx++;
    rootPanel.add(panel1, gbc);
    gbc.gridx+=2;
    rootPanel.add(panel2, gbc);
    
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.gridx+=2;
    rootPanel.add(new Box.Filler(emptySize, filler, filler), gbc);
    
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 6;
    rootPanel.add(new Box.Filler(emptySize, filler, filler), gbc);
    
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;
    rootPanel.add(new Box.Filler(emptySize, filler, filler), gbc);
    // Row of buttons: OK in column 1, a two-column gap, and Cancel in column 4; weightx 1 lets
    // them share extra width.
    gbc.gridx++;
    gbc.weightx = 1;
    rootPanel.add(okButton, gbc);
    gbc.gridwidth = 2;
    gbc.gridx++;
    rootPanel.add(new Box.Filler(emptySize, filler, filler), gbc);
    gbc.gridwidth = 1;
    gbc.gridx+=2;
    rootPanel.add(cancelButton, gbc);
    gbc.gridx++;
    gbc.weightx = 0;
    rootPanel.add(new Box.Filler(emptySize, filler, filler), gbc);
    

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 6;
    rootPanel.add(new Box.Filler(emptySize, filler, filler), gbc);
    
    
    dialog.add(rootPanel);

    dialog.pack();

    dialog.setLocationRelativeTo(windowRoot);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // Modality is set before showing, so setVisible blocks here until an action or the window
    // close disposes the dialog.
    dialog.setModal(true);
    dialog.setVisible(true);
    
    // this is for closing with [X] button.
    if(list1.getSelectedValue() == null || list2.getSelectedValue() == null)
      exitCode[0] = 0;
    
    // Reaching here with a nonzero code means both lists had a selection, so the equals calls
    // cannot throw.
    if(exitCode[0] != 0) {
      if(!list1.getSelectedValue().equals(ORIGIN)) {
        alignment.anchor1 = (String) list1.getSelectedValue();
      }
      if(!list2.getSelectedValue().equals(ORIGIN)) {
        alignment.anchor2 = (String) list2.getSelectedValue();
      }
    }
    
    // Releases the disposed dialog from the inherited field.
    dialog = null;

    return exitCode[0];
  }
  
  private JPanel mkPanel(String header, Placeable boy, JList anchorList) {
    JPanel panel = new JPanel(new VerticalLayout());
    JLabel label = new JLabel(header);
    // Fixes the header width at 150 times the UI scale so both panels start equally wide; the
    // height stays the label's own.
    label.setPreferredSize(new Dimension(150 * Main.scaler.getUIScale(), label.getPreferredSize().height));
    panel.add(label);
    panel.add(new JLabel(boy.getName()));
    JScrollPane scrollPane = new JScrollPane(anchorList);
    scrollPane.setPreferredSize(Main.scaler.dimension(150, 300));
    panel.add(scrollPane);
    return panel;
  }
  
  private JList mkList(Placeable boy, String[] anchors) {
    JList anchorList = new JList(anchors);
    // Starts on Origin, which every anchor list contains, and scrolls to it.
    anchorList.setSelectedValue(ORIGIN, true); // default 
    anchorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    return anchorList;
  }
  
}
