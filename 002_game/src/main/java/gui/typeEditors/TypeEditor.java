/*
 * Provides the base Swing panel for editing one typed value, plus factories that pick a concrete
 * editor for a Class and modifier set. parseAndGetEditor turns a default string into a typed value
 * through TypeParser, then hands it to getEditor, which picks the subclass. A bound editor links
 * two ways to a Property: property changes come in through valueChanged and call setValue, and
 * user edits fire action events that write getValue back with set. Subclasses report edits through
 * fireActionEvents, which the doNotFireEvents flag can silence. FlashThread delays a Runnable and
 * restarts the delay on each new request.
 */
package gui.typeEditors;

import static gui.typeEditors.TypeParser.*;

import graphics.GFX;

import gui.EditorUI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mechanics.SP;

import util.Calc;
import util.EnumUtil;
import util.NullTuple;
import util.OwgEnum;
import util.Property;
import util.PropertyListener;
import util.V3D;

/** An abstract GUI element for editing objects. */
public abstract class TypeEditor<T> extends JPanel implements PropertyListener<T>
{
	private static final long serialVersionUID = -8989708150059028721L;
	/**
	 * Listeners notified in order of addition; one added twice is called twice.
	 */
	protected ArrayList<ActionListener> actionListeners = new ArrayList<ActionListener>();
	/**
	 * While true, fireActionEvents returns at once, so a subclass can set this to change its value
	 * without notifying listeners.
	 */
	protected boolean doNotFireEvents = false;
	/**
	 * Once false, the final setEnabled ignores every call, so the editor stays in whatever state
	 * disableEditability left it.
	 */
	protected boolean editable = true;

	protected TypeEditor()
	{
		this.setLayout(new BorderLayout());
	}

	public void addActionListener(ActionListener e)
	{
		actionListeners.add(e);
	}

	public void removeActionListener(ActionListener e)
	{
		actionListeners.remove(e);
	}

	protected void fireActionEvents()
	{
		fireActionEvents(null);
	}

	/**
	 * Builds one ACTION_PERFORMED event with command "Value Changed" and delivers it to each
	 * listener except the one given, compared by reference; null excludes none.
	 */
	protected void fireActionEvents(ActionListener exception)
	{
		if (doNotFireEvents)
			return;
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Value Changed");
		for (ActionListener a : actionListeners)
			if (a != exception)
				a.actionPerformed(e);
	}

	/** Get the value of this editor */
	public abstract T getValue();

	/** Get the value of this editor, in string form */
	public String getValueString()
	{
		T value = getValue();
		if (value == null)
			return "null";
		return value.toString();
	}

	/** Directly set the value of this editor */
	public abstract void setValue(T value);

	/**
	 * Runs a task on the Swing event thread once a deadline passes, where the deadline can be
	 * moved later while it waits; the constructor sets the deadline to now plus ms and starts the
	 * thread.
	 */
	private class FlashThread extends Thread
	{
		long ms;
		Runnable task;

		FlashThread(Runnable task, int ms)
		{
			super("Type-Editor-Flash-Thread");
			this.task = task;
			this.ms = System.currentTimeMillis() + ms;
			start();
		}

		@Override
		public void run()
		{
			boolean run = true;
			while (run)
			{
				long time = System.currentTimeMillis();
				// ms(0) returns its argument, so this test is true on each pass; the real deadline
				// check is inside flashThread(task, 0), which returns null once the task has been
				// queued and so ends the loop.
				if (time > ms(0))
					if (flashThread(task, 0) == null)
						run = false;
			}
		}

		/**
		 * A positive ms resets the deadline to now plus ms; locks on the thread object, not on the
		 * editor.
		 */
		synchronized int ms(int ms)
		{
			if (ms > 0)
				this.ms = System.currentTimeMillis() + ms;
			return ms;
		}
	}

	private FlashThread flashThread;

	/**
	 * With ms > 0 this schedules the task, or pushes back a pending one; with ms == 0 it is the
	 * poll that FlashThread makes. Example: calls with ms = 300 at t = 0 and t = 200 move the
	 * deadline to t = 500, so the first task runs once, after t = 500.
	 */
	protected synchronized FlashThread flashThread(Runnable task, int ms)
	{
		if (ms == 0)
		{
			if (System.currentTimeMillis() > flashThread.ms)
			{
				SwingUtilities.invokeLater(task);
				flashThread = null;
			}
		}
		else
		{
			if (flashThread == null)
				flashThread = new FlashThread(task, ms);
			else
			// Already a running instance, just reset the delay.
				flashThread.ms(ms);
		}
		return flashThread;
	}

