/*
 * Draws a translucent overlay on top of a parent screen that lists presets plus a Cancel button.
 * Picking a preset copies each public, non-static, non-transient field from that preset's defaults
 * object into the settings, through a DecoratedField built over the writable and the live settings
 * objects, and then shows the parent again. Navigation runs down the presets in order; the last
 * preset moves down to Cancel, and Cancel moves up to the last preset.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import settings.DecoratedField;
import settings.Preset;
import settings.Writable;

public class PresetLoader extends MenuScreen<Configurable> {

	/**
	 * Rendered underneath the overlay, and shown again on both confirm and cancel.
	 */
	private MenuScreen<?> parent;
	ArrayList<Selectable<Preset<?>>> presets;
	Selectable<Object> cancelButton;

	public <X extends Writable> PresetLoader(MenuScreen<?> parent, X writableSettings, X liveSettings, Preset<?>[] presets) {
		super(parent.menuMan);
		// Checked only when assertions are enabled.
		assert (writableSettings.getClass() == liveSettings.getClass());
		this.parent = parent;
		this.presets = new ArrayList<>(presets.length);
		int yOff = 32;
		int w = 426;
		int h = 40;
		// The presets share 256 pixels (296 minus the row height of 40); with four presets each
		// row is 64 apart and Cancel lands at y 288. An empty array throws ArithmeticException
		// here.
		int spacing = (296 - h)/presets.length;
		// Centres the 426-wide rows on x 320, giving x 107.
		int xOff = 320 - w/2;
		for (int i = 0; i < presets.length; i ++) {
			// Each row's index is captured so up and down can find its neighbours in the presets
			// list.
			final int y0 = i;
			Selectable<Preset<?>> s = new Selectable<Preset<?>>(presets[i], xOff, yOff + i*spacing, w, h) {
				@SuppressWarnings("unchecked")
				public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
					if (!isStillHighlighted) {
						return false;
					}
					Preset<?> x = thing;
					Object defaults = x.getDefaults();
					// The defaults must be an instance of the writable settings' class, so a
					// subclass is accepted.
					if (writableSettings.getClass().isInstance(defaults)) {
						// getFields also returns inherited public fields.
						for (Field f : writableSettings.getClass().getFields()) {
							if (Modifier.isTransient(f.getModifiers()) || Modifier.isStatic(f.getModifiers())) {
								continue;
							}
							@SuppressWarnings("rawtypes")
							DecoratedField decorated = new DecoratedField(writableSettings, liveSettings, f);
							try {
								// Values are read from the defaults object with the same Field,
								// which works because the defaults are an instance of that class.
								Object value = f.get(defaults);
								decorated.set(value);
							} catch (Exception e) {
								System.err.println("Warning: Could not copy field " + f + " from defaults " + defaults + " to settingsObjects " + writableSettings + (liveSettings == null ? "" : ("/" + liveSettings.toString())));
								e.printStackTrace();
							}
						}
						MenuMan.playConfirm();
						menuMan.showMenu(PresetLoader.this.parent, mouse);
						return true;
					} else {
						// A class mismatch throws instead of returning false, so no field is
						// copied.
						throw new RuntimeException("Warning: Cannot load preset because preset class " + defaults.getClass() + " does not match settings class " + writableSettings.getClass());
					}
				}
				@Override
				public Selectable<?> up() {
					if (y0 > 0) {
						return PresetLoader.this.presets.get(y0 - 1);
					} else {
						// The first preset has no row above it.
						return null;
					}
				}
				@Override
				public Selectable<?> down() {
					if (y0 < PresetLoader.this.presets.size() - 1) {
						return PresetLoader.this.presets.get(y0 + 1);
					} else {
						return cancelButton;
					}
				}
				@Override
				public void highlight() {
					PresetLoader.this.highlight = this;
				}
			};
			this.presets.add(s);
		}
		// Cancel sits one spacing below the last preset.
		cancelButton = new Selectable<Object>(null, xOff, yOff + spacing*presets.length, w, h) {
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) {
					return false;
				}
				PresetLoader.this.escape(mouse);
				return true;
			}
			@Override
			public Selectable<?> up() {
				return PresetLoader.this.presets.get(PresetLoader.this.presets.size() - 1);
			}
			@Override
			public void highlight() {
				PresetLoader.this.highlight = this;
			}
		};
		// Cancel starts highlighted, so pressing confirm at once changes nothing.
		highlight = cancelButton;
	}

	@Override
	public void render(GL2 gl, float interp) {
		parent.render(gl, interp);
		// A quad in the skin colour at alpha 0.85 covers the whole 640 by 360 area and dims the
		// parent.
		gl.glColor4f(menuMan.skin[0], menuMan.skin[1], menuMan.skin[2], 0.85f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glVertex2f(0, 0);
		gl.glVertex2f(640, 0);
		gl.glVertex2f(0, 360);
		gl.glVertex2f(640, 360);
		gl.glEnd();
		for (Selectable<Preset<?>> s : presets) {
			MenuMan.drawButton(gl, s, highlight, mouseHover, false);
		}
		MenuMan.drawButton(gl, cancelButton, highlight, mouseHover, false);
		gl.glColor3f(1, 1, 1);
		// The icon sits 32 pixels in from Cancel's right edge and is centred vertically, 8 pixels
		// down in a 40-pixel row.
		MenuMan.drawIcon(gl, cancelButton.x() + cancelButton.width() - 32, cancelButton.y() + (cancelButton.height() - 24)/2, 24, 24, GFX.tex("m_goback").tex[0]);
		int txOffset = 16;
		int tyOffset = cancelButton.height()/2 + kirsty48.getFont().getSize()/5;
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		gl.glScalef(1, -1, 0);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		// Index -1 stands for Cancel, so all labels are drawn in one text batch; presets are
		// numbered from 1, for example "1: " plus the preset's toString.
		for (int i = -1; i < presets.size(); i ++) {
			String str;
			Selectable<?> butt;
			if (i == -1) {
				butt = cancelButton;
				str = text("Cancel", null);
			} else {
				butt = presets.get(i);
				str = (i + 1) + ": " + butt.thing.toString();
			}
			// The y value is negated because of the y flip set up above.
			kirsty48.draw3D(str, butt.x(), -butt.y(), 0, 0.5f);
		}
		kirsty48.end3DRendering();
		gl.glPopMatrix();
	}

	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		menuMan.showMenu(parent, mouse);
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		// The presets come before Cancel, matching the down navigation order.
		buf.addAll(presets);
		buf.add(cancelButton);
	}

	@Override
	public void destroy() {}
}
