/*
 * Builds a Swing editor with one tab per texture slot of a Texturable target. Each tab holds
 * editors for the texture name, subimage, image speed, offsets, repeats and the proportional flag,
 * and each editor is enabled only when the target implements the matching sub-interface. An edit
 * in a tab goes to applyValues, which snapshots that tab's values and queues a runnable on the
 * world editor. The runnable writes the values into the matching slots of every selected object
 * and, on the Swing thread, copies them into the other tabs ticked in the "Apply to" row. The
 * listeners share the applications matrix, and a static IndexPrioritizer remembers which tab is
 * selected across instances.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import graphics.GFX;
import graphics.Tex;

import gui.typeEditors.BooleanEditor;
import gui.typeEditors.FloatEditor;
import gui.typeEditors.IntegerEditor;
import gui.typeEditors.ResourceNameEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import main.Main;

import mechanics.editor.Placeable;
import mechanics.editor.Texturable;
import mechanics.editor.Texturable.ProportionalRepeatable;
import mechanics.editor.Texturable.TextureAnimatable;
import mechanics.editor.Texturable.TextureOffsettable;
import mechanics.editor.Texturable.TextureRepeatable;

import util.Calc;
import util.IndexPrioritizer;

public class TexturableEditor extends ObjectParamEditor<Texturable> {
	private static final long serialVersionUID = -3331004894340079994L;
	/**
	 * Its selected index is the slot whose row of applications the "Apply to" checkboxes show and
	 * edit.
	 */
	final JTabbedPane									slotsPane								= new JTabbedPane();
	/**
	 * Each editor array below is indexed by slot and sized to getNumTextureSlots() at construction
	 * time, so later calls must not see more slots than that.
	 */
	final ResourceNameEditor[]							textureEditor;
	final IntegerEditor[]								subImageEditor;
	final JLabel[]										subImageText;
	final JLabel[]										subImageLabel;
	final FloatEditor[]									hRepeatEditor;
	final FloatEditor[]									vRepeatEditor;
	final FloatEditor[]									hOffsetEditor;
	final FloatEditor[]									vOffsetEditor;
	final FloatEditor[]									imageSpeedEditor;
	final BooleanEditor[]								proportionalEditor;
	/**
	 * Holds only the names that pass the target's texture filter, and it is the choice list for
	 * every slot's texture editor.
	 */
	final String[]										textureList;
	// applications[from][to]: whether a change in slot 'from' is also applied to slot 'to'
	final boolean[][]									applications;
	/**
	 * Holds one checkbox per slot, showing applications[selected tab][slot], so its contents
	 * change whenever the selected tab changes.
	 */
	final BooleanEditor[]								appleToEditor;

	/**
	 * Is set while applyValues runs so that an action event fired during that call is not handled
	 * a second time.
	 */
	private boolean ignoreEvents = false;

	/**
	 * Is static, so the preferred tab is shared by all instances. The constructor reads it, each
	 * tab change reports to it through jump, and dumpPreferencesToFile saves it.
	 */
	private static IndexPrioritizer priorities = new IndexPrioritizer(6, "textures_tab.dat");

	public TexturableEditor(final Texturable target, String[] textureList) {
		super(target);
		String filter = target.getTextureFilter();
		// filter list
		this.textureList = Calc.filter(textureList, filter);
		final int num = target.getNumTextureSlots();
		textureEditor = new ResourceNameEditor[num];
		subImageEditor = new IntegerEditor[num];
		subImageLabel = new JLabel[num];
		subImageText = new JLabel[num];
		hRepeatEditor = new FloatEditor[num];
		vRepeatEditor = new FloatEditor[num];
		hOffsetEditor = new FloatEditor[num];
		vOffsetEditor = new FloatEditor[num];
		imageSpeedEditor = new FloatEditor[num];
		proportionalEditor = new BooleanEditor[num];
		applications = new boolean[num][num];
		for (int i = 0; i < num; ++i) {
			// Each slot always applies its own edits to itself. The slot's own checkbox is
			// disabled, so this diagonal entry cannot be cleared from the UI.
			applications[i][i] = true;
			final int tabIndex = i;
			// Captures tabIndex, so applyValues knows which slot's editors fired the event.
			final ActionListener indexedListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!ignoreEvents) {
						ignoreEvents = true;
						applyValues(e.getSource(), tabIndex);
						ignoreEvents = false;
					}
				}
			};
			Tex texture = target.getTexture(i);
			int subImage = target.getSubImage(i);
			boolean offsettable = target instanceof TextureOffsettable;
			// Targets that cannot be offset get 1.0 shown in editors that stay disabled.
			float hOffset = offsettable ? ((TextureOffsettable) target).getHOffset(i) : 1.0f;
			float vOffset = offsettable ? ((TextureOffsettable) target).getVOffset(i) : 1.0f;
			boolean repeatable = target instanceof TextureRepeatable;
			float hRepeat = repeatable ? ((TextureRepeatable) target).getHRepeat(i) : 1.0f;
			float vRepeat = repeatable ? ((TextureRepeatable) target).getVRepeat(i) : 1.0f;
			boolean animatable = target instanceof TextureAnimatable;
			// Non-animatable targets count as speed 0, which leaves the subimage controls usable
			// when the texture has several subimages.
			float imageSpeed = animatable ? ((TextureAnimatable) target).getImageSpeed(i) : 0.0f;
			boolean proportionalRepeatable = target instanceof ProportionalRepeatable;
			boolean proportional = proportionalRepeatable ? ((ProportionalRepeatable) target).isProportionalRepeatEnabled(i)
					: false;
			JPanel tab = new JPanel();
			tab.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridheight = 1;
			// The header rows span all three grid columns. The subimage row then splits into
			// label, editor and " / count".
			c.gridwidth = 3;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			String tip = "Change the texture for the indicated geometry element";
			String desc = target.getTextureDescription(i);
			if (desc == null) {
				desc = "Slot " + i;
			}
			// "texture:"
			JLabel l = new JLabel("Change object texture: " + desc);
			l.setToolTipText(tip);
			tab.add(l);
			c.gridy += 1;
			// texture cell
			textureEditor[i] = new ResourceNameEditor(textureName(texture), this.textureList, target.allowTextureNull(i));
			textureEditor[i].addActionListener(indexedListener);
			textureEditor[i].setToolTipText(tip);
			tab.add(textureEditor[i], c);
			// subimage cell
			tip = "Change the (initial) texture subimage for this texture. Has no effect on non-animated textures.";
			c.gridy += 1;
			c.gridwidth = 1;
			c.weightx = 0.0;
			subImageText[i] = new JLabel("Subimage: ");
			// The subimage controls are enabled only for a texture with more than one subimage
			// that is not animating. A 4-subimage texture at speed 0 enables them, while speed 0.5
			// or a 1-subimage texture disables them.
			subImageText[i].setEnabled(texture != null && texture.length > 1 && imageSpeed == 0.0f);
			subImageText[i].setToolTipText(tip);
			tab.add(subImageText[i], c);
			c.gridx += 1;
			c.weightx = 1.0;
			subImageEditor[i] = new IntegerEditor(subImage);
			subImageEditor[i].setEnabled(texture != null && texture.length > 1 && imageSpeed == 0.0f);
			subImageEditor[i].addActionListener(indexedListener);
			subImageEditor[i].setToolTipText(tip);
			tab.add(subImageEditor[i], c);
			tip = "The number of subimage in the currently selected texture";
			c.gridx += 1;
			c.weightx = 0.0;
			// For a null texture textureLength yields 0, so this label reads " / 0".
			subImageLabel[i] = new JLabel(" / " + textureLength(texture));
			subImageLabel[i].setEnabled(texture != null && texture.length > 1 && imageSpeed == 0.0f);
			subImageLabel[i].setToolTipText(tip);
			tab.add(subImageLabel[i], c);
			// image speed cell
			c.gridy += 1;
			tip = "Change the animation speed for this texture, where 0 is stagnant and 1 is 30 Hz.";
			c.gridx = 0;
			c.weightx = 0.0;
			c.gridwidth = 1;
			l = new JLabel("Image Speed: ");
			l.setToolTipText(tip);
			l.setEnabled(animatable);
			tab.add(l, c);
			c.gridx += 1;
			c.gridwidth = 2;
			c.weightx = 1.0;
			imageSpeedEditor[i] = new FloatEditor(imageSpeed, 1.0f);
			imageSpeedEditor[i].setEnabled(animatable);
			imageSpeedEditor[i].setToolTipText(tip);
			imageSpeedEditor[i].addActionListener(indexedListener);
			tab.add(imageSpeedEditor[i], c);
			// separator
			c.gridy += 1;
			c.gridx = 0;
			c.gridwidth = 3;
			JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
			// The separator and a 10x10 filler, scaled through Main.scaler, share one cell and
			// give vertical spacing before the offset rows.
			Dimension d = Main.scaler.dimension(10, 10);
			tab.add(sep, c);
			tab.add(new Box.Filler(d, d, d), c);
			// [hv] offset cells
			c.gridy += 1;
			tip = "<html><body>Set the horizontal and vertical normalized offset for the texture space.</body></html>";
			c.gridx = 0;
			c.weightx = 0.0;
			c.gridwidth = 1;
			l = new JLabel("H-Offset: ");
			l.setToolTipText(tip);
			l.setEnabled(offsettable);
			tab.add(l, c);
			c.gridx += 1;
			c.gridwidth = 2;
			c.weightx = 1.0;
			hOffsetEditor[i] = new FloatEditor(hOffset, 1.0f);
			hOffsetEditor[i].addActionListener(indexedListener);
			hOffsetEditor[i].setToolTipText(tip);
			hOffsetEditor[i].setEnabled(offsettable);
			tab.add(hOffsetEditor[i], c);
			c.gridy += 1;
			c.gridx = 0;
			c.weightx = 0.0;
			c.gridwidth = 1;
			l = new JLabel("V-Offset: ");
			l.setToolTipText(tip);
			l.setEnabled(offsettable);
			tab.add(l, c);
			c.gridx += 1;
			c.gridwidth = 2;
			c.weightx = 1.0;
			vOffsetEditor[i] = new FloatEditor(vOffset, 1.0f);
			vOffsetEditor[i].addActionListener(indexedListener);
			vOffsetEditor[i].setToolTipText(tip);
			vOffsetEditor[i].setEnabled(offsettable);
			tab.add(vOffsetEditor[i], c);
			// [hv] repeat cells
			c.gridy += 1;
			// The repeat editors feed setRepeat unchanged. Whether the value multiplies the
			// texture coordinate or divides the object scale depends on the proportional flag
			// below.
			tip = "<html><body>Set the horizontal and vertical scaling factor for the texture space.<br/>"
					+ "If proportional is disabled, the texture coordinate is multiplied by this value.<br/>E.g. the "
					+ "texture repeats this number of times across the object.<br/>Otherwise, the object scale is divided"
					+ " by this along the axis to get the texcoord.<br/>E.g. the texture repeats N times across the "
					+ "object if the scale is N times this number.</body></html>";
			c.gridx = 0;
			c.weightx = 0.0;
			c.gridwidth = 1;
			l = new JLabel("H-Repeat: ");
			l.setToolTipText(tip);
			l.setEnabled(repeatable);
			tab.add(l, c);
			c.gridx += 1;
			c.gridwidth = 2;
			c.weightx = 1.0;
			hRepeatEditor[i] = new FloatEditor(hRepeat, 1.0f);
			hRepeatEditor[i].addActionListener(indexedListener);
			hRepeatEditor[i].setToolTipText(tip);
			hRepeatEditor[i].setEnabled(repeatable);
			tab.add(hRepeatEditor[i], c);
			c.gridy += 1;
			c.gridx = 0;
			c.weightx = 0.0;
			c.gridwidth = 1;
			l = new JLabel("V-Repeat: ");
			l.setToolTipText(tip);
			l.setEnabled(repeatable);
			tab.add(l, c);
			c.gridx += 1;
			c.gridwidth = 2;
			c.weightx = 1.0;
			vRepeatEditor[i] = new FloatEditor(vRepeat, 1.0f);
			vRepeatEditor[i].addActionListener(indexedListener);
			vRepeatEditor[i].setToolTipText(tip);
			vRepeatEditor[i].setEnabled(repeatable);
			tab.add(vRepeatEditor[i], c);
			// proportional cell
			c.gridy += 1;
			tip = "Whether to scale the texture coordinates with the object. H/V-repeat are inverse when enabled.";
			c.gridx = 0;
			c.weightx = 0.0;
			c.gridwidth = 1;
			l = new JLabel("Proportional: ");
			l.setToolTipText(tip);
			l.setEnabled(proportionalRepeatable);
			tab.add(l, c);
			c.gridx += 1;
			c.gridwidth = 2;
			c.weightx = 1.0;
			proportionalEditor[i] = new BooleanEditor(proportional);
			proportionalEditor[i].addActionListener(indexedListener);
			proportionalEditor[i].setToolTipText(tip);
			proportionalEditor[i].setEnabled(proportionalRepeatable);
			tab.add(proportionalEditor[i], c);
			c.gridy += 1;
			// The tab title is the slot description, or "Slot i" when the target gives none.
			slotsPane.add(tab, desc);
		}
		setLayout(new BorderLayout());
		add(slotsPane, BorderLayout.CENTER);
		// Only indices below the slot count are acceptable, so a remembered tab from an object
		// with more slots is not selected here.
		slotsPane.setSelectedIndex(priorities.getPreferredIndex(
				new IndexPrioritizer.AvailabilityEvaluator() {
					public boolean isAvailable(int index) {
						if (index < num) {
							return true;
						}
						else {
							return false;
						}
					}
				}
			));
		JPanel applyToPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
		applyToPane.add(new JLabel("Apply to: "));
		// This is read after the selection is set, so the checkboxes start from the row of the tab
		// actually shown.
		int tabIndex = slotsPane.getSelectedIndex();
		appleToEditor = new BooleanEditor[num];
		for (int i = 0; i < num; ++i) {
			appleToEditor[i] = new BooleanEditor(applications[tabIndex][i]);
			final int applyIndex = i;
			appleToEditor[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The row is picked at click time from the currently selected tab, not from
					// the tab selected when the listener was built.
					applications[slotsPane.getSelectedIndex()][applyIndex] = appleToEditor[applyIndex]
							.getValue();
				}
			});
			// The selected slot's own checkbox is disabled so that it always applies to itself.
			appleToEditor[i].setEnabled(i != slotsPane.getSelectedIndex());
			applyToPane.add(appleToEditor[i]);
		}
		// On each tab switch, the new index is recorded as preferred and all checkboxes are
		// reloaded from that tab's row.
		slotsPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int tabIndex = slotsPane.getSelectedIndex();
				priorities.jump(tabIndex);
				for (int i = 0; i < num; ++i) {
					appleToEditor[i].setValue(applications[tabIndex][i]);
					appleToEditor[i].setEnabled(i != tabIndex);
				}
			}
		});
		// The button toggles: if any other slot is unticked, every slot is ticked; otherwise every
		// slot except the selected one is cleared. With 3 slots and tab 0 the row goes from
		// [T,T,F] to [T,T,T], and a second press gives [T,F,F].
		JButton butt = new JButton("All");
		butt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int tabIndex = slotsPane.getSelectedIndex();
				boolean mustTurnOn = false;
				for (int i = 0; i < num; ++i) {
					if (i != tabIndex) {
						if (!applications[tabIndex][i]) {
							mustTurnOn = true;
							break;
						}
					}
				}
				for (int i = 0; i < num; ++i) {
					boolean v = i == slotsPane.getSelectedIndex();
					applications[tabIndex][i] = v || mustTurnOn;
					appleToEditor[i].setValue(applications[tabIndex][i]);
				}
			}
		});
		applyToPane.add(butt);
		add(applyToPane, BorderLayout.NORTH);
	}

	/**
	 * A null texture counts as 0 subimages, which keeps the subimage controls disabled.
	 */
	private int textureLength(Tex texture) {
		if (texture == null) {
			return 0;
		}
		else {
			return texture.length;
		}
	}

	/**
	 * A null texture gives a null name, which the texture editor receives as its value.
	 */
	private String textureName(Tex texture) {
		if (texture == null) {
			return null;
		}
		else {
			return GFX.texAddress(texture);
		}
	}

	/**
	 * Only the mask bit with value 8 triggers a reload of the fields; other bits are ignored here.
	 */
	public void parametersChanged(byte mask) {
		if ((mask & 8) != 0) {
			resetFields();
		}
	}

	/**
	 * Reloads every field from the target. It relies on the slot count not exceeding the array
	 * sizes fixed in the constructor.
	 */
	private void resetFields() {
		int num = target.getNumTextureSlots();
		for (int i = 0; i < num; ++i) {
			textureEditor[i].setValue(textureName(target.getTexture(i)));
			int texLen = textureLength(target.getTexture(i));
			boolean animatable = target instanceof TextureAnimatable;
			float imageSpeed = animatable ? ((TextureAnimatable) target).getImageSpeed(i) : 0.0f;
			subImageText[i].setEnabled(texLen > 1 && imageSpeed == 0.0f);
			subImageEditor[i].setValue(target.getSubImage(i));
			subImageEditor[i].setEnabled(texLen > 1 && imageSpeed == 0.0f);
			subImageLabel[i].setText(" / " + texLen);
			subImageLabel[i].setEnabled(texLen > 1 && imageSpeed == 0.0f);
			// Editors for capabilities the target lacks keep their constructor values.
			if (target instanceof TextureRepeatable) {
				hRepeatEditor[i].setValue(((TextureRepeatable) target).getHRepeat(i));
				vRepeatEditor[i].setValue(((TextureRepeatable) target).getVRepeat(i));
			}
			if (target instanceof TextureOffsettable) {
				hOffsetEditor[i].setValue(((TextureOffsettable) target).getHOffset(i));
				vOffsetEditor[i].setValue(((TextureOffsettable) target).getVOffset(i));
			}
			if (animatable) {
				imageSpeedEditor[i].setValue(imageSpeed);
			}
			if (target instanceof ProportionalRepeatable) {
				proportionalEditor[i]
						.setValue(((ProportionalRepeatable) target)
								.isProportionalRepeatEnabled(i));
			}
		}
	}

	/**
	 * Works out which kind of edit happened from the source editor, snapshots all values of the
	 * source tab on the calling thread, and defers the actual changes to the world editor's queue.
	 */
	private void applyValues(Object source, final int selectedIndex) {
		final boolean chTex = (source == textureEditor[selectedIndex] ||
				source == subImageEditor[selectedIndex]);
		final boolean chOff = (source == hOffsetEditor[selectedIndex] ||
				source == vOffsetEditor[selectedIndex]);
		final boolean chRep = (source == hRepeatEditor[selectedIndex] ||
				source == vRepeatEditor[selectedIndex]);
		final boolean chProp = (source == proportionalEditor[selectedIndex]);
		final boolean chSpeed = (source == imageSpeedEditor[selectedIndex]);
		// An unknown source only prints a warning. With all five flags false, the queued work then
		// changes nothing on any object.
		if (!chTex && !chOff && !chRep && !chProp && !chSpeed) {
			System.err.println("Warning: TexturableEditor: Event source is not " + "selected: "
					+ source);
		}
		// Every editor value is read now rather than inside the runnable, so later edits do not
		// alter what this event applies.
		final String selTexName = textureEditor[selectedIndex].getValue();
		final float selHR = hRepeatEditor[selectedIndex].getValue();
		final float selVR = vRepeatEditor[selectedIndex].getValue();
		final float selHO = hOffsetEditor[selectedIndex].getValue();
		final float selVO = vOffsetEditor[selectedIndex].getValue();
		final boolean selProp = proportionalEditor[selectedIndex].getValue();
		final int selSub = subImageEditor[selectedIndex].getValue();
		final float selSp = imageSpeedEditor[selectedIndex].getValue();
		// The world changes are bracketed by startVisualOperation and endVisualOperation, which
		// run inside the queued runnable.
		WorldEditor.me.enqueueRunnable(new Runnable() {
			public void run() {
				WorldEditor.me.startVisualOperation();
				// Resolves the texture name here, and a null name means no texture.
				final Tex selTex = selTexName == null ? null : GFX.tex(selTexName);
				final int texLen = selTex == null ? 0 : selTex.length;
				int selSub2 = selSub;
				// The subimage is clamped into the texture's range. For example, 7 on a 4-subimage
				// texture becomes 3, and for a null texture texLen is 0, so it becomes -1 and is
				// then raised to 0.
				if (selSub2 >= texLen) {
					selSub2 = texLen - 1;
				}
				if (selSub2 < 0) { // can happen with selTex == null
					selSub2 = 0;
				}
				// This is a final copy of the clamped value for the Swing runnable below.
				final int selSub3 = selSub2;
				// The other tabs' editors are updated on the Swing thread. Only the ticked slots
				// other than the source are touched, and only if the source tab is still selected.
				// Because of the else-if chain, each event copies one kind of value.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						for (int i = 0; i < target.getNumTextureSlots(); ++i) {
							if (applications[selectedIndex][i] && i != selectedIndex &&
									selectedIndex == slotsPane.getSelectedIndex()) {
								if (chTex) {
									textureEditor[i].setValue(selTexName);
									subImageEditor[i].setValue(selSub3);
								}
								else if (chSpeed) {
									imageSpeedEditor[i].setValue(selSp);
								}
								else if (chOff) {
									hOffsetEditor[i].setValue(selHO);
									vOffsetEditor[i].setValue(selVO);
								}
								else if (chRep) {
									hRepeatEditor[i].setValue(selHR);
									vRepeatEditor[i].setValue(selVR);
								}
								else if (chProp) {
									proportionalEditor[i].setValue(selProp);
								}
							}
						}
					}
				});
				// Each ticked slot i is written into every selected Texturable that has a slot i
				// whose description equals the target's, so objects whose slot i means something
				// else are skipped. Objects.equals also matches two null descriptions.
				for (int i = 0; i < target.getNumTextureSlots(); ++i) {
					if (applications[selectedIndex][i]) {
						String targetDesc = target.getTextureDescription(i);
						for (Placeable p : WorldEditor.me.getSelectedObjects()) {
							if (p instanceof Texturable) {
								if (((Texturable) p).getNumTextureSlots() > i &&
										Objects.equals(((Texturable) p).getTextureDescription(i), targetDesc)) {
									// The texture setter gets the clamped subimage, not the raw
									// editor value.
									if (chTex) {
										((Texturable) p).setTexture(i, selTex, selSub2);
									}
									// Each setter below runs only if the selected object supports
									// that capability, whatever the target supports.
									if (chSpeed && p instanceof TextureAnimatable) {
										((TextureAnimatable) p).setImageSpeed(i, selSp);
									}
									if (chOff && p instanceof TextureOffsettable) {
										((TextureOffsettable) p).setOffset(i, selHO, selVO);
									}
									if (chRep && p instanceof TextureRepeatable) {
										((TextureRepeatable) p).setRepeat(i, selHR, selVR);
									}
									if (chProp && p instanceof ProportionalRepeatable) {
										((ProportionalRepeatable) p).setProportionalRepeat(
												i, selProp);
									}
								}
							}
						}
					}
				}
				WorldEditor.me.endVisualOperation();

			}
		});
	}

	/**
	 * Applies the same conditions the constructor uses, combined with en, so re-enabling does not
	 * switch on editors for capabilities the target lacks.
	 */
	protected void setSubcomponentsEnabled(boolean en) {
		int num = target.getNumTextureSlots();
		for (int i = 0; i < num; ++i) {
			textureEditor[i].setEnabled(en);
			int texLen = textureLength(target.getTexture(i));
			boolean animatable = target instanceof TextureAnimatable;
			float imageSpeed = animatable ? ((TextureAnimatable) target).getImageSpeed(i) : 0.0f;
			subImageText[i].setEnabled(en && texLen > 1 && imageSpeed == 0.0f);
			subImageEditor[i].setEnabled(en && texLen > 1 && imageSpeed == 0.0f);
			subImageLabel[i].setEnabled(en && texLen > 1 && imageSpeed == 0.0f);
			hRepeatEditor[i].setEnabled(en && (target instanceof TextureRepeatable));
			vRepeatEditor[i].setEnabled(en && (target instanceof TextureRepeatable));
			hOffsetEditor[i].setEnabled(en && (target instanceof TextureOffsettable));
			vOffsetEditor[i].setEnabled(en && (target instanceof TextureOffsettable));
			imageSpeedEditor[i].setEnabled(en && animatable);
			proportionalEditor[i].setEnabled(en && (target instanceof ProportionalRepeatable));
		}
	}

	/**
	 * Writes the shared tab preferences to the prioritizer's file. Because the method is static,
	 * it needs no editor instance.
	 */
	public static void dumpPreferencesToFile() {
		priorities.dumpToFile();
	}
}