	/** Parse a value from the given default and return a TypeEditor using it. */
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public static TypeEditor<?> parseAndGetEditor(Class<?> type, String defaultValue, SP modifiers,
			EditorUI dataSrc)
	{
		// Null or unparsable input falls back per type: 1 for integer and floating types, false
		// for booleans, the enum constant at index 1, "" for String, four 1s for float[], V3D.ZERO
		// for V3D. NullTuple gets null. The list and String[] branches read modifiers.
		if (type.equals(NullTuple.class))
		{
			return getEditor(type, null, modifiers, dataSrc);
		}
		if (type.equals(Boolean.class) || type.equals(boolean.class))
			return getEditor(type, parseBoolean(defaultValue, false), modifiers, dataSrc);
		else
		if (type.equals(Byte.class) || type.equals(byte.class))
			return getEditor(type, parseByte(defaultValue, (byte) 1), modifiers, dataSrc);
		else
		if (type.equals(Short.class) || type.equals(short.class))
			return getEditor(type, parseShort(defaultValue, (short) 1), modifiers, dataSrc);
		else
		if (type.equals(Integer.class) || type.equals(int.class))
			return getEditor(type, parseInteger(defaultValue, 1), modifiers, dataSrc);
		else
		if (type.equals(Long.class) || type.equals(long.class))
			return getEditor(type, parseLong(defaultValue, 1l), modifiers, dataSrc);
		else
		if (OwgEnum.isOwgEnum(type))
			return getEditor(type, parseOwgEnum(type.asSubclass(OwgEnum.class), defaultValue, 1),
					modifiers, dataSrc);
		else
		if (EnumUtil.isEnum(type))
			return getEditor(type, parseEnum(EnumUtil.getEnumClass(type), defaultValue, 1), modifiers,
					dataSrc);
		else
		if (type.equals(Float.class) || type.equals(float.class))
			return getEditor(type, parseFloat(defaultValue, 1f), modifiers, dataSrc);
		else
		if (type.equals(Double.class) || type.equals(double.class))
			return getEditor(type, parseDouble(defaultValue, 1d), modifiers, dataSrc);
		else
		if (type.equals(ArrayList.class))
			return getEditor(type, parseList(defaultValue, modifiers.getSplitDelimiter()), modifiers,
					dataSrc);
		else
		if (type.equals(String[].class))
			return getEditor(type,
					parseStringArray(defaultValue, modifiers.getSplitDelimiter()), modifiers, dataSrc);
		else
		if (type.equals(String.class))
			return getEditor(type, parseString(defaultValue, ""), modifiers, dataSrc);
		else
		if (type.equals(float[].class))
			return getEditor(type, parseFloatArray(defaultValue, new float[]
			{ 1f, 1f, 1f, 1f }, 4), modifiers, dataSrc);
		else
		if (type.equals(V3D.class))
			return getEditor(type, parseV3D(defaultValue, V3D.ZERO), modifiers, dataSrc);
		else
		{
			// Unsupported types give a warning and a null editor, which callers must handle.
			System.err.println("Warning: No editor for string: " + type + ", " + defaultValue);
			return null;
		}
	}

