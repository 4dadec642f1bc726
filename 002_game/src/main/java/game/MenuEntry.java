package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.GLTextRenderer;

import io.IOH;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import main.Scene;

import util.Compass;
import util.V3D;

/**
 * An element of a menu tree. An entry with children is a (sub)menu, an entry without children is a leaf that fires its listeners and closes
 * the whole menu when clicked.
 *
 * @param <T> the implementation defined type of the key assigned to each entry.
 */
public class MenuEntry<T> extends Entity {

	/**
	 * padding of text inside the box
	 */
	public static final int pad = 6;

	/**
	 * Renderer used
	 */
	public static final GLTextRenderer r = GFX.gfx.anon12;
	
	/**
	 * children menu elements. empty if this entry is a leaf aka not a menu
	 */
	ArrayList<MenuEntry<T>> children;

	/**
	 * a link to the parent node of the menu tree. is null if this entry is root node
	 */
	protected MenuEntry<T> parent;

	/**
	 * listeners listening. 
	 */
	ArrayList<ActionListener> actionListeners = new ArrayList<ActionListener>();

	/**
	 * text to display. returned by toString if this element is not a menu and expanded by ">" if it is
	 */
	String text;

	/**
	 * key identifying this entry
	 */
	public T key;

	/**
	 * flag indicating if this menu entry is to be drawn with highlighting
	 */
	boolean isHighlighted;

	/**
	 * flag indicating if the submenus should be visible
	 */
	boolean isOpen;

	/**
	 * if this entry is the root AND its position is relative to the screen size instead of absolute pixels
	 */
	boolean positionIsNormalized;

	/**
	 * Construct a menu entry to be displayed with the text '<code>text</code>'. the <code>key</code> is used for later identification
	 * 
	 * @param pos position of the entry's upper left corner to be drawn at.
	 * @param text text to draw
	 * @param key a key identifying this entry
	 * @param l listener to notify when this entry is clicked, may be null
	 */
	public MenuEntry(V3D pos, String text, T key, ActionListener l) {
		// A null position falls back to a fresh origin vector; the depth value is passed through
		// as given.
		super(pos == null ? new V3D() : pos, -2147483637);

		if (l != null)
			actionListeners.add(l);
		this.children = new ArrayList<MenuEntry<T>>();
		isHighlighted = false;
		parent = null;

		this.key = key;
		this.text = text;
		// Entries start open so a root always shows its children; add() closes every entry once it
		// gets a parent.
		isOpen = true;
		positionIsNormalized = false;
	}

	/**
	 * adds the given entry as sub child of this node
	 * 
	 * @param node entry to add
	 */
	public void add(MenuEntry<T> node) {
		children.add(node);
		node.parent = this;
		node.isHighlighted = false;
		// setOpen(false) is a no-op on the root path check only if parent is null, so parent must
		// be set first for the close to apply.
		node.setOpen(false);
	}

	/**
	 * removes a node that is assumed to be a part of this' node's children
	 * 
	 * @param node entry to remove
	 */
	public void remove(MenuEntry<T> node) {
		// The assert only runs with assertions enabled; otherwise removing a non-child silently
		// does nothing.
		assert (children.contains(node));
		children.remove(node);
	}
	/**
	 * given entry is a child
	 * 
	 * 
	 * @param entry an entry in the subtree of this node
	 * @return the index of the entry in the list of children. -1 if this is not a child
	 */
	public int indexOf(MenuEntry<T> entry){
		return children.indexOf(entry);
	}

	/**
	 * find the root node for the given node
	 * 
	 * @return the root of the tree this entry belongs to
	 */
	public MenuEntry<T> getRoot() {
		// Recurses up the parent chain, so a cycle in the tree would never end.
		if (isRoot())
			return this;
		else
			return parent.getRoot();
	}

