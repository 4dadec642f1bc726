/*
 * Edits a 3D vector with a text field and an optional combo box of presets. The combo box's first
 * entry always shows a summary of the current value, and choosing any other entry computes a new
 * vector from the stored one. Field edits and preset choices both go through setValue(val, true),
 * which updates the field and the summary and fires action events when the stored vector changes.
 * With autoNormalize on, getValue returns a normalized vector and the NORMALIZE preset is left
 * out.
 */
package gui.typeEditors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;

import util.V3D;

/**
 * A GUI for inputting a three-dimensional vector (V3D).
 *
 */
public class V3DEditor extends TypeEditor<V3D> implements ActionListener
{
	private static final long serialVersionUID = -118453273518947946L;

	private enum Preset
	{
		ZERO, X, X_MINUS, Y, Y_MINUS, Z, Z_MINUS, NORMALIZE, MULTIPLY, ADD
	}

	public interface V3DPreset
	{
		/** Return a copy of the input V3D with the preset changes applied. */
		public V3D getV3D(V3D current);
		public String getName();
	}

	/**
	 * One decimal place, so 0.6667 shows as 0.7.
	 */
	private static final NumberFormat format = new DecimalFormat("0.0");

	V3DEditorField field;
	StringConstantEditor presetEditor;
	String[] presets;
	V3D value;
	boolean autoNormalize;
	private HashMap<String, V3DPreset> additionalPresets;