	/** Return a TypeEditor for editing the given Class and object of that Class. */
	@SuppressWarnings({ "rawtypes", "deprecation", "unchecked" })
	public static TypeEditor<?> getEditor(Class<?> type, Object defaultValue, SP modifiers,
			EditorUI dataSrc)
	{
		// defaultValue is cast to the editor's type, so it must match type. For Float and Double,
		// the Angle modifier passes 57.29578 (180/π) as the second constructor argument instead of
		// 1.
		if (type.equals(NullTuple.class))
			return new NullaryEditor((NullTuple) defaultValue);

		if (type.equals(Boolean.class) || type.equals(boolean.class))
			return new BooleanEditor((Boolean) defaultValue);
		else
		if (type.equals(Byte.class) || type.equals(byte.class))
			return new ByteEditor((Byte) defaultValue);
		else
		if (type.equals(Short.class) || type.equals(short.class))
			return new ShortEditor((Short) defaultValue);
		else
		if (type.equals(Integer.class) || type.equals(int.class))
			return new IntegerEditor((Integer) defaultValue);
		else
		if (type.equals(Long.class) || type.equals(long.class))
			return new LongEditor((Long) defaultValue);
		else
		if (EnumUtil.isEnum(type))
			return new EnumEditor((Enum) defaultValue);
		else
		if (OwgEnum.isOwgEnum(type))
			return new OwgEnumEditor((OwgEnum) defaultValue);
		else
		if (type.equals(Float.class) || type.equals(float.class))
			return new FloatEditor((Float) defaultValue,
					modifiers.contains(SP.Angle.class) ? 57.29578F : 1f);
		else
		if (type.equals(Double.class) || type.equals(double.class))
			return new DoubleEditor((Double) defaultValue,
					modifiers.contains(SP.Angle.class) ? 57.295780181884766 : 1.0);
		else
		if (type.equals(ArrayList.class))
			return new StringListEditor((ArrayList<String>) defaultValue, modifiers.getFilter(),
					modifiers.getSplitDelimiter(), modifiers.getDisplayDelimiter(),
					modifiers.shouldRetainEmptyStrings());
		else
		if (type.equals(String[].class))
			return new StringArrayEditor((String[]) defaultValue, modifiers.getFilter(),
					modifiers.getSplitDelimiter(), modifiers.getDisplayDelimiter(),
					modifiers.shouldRetainEmptyStrings());
		else
		if (type.equals(String.class))
		{
			// The first modifier present wins, in the order OBJ, HPRF, Texture, FileList, BVH,
			// Python, then plain String. NonNull turns the nullable flag off. dataSrc is read only
			// for OBJ, Texture and BVH.
			if (modifiers.contains(SP.OBJ.class))
				return new ResourceNameEditor((String) defaultValue, Calc.filter(dataSrc.objStrings,
						modifiers.getFilter()), !modifiers.contains(SP.NonNull.class));
			else
			if (modifiers.contains(SP.HPRF.class))
				return new StringConstantEditor((String) defaultValue,
						Calc.filter(GFX.getHPRFNames(), modifiers.getFilter()),
						!modifiers.contains(SP.NonNull.class));
			else
			if (modifiers.contains(SP.Texture.class))
				return new ResourceNameEditor((String) defaultValue, Calc.filter(dataSrc.textureStrings,
						modifiers.getFilter()), !modifiers.contains(SP.NonNull.class));
			else
			if (modifiers.contains(SP.FileList.class))
				return new ResourceNameEditor((String) defaultValue,
						Calc.filter(Calc.listFileNames(modifiers.getFileListFolder(),
								modifiers.getFileListModeMask()), modifiers.getFilter()),
						!modifiers.contains(SP.NonNull.class));
			else
			if (modifiers.contains(SP.BVH.class))
				return new ResourceNameEditor((String) defaultValue, Calc.filter(dataSrc.bvhStrings,
						modifiers.getFilter()), !modifiers.contains(SP.NonNull.class));
			else
			if (modifiers.contains(SP.Python.class))
				return new PythonEditor(null, (String) defaultValue);
			else
				return new StringEditor((String) defaultValue, modifiers.getFilter());
		}
		else
		if (type.equals(float[].class))
			return new ColorEditor((float[]) defaultValue);
		else
		if (type.equals(V3D.class))
		{
			// The Normalized modifier turns on auto-normalizing, and the preset box is always
			// shown with no extra presets.
			return new V3DEditor((V3D) defaultValue, modifiers.contains(SP.Normalized.class), true, null);
		}
		else
		{
			System.err.println("Warning: No editor for object: " + type + ", " + defaultValue);
			return null;
		}
	}

	/** Return a TypeEditor bound to the given property. */
	@SuppressWarnings("unchecked")
	public static <X> TypeEditor<X> createBoundEditor(final Property<X> property, SP modifiers,
			EditorUI dataSrc)
	{
		// The editor starts from the property's current value and type before binding, so it shows
		// the property's state from the first moment.
		TypeEditor<X> editor = (TypeEditor<X>) getEditor(property.getType(), property.get(), modifiers,
				dataSrc);
		editor.bind(property);
		return editor;
	}

	public void bind(final Property<T> property)
	{
		// Registers the editor as the property's listener, so outside changes reach valueChanged.
		property.addListener(this);
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Each fired edit writes the current value back, passing this editor as the second
				// argument.
				property.set(getValue(), TypeEditor.this);
			}
		});
	}

	@Override
	public void valueChanged(Property<? extends T> property, T oldValue, T newValue)
	{
		// Only updates the display; whether this fires action events depends on the subclass's
		// setValue.
		setValue(newValue);
	}

	@Override
	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		setToolTipTextToSubComponents(text);
	}

	public abstract void setToolTipTextToSubComponents(String text);

	@Override
	public final void setEnabled(boolean en)
	{
		// Both the panel and its subcomponents change together; a subclass overrides
		// setSubComponentsEnabled, since this method is final.
		if (editable)
		{
			super.setEnabled(en);
			setSubComponentsEnabled(en);
		}
	}

	public abstract void setSubComponentsEnabled(boolean en);

	@SuppressWarnings("unchecked")
	public void setObjectValue(Object value)
	{
		// Unchecked cast; a value of the wrong type fails only when the subclass uses it.
		setValue((T) value);
	}

	public void disableEditability()
	{
		// setEnabled(false) must run while editable is still true, or the guard would skip the
		// disabling.
		setEnabled(false);
		editable = false;
	}

	/**
	 * Returns true if this TypeEditor would like to be expanded to take the full height available to
	 * its parent container. This is just to modify its layout in the GUI.
	 */
	public boolean shouldGrowHeight()
	{
		return false;
	}

	/**
	 * The object's UI has been destroyed; do any kind of cleanup manually here. This is safe to call
	 * multiple times.
	 */
	public void destroy()
	{
	}
}
