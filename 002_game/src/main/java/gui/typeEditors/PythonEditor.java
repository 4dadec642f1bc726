/*
 * Provides a Swing editor for a Python script string, built on an RSyntaxTextArea with Python
 * highlighting inside a scroll pane. The text area and its ActionRelay are cached on the
 * PythonScript, so later editors for the same script reuse them; each editor adds itself to the
 * relay and as a focus listener on the area. Typed text becomes the committed value on focus loss
 * or on a relay event: parseValue calls setValue(text, true), which flashes the area green and
 * fires action events only if the text changed. Autocompletion uses reflection on classes named by
 * leading "from ... import ..." lines, on world objects and on the script, and recomputes member
 * completions from the text before the caret. A static fraction keeps the vertical scroll position
 * shared across editor instances.
 */
package gui.typeEditors;

import game.WorldEditor;
import game.environment.World;
import game.esoteric.PythonScript;

import gui.AutoImportCompletion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import main.ClassFinder;
import main.Main;

import mechanics.editor.Placeable;

import org.fife.ui.autocomplete.AutoCompletionEvent;
import org.fife.ui.autocomplete.AutoCompletionListener;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.RoundRobinAutoCompletion;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.fife.ui.autocomplete.VariableCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

import util.ActionRelay;
import util.MutableBoolean;
import util.Triplet;

public class PythonEditor extends TypeEditor<String> implements ActionListener, FocusListener
{

    static final long serialVersionUID = 2704835030524222876L;

    /**
     * Vertical scroll position as a fraction of the scroll bar's maximum, shared by every editor;
     * for example a value of 300 with a maximum of 1200 is stored as 0.25 and restored as 0.25 of
     * the next editor's maximum.
     */
    static float lastScrollPlace = 0.0f;

    /**
     * May belong to the PythonScript rather than this editor, so several editors created for one
     * script can share the same area, its listeners and its undo history.
     */
    RSyntaxTextArea area;
    /**
     * Fans out the "text-submit" action; each editor adds itself here so a submit commits the
     * area's text through actionPerformed.
     */
    ActionRelay areaRelay;

    RTextScrollPane sp;

    /**
     * Last committed text; setValue compares against it to decide whether anything changed, and
     * getValue returns it rather than the live area text.
     */
    String value;

    /**
     * True only while setValue writes into the area, so focus and relay callbacks in that window
     * do not call parseValue again.
     */
    boolean ignoreEvents = false;// to avoid looping events for value changes

    /**
     * Background at construction time, restored after each flash.
     */
    Color origcolor;

