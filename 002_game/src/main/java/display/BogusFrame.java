/*
 * Provides an undecorated window that draws its own title bar, close button and bevel border.
 * Moving works by dragging the title bar, and resizing by dragging within BORDER pixels of the
 * root panel's edge. Mouse events from the title bar, root panel and close button all reach the
 * frame's own listener methods, which branch on the event source. mousePressed records a drag
 * anchor and base size, mouseDragged consumes them, and resizeDirection picks both the cursor and
 * the edges that move.
 */
package display;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

import util.Calc;

public class BogusFrame extends JFrame implements MouseMotionListener, MouseListener, ActionListener {

	private static final long serialVersionUID = 9221737782860790353L;

	/**
	 * Builds an X: a pixel is on the pattern when its column is within 2 of the main or the
	 * anti-diagonal. The fourth byte of each pixel is 0xFF there and 0 elsewhere, and the other
	 * three bytes are the same everywhere.
	 */
	protected static Icon genCloseIcon(int scale) {
		BufferedImage b = new BufferedImage(scale, scale, BufferedImage.TYPE_4BYTE_ABGR);
		byte data[] = new byte[scale * scale * 4];
		int k = 0;
		for (int row = 0; row < scale; row++) {
			for (int col = 0; col < scale; col++) {
				if (Math.abs(col - row) < 3 || Math.abs((scale - 1) - row - col) < 3) {
					data[k + 3] = -1;
				} else {
					data[k + 3] = 0;
				}
				data[k] = (byte) 255;
				data[k + 1] = 64;
				data[k + 2] = 64;
				k += 4;
			}
		}
		b.getRaster().setDataElements(0, 0, scale, scale, data);
		return new ImageIcon(b);
	}

