package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out in one column, top to bottom in the order they were added, each
 * at its preferred height with vgap pixels between them.
 * <p>
 * alignment places each component across the width: 0 centred, 1 right, 2 left, each at its
 * preferred width, or 3 stretched to the full width. anchor places the column when the container
 * is taller than it: 0 centred, 1 at the top, 2 at the bottom.
 * The defaults are a gap of 5, centred components and the top.
 */
public class VerticalLayout implements LayoutManager {
	/**
	 * Left (2) has no constant. Any alignment that is not CENTER, RIGHT or BOTH puts components at
	 * the left inset.
	 */
	private static final int CENTER = 0, RIGHT = 1, BOTH = 3;
	/**
	 * CENTER (0) is shared with the anchor. Any anchor that is not CENTER or BOTTOM, TOP included,
	 * starts the column at the top inset.
	 */
	private static final int TOP = 1, BOTTOM = 2;
	
	private final int vgap, alignment, anchor;
	
	public VerticalLayout() {
		this(5);
	}
	
	public VerticalLayout(int vgap) {
		this(vgap, CENTER);
	}
	
	public VerticalLayout(int vgap, int alignment) {
		this(vgap, alignment, TOP);
	}
	
	public VerticalLayout(int vgap, int alignment, int anchor) {
		this.vgap = vgap;
		this.alignment = alignment;
		this.anchor = anchor;
	}
	
	private Dimension layoutSize(Container parent, boolean minimum) {
		Dimension dim = new Dimension(0, 0);
		// The tree lock keeps the component list and visibility fixed for the whole pass.
		synchronized (parent.getTreeLock()) {
			int n = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible()) continue;
				Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
				dim.width = Math.max(dim.width, d.width);
				dim.height += d.height;
				n++;
			}
			// Gaps go only between visible components. For example, three of height 20 with vgap 5
			// give 60 + 10 = 70.
			if (n > 1) dim.height += vgap * (n - 1);
			Insets insets = parent.getInsets();
			dim.width += insets.left + insets.right;
			dim.height += insets.top + insets.bottom;
		}
		return dim;
	}
	
	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			Dimension size = parent.getSize();
			int width = size.width - insets.left - insets.right;
			int height = size.height - insets.top - insets.bottom;
			// Takes the insets back out, so used is the column's own height.
			int used = layoutSize(parent, false).height - insets.top - insets.bottom;
			int y = insets.top;
			// When the column is taller than the container, height - used is negative, so centring
			// or the bottom anchor pushes it above the top inset.
			if (anchor == CENTER) y += (height - used) / 2;
			else if (anchor == BOTTOM) y += height - used;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible()) continue;
				Dimension d = c.getPreferredSize();
				// A component wider than the container is narrowed to it. BOTH ignores the
				// preferred width.
				int w = alignment == BOTH ? width : Math.min(d.width, width);
				int x = insets.left;
				if (alignment == CENTER) x += (width - w) / 2;
				else if (alignment == RIGHT) x += width - w;
				c.setBounds(x, y, w, d.height);
				y += d.height + vgap;
			}
		}
	}
	
	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}
	
	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}
	
	@Override
	public void addLayoutComponent(String name, Component comp) {
	}
	
	@Override
	public void removeLayoutComponent(Component comp) {
	}
}