    /**
     * src may be null, in which case a fresh area is built and nothing is cached for reuse.
     */
    public PythonEditor(final PythonScript src, final String initialValue)
    {
        super();

        setLayout(new BorderLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.CENTER;

        // Reuse the script's existing text area if it already has one
        if (src != null && src.area != null)
        {
            area = src.area;

            // The relay travels with the area so that listeners added by earlier editors stay
            // attached to it.
            areaRelay = src.areaRelay;
        }
        else
        {
            area = new RSyntaxTextArea(20, 60);
            area.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PYTHON);
            area.setColumns(4);
            area.setTabSize(4);
            area.setText(initialValue);
            area.setAutoIndentEnabled(true);
            // Clears undo history so an undo cannot revert to the empty text that existed before
            // initialValue was set.
            area.discardAllEdits();

            // Autocompletion is installed only when the area is first created, because a reused
            // area already has it.
            createAutoCompletion(src, area);

            areaRelay = new ActionRelay();

            InputMap input = area.getInputMap();

            // Control S maps to the "text-submit" key, which the action map below resolves to the
            // submit-and-save action.
            KeyStroke controlS = KeyStroke.getKeyStroke("control S");

            input.put(controlS, "text-submit");

            KeyStroke controlF = KeyStroke.getKeyStroke("control F");

            // The action object stored against control F builds a new modal Find dialog each time
            // it runs, with search and replace fields and one row of buttons.
            input.put(controlF, new AbstractAction()
            {
                private static final long serialVersionUID = -6245223012744980267L;

                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    final JDialog d = new JDialog(WorldEditor.me.editorUI.getFrame(), "Find");
                    JPanel searchPane = new JPanel(new GridBagLayout());

                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 0;
                    c.gridwidth = 5;
                    c.gridheight = 1;
                    c.fill = GridBagConstraints.BOTH;
                    c.weightx = 1.0;
                    c.weighty = 0.0;

                    final JTextField searchString = new JTextField();
                    final Color defaultColor = searchString.getBackground();
                    // Records whether the last search matched the current search text; any edit of
                    // the search field clears it and restores the background, so a red "not found"
                    // marker goes away as soon as the user types.
                    final MutableBoolean found = new MutableBoolean(false);
                    searchPane.add(searchString, c);
                    // The same reset is applied for insert, remove and attribute change, since any
                    // of them invalidates the last match.
                    searchString.getDocument().addDocumentListener(new DocumentListener()
                    {
                        @Override
                        public void removeUpdate(final DocumentEvent e)
                        {
                            searchString.setBackground(defaultColor);
                            found.value = false;
                        }

                        @Override
                        public void insertUpdate(final DocumentEvent e)
                        {
                            searchString.setBackground(defaultColor);
                            found.value = false;
                        }

                        @Override
                        public void changedUpdate(final DocumentEvent e)
                        {
                            searchString.setBackground(defaultColor);
                            found.value = false;
                        }
                    }
                    );

                    // The replace field takes the full-width row under the search field; the
                    // buttons below drop to one column each.
                    c.gridx = 0;
                    c.gridy++;

                    final JTextField replaceString = new JTextField();
                    searchPane.add(replaceString, c);

                    c.gridwidth = 1;
                    c.weightx = 1.0 / 3.0;
                    c.gridx = 0;
                    c.gridy++;

                    // One context is shared by all the buttons: case-insensitive, literal text,
                    // and not limited to whole words; each button sets the direction before
                    // searching.
                    final SearchContext context = new SearchContext();
                    context.setMatchCase(false);
                    context.setRegularExpression(false);
                    context.setWholeWord(false);

                    JButton next = new JButton("Find");

                    searchPane.add(next, c);

                    ActionListener nextAction = new ActionListener()
                    {
                        @Override
                        public void actionPerformed(final ActionEvent e)
                        {
                            // Forward search; doFind wraps to the document start when nothing lies
                            // after the caret.
                            context.setSearchForward(true);

                            doFind(searchString, defaultColor, area, context, found);
                        }
                    };

                    next.addActionListener(nextAction);

                    c.gridx++;

                    JButton prev = new JButton("Previous");

                    searchPane.add(prev, c);

                    prev.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(final ActionEvent e)
                        {
                            // Backward search; doFind wraps to the document end when nothing lies
                            // before the caret.
                            context.setSearchForward(false);

                            doFind(searchString, defaultColor, area, context, found);
                        }
                    }
                    );

                    c.gridx++;

                    JButton replace = new JButton("Replace");

                    searchPane.add(replace, c);

                    replace.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(final ActionEvent e)
                        {
                            // Search and replacement text are read fresh on each click, so edits
                            // to either field take effect right away.
                            context.setSearchFor(searchString.getText());
                            context.setSearchForward(true);
                            context.setReplaceWith(replaceString.getText());

                            // When there is no current match, a search runs first; the replacement
                            // is done only when a match exists, so a failed search leaves the text
                            // unchanged.
                            if (!found.value)
                            {
                                doFind(searchString, defaultColor, area, context, found);
                            }

                            if (found.value)
                            {
                                SearchEngine.replace(area, context);
                            }
                        }
                    }
                    );

                    c.gridx++;

                    JButton replaceAll = new JButton("Replace All");

                    searchPane.add(replaceAll, c);