	/**
	 * checks if this entry is a menu
	 * 
	 * @return true if this entry has children
	 */
	public boolean isMenu() {
		if (children.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * checks if this entry is a root node, or well an orphan, so to speak
	 * 
	 * @return returns true when this entry has no parent.
	 */
	public boolean isRoot() {
		if (parent == null)
			return true;

		return false;
	}

	@Override
	public void step() {
		if (isVisible()) {
			// Hit box is the entry's screen rectangle; the root has width 0 and is never visible,
			// so it never highlights.
			isHighlighted = new Rectangle(getPositionOnScreen(), new Dimension(getEntryWidth(), getEntryHeight())).contains(
					IOH.mouseX(), IOH.mouseY());

			if (IOH.checkMousePressed(MouseEvent.BUTTON1) && isHighlighted) {
				doClick();
			}
		}

		// Called last so the entity update runs whether or not the entry is visible.
		super.step();
	}

	@Override
	public boolean isVisible() {
		// The root is never visible itself; a child shows only while its parent is open.
		if (visible && !isRoot() && parent.isOpen == true) {
			return true;
		}

		return false;
	}

	public void doClick() {
		if (isMenu()) {
			if (isVisible()) {
				// Listeners fire before the open state toggles, so they see the state prior to the
				// click.
				fireEvents();
				if (isOpen)
					setOpen(false);
				else {
					// Opening one submenu first closes its siblings so only one branch is open per
					// level.
					parent.closeSubMenus();
					setOpen(true);
				}
			}
		} else {
			fireEvents();
			// A leaf click tears down the whole tree, so listeners must not rely on the menu
			// afterwards.
			getRoot().destroy();
		}
	}

	/**
	 * closes all the submenus but leaves this menu visible
	 */
	public void closeSubMenus() {
		for (MenuEntry<T> n : children) {
			n.setOpen(false);
		}
	}

	/**
	 * Opens the menu. or alternatively closes it
	 * 
	 * @param b if the new state is open (true) or closed (false)
	 */
	private void setOpen(boolean b) {
		// The root stays open permanently; nothing can close it.
		if (isRoot()) {
			return;
		}

		// Leaves and entries under a closed parent are forced closed, keeping open entries on one
		// open path.
		if (!isMenu() || parent.isOpen == false) {
			b = false;
		}

		if (!b) {
			// closing also closes all submenus
			for (MenuEntry<T> n : children) {
				n.setOpen(false);
			}
		}

		isOpen = b;
	}

	/**
	 * looks at the text width of all the sub entries and indeed takes the maximum plus 6 px tolerance on each side
	 * 
	 * @return width of the sub entries
	 */
	protected int getSubMenuWidth() {
		int width = 0;
		for (MenuEntry<T> n : children) {
			// Width is the widest child text plus padding on both sides, e.g. texts 40 and 58 px
			// give 58 + 12 = 70.
			width = Math.max(width, MenuEntry.pad * 2 + n.getTextWidth());
		}
		return width;
	}

	protected int getTextWidth() {
		return (int) r.getStringWidth(this.toString());
	}

	protected int getTextHeight() {
		return (int) r.getStringHeight(toString());
	}

	/**
	 * height of the enclosing box + padding
	 * 
	 * @return entry height
	 */
	protected int getEntryHeight() {
		// 12 is twice the padding, matching the box inset in render.
		return 12 + getTextHeight();
	}

	/**
	 * returns entry width to display this entry
	 * 
	 * @return entry width, 0 for the root
	 */
	protected int getEntryWidth() {
		if (isRoot())
			return 0;
		// All siblings share the parent's submenu width so a column is aligned.
		return parent.getSubMenuWidth();
	}

	/**
	 * fire action events on all listeners listening
	 */
	private void fireEvents() {
		for (ActionListener l : actionListeners) {
			l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, this.toString()));
		}
	}

	/**
	 * destroys all children and removes this from its parent node
	 */
	@Override
	public void destroy() {
		// Iterates a copy because each child's destroy removes it from children during the loop.
		Queue<MenuEntry<T>> cq = new LinkedList<MenuEntry<T>>(); // cause we are cleaning up our own data
		cq.addAll(children);
		for (MenuEntry<T> n : cq) {
			n.destroy();
		}

		if (!isRoot())
			parent.remove(this);
		super.destroy();
	}

	@Override
	public void render() {

		if (isVisible()) {

			GL2 gl = GFX.gl;

			if (isHighlighted || isOpen) {
				gl.glColor3f(0.5f, 1, 0.5f);
				r.setColor(0.25f, 1, 0.25f, 1f);
			} else {
				gl.glColor4fv(GFX.LTGRAY, 0);
				r.setColor(color);
			}

			Point p = getPositionOnScreen();
			int tw = getEntryWidth();
			int th = getEntryHeight();

			// The box is inset by pad on every side of the entry rectangle.
			GFX.drawBox(GFX.tex("messageBox"), p.x + pad, p.y + pad, tw - 2 * pad, th - 2 * pad, pad);

			r.begin();
			r.draw(this.toString(), p.x + pad, p.y + pad, Compass.NORTHWEST);
			r.end();
		}
	}

	/**
	 * finds the position of the upper left corner on the screen, recursively through the parents
	 * 
	 * @return position on screen
	 */
	private Point getPositionOnScreen() {
		if (isRoot()) {
			if (positionIsNormalized)
				return new Point((int) (pos.x() * Scene.width), (int) (pos.y() * Scene.height));
			else
				return new Point((int) pos.x(), (int) pos.y());
		}

		Point p = parent.getPositionOnScreen();
		int index = parent.indexOf(this);

		// Each level is offset right by the parent's width and down by the heights of earlier
		// siblings.
		p.x += parent.getEntryWidth();
		for (int i = 0; i < index; i++) {
			p.y += parent.children.get(i).getEntryHeight();
		}
		return p;
	}

	@Override
	public String toString() {
		if (isMenu())
			return text + '>';
		return text;
	}

	public void addActionListener(ActionListener l) {
		assert (!actionListeners.contains(l));
		actionListeners.add(l);
	}

}
