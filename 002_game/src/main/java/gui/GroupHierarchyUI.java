/*
 * Shows a modal Swing dialog for editing a tree of ObjectGroup objects, working on a clone and
 * copying the result back to the caller's group only when OK is pressed. State holds the working
 * root, a snapshot taken at the last completed action, the clipboard marks and a lazily built
 * count of objects per group. Each user edit changes both the ObjectGroup objects and the JTree
 * nodes built by toNode, then ends with postAction, which logs undo and redo snapshots, notifies
 * listeners and clears the count cache. Copy, cut, paste and drag-and-drop pass detached shell
 * copies through a TransferHandler: a copy clones the shells into the working root, while a move
 * finds the original nodes again with findNode. A side panel paints each group's object count
 * beside its row, which relies on the tree staying fully expanded.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import main.Main;

import mechanics.editor.ObjectGroup;

import util.SimpleUndoManager;

public class GroupHierarchyUI extends DialogWrapper {

	/**
	 * Per-dialog state shared by the handlers, renderer and static helpers below; undo entries
	 * keep whole-root snapshots rather than individual edits.
	 */
	protected static class State {
		ObjectGroup root;
		ObjectGroup cachedRoot; /* last action state */
		/** Current groups that are in the "copied" state */
		Set<ObjectGroup> clipboardGroups = null;
		/**
		 * True when clipboardGroups came from a MOVE (cut) export; the renderer then swaps the
		 * icon instead of drawing the etched border.
		 */
		boolean clipboardCut = false;
		
		SimpleUndoManager undoManager;
		JTree tree;
		DefaultTreeModel model;
		/**
		 * Cache of group name to the number of objects mapped to that name; null means stale, and
		 * getNumObjects rebuilds it.
		 */
		HashMap<String, Integer> numObjects = null;
		/**
		 * Notified once at the end of each postAction; the count panel registers here to repaint.
		 */
		ArrayList<ActionListener> actionListeners  = new ArrayList<>();
		
		/**
		 * The dialog edits only the clone in root. cachedRoot starts as the caller's own group and
		 * is later replaced by clones of root.
		 */
		State(ObjectGroup root, SimpleUndoManager undoManager, JTree tree, DefaultTreeModel model) {
			this.cachedRoot = root; /* for reference */
			this.root = cachedRoot.clone(true);
			this.undoManager = undoManager;
			this.tree = tree;
			this.model = model;
		}
		
		/**
		 * Must run after every completed edit. The previous snapshot becomes the undo target, and
		 * a fresh clone of the current root becomes both the new cachedRoot and the redo target.
		 * Calling it twice for one edit would log an extra undo step whose undo and redo snapshots
		 * are identical.
		 */
		void postAction(String message) {
			/* save this in case we undo something */
			ObjectGroup undoRoot = cachedRoot;
			
			/* current tree state */
			cachedRoot = root.clone(true);
			
			/* save this in case we redo something */
			ObjectGroup redoRoot = cachedRoot;
			
			// The undo runnable gets the snapshot from before this action and the redo runnable
			// the one from after it.
			Runnable undo = new GroupHierarchyUIUndo(this, undoRoot);
			Runnable redo = new GroupHierarchyUIRedo(this, redoRoot);
			
			undoManager.logUndo(undo, redo, message);
			for (ActionListener a : actionListeners)
				a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, message));
			// Cleared after the listeners run; a Swing repaint is only queued, so the count panel
			// still reads fresh counts when it paints.
			numObjects = null;
		}
		
		public void addActionListener(ActionListener actionListener) {
			actionListeners.add(actionListener);
		}
		
		/**
		 * Tallies the values of root's object membership map, in which each object id maps to one
		 * group name. For example, {1:"a", 2:"a", 3:"b"} gives a=2 and b=1, and any other name
		 * gives 0. Only objects mapped directly to the name are counted, not objects in its
		 * subgroups.
		 */
		public int getNumObjects(String groupName) {
			if (numObjects == null) {
				numObjects = new HashMap<>();
				for (String g : root.getObjectMemberships().values()) {
					Integer p = numObjects.get(g);
					if (p == null)
						p = 0;
					numObjects.put(g, p + 1);
				}
			}
			Integer val = numObjects.get(groupName);
			if (val == null)
				return 0;
			return val;
		}
	}
	
	/**
	 * Displays the hierarchy UI for the given root and edits it in-place. Changes
	 * remain applied if the return code is nonzero. Otherwise they are aborted.
	 * @return zero if the user pressed cancel, some other value if user pressed OK
	 */
	protected int edit(Window windowRoot, ObjectGroup rootGroup) {
		// Icons are loaded as class-relative resources that sit beside this class.
		ImageIcon nodeIcon = new ImageIcon(GroupHierarchyUI.class.getResource("group.png"));
		ImageIcon groupcutIcon = new ImageIcon(GroupHierarchyUI.class.getResource("groupcut.png"));
		ImageIcon addIcon = new ImageIcon(GroupHierarchyUI.class.getResource("add.png"));
		ImageIcon addsubIcon = new ImageIcon(GroupHierarchyUI.class.getResource("addsub.png"));
		ImageIcon mergeIcon = new ImageIcon(GroupHierarchyUI.class.getResource("merge.png"));
		ImageIcon deleteIcon = new ImageIcon(GroupHierarchyUI.class.getResource("delete.png"));
		ImageIcon etchIcon = new ImageIcon(GroupHierarchyUI.class.getResource("etch.png"));
		// A new undo manager is created for each call to edit, so history does not carry over
		// between dialog sessions.
		SimpleUndoManager undoManager = new SimpleUndoManager(true, 100, null);
		
		dialog = new JDialog(windowRoot, "Object group hierarchy");
		dialog.setIconImage(nodeIcon.getImage());
		JPanel rootPanel = new JPanel(new GridBagLayout());
		// Starts at cell (0,0) with BOTH fill; the layout code near the end moves it along row by
		// row.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

		// The model starts empty because toNode needs the State, and the State needs the tree and
		// model, so the root node can only be set afterwards.
		DefaultTreeModel model = new DefaultTreeModel(null);
		JTree tree = new JTree(model);
		final State state = new State(rootGroup, undoManager, tree, model);
		model.setRoot(toNode(state, state.root));
		
		// Hiding expand controls, vetoing collapses and setting toggleClickCount to 0 keep every
		// group visible as a row, which the count panel depends on.
		tree.setUI(new BasicTreeUI() {
			@Override
			protected boolean shouldPaintExpandControl(TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
				/* never draw expand controls */
				return false;
			}
		});
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				/* allow expansion always */
			}
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				/* disallow all collapses, we want a constant view of all the groups for sanity */
				throw new ExpandVetoException(event);
			}
		});
		
		/* specify behavior of tree w.r.t. copy/paste/drag/drop */
		final TransferHandler transferHandler = new TransferHandler() {
			/* action and origin of the most recent export, used when creating the transferable */
			private int action = NONE;
			// Only set by exportToClipboard, so a drag never changes how a later paste behaves.
			private int clipboardAction = NONE; /* action of the most recent clipboard export */
			// Controls whether createTransferable marks the exported groups as clipboard contents.
			private boolean drag = false; /* true when the last export was a drag */
			
			@Override
			public int getSourceActions(JComponent c) {
				// COPY and MOVE are both allowed; the keyboard copy and cut bindings pick between
				// them.
				return COPY|MOVE;
			}
			
			@Override
			public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
				this.action = action;
				this.clipboardAction = action;
				this.drag = false;
				super.exportToClipboard(comp, clip, action);
			}
			
			@Override
			public void exportAsDrag(JComponent comp, InputEvent e, int action) {
				/* allow the drag behavior to take over */
				this.action = MOVE; /* we never want to copy on drag */
				this.drag = true;
				super.exportAsDrag(comp, e, action);
			}
			
			@Override
			protected Transferable createTransferable(JComponent c) {
				JTree tree = (JTree) c;
				TreePath[] selPaths = tree.getSelectionPaths();
				if (selPaths == null)
					return null;
				
				/* purge any selected path that is a descendant of another selected path (don't include the same group twice) */
				ArrayList<TreePath> paths = purgeDescendants(selPaths);
				
				/* transfer detached "shell" copies of the selected groups; on a move
				 * the original nodes are looked up again by matching the shells */
				ObjectGroup[] groupShells = new ObjectGroup[paths.size()];
				for (int i = 0; i < paths.size(); i++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths.get(i).getLastPathComponent();
					ObjectGroup original = (ObjectGroup) node.getUserObject();
					groupShells[i] = original.clone(null, null, false);
				}
				
				// Only clipboard exports mark groups. A copy clears the selection, while a cut
				// keeps it so the cut groups stay highlighted. The renderer and findNode match
				// original groups against these shells with equals, so the marks depend on
				// ObjectGroup's equality.
				if (!drag) {
					state.clipboardGroups = new HashSet<>(Arrays.asList(groupShells));
					if (action == MOVE) {
						state.clipboardCut = true;
					} else {
						tree.getSelectionModel().clearSelection();
						state.clipboardCut = false;
					}
					tree.repaint();
				}
				
				return new ObjectGroupsTransferable(groupShells);
			}
			
			@Override
			public boolean canImport(TransferHandler.TransferSupport support) {
				/* either in paste mode, or drag and drop only */
				if (!support.isDataFlavorSupported(ObjectGroupsTransferable.DATA_FLAVOR))
					return false;
				if (!support.isDrop())
					return true;
				TreePath path = ((JTree.DropLocation) support.getDropLocation()).getPath();
				if (path == null)
					return false;
				return true;
			}

			@Override
			public boolean importData(TransferHandler.TransferSupport support) {
				try {
					if (!canImport(support))
						return false;
					
					JTree tree = (JTree) support.getComponent();
					/* first get the node to paste into */
					DefaultMutableTreeNode target;
					if (!support.isDrop()) {
						/* selected node, as new parent */
						if (tree.getSelectionCount() == 1)
							target = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
						else
							/* root, as new parent */
							target = (DefaultMutableTreeNode) model.getRoot();
					} else {
						/* the actual drop target */
						target = (DefaultMutableTreeNode) ((JTree.DropLocation) support.getDropLocation()).getPath().getLastPathComponent();
					}

					/* shell groups without a parent set; the parents get set in insertGroups */
					ObjectGroup[] groupShells = (ObjectGroup[]) support.getTransferable().getTransferData(ObjectGroupsTransferable.DATA_FLAVOR);
					DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[groupShells.length];
					DefaultMutableTreeNode currentRoot = (DefaultMutableTreeNode) model.getRoot();
					// A drop is always a move; a paste uses the action of the most recent
					// clipboard export by this handler, not the support's own drop action.
					switch (support.isDrop() ? MOVE : clipboardAction) {
					case COPY:
						for (int i = 0; i < groupShells.length; i++) {
							ObjectGroup root = (ObjectGroup) currentRoot.getUserObject();
							// Each copy is cloned against the working root's group map and
							// membership map, so it joins the edited tree.
							ObjectGroup copy = groupShells[i].clone(root.getGroupMap(), root.getObjectMemberships(), false);
							nodes[i] = toNode(state, copy);
						}
						insertGroups(state, nodes, target);
						state.postAction("Copy");
						break;
					default:
						// Any action other than COPY is handled as a move, including NONE. Every
						// node is checked before anything is inserted, so a failing move throws
						// before changing the tree.
						for (int i = 0; i < groupShells.length; i++) {
							nodes[i] = findNode(currentRoot, groupShells[i]);
							if (nodes[i] == null)
								throw new IllegalStateException("No such group in the JTree: "+groupShells[i]);
							// True when the target is this node or lies beneath it; moving there
							// would make a group its own ancestor.
							if (nodes[i].isNodeDescendant(target))
								throw new IllegalStateException("Cannot move a group into itself: "+groupShells[i]);
						}
						// DefaultMutableTreeNode.add detaches each node from its old parent first,
						// so moving needs no explicit removal.
						insertGroups(state, nodes, target);
						state.postAction("Move");
						// After a cut is pasted, the marks and the system clipboard are cleared so
						// the same shells cannot be moved a second time.
						if (!support.isDrop()) {
							state.clipboardGroups = null;
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ObjectGroupsTransferable.EMPTY, null);
							state.clipboardCut = false;
						}
						break;
					}
					return true;
				} catch (Exception e) {
					System.out.println("Transfer failed: "+e.toString());
					return false;
				}
			}
		};
		tree.setTransferHandler(transferHandler);
		
		/* tree rendering goodness */
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
			// The super call sets the normal icon and text. The border is reset in every branch
			// because one renderer component is reused for all rows.
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				/* mark groups that are currently on the clipboard */
				if (state.clipboardGroups != null &&
						state.clipboardGroups.contains((ObjectGroup) ((DefaultMutableTreeNode) value).getUserObject())) {
					if (state.clipboardCut) {
						setIcon(groupcutIcon);
						setBorder(null);
					} else {
						// A copied group keeps its icon and gets a one-pixel border tiled with the
						// etch image.
						setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, etchIcon));
					}
				} else {
					setBorder(null);
				}
				return this;
			};
		};
		// All three icons are the same, so groups look alike whether or not they have children.
		renderer.setOpenIcon(nodeIcon);  
		renderer.setClosedIcon(nodeIcon);
		renderer.setLeafIcon(nodeIcon);
		tree.setCellRenderer(renderer);
		tree.setDragEnabled(true);
		// With this setting, an interrupted edit is committed rather than discarded. A commit
		// reaches the node's setUserObject, which renames the group.
		tree.setInvokesStopCellEditing(true);
		// ON_OR_INSERT lets a drop land on a row or between rows; between rows, the drop path is
		// the parent row.
		tree.setDropMode(DropMode.ON_OR_INSERT);

		/* edit stuff */
		DefaultTreeCellEditor editor = new DefaultTreeCellEditor(tree, renderer) {
			// A mouse event starts editing only when the editor already holds a value; other
			// triggers use the default rules. Editing is normally started by the double-click
			// handler through startEditingAtPath.
			@Override
			public boolean isCellEditable(EventObject event) {
				if (event instanceof java.awt.event.MouseEvent) {
					if (getCellEditorValue() != null)
						return true;
					return false;
				} else {
					return super.isCellEditable(event);
				}
			}
		};
		tree.setCellEditor(editor);
		
		/* re-enable dragging once editing ends */
		editor.addCellEditorListener(new CellEditorListener() {
			public void editingStopped(ChangeEvent e) {
				tree.setDragEnabled(true);
			}
			
			public void editingCanceled(ChangeEvent e) {
				tree.setDragEnabled(true);
			}
		});
		
		/* bind shortcut keys */
		tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		tree.getActionMap().put("delete", new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (tree.getSelectionCount() <= 0)
					return;
				// Removing an ancestor already removes its descendants, so paths nested under
				// another selected path are dropped first.
				for (TreePath p : purgeDescendants(tree.getSelectionPaths()))
					removeGroup(state, (DefaultMutableTreeNode) p.getLastPathComponent());
				state.postAction((String) getValue(Action.NAME));
			}
		});
		tree.getInputMap(JTree.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK), "undo");
		tree.getActionMap().put("undo", new AbstractAction("undo") {
			@Override
			public void actionPerformed(ActionEvent e) {
				undoManager.undo();
			}
		});
		tree.getInputMap(JTree.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK), "redo");
		tree.getActionMap().put("redo", new AbstractAction("redo") {
			@Override
			public void actionPerformed(ActionEvent e) {
				undoManager.redo();
			}
		});
		
		/* handle interactions */
		MouseListener mouse = new MouseAdapter() {
			// Double-click editing starts only when both presses hit the same row.
			TreePath lastPath = null;
			
			@Override
			public void mousePressed(MouseEvent e) {
				int row = tree.getRowForLocation(e.getX(), e.getY());
				final TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (row != -1) {
						// The press count comes from AWT; the path check keeps a fast click on two
						// different rows from opening an editor.
						if (e.getClickCount() >= 2 && path.equals(lastPath)) {
							tree.startEditingAtPath(path);
							tree.setDragEnabled(false);
						}
						lastPath = path;
					} else {
						/* add shortcut, with a default name */
						tree.getSelectionModel().clearSelection();
						if (e.getClickCount() >= 2) {
							DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) model.getRoot();
							String baseName = (String) JOptionPane.showInputDialog(dialog, "Enter a name for the new group", "Add group", JOptionPane.QUESTION_MESSAGE, null, null, "new group");
							if (baseName != null) {
								// The new group starts with no objects.
								List<Integer> empty = Collections.emptyList();
								createGroup(state, parentNode, baseName, empty);
								state.postAction("Add group");
							}
						}
					}
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					/* context menu */
					if (row != -1 && !tree.getSelectionModel().isPathSelected(path)) {
						tree.setSelectionPath(path);
					}
					JPopupMenu menu = new JPopupMenu();
					JMenuItem addSubItem = new JMenuItem("Add subgroup(s)", addsubIcon);
					JMenuItem addItem = new JMenuItem("Add group", addIcon);
					JMenuItem mergeItem = new JMenuItem("Merge", mergeIcon);
					JMenuItem delItem = new JMenuItem("Delete", deleteIcon);
					
					addItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// The new group becomes a sibling of the clicked row, or a top-level
							// group when the click missed every row; row and path come from the
							// press that opened the menu.
							DefaultMutableTreeNode parentNode = null;
							if (row != -1 && path.getParentPath() != null)
								parentNode = (DefaultMutableTreeNode) path.getParentPath().getLastPathComponent();
							else
								parentNode = (DefaultMutableTreeNode) model.getRoot();
							
							String baseName = (String) JOptionPane.showInputDialog(dialog, "Enter a name for the new group", "Add group", JOptionPane.QUESTION_MESSAGE, null, null, "new group");
							if (baseName == null)
								return;
							
							List<Integer> empty = Collections.emptyList();
							createGroup(state, parentNode, baseName, empty);
							state.postAction("Add group");
						}
					});
					addSubItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// One subgroup is created under each selected row; createGroup passes
							// baseName through ObjectGroup.genName against the group map for each.
							String baseName = (String) JOptionPane.showInputDialog(dialog, "Enter a name for the new group(s)", "Add subgroup(s)", JOptionPane.QUESTION_MESSAGE, null, null, "new group");
							if (baseName == null)
								return;
							List<Integer> empty = Collections.emptyList();
							for (TreePath p : tree.getSelectionPaths())
								createGroup(state, (DefaultMutableTreeNode) p.getLastPathComponent(), baseName, empty);
							state.postAction("Add subgroup");
						}
					});
					mergeItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							/* merge all selected groups into one new group */
							DefaultMutableTreeNode parentNode;
							String baseName;
							// The suggested name is the clicked group's name, and the merged group
							// goes under the clicked row's parent even if the selected groups have
							// other parents.
							if (row != -1 && path.getParentPath() != null) {
								parentNode = (DefaultMutableTreeNode) path.getParentPath().getLastPathComponent();
								baseName = path.getLastPathComponent().toString();
							} else {
								parentNode = (DefaultMutableTreeNode) model.getRoot();
								baseName = "merged group";
							}
							baseName = (String) JOptionPane.showInputDialog(dialog, "Enter a name for the merged group", "Merge", JOptionPane.QUESTION_MESSAGE, null, null, baseName);
							if (baseName == null)
								return;
							
							/* collect the members of the selected groups, remove those groups
							 * and create the merged group with the collected members */
							ObjectGroup parent = (ObjectGroup) parentNode.getUserObject();
							// Only objects mapped directly to a selected group's name are
							// collected, not objects in its subgroups. The set drops duplicates
							// and keeps the order of the TreeMap, which is ascending id.
							LinkedHashSet<Integer> objectIDs = new LinkedHashSet<>();
							for (Map.Entry<Integer, String> mem : parent.getObjectMemberships().entrySet())
								for (TreePath p : purgeDescendants(tree.getSelectionPaths())) {
									DefaultMutableTreeNode node = (DefaultMutableTreeNode) p.getLastPathComponent();
									ObjectGroup group = (ObjectGroup) node.getUserObject();
									if (mem.getValue().equals(group.getName()))
										objectIDs.add(mem.getKey());
								}
							// Removal must come after collection because deleting a group clears
							// its memberships, which would leave nothing to move into the merged
							// group.
							for (TreePath p : purgeDescendants(tree.getSelectionPaths())) {
								DefaultMutableTreeNode node = (DefaultMutableTreeNode) p.getLastPathComponent();
								removeGroup(state, node);
							}
							createGroup(state, parentNode, baseName, objectIDs);
							state.postAction("Merge");
						}
					});
					delItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							for (TreePath p : purgeDescendants(tree.getSelectionPaths()))
								removeGroup(state, (DefaultMutableTreeNode) p.getLastPathComponent());
							state.postAction("Delete");
						}
					});

					// Add subgroup and Delete need a clicked row, and Merge needs at least two
					// selected rows.
					addSubItem.setEnabled(row != -1);
					mergeItem.setEnabled(tree.getSelectionCount() > 1);
					delItem.setEnabled(row != -1);
					
					menu.add(addSubItem);
					menu.add(addItem);
					menu.add(mergeItem);
					menu.add(delItem);
					menu.show(tree, e.getX(), e.getY());
				}
			}
		};
		tree.addMouseListener(mouse);
		
		tree.setRootVisible(false);
		tree.setEditable(true);
		// Zero disables toggle-on-click, leaving double-click free for renaming.
		tree.setToggleClickCount(0);
		
		// getRowCount is read again on each pass, so rows revealed by expanding a row are expanded
		// too.
		expand(tree);
		
		// A one-element array lets the anonymous actions set the result; it stays 0 when the
		// window is closed any other way, which counts as cancel.
		final int[] exitCode = new int[1];
		AbstractAction okAction = new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitCode[0] = 1;
				dialog.dispose();
			}
		};
		AbstractAction cancelAction = new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitCode[0] = 0;
				dialog.dispose();
			}
		};
		tree.getInputMap(JTree.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok");
		tree.getActionMap().put("ok", okAction);
		tree.getInputMap(JTree.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		tree.getActionMap().put("cancel", cancelAction);
		
		JButton okButton = new JButton(okAction);
		JButton cancelButton = new JButton(cancelAction);
		
		JPanel metaPanel = new JPanel() {
			// Identity transform, without antialiasing or fractional metrics, so text is measured
			// the same way regardless of the Graphics in use.
			final FontRenderContext NULL_FRC = new FontRenderContext(new AffineTransform(), false, false);
			final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);
			
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				
				/* paint the total group object counts of each group. this is done in an
				 * extra panel on the right to override swing's automatic component
				 * layout stuff. */
				
				/* walk the groups depth first, which visits them in the same order
				 * as the rows of the fully expanded tree */
				g.setFont(FONT);
				Color fg = tree.getForeground();
				Color bg = tree.getBackground();
				// The average of the tree's foreground and background; for black on white that
				// gives (127,127,127).
				g.setColor(new Color((fg.getRed() + bg.getRed()) / 2, (fg.getGreen() + bg.getGreen()) / 2, (fg.getBlue() + bg.getBlue()) / 2));
				Stack<ObjectGroup> dfs = new Stack<>();
				// The stack pops the last pushed item, so pushing children in descending order
				// pops the smallest first. That matches the natural-order sort in sort(). For
				// children a, b and c, the push order is c, b, a, then a pops and its children are
				// pushed, which gives the pre-order sequence of the expanded rows. Row 0 is the
				// hidden root's first child.
				dfs.addAll(state.root.getChildren().descendingSet()); /* ignore root's text */
				int row = 0;
				while (!dfs.isEmpty()) {
					ObjectGroup current = dfs.pop();
					Rectangle rb = tree.getRowBounds(row);
					String text = String.valueOf(state.getNumObjects(current.getName()));
					Rectangle2D textBounds = FONT.getStringBounds(text, NULL_FRC);

					// The text is right-aligned 3 pixels from the edge. Subtracting the bounds' y,
					// which is negative above the baseline, lowers the baseline so the text top
					// meets the row top.
					g.drawString(text, getWidth() - (int) textBounds.getWidth() - 3, rb.y - (int) textBounds.getY());
					dfs.addAll(current.getChildren().descendingSet());
					row++;
				}
			}
		};
		
		state.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaPanel.repaint();
			}
		});

		// The height of 1 is only a minimum, because BorderLayout stretches the EAST panel to the
		// tree's height.
		metaPanel.setPreferredSize(new Dimension(32 * Main.scaler.getUIScale(), 1));
		metaPanel.setBackground(tree.getBackground());
		JPanel treePanel = new JPanel(new BorderLayout(1, 0));
		treePanel.add(tree, BorderLayout.CENTER);
		treePanel.add(metaPanel, BorderLayout.EAST);
		JScrollPane scp = new JScrollPane(treePanel);
		scp.setPreferredSize(Main.scaler.dimension(300, 450));
		
		// Builds a five-column grid with 16x16 filler margins around the scroll pane and between
		// the buttons; OK and Cancel share the extra width through weightx.
		Dimension m = new Dimension(0, 0);
		Dimension a = Main.scaler.dimension(16, 16);
		gbc.gridwidth = 5;
		rootPanel.add(new Box.Filler(m, a, a), gbc);
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy++;
		rootPanel.add(new Box.Filler(m, a, a), gbc);
		gbc.gridwidth = 3;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridx++;
		rootPanel.add(scp, gbc);
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridx += 3;
		rootPanel.add(new Box.Filler(m, a, a), gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 5;
		rootPanel.add(new Box.Filler(m, a, a), gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 1;
		rootPanel.add(new Box.Filler(m, a, a), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		rootPanel.add(okButton, gbc);
		gbc.gridx++;
		rootPanel.add(new Box.Filler(m, a, a), gbc);
		gbc.gridx++;
		rootPanel.add(cancelButton, gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		rootPanel.add(new Box.Filler(m, a, a), gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 5;
		rootPanel.add(new Box.Filler(m, a, a), gbc);
		
		dialog.add(rootPanel);
		dialog.pack();
		dialog.setLocationRelativeTo(windowRoot);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The dialog is modal, so setVisible blocks until an action disposes it, and exitCode is
		// read only after that.
		dialog.setModal(true);
		dialog.setVisible(true);
		if (exitCode[0] != 0)
			rootGroup.transplant(state.root, true);
		// The dialog reference is cleared once the session ends.
		dialog = null;
		return exitCode[0];
	}
	
	/* transferable stuff */
	
	private static ArrayList<TreePath> purgeDescendants(TreePath[] selectedPaths) {
		// Keeps a path only if no other selected path is its ancestor; paths are compared by
		// identity so a path is not tested against itself. For a selection of /r/a and /r/a/b,
		// only /r/a is kept. Iterating backwards means remove(i) never shifts indices still to be
		// visited.
		ArrayList<TreePath> paths = new ArrayList<>(Arrays.asList(selectedPaths));
		for (int i = paths.size() - 1; i >= 0; i--) {
			TreePath testPath = paths.get(i);
			for (int j = 0; j < selectedPaths.length; j++)
				if (testPath != selectedPaths[j] &&
						selectedPaths[j].isDescendant(testPath)) {
					paths.remove(i);
					break;
				}
		}
		return paths;
	}
	
	/* methods */
	
	static void expand(JTree tree) {
		// The loop bound grows as rows are expanded, so the whole tree opens in a single pass.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
	}
	
	private static void removeGroup(State state, DefaultMutableTreeNode node) {
		// The group is deleted first, then the node is removed through the model so the tree
		// receives a removal event.
		ObjectGroup g = (ObjectGroup) node.getUserObject();
		/* recursive deletion will clear all sub-membership lists too */
		g.delete();
		state.model.removeNodeFromParent(node);
	}
	
	/**
	 * The new group shares the parent's group map and membership map, and its name comes from
	 * ObjectGroup.genName. Every given object id is remapped to the new group. The node is
	 * appended at the end and then moved to its sorted place.
	 */
	private static void createGroup(State state, DefaultMutableTreeNode parentNode, String baseName, Collection<Integer> objectIDs) {
		ObjectGroup parentGroup = (ObjectGroup) parentNode.getUserObject();
		Map<String, ObjectGroup> groupMap = parentGroup.getGroupMap();
		TreeMap<Integer, String> objectMemberships = parentGroup.getObjectMemberships();
		ObjectGroup g = new ObjectGroup(groupMap, objectMemberships, ObjectGroup.genName(groupMap, baseName));
		for (Integer id : objectIDs)
			objectMemberships.put(id, g.getName());
		g.setParent(parentGroup);
		DefaultMutableTreeNode n = toNode(state, g);
		state.model.insertNodeInto(n, parentNode, parentNode.getChildCount());
		sort(state, parentNode);
	}
	
	/**
	 * Insert the given nodes previously taken from some other place, into the
	 * given tree node. Sets parent groups also.
	 */
	private static void insertGroups(State state, DefaultMutableTreeNode[] nodes, DefaultMutableTreeNode target) {
		// The nodes are added directly to the tree nodes, so no model events fire here; the reload
		// in sort refreshes the view.
		assert(target != null);
		for (int i = 0; i < nodes.length; i++) {
			assert(nodes[i] != null);
			target.add(nodes[i]);
			((ObjectGroup) nodes[i].getUserObject()).setParent((ObjectGroup) target.getUserObject());	
		}
		sort(state, target);
	}
	
	/* sorting */
	
	private static void sort(State state, DefaultMutableTreeNode node) {
		// Rebuilds the child order using ObjectGroup's natural ordering. reload collapses the
		// displayed tree, so expand must follow to restore every row.
		Map<ObjectGroup, DefaultMutableTreeNode> auto = new TreeMap<>();
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			auto.put((ObjectGroup) child.getUserObject(), child);
		}
		node.removeAllChildren();
		for (DefaultMutableTreeNode child : auto.values())
			node.add(child);
		state.model.reload();
		expand(state.tree);
	}
	
	/* transformation */
	
	static DefaultMutableTreeNode toNode(State state, ObjectGroup obj) {
		// DefaultTreeModel passes a committed edit value to setUserObject, so the override renames
		// the wrapped group instead of replacing the node's user object.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(obj) {
			@Override
			public void setUserObject(Object userObject) {
				try {
					// An edit that leaves the name unchanged logs no undo step. If setName throws
					// IllegalArgumentException, the error is printed and the group keeps its old
					// name.
					if (!obj.getName().equals(userObject)) {
						obj.setName((String) userObject);
						/* re-sort */
						if (getParent() != null) {
							sort(state, (DefaultMutableTreeNode) getParent());
						}
						state.postAction("Rename");
					}
				} catch (IllegalArgumentException err) {
					System.out.println(err.toString());
				}
			}
			
			@Override
			public String toString() {
				// The tree and the merge dialog's default name both take a group's text from here.
				return obj.getName();
			}
		};
		// Child nodes are built recursively, in the order given by getChildren.
		for (ObjectGroup g : obj.getChildren())
			node.add(toNode(state, g));
		return node;
	}
	
	/** Finds the node in the given subtree whose group equals the given group. */
	private static DefaultMutableTreeNode findNode(DefaultMutableTreeNode searchNode, ObjectGroup group) {
		// Searches the subtree depth first and returns the first node whose group equals the given
		// one, comparing with equals rather than identity.
		if (searchNode.getUserObject().equals(group))
			return searchNode;
		for (int i = 0; i < searchNode.getChildCount(); i++) {
			DefaultMutableTreeNode r = findNode((DefaultMutableTreeNode) searchNode.getChildAt(i), group);
			if (r != null)
				return r;
		}
		return null;
	}

	@Override
	public GroupHierarchyUI destroy() {
		super.destroy();
		return null;
	}
}