                    replaceAll.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(final ActionEvent e)
                        {
                            // Same flow as Replace: search first if needed and replace every
                            // occurrence only when there is at least one match.
                            context.setSearchFor(searchString.getText());
                            context.setSearchForward(true);
                            context.setReplaceWith(replaceString.getText());

                            if (!found.value)
                            {
                                doFind(searchString, defaultColor, area, context, found);
                            }

                            if (found.value)
                            {
                                SearchEngine.replaceAll(area, context);
                            }
                        }
                    }
                    );

                    c.gridx++;

                    JButton close = new JButton("Close");

                    searchPane.add(close, c);

                    ActionListener closeAction = new ActionListener()
                    {
                        @Override
                        public void actionPerformed(final ActionEvent e)
                        {
                            d.setVisible(false);
                        }
                    };

                    close.addActionListener(closeAction);

                    // Enter triggers Find and Escape runs the Close action, which only hides the
                    // dialog; the window's close box disposes it.
                    d.getRootPane().setDefaultButton(next);
                    d.getRootPane().registerKeyboardAction(closeAction, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

                    d.add(searchPane);

                    // Being modal, setVisible below blocks until the dialog is hidden, so the
                    // editor cannot be edited while it is open.
                    d.setModal(true);
                    d.pack();
                    d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    d.setLocationRelativeTo(d.getParent());
                    d.setVisible(true);
                }
            }
                      );

            ActionMap actions = area.getActionMap();

            // The submit action first passes the event to the relay, which makes each listening
            // editor commit the area text, and then queues a save of the current map on the world
            // editor's queue.
            actions.put("text-submit",
                        new AbstractAction()
            {
                private static final long serialVersionUID = -6245223022744980266L;

                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    // Pass this on.
                    areaRelay.actionPerformed(e);

                    // Save
                    WorldEditor.me.enqueueRunnable(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            WorldEditor.saveMap(World.me.getCurrentMapData().name);
                        }
                    }
                                                  );
                }
            }
                       );

            // Caching on the script lets the next editor for this script reuse the area, its
            // completion and key bindings.
            if (src != null)
            {
                src.area = area;
                src.areaRelay = areaRelay;
            }
        }

        // Runs on both paths, so a reused relay also reaches this editor.
        areaRelay.addActionListener(this);

        origcolor = area.getBackground(); // so we can change it during flashes

        sp = new RTextScrollPane(area);

        add(sp, BorderLayout.CENTER);

        // Deferred until pending events run, so the scroll bar's maximum reflects the laid-out
        // text; the saved fraction is applied before the listener is added, then every adjustment
        // updates it.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                sp.getVerticalScrollBar().setValue((int) (sp.getVerticalScrollBar().getMaximum() * lastScrollPlace));
                sp.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener()
                {
                    @Override
                    public void adjustmentValueChanged(final AdjustmentEvent e)
                    {
                        lastScrollPlace = (float) e.getValue() / sp.getVerticalScrollBar().getMaximum();
                    }
                }
                                                               );
            }
        }
                                );

        // Stores the initial value without flashing or firing; the area text is replaced only if
        // it differs, which matters for a reused area.
        setValue(initialValue, false);

        // A reused area may still carry the focus listener of an earlier editor that was not
        // destroyed; such listeners are removed with a warning, so only this editor commits on
        // focus loss.
        for (FocusListener f : area.getFocusListeners())
        {
            if (f instanceof PythonEditor)
            {
                area.removeFocusListener(f);
                System.err.println("Warning: Unremoved PythonEditor focus listener on area " + area);
            }
        }

        // Registered after the initial setValue, so building the editor does not commit anything.
        area.addFocusListener(this);
    }

    /**
     * Returns whether the search text was found and sets found to match. On a fresh search (found
     * false) the caret collapses to the selection start for forward or its end for backward, so
     * the selected text itself can match: with mark 10 and dot 15, a forward search starts at 10.
     * If nothing is found it retries from the document start (forward) or end (backward); if that
     * also fails it restores the old selection and turns the field red.
     */
    private static boolean doFind(final JTextField searchString, final Color defaultColor, final RSyntaxTextArea area, final SearchContext context, final MutableBoolean found)
    {
        context.setSearchFor(searchString.getText());

        Caret caret = area.getCaret();

        if (!found.value)
        {
            if (context.getSearchForward())
            {
                // Only done when there is no current match, so repeated Find clicks move past the
                // match just selected instead of finding it again.
                caret.setDot(Math.min(caret.getDot(), caret.getMark()));
            }
            else
            {
                caret.setDot(Math.max(caret.getDot(), caret.getMark()));
            }
        }

        found.value = SearchEngine.find(area, context).wasFound();

        if (found.value)
        {
            searchString.setBackground(defaultColor);

            return true;
        }
        else
        {
            int oldDot = caret.getDot();
            int oldMark = caret.getMark();

            if (context.getSearchForward())
            {
                caret.setDot(0);
            }
            else
            {
                caret.setDot(area.getDocument().getLength());
            }

            found.value = SearchEngine.find(area, context).wasFound();

            if (found.value)
            {
                searchString.setBackground(defaultColor);

                return true;
            }
            else
            {
                // setDot then moveDot puts the mark and dot back where they were, restoring both
                // the selection and its direction.
                caret.setDot(oldMark);
                caret.moveDot(oldDot);

                searchString.setBackground(Color.RED);

                return false;
            }
        }
    }

    /**
     * Builds three providers: members (the primary one, refreshed from the caret context), classes
     * (import, constructor, constant and built-in function completions, filled once) and names
     * (world objects, rebuilt whenever the popup is about to open). RoundRobinAutoCompletion
     * cycles between them, and the import listener inserts missing "from" lines when an import
     * completion is used.
     */
    private void createAutoCompletion(final PythonScript scriptObj, final RSyntaxTextArea dstArea)
    {
        final DefaultCompletionProvider classesProvider = new DefaultCompletionProvider();

        final DefaultCompletionProvider membersProvider = new DefaultCompletionProvider()
        {
            @Override
            protected boolean isValidChar(final char ch)
            {
                // '.', '<' and '>' count as part of the typed prefix, so text such as
                // "obj<Type>.fi" is matched as a whole against completions like "obj<Type>.field".
                return ch == '.' || ch == '<' || ch == '>' || super.isValidChar(ch);
            }

            @Override
            public void addCompletion(final Completion c)
            {
                // Each add re-sorts the protected completions list with the provider's comparator
                // so later prefix lookups see an ordered list.
                checkProviderAndAdd(c);

                Collections.sort(completions, comparator);
            }

            @Override
            public void addCompletions(final List<Completion> completions)
            {
                for (Completion c : completions)
                {
                    checkProviderAndAdd(c);
                }

                Collections.sort(this.completions, comparator);
            }

            @SuppressWarnings("unused")
            protected void addWordCompletions(final String[] words)
            {
                // A null array adds nothing but still re-sorts.
                int count = (words == null ? 0 : words.length);

                for (int i = 0; i < count; i++)
                {
                    this.completions.add(new BasicCompletion(this, words[i]));
                }

                Collections.sort(this.completions, comparator);
            }
        };

        final DefaultCompletionProvider namesProvider = new DefaultCompletionProvider();

        final ArrayList<AutoImportCompletion> availableImports = new ArrayList<AutoImportCompletion>();

        final RoundRobinAutoCompletion ac = new RoundRobinAutoCompletion(membersProvider)
        {
            // Names are rebuilt only when the popup is not yet showing, from every selectable
            // world object plus "this" and "objectGroups"; member completions are recomputed on
            // every refresh before the popup is redrawn.
            @Override
            protected int refreshPopupWindow()
            {
                if (!isPopupVisible())
                {
                    ArrayList<Completion> objectNames = new ArrayList<Completion>();

                    for (Triplet<Placeable, Constructor<?>, Object[]> p : WorldEditor.me.getSelectableObjects())
                    {
                        objectNames.add(new BasicCompletion(namesProvider, p.a.getName(), p.a.getClass().getSimpleName() + ": " + p.a.getName()));
                    }

                    objectNames.add(new BasicCompletion(namesProvider, "this", scriptObj.getClass().getSimpleName() + ": " + scriptObj.getName()));
                    objectNames.add(new BasicCompletion(namesProvider, "objectGroups", Map.class.getSimpleName()));

                    namesProvider.clear();
                    namesProvider.addCompletions(objectNames);
                }

                PythonEditor.this.evaluateMembers(this, membersProvider, availableImports, scriptObj, dstArea);

                return super.refreshPopupWindow();
            }
        };

        ac.addCompletionProvider(classesProvider);
        ac.addCompletionProvider(namesProvider);

        // While the popup is open, every caret move recomputes the member list for the new
        // context; the listener is attached and detached by the popup events below.
        final CaretListener caretListener = new CaretListener()
        {
            @Override
            public void caretUpdate(final CaretEvent e)
            {
                PythonEditor.this.evaluateMembers(ac, membersProvider, availableImports, scriptObj, dstArea);
            }
        };

        // Used when an AutoImportCompletion is chosen: if its simple name does not already resolve
        // through the script's import lines, a later event inserts the import line at the document
        // start and shifts the caret by the line's length so it stays on the same text, e.g. caret
        // 40 plus a 25-char line gives 65.
        final java.awt.event.ActionListener addImportListener = new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent e)
            {
                if (e.getSource() instanceof AutoImportCompletion)
                {
                    final AutoImportCompletion c = (AutoImportCompletion) e.getSource();

                    Class<?> imp = getImport(area.getText().split("\n"), c.getType().getSimpleName());

                    if (imp == null)
                    {
                        EventQueue.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                int pPos = area.getCaretPosition();

                                String importLine = c.getImportString();

                                area.insert(importLine, 0);
                                area.setCaretPosition(pPos + importLine.length());
                            }
                        }
                                              );
                    }
                }
            }
        };

        ArrayList<Completion> completions = new ArrayList<Completion>();

        // Every class ClassFinder returns for the mod class loader gets an import completion, one
        // completion per public constructor, and a place in availableImports, which
        // evaluateMembers searches when a typed name is not imported yet.
        for (Class<?> c : ClassFinder.getSubclassesIn("", true, true, Object.class, Main.modClassLoader))
        {
            AutoImportCompletion autoImport = new AutoImportCompletion(addImportListener, classesProvider, c, "");

            completions.add(autoImport);

            addConstructors(completions, classesProvider, c);

            availableImports.add(autoImport);
        }

        // JDK classes made available the same way as the mod classes.
        Class<?>[] classes =
        {
            Math.class, System.class, Point.class, Rectangle.class, Point2D.class, Rectangle2D.class, File.class, java.awt.event.KeyEvent.class, java.awt.event.MouseEvent.class,

            Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class,

            RuntimeException.class,
        };

        for (Class<?> c : classes)
        {
            AutoImportCompletion autoImport = new AutoImportCompletion(addImportListener, classesProvider, c, "");

            completions.add(autoImport);

            addConstructors(completions, classesProvider, c);

            availableImports.add(autoImport);
        }

        // Constants
        for (int i = 0; i < scriptObj.BUILTIN_CONSTANTS.length; i += 2)
        {
            completions.add(new BasicCompletion(classesProvider, scriptObj.BUILTIN_CONSTANTS[i], scriptObj.BUILTIN_CONSTANTS[i + 1]));
        }

        // Built-in Functions
        for (int i = 0; i < scriptObj.BUILTIN_FUNCTIONS.length; i++)
        {
            completions.add(new ShorthandCompletion(classesProvider, scriptObj.BUILTIN_FUNCTIONS[i], "def " + scriptObj.BUILTIN_FUNCTIONS[i] + ":"));
        }

        classesProvider.addCompletions(completions);

        // Pairs the caret listener with the popup lifetime, so caret moves re-evaluate members
        // only while a popup is shown.
        ac.addAutoCompletionListener(new AutoCompletionListener()
        {
            @Override
            public void autoCompleteUpdate(final AutoCompletionEvent e)
            {
                if (e.getEventType() == AutoCompletionEvent.Type.POPUP_SHOWN)
                {
                    dstArea.addCaretListener(caretListener);
                }
                else
                    if (e.getEventType() == AutoCompletionEvent.Type.POPUP_HIDDEN)
                    {
                        dstArea.removeCaretListener(caretListener);
                    }
            }
        }
                                     );

        ac.install(area);
    }

    /**
     * Adds one completion per public constructor, labelled "Constructor". Parameters are written
     * as their simple type name followed by their index, so a constructor taking two ints becomes
     * "Point(int0, int1)".
     */
    private void addConstructors(final ArrayList<Completion> completions, final DefaultCompletionProvider classesProvider, final Class<?> srcClass)
    {
        for (Constructor<?> c : srcClass.getConstructors())
        {
            Class<?>[] args = c.getParameterTypes();
            StringBuilder sig = new StringBuilder();

            sig.append(srcClass.getSimpleName());
            sig.append('(');
            for (int k = 0; k < args.length; k++)
            {
                if (k != 0)
                {
                    sig.append(", ");
                }
                sig.append(args[k].getSimpleName());
                sig.append(k);
            }
            sig.append(')');

            completions.add(new BasicCompletion(classesProvider, sig.toString(), "Constructor"));
        }
    }

    /**
     * Rebuilds the member completions for the text before the caret. With no '.' within 64
     * characters (scanning identifier characters and balanced '<' '>'), only names from "from
     * Class import member" lines are offered. Otherwise the text before the dot picks a class and
     * whether instance or static members apply: "obj<Type>." casts to Type, "this" is the script,
     * "objectGroups" is a Map, a world object name gives its class, an imported class name gives
     * static members, and "Class.me." gives instance members of Class.
     */
    private void evaluateMembers(final RoundRobinAutoCompletion ac, final DefaultCompletionProvider membersProvider, final ArrayList<AutoImportCompletion> availableImports, final PythonScript scriptObj, final JTextComponent comp)
    {
        membersProvider.clear();

        // Go backwards to find where the region begins
        String pyCode = comp.getText();
        String[] pyLines = pyCode.split("\n");
        int dotPosition = getPreviousOccurrence(pyCode, comp.getCaretPosition(), '.', 64, 3);

        if (dotPosition == -1)
        {
            ArrayList<Completion> completions = new ArrayList<Completion>();
            findStaticImports(pyLines, membersProvider, completions);
            membersProvider.addCompletions(completions);

            return;
        }

        boolean isInstance = false;
        Class<?> srcClass = null;

        String name;

        boolean diamondCast;

        // The position check keeps charAt in range when the dot is the first character of the
        // script.
        if (dotPosition > 0 && pyCode.charAt(dotPosition - 1) == '>')
        {
            // We're doing a diamond cast

            int opening = getPreviousOccurrence(pyCode, dotPosition - 1, '<', 64, 3);

            if (opening == -1)
            {
                return;
            }

            String typeName = pyCode.substring(opening + 1, dotPosition - 1);
            srcClass = getImport(pyLines, typeName);

            if (srcClass == null)
            {
                return;
            }

            // The word here runs back to whitespace rather than to a non-identifier character, so
            // it keeps any punctuation before the name.
            name = getWordBehind(pyCode, opening);

            diamondCast = true;

            isInstance = true;
        }
        else
        {
            diamondCast = false;

            name = getJavaWordBehind(pyCode, dotPosition);

            // The labelled block lets the world-object loop stop at the first object whose name
            // matches.
            search:
            {
                if (name.equals("this"))
                {
                    srcClass = scriptObj.getClass();
                    isInstance = true;
                }
                else
                    if (name.equals("objectGroups"))
                    {
                        srcClass = Map.class;
                        isInstance = true;
                    }
                    else
                    {
                        for (Triplet<Placeable, Constructor<?>, Object[]> p : WorldEditor.me.getSelectableObjects())
                        {
                            if (p.a.getName().equals(name))
                            {
                                srcClass = p.a.getClass();
                                isInstance = true;
                                break search;
                            }
                        }
                    }
            }

            // Falls back to a class imported under that name; a class reached this way offers only
            // static members.
            if (srcClass == null)//if not an object, check ClassName
            {
                isInstance = false;

                srcClass = getImport(pyLines, name);
            }

            // Handles "World.me."-style access: the name before the previous dot is resolved as an
            // imported class, its instance members are offered, and completions are prefixed
            // "World.me".
            if (srcClass == null && name.equals("me"))
            {
                int pDot = getPreviousOccurrence(pyCode, dotPosition, '.', 64, 3);

                if (pDot != -1)
                {
                    String pName = getJavaWordBehind(pyCode, pDot);

                    srcClass = getImport(pyLines, pName);

                    if (srcClass != null)
                    {
                        isInstance = true;
                        name = pName + "." + name;
                    }
                }
            }
        }

        ArrayList<Completion> completions = new ArrayList<Completion>();

        // When no class resolves, any known class whose simple name equals the typed name is
        // offered as an import completion; its suffix is the text from the dot to the caret, e.g.
        // ".ab".
        if (srcClass == null)
        {
            for (AutoImportCompletion autoImport : availableImports)
            {
                if (autoImport.getType().getSimpleName().equals(name))
                {
                    String suffix = pyCode.substring(dotPosition, comp.getCaretPosition());

                    completions.add(new AutoImportCompletion(autoImport.getInvocationListener(), membersProvider, autoImport.getType(), suffix));
                }
            }
        }
        else
        {
            for (Field f : srcClass.getFields())
            {
                int mod = f.getModifiers();

                // XOR keeps static members for class access and non-static ones for instance
                // access: with isInstance true, a static field gives true ^ true = false and is
                // skipped.
                if (isInstance ^ Modifier.isStatic(mod))
                {
                    if (diamondCast)
                    {
                        // For a diamond cast the popup matches the typed "obj<Type>.field" form
                        // but inserts "obj.field", since ShorthandCompletion separates input text
                        // from replacement text.
                        completions.add(new ShorthandCompletion(membersProvider, name + '<' + srcClass.getSimpleName() + '>' + '.' + f.getName(), name + '.' + f.getName(), f.getType().getSimpleName() + " - instance field")
                        {
                            @Override
                            public String toString()
                            {
                                return getReplacementText() + " - " + getShortDescription();
                            }

                        }
                                       );
                    }
                    else
                    {
                        completions.add(new VariableCompletion(membersProvider, name + '.' + f.getName(), f.getType().getSimpleName()));
                    }
                }
            }

            for (Method m : srcClass.getMethods())
            {
                int mod = m.getModifiers();

                if (isInstance ^ Modifier.isStatic(mod))
                {
                    String methodName = m.getName();
                    Class<?>[] args = m.getParameterTypes();

                    StringBuilder sig = new StringBuilder();

                    StringBuilder def = new StringBuilder();

                    // Description is the return type plus whether it is an instance or static
                    // method; the signature names parameters by simple type and index, e.g.
                    // ".move(int0, int1)".
                    def.append(m.getReturnType().getSimpleName());

                    sig.append('.');
                    sig.append(methodName + "(");

                    for (int k = 0; k < args.length; k++)
                    {
                        if (k != 0)
                        {
                            sig.append(", ");
                        }
                        sig.append(args[k].getSimpleName());
                        sig.append(k);
                    }

                    if (isInstance)
                    {
                        def.append(" - instance method");
                    }
                    else
                    {
                        def.append(" - static method");
                    }

                    sig.append(")");

                    if (!diamondCast)
                    {
                        completions.add(new BasicCompletion(membersProvider, name + sig.toString(), def.toString()));
                    }
                    else
                    {
                        // The toString override shows the inserted text and description instead of
                        // the typed cast form.
                        completions.add(new ShorthandCompletion(membersProvider, name + '<' + srcClass.getSimpleName() + '>' + sig, name + sig, def.toString())
                        {
                            @Override
                            public String toString()
                            {
                                return getReplacementText() + " - " + getShortDescription();
                            }

                        }
                                       );
                    }
                }
            }
        }

        membersProvider.addCompletions(completions);
    }

    /**
     * Collects Java identifier characters backward from cPos - 1 and returns them in order; for
     * "foo.bar" with cPos 3 it returns "foo", and it returns "" when cPos is 0 or the character
     * before it is not an identifier part.
     */
    public static String getJavaWordBehind(final String string, int cPos)
    {
        StringBuilder sb = new StringBuilder();

        for (cPos--; cPos >= 0; cPos--)
        {
            char c = string.charAt(cPos);
            if (!Character.isJavaIdentifierPart(c))
            {
                break;
            }
            sb.append(c);
        }

        return sb.reverse().toString();
    }

    /**
     * Same backward scan as getJavaWordBehind, but only whitespace ends the word, so "x=a" before
     * cPos comes back whole.
     */
    public static String getWordBehind(final String string, int cPos)
    {
        StringBuilder sb = new StringBuilder();

        for (cPos--; cPos >= 0; cPos--)
        {
            char c = string.charAt(cPos);
            if (Character.isWhitespace(c))
            {
                break;
            }
            sb.append(c);
        }

        return sb.reverse().toString();
    }

    /**
     * Scans backward from pos - 1, at most limit characters, and returns the index of
     * searchCharacter found at diamond depth 0, else -1. nonterm 1 fails on whitespace, 2 on a
     * non-identifier character, and 3 also lets '>' raise and '<' lower the depth, failing when
     * depth goes negative; other values never fail early. For "x.Foo<Bar>y" with pos at the end,
     * '>' raises depth, '<' lowers it, and the '.' at index 1 is returned.
     */
    public static int getPreviousOccurrence(final String string, int pos, final char searchCharacter, final int limit, final int nonterm)
    {
        int diamondCount = 0;
        int backtrack;

        for (backtrack = 0; --pos >= 0 && backtrack < limit; backtrack++)
        {
            char c = string.charAt(pos);

            // A match inside an open '<' '>' pair is skipped, so the dot in "a<b.C>" is not taken
            // for the member access dot.
            if (c == searchCharacter)
            {
                if (diamondCount == 0)
                {
                    return pos;
                }
            }
            else
                //c != searchCharacter
            {
                if (nonterm == 1)// whitespace
                {
                    if (Character.isWhitespace(c))
                    {
                        return -1;
                    }
                }
                else
                    if (nonterm == 2)// java identifier
                    {
                        if (!Character.isJavaIdentifierPart(c))
                        {
                            return -1;
                        }
                    }
                    else
                        if (nonterm == 3)// java identifier, diamond
                        {
                            if (!Character.isJavaIdentifierPart(c))
                            {
                                if (c == '>')
                                {
                                    diamondCount++;
                                }
                                else
                                    if (c == '<')
                                    {
                                        diamondCount--;
                                    }
                                    else
                                    {
                                        return -1;
                                    }

                                if (diamondCount < 0)
                                {
                                    return -1;
                                }
                            }
                        }
            }
        }

        return -1;
    }

    /**
     * Reads the leading block of "from X import Y" lines, where X names a class, and adds
     * completions for Y: each public static field of X for "*", else Y as written. Blank and
     * comment lines are skipped, the first other line not starting with "from" ends the scan, and
     * a class that fails to resolve is skipped silently.
     */
    private void findStaticImports(final String[] pyLines, final CompletionProvider provider, final ArrayList<Completion> completions)
    {
        for (int i = 0; i < pyLines.length; i++)
        {
            String line = pyLines[i];

            for (int startPos = 0; startPos < line.length(); startPos++)
            {
                char c = line.charAt(startPos);

                if (c == '#')//break on comments
                {
                    break;
                }

                if (Character.isWhitespace(c))
                {
                    continue;
                }

                if (!line.startsWith("from", startPos))
                {
                    return;
                }

                // The search for "import" starts after "from", so a line without it adds nothing
                // but does not stop the scan.
                int toPos = line.indexOf("import", startPos + 4);

                if (toPos != -1)
                {
                    String className = line.substring(startPos + 4, toPos).trim();

                    try
                    {
                        Class<?> theClass = findClass(className);

                        // The member name ends at the first ';' or '#' after "import", whichever
                        // comes first, or at the line end.
                        int semiColonPos = line.indexOf(';', toPos + 6);

                        int endPos;
                        int commentPos = line.indexOf('#', toPos + 6);

                        if (semiColonPos != -1)
                        {
                            if (commentPos != -1)
                            {
                                endPos = Math.min(commentPos, semiColonPos);
                            }
                            else
                            {
                                endPos = semiColonPos;
                            }
                        }
                        else
                            if (commentPos != -1)
                            {
                                endPos = commentPos;
                            }
                            else
                            {
                                endPos = line.length();
                            }

                        String memberName = line.substring(toPos + 6, endPos).trim();

                        if (memberName.equals("*"))
                        {
                            for (Field f : theClass.getFields())
                            {
                                if (Modifier.isStatic(f.getModifiers()))
                                {
                                    completions.add(new BasicCompletion(provider, f.getName()));
                                }
                            }

                            break;
                        }

                        completions.add(new BasicCompletion(provider, memberName));
                    }
                    catch (ClassNotFoundException err)
                    {}
                }

                // Only the first non-blank token of each line is examined; after it the scan moves
                // to the next line.
                break;
            }
        }
    }

    /**
     * Returns the class named srcName as brought in by "from pkg import srcName" or "from pkg
     * import *", else null. Only the leading run of import lines is read: the first line whose
     * first non-blank text is not "from" ends the search. '#' starts a comment, and a ';' or '#'
     * ends the imported name.
     */
    public static Class<?> getImport(final String[] pyLines, final String srcName)
    {
        String pkg, name;

        for (int i = 0; i < pyLines.length; i++)
        {
            String line = pyLines[i];

            for (int startPos = 0; startPos < line.length(); startPos++)
            {
                char c = line.charAt(startPos);

                if (c == '#')//break on comments
                {
                    break;
                }

                if (Character.isWhitespace(c))
                {
                    continue;
                }

                if (!line.startsWith("from", startPos))
                {
                    return null;
                }

                int toPos = line.indexOf("import", startPos + 4);

                if (toPos != -1)
                {
                    pkg = line.substring(startPos + 4, toPos).trim();

                    int semiColonPos = line.indexOf(';', toPos + 6);

                    int endPos;
                    int commentPos = line.indexOf('#', toPos + 6);

                    if (semiColonPos != -1)
                    {
                        if (commentPos != -1)
                        {
                            endPos = Math.min(commentPos, semiColonPos);
                        }
                        else
                        {
                            endPos = semiColonPos;
                        }

                    }
                    else
                        if (commentPos != -1)
                        {
                            endPos = commentPos;
                        }
                        else
                        {
                            endPos = line.length();
                        }

                    name = line.substring(toPos + 6, endPos).trim();

                    // A wildcard import tries pkg.srcName, so "from java.awt import *" with
                    // srcName "Point" tries "java.awt.Point"; the first line that resolves wins.
                    if (name.equals("*") || name.equals(srcName))
                    {
                        try
                        {
                            return findClass(pkg + '.' + srcName);
                        }
                        catch (ClassNotFoundException err)
                        {
                            // A failed wildcard guess is silent because the class may come from a
                            // later wildcard line; only a failed explicit import is reported.
                            if (!name.equals("*"))
                            {
                                System.err.println("Warning: Invalid import: " + name + " in " + pkg + ": " + err);
                            }
                        }
                    }
                }

                break;
            }
        }

        return null;
    }

    /**
     * Tries the name as given, then turns the last remaining '.' into '$' and retries each time,
     * so nested classes resolve: "a.b.Outer.Inner" tries "a.b.Outer.Inner", "a.b.Outer$Inner",
     * "a.b$Outer$Inner" and "a$b$Outer$Inner". The first exception is kept as the cause of the
     * ClassNotFoundException thrown when no form loads.
     */
    private static Class<?> findClass(final String fullyQualifiedName) throws ClassNotFoundException
    {
        StringBuilder fqn = new StringBuilder(fullyQualifiedName);
        Exception err = null;

        int dotPos = -1;

        do
        {
            if (dotPos != -1)
            {
                fqn.setCharAt(dotPos, '$');
            }

            try
            {
                Class<?> c = Class.forName(fqn.toString());

                if (c != null)
                {
                    return c;
                }
            }
            catch (Exception e)
            {
                if (err == null)
                {
                    err = e;
                }
            }
        }
        while ((dotPos = fqn.lastIndexOf(".")) != -1);

        if (err == null)
        {
            throw new ClassNotFoundException(fullyQualifiedName);
        }

        throw new ClassNotFoundException(fullyQualifiedName + ": " + err.getClass().getName() + ": " + err.getMessage(), err);
    }

    /**
     * Stores val as the committed value and writes it into the area only when the texts differ.
     * With fire set, it flashes green and fires the editor's action events only when the old and
     * new values differ, comparing nulls safely; for example "a" then "a" again does nothing
     * visible.
     */
    private void setValue(final String val, final boolean fire)
    {
        String pVal = value;

        value = val;

        // ignoreEvents stays set only around setText, so callbacks raised while the area is being
        // rewritten do not commit again.
        ignoreEvents = true;

        if (!val.equals(area.getText()))
        {
            area.setText(val);
        }

        ignoreEvents = false;

        if (fire && (pVal == null ? value != null : !pVal.equals(value)))
        {
            flash(Color.GREEN);

            fireActionEvents();
        }
    }

    @Override
    public void focusGained(final FocusEvent e)
    {}

    /**
     * Leaving the area commits its text, which is how ordinary edits reach getValue.
     */
    @Override
    public void focusLost(final FocusEvent e)
    {
        if (!ignoreEvents)
        {
            parseValue();
        }
    }

    /**
     * Called by the relay when the submit action runs, committing the text the same way as focus
     * loss.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        if (!ignoreEvents)
        {
            parseValue();
        }
    }

    private void parseValue()
    {
        setValue(area.getText(), true);
    }

    /**
     * Synchronized because the flash restore runs from the inherited flashThread helper rather
     * than directly in this call.
     */
    synchronized void color(final Color color)
    {
        area.setBackground(color);
    }

    /**
     * Sets the colour now and hands a restore to origcolor to the inherited flashThread helper.
     */
    private void flash(final Color color)
    {
        color(color);

        flashThread(new Runnable()
        {
            @Override
            public void run()
            {
                color(origcolor);
            }
        }
                    , 33);
    }

    /**
     * Returns the last committed text; edits not yet committed by focus loss or submit are not
     * included.
     */
    @Override
    public String getValue()
    {
        return value;
    }

    /**
     * External updates never flash or fire events, so setting the value programmatically does not
     * echo back to listeners.
     */
    @Override
    public void setValue(final String val)
    {
        setValue(val, false);
    }

    @Override
    public void setToolTipTextToSubComponents(final String text)
    {
        area.setToolTipText(text);
    }

    @Override
    public void setSubComponentsEnabled(final boolean en)
    {
        area.setEnabled(en);
    }

    @Override
    public boolean shouldGrowHeight()
    {
        return true;
    }

    /**
     * The area can outlive this editor because it is cached on the script, so the focus listener
     * is removed to stop focus loss committing into a destroyed editor.
     */
    @Override
    public void destroy()
    {
        super.destroy();

        area.removeFocusListener(this);
    }
}