	public V3DEditor(V3D initialValue, boolean autoNormalize, boolean showPresetBox, V3DPreset[] additionalPresets)
	{
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.autoNormalize = autoNormalize;

		value = initialValue.clone();

		Preset[] presetEnums = Preset.values();
		ArrayList<String> presetList = new ArrayList<String>();
		// Placeholder at index 0; the first setValue replaces it with the value summary.
		presetList.add("missingno");
		for (int i = 0; i < presetEnums.length; i++)
			// When autoNormalize is activated, normalization is unnecessary and
			// only makes the vector symbol lengthy.
			if ((autoNormalize && presetEnums[i] != Preset.NORMALIZE) || !autoNormalize)
				presetList.add(presetEnums[i].toString());
		// Looked up by display name in actionPerformed; a duplicate name keeps the last preset in
		// the map but lists the name twice.
		this.additionalPresets = new HashMap<>();
		if(additionalPresets != null)
			for(V3DPreset p : additionalPresets)
			{
				presetList.add(p.getName());
				this.additionalPresets.put(p.getName(), p);
			}
		presets = new String[presetList.size()];
		presetList.toArray(presets);

		field = new V3DEditorField(initialValue, 9, true);
		field.setMinimumSize(field.getPreferredSize());
		// Field edits go through setValue with fire set, so listeners hear about typed changes.
		field.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				V3D newVal = value.clone();
				newVal = field.getValue();
				setValue(newVal, true);
			}
		});
		this.add(field);

		if (showPresetBox)
		{
			presetEditor = new StringConstantEditor(null, presets, false);
			presetEditor.addActionListener(this);
			this.add(presetEditor);
		}

		// Must run after presetEditor exists so the placeholder is swapped for the summary. fire
		// is false, so building the editor notifies no one.
		setValue(initialValue, false);
		setToolTipTextToSubComponents("Edit this vector.");
	}

	private String getStringValue()
	{
		V3D val = this.getValue();
		// Example: (1, 2, 2) without autoNormalize gives "1.0 2.0 2.0:3.0"; with it, getValue
		// normalizes to about (0.33, 0.67, 0.67), giving "0.3 0.7 0.7:(norm)".
		return format.format(val.x()) + " " + format.format(val.y()) + " " + format.format(val.z()) + ":"
				+ (autoNormalize ? "(norm)" : format.format(val.len()));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void setValue(V3D val, boolean fire)
	{
		// Update the editing fields
		V3D pVal = value;
		// Stores the raw vector; normalizing happens only in getValue.
		value = val;
		field.setValue(val);
		if (presetEditor != null)
		{
			// Replace the first entry of the presets with an up-to-date estimate
			// of the current value.
			ComboBoxModel m = presetEditor.box.getModel();
			if (m instanceof MutableComboBoxModel)
			{
				String nv = getStringValue();
				// ignoreEvents is raised only around the model edits; if the following
				// setValue(nv) reaches actionPerformed, the index-0 check there makes it return.
				presetEditor.ignoreEvents = true;
				((MutableComboBoxModel) m).removeElementAt(0);
				((MutableComboBoxModel) m).insertElementAt(nv, 0);
				presetEditor.ignoreEvents = false;
				// Select the freshly inserted current-value entry.
				presetEditor.setValue(nv);
			}
			else
				throw new RuntimeException("Wrong ComboBoxModel!");
		}
		if (fire)
		{
			// No meaningful value given initially, don't compare because |null| doesn't work.
			if ((pVal == null && value != null) || !pVal.equals(value))
				fireActionEvents();
		}
	}

	@Override
	public V3D getValue()
	{
		// Returns a fresh object each call, so callers changing the result leave value as it is.
		if (autoNormalize)
			return value.clone().normalize();
		else
			return value.clone();
	}

	@Override
	public void setValue(V3D val)
	{
		setValue(val, false);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() != presetEditor)
			throw new IllegalArgumentException("Invalid source for event");
		// Selecting the summary entry at index 0 does nothing.
		if (presetEditor.box.getSelectedIndex() == 0)
			return; // Ignore the current-value entry at index 0.
		// Presets are matched by name: built-in names first, then additionalPresets, which get a
		// clone of the raw stored vector. Unknown names only log a warning.
		String p = presetEditor.getValue();
		if (p.equals(Preset.ZERO.toString()))
			setValue(V3D.ZERO.clone(), true);
		else
		if (p.equals(Preset.X.toString()))
			setValue(V3D.X.clone(), true);
		else
		if (p.equals(Preset.X_MINUS.toString()))
			setValue(V3D.NEG_X.clone(), true);
		else
		if (p.equals(Preset.Y.toString()))
			setValue(V3D.Y.clone(), true);
		else
		if (p.equals(Preset.Y_MINUS.toString()))
			setValue(V3D.NEG_Y.clone(), true);
		else
		if (p.equals(Preset.Z.toString()))
			setValue(V3D.Z.clone(), true);
		else
		if (p.equals(Preset.Z_MINUS.toString()))
			setValue(V3D.NEG_Z.clone(), true);
		else
		if (p.equals(Preset.NORMALIZE.toString()))
			setValue((value.clone().normalize()), true);
		else
		if (p.equals(Preset.MULTIPLY.toString()))
		{
			// Example: (1, 2, 3) with factor 2 becomes (2, 4, 6); Cancel leaves the value
			// unchanged.
			DoubleEditor factorEditor = new DoubleEditor(1.0, 1.0);
			if (JOptionPane.showConfirmDialog(null, factorEditor, "Factor",
					JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
			{
				setValue(value.clone().multiply(factorEditor.getValue()), true);
			}
		}
		else
		if (p.equals(Preset.ADD.toString()))
		{
			// Three fields starting at 0 give the x, y and z terms added to the current vector.
			DoubleEditor ve0 = new DoubleEditor(0.0, 1.0, 3, true);
			DoubleEditor ve1 = new DoubleEditor(0.0, 1.0, 3, true);
			DoubleEditor ve2 = new DoubleEditor(0.0, 1.0, 3, true);
			JPanel editors = new JPanel();
			editors.add(ve0);
			editors.add(ve1);
			editors.add(ve2);
			if (JOptionPane.showConfirmDialog(null, editors, "Terms",
					JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
			{
				setValue(value.clone().add(ve0.getValue(), ve1.getValue(), ve2.getValue()), true);
			}
		}
		else
		if(additionalPresets.containsKey(p))
			setValue(additionalPresets.get(p).getV3D(value.clone()), true);
		else
			System.err.println("Warning: Unknown V3D preset op: " + p);
	}

	@Override
	public void setToolTipTextToSubComponents(String text)
	{
		if (presetEditor != null)
			presetEditor.setToolTipText(text);
		String fieldTip = text;
		String fieldTipEnd = "Define the x/y/z values here.";
		// Inform the user where they can change the x/y/z values,
		// keeping HTML tooltips well-formed.
		int endIndex = fieldTip.lastIndexOf("</body>");
		if (endIndex != -1)
			fieldTip = fieldTip.substring(0, endIndex) + "<br/>" + fieldTipEnd + "</body></html>";
		else
			fieldTip += " " + fieldTipEnd;
		field.setToolTipText(fieldTip);
	}

	@Override
	public void setSubComponentsEnabled(boolean en)
	{
		if (presetEditor != null)
			presetEditor.setEnabled(en);
		field.setEnabled(en);
	}

}
