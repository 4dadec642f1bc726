package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.fife.ui.autocomplete.AbstractCompletion;
import org.fife.ui.autocomplete.CompletionProvider;

/**
 * Completion entry that inserts a class name and notifies a listener so the import can be added.
 */
public class AutoImportCompletion extends AbstractCompletion {
  private Class<?> type;
  private ActionListener invocationListener;
  private String suffix;

  /**
   * Constructor.
   *
   * @param invocationListener
   *          Notified when the completion is applied.
   * @param provider
   *          The provider that "owns" this completion.
   * @param type
   *          The class this completion imports.
   * @param suffix
   *          Text appended to the class name on completion.
   */
  public AutoImportCompletion(ActionListener invocationListener,
      CompletionProvider provider, Class<?> type, String suffix) {
    super(provider);
    this.invocationListener = invocationListener;
    this.type = type;
    this.suffix = suffix;
  }

  @Override
  public String getInputText() {
    // For example, type String with suffix "(" gives "String(".
    return type.getSimpleName()+suffix;
  }

  public String getReplacementText() {
    // Notifies the listener every time the replacement text is requested, so the import action
    // happens as the completion is applied.
    invocationListener.actionPerformed(new ActionEvent(this,
        ActionEvent.ACTION_FIRST, "Auto Import"));
    return getInputText();
  }

  @Override
  public String toString() {
    // An empty suffix falls back to the default display text; otherwise the entry shows the fully
    // qualified class name.
    if(suffix.isEmpty())
      return super.toString();
    else
      return "Import "+ type.getName();
  }

  @Override
  public String getSummary() {
    return "Java Class: " + type.getName();
  }

  public Class<?> getType() {
    return type;
  }

  public String getImportString() {
    // For example, java.util.List gives "from java.util import List;\n".
    return "from " + type.getPackage().getName() + " import "
        + type.getSimpleName() + ";\n";
  }

  public ActionListener getInvocationListener() {
    return invocationListener;
  }
}