	/**
	 * Eight resize cursors in 45° steps counter-clockwise from east. Each index matches the dx/dy
	 * entries below.
	 */
	public static final Cursor[] CURSOR_SCALE = new Cursor[] {
			Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR),
	};

	/**
	 * Edge direction per cursor index. Screen y grows downward, so dy -1 means the top edge.
	 */
	private static final int BORDER = 4, dx[] = {
			+1, +1, 0, -1, -1, -1, 0, +1
	}, dy[] = {
			0, -1, -1, -1, 0, +1, +1, +1
	};

	public final int uiScale;

	public JPanel rootPanel;
	public JPanel contentPanel;
	public JLabel titleBar;
	private GridBagConstraints c;
	private Timer mouseExitedDetectorTimer;
	private BogusButton closeButton;

	public static class BogusButton extends JButton {
		private static final long serialVersionUID = 6874553538273569543L;
		private static final Insets margins = new Insets(0, 0, 0, 0);

		public BogusButton(String text) {
			super(text);
			setMargin(margins);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
		}

		public BogusButton(Icon icon) {
			super(icon);
			setMargin(margins);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
		}

	}

	public interface ResizeCompleteAction {
		public void resizeComplete(MouseEvent e);
	}

	private ResizeCompleteAction resizeCompleteAction = null;

	private int dragX;
	private int dragY;
	private int baseW;
	private int baseH;
	private int resizeDirection = -1;
	private boolean bordered = false;
	private boolean dragging = false;
	private boolean mouseInRootPanel = false;

	public BogusFrame(Image bigIcon, String title, int uiScale, JPanel contentPanel) {
		super(title);
		this.uiScale = uiScale;
		this.setIconImage(bigIcon);
		this.contentPanel = contentPanel;
		setResizable(true);
		setUndecorated(true);
		mouseExitedDetectorTimer = new Timer(100, this);
		// Minimum size scales with uiScale, e.g. 192 by 48 at scale 2; mouseDragged clamps to it.
		this.setMinimumSize(new Dimension(96 * uiScale, 24 * uiScale));
		addMouseListener(this);
		addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				focus(true);
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				focus(false);
			}
		});
		titleBar = new JLabel(title);
		titleBar.setIcon(new ImageIcon(bigIcon.getScaledInstance(16 * uiScale, 16 * uiScale, Image.SCALE_SMOOTH)));
		titleBar.setFont(new Font("Dialog", Font.PLAIN, 12 * uiScale));
		titleBar.addMouseMotionListener(this);
		titleBar.addMouseListener(this);
		titleBar.setOpaque(true);
		focus(false);

		closeButton = new BogusButton(genCloseIcon(16 * uiScale));
		closeButton.setFocusable(false);
		closeButton.setToolTipText("Close");

		closeButton.addMouseListener(this);
		closeButton.addActionListener(this);

		rootPanel = new JPanel();
		rootPanel.addMouseMotionListener(this);
		rootPanel.addMouseListener(this);
		c = new GridBagConstraints();
		rootPanel.setLayout(new GridBagLayout());
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.gridy = 0;
		c.weighty = 0;
		rootPanel.add(titleBar, c);
		c.weightx = 0;
		c.gridx = 1;
		rootPanel.add(closeButton, c);
		// gridx is 1 here, so the content row spans both columns under the title bar and close
		// button.
		c.gridwidth = c.gridx + 1;
		c.gridx = 0;
		c.weightx = 1;
		c.gridy = 1;
		c.weighty = 1;
		rootPanel.add(contentPanel, c);
		add(rootPanel);
		setBordered(true);
	}

	/**
	 * Turning the border off also hides the title bar, which removes the only handle for moving
	 * the window.
	 */
	public void setBordered(boolean b) {
		bordered = b;
		boolean noBorder = !b;
		titleBar.setBorder(noBorder ? null : new BevelBorder(BevelBorder.LOWERED));
		contentPanel.setBorder(noBorder ? null : new BevelBorder(BevelBorder.LOWERED));
		rootPanel.setBorder(noBorder ? null : new BevelBorder(BevelBorder.RAISED));
		titleBar.setVisible(b);
		closeButton.setVisible(b);
	}

	public boolean isBordered() {
		return bordered;
	}

	/**
	 * Only the drawn label changes; the JFrame's own title stays as passed to the constructor.
	 */
	@Override
	public void setTitle(String title) {
		titleBar.setText(title);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		int minimumWidth = getMinimumSize().width;
		int minimumHeight = getMinimumSize().height;
		Rectangle correctFullBounds = getBounds();
		if (resizeDirection != -1 && dragging) {
			// ddx is the pointer's shift from the press point, measured against the current
			// origin. Width becomes baseW plus that shift: with baseW 200 and the pointer 30 px
			// right of the press, the width is 230 whatever the current width.
			int ddx = e.getXOnScreen() - getX() - dragX;
			int ddy = e.getYOnScreen() - getY() - dragY;
			if (dx[resizeDirection] > 0) correctFullBounds.width += (ddx) + baseW - getWidth();
			if (dy[resizeDirection] > 0) correctFullBounds.height += (ddy) + baseH - getHeight();
			if (dx[resizeDirection] < 0) {
				correctFullBounds.x += ddx;
				correctFullBounds.width -= ddx;
				// Moving a left or top edge shifts the origin; the cap stops it passing the point
				// where the opposite edge would leave less than the minimum size.
				if (correctFullBounds.x > getX() + getWidth() - Math.max(getMinimumSize().width, minimumWidth)) {
					correctFullBounds.x = getX() + getWidth() - Math.max(getMinimumSize().width, minimumWidth);
				}
			}
			if (dy[resizeDirection] < 0) {
				correctFullBounds.y += ddy;
				correctFullBounds.height -= ddy;
				if (correctFullBounds.y > getY() + getHeight() - Math.max(getMinimumSize().height, minimumHeight)) {
					correctFullBounds.y = getY() + getHeight() - Math.max(getMinimumSize().height, minimumHeight);
				}
			}
			if (correctFullBounds.width < minimumWidth) correctFullBounds.width = minimumWidth;
			if (correctFullBounds.height < minimumHeight) correctFullBounds.height = minimumHeight;
			setBounds(correctFullBounds);
		} else if (e.getSource() == titleBar) {
			// dragX and dragY hold the pointer's offset inside the window at press time, so the
			// window follows the pointer at that offset.
			int dx = e.getXOnScreen() - dragX;
			int dy = e.getYOnScreen() - dragY;
			correctFullBounds.setLocation(dx, dy);
			setLocation(correctFullBounds.getLocation());
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (e.getSource() == rootPanel) setResizeCursor(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (e.getSource() == rootPanel) {
			mouseInRootPanel = true;
			setResizeCursor(e);
		}
	}

	private void setResizeCursor(MouseEvent e) {
		if (!dragging) {
			resizeDirection = getResizeCursorIndex(e);
			if (resizeDirection != -1) {
				rootPanel.setCursor(CURSOR_SCALE[resizeDirection]);
			} else {
				rootPanel.setCursor(null);
			}
		}
	}

	@Override
	public boolean isResizable() {
		return super.isResizable();
	}

	private int getResizeCursorIndex(MouseEvent e) {
		// Activation needs the pointer within BORDER of an edge, but the corner test uses twice
		// that band so corners are easier to grab.
		if (isResizable() && mouseInRootPanel && (e.getX() <= BORDER || e.getX() >= rootPanel.getWidth() - BORDER || e.getY() <= BORDER || e.getY() >= rootPanel.getHeight() - BORDER)) {
			int x = 0, y = 0;
			if (e.getX() < BORDER * 2) x = -1;
			if (e.getX() >= rootPanel.getWidth() - BORDER * 2) x = +1;
			if (e.getY() < BORDER * 2) y = -1;
			if (e.getY() >= rootPanel.getHeight() - BORDER * 2) y = +1;
			// The angle Calc.dir gives for (x, y) is scaled by 8/(2π) to pick an index into
			// CURSOR_SCALE and dx/dy.
			return Calc.limit((int) (8 * Calc.dir(0, 0, x, y) / (2 * Math.PI)), 0, 8);
		} else {
			return -1;
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getSource() == rootPanel) {
			mouseInRootPanel = false;
			// During a resize drag the direction is kept even after the pointer leaves the panel,
			// so the drag can continue.
			if (!dragging) {
				rootPanel.setCursor(null);
				resizeDirection = -1;
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// dragging is set only for resizes; a title-bar press just stores the anchor, and
		// mouseDragged takes the move branch.
		if (e.getSource() == titleBar || resizeDirection != -1) {
			if (resizeDirection != -1) dragging = true;
			dragX = e.getXOnScreen() - getX();
			dragY = e.getYOnScreen() - getY();
			baseW = getWidth();
			baseH = getHeight();
		}
	}

	public boolean isResizing() {
		return dragging;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// The callback runs on every release from any listened component, not only after a resize.
		dragging = false;
		setResizeCursor(e);
		if (resizeCompleteAction != null) {
			resizeCompleteAction.resizeComplete(e);
		}
	}

	public void setResizeCompleteAction(ResizeCompleteAction action) {
		this.resizeCompleteAction = action;
	}

	private void focus(boolean b) {
		if (b) {
			titleBar.setBackground(SystemColor.activeCaption);
			titleBar.setForeground(SystemColor.activeCaptionText);
		} else {
			titleBar.setBackground(SystemColor.inactiveCaption);
			titleBar.setForeground(SystemColor.inactiveCaptionText);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == mouseExitedDetectorTimer) {
			// Stops itself once the pointer is outside the frame and the frame is unfocused.
			Point mousePos = MouseInfo.getPointerInfo().getLocation();
			Rectangle bounds = getBounds();
			if (!bounds.contains(mousePos) && !isFocused()) {
				mouseExitedDetectorTimer.stop();
			}
		} else if (e.getSource() == closeButton) {
			// The close button hides the window, then releases its native resources.
			setVisible(false);
			dispose();
		}
	}
}
