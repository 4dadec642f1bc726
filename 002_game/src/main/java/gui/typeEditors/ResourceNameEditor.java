/*
 * Edits a resource path string by letting the user pick one of a given set of resource paths from
 * a combo box. Each path is split at its last slash into a display name, and the choices are
 * sorted by simple name, then namespace. A ConstantEditor holds the selection; this class turns
 * strings into display names on set, turns them back into full paths on get, and re-fires the
 * inner editor's action events as its own.
 */
package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import main.Main;

import util.Calc;

public class ResourceNameEditor extends TypeEditor<String> implements ActionListener {

	ConstantEditor<ResourceDisplayName> ed;

	@SuppressWarnings("javadoc")
	public static class ResourceDisplayName implements Comparable<ResourceDisplayName> {
		public final String simpleName;
		public final String namespace;

		public ResourceDisplayName(String name) {
			// With no slash, sep is -1, so namespace is empty and simpleName is the whole path;
			// "img/hero" gives namespace "img/" and simpleName "hero".
			int sep = name.lastIndexOf('/');
			namespace = name.substring(0, sep + 1);
			simpleName = name.substring(sep + 1);
		}

		@Override
		public int compareTo(ResourceDisplayName o) {
			if (o == null) {
				// A null argument sorts after every display name.
				return -1;
			}
			int cmp = simpleName.compareTo(o.simpleName);
			if (cmp == 0) {
				return namespace.compareTo(o.namespace);
			}
			return cmp;
		}

		public String getName() {
			return namespace + simpleName;
		}

		@Override
		public String toString() {
			if (namespace.isEmpty()) {
				return simpleName;
			}
			// Pads with 8 - length % 6 spaces, between 3 and 8; "hero" (length 4) gets 4 spaces,
			// giving "hero    [img/]".
			return simpleName + Calc.repeat(" ", 8 - simpleName.length() % 6) + "[" + namespace + "]";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
			result = prime * result + ((simpleName == null) ? 0 : simpleName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ResourceDisplayName other = (ResourceDisplayName) obj;
			if (namespace == null) {
				if (other.namespace != null) {
					return false;
				}
			} else if (!namespace.equals(other.namespace)) {
				return false;
			}
			if (simpleName == null) {
				if (other.simpleName != null) {
					return false;
				}
			} else if (!simpleName.equals(other.simpleName)) {
				return false;
			}
			return true;
		}

	}

	public ResourceNameEditor(String initialValue, String[] resources, boolean allowNull) {
		ResourceDisplayName[] names = new ResourceDisplayName[resources.length];
		for (int i = 0; i < resources.length; i++) {
			names[i] = new ResourceDisplayName(resources[i]);
		}
		// Identical paths are kept, not merged.
		Arrays.sort(names);
		ed = new ConstantEditor<>(val(initialValue), names, allowNull);
		ed.addActionListener(this);
		// A monospaced font makes each padding space the same width; the size grows with the UI
		// scale.
		ed.box.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12 * Main.scaler.getUIScale()));
		this.setLayout(new BorderLayout());
		this.add(ed, BorderLayout.CENTER);
	}

	private ResourceDisplayName val(String value) {
		if (value == null) {
			return null;
		}
		return new ResourceDisplayName(value);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Events from the inner editor are re-fired to this editor's listeners; any other event is
		// handed to the inner editor.
		if (e.getSource() == ed) {
			fireActionEvents();
		} else {
			ed.actionPerformed(e);
		}
	}

	@Override
	public String getValue() {
		ResourceDisplayName val = ed.getValue();
		if (val == null) {
			return null;
		}
		// The namespace keeps its trailing slash, so joining the parts rebuilds the original path.
		return val.getName();
	}

	@Override
	public void setValue(String val) {
		ed.setValue(val(val));
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		ed.setToolTipTextToSubComponents(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		ed.setSubComponentsEnabled(en);
	}

	@Override
	public boolean shouldGrowHeight() {
		return ed.shouldGrowHeight();
	}

}
