/*
 * A Swing editor for a V3D value shown as text. Pressing Enter in the field or moving focus away
 * from it parses the text with V3D.parseV3D. A valid value that differs from the current one is
 * stored, action listeners are fired and the field flashes green. Invalid text flashes red, and
 * the field is rewritten with the last accepted value. The ignoreEvents flag stops the text
 * rewrite in setValue from running parsing again.
 */
package gui.typeEditors;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import util.Calc;
import util.V3D;

public class V3DEditorField extends TypeEditor<V3D> implements ActionListener, FocusListener
	{
	static final long	serialVersionUID	= 2704835030524222886L;

	static final int			DEFAULT_COLUMNS		= 9;

	JTextField	field;
	V3D			value;
	
	boolean	ignoreEvents		= false;
	Color	origcolor;
	
	double	displayValueMultiplier;
	
	public V3DEditorField(V3D initialValue, int columns, boolean permitGrowing)
		{
		if (!permitGrowing)	this.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		field = new JTextField();
		origcolor = field.getBackground();
		field.setColumns(columns);
		setValue(initialValue, false);

		add(field);
		
		field.addActionListener(this);
		field.addFocusListener(this);
		}
	
	protected void setValue(V3D val, boolean fire)
		{
		V3D pVal = this.value;
		value = val;
		
		// Raised while the text is rewritten so that any focus or action callback during the
		// rewrite does not re-enter parseValue.
		ignoreEvents = true;
		int ppos = field.getCaretPosition();
		field.setText(String.valueOf(val));
		// Puts the caret back near where the user left it rather than where setText leaves it.
		field.setCaretPosition(Calc.limit(ppos, 0, field.getText().length() + 1));
		ignoreEvents = false;
		
		// The constructor passes fire=false, so a null previous value on first use is never
		// dereferenced here.
		if (fire && !pVal.equals(this.value))
			{
			fireActionEvents();
			flash(Color.GREEN);
			}
		}
	
	@Override public void focusGained(FocusEvent e)
		{
		}
	
	@Override public void focusLost(FocusEvent e)
		{
		if (!ignoreEvents) parseValue();
		}
	
	@Override public void actionPerformed(ActionEvent e)
		{
		if (!ignoreEvents) parseValue();
		}
	
	private void parseValue()
		{
		try
			{
			setValue(V3D.parseV3D(field.getText()), true);
			}
		catch (IllegalArgumentException e)
			{
			flash(Color.RED);
			// Writes the last accepted value back into the field without firing, which discards
			// the bad text.
			setValue(value, false);
			}
		}
	
	synchronized void color(Color color)
		{
		field.setBackground(color);
		}
	
	private void flash(final Color color)
		{
		color(color);
		// flashThread runs the restore task with the argument 33, returning the field to the
		// background captured in the constructor.
		flashThread(new Runnable()
			{
			@Override public void run()
				{
				color(origcolor);
				}
			}, 33);
		}
	
	@Override
	public void setToolTipTextToSubComponents(String text)
		{
		field.setToolTipText(text);
		}
	
	@Override
	public void setSubComponentsEnabled(boolean en)
		{
		field.setEnabled(en);
		}
	
	@Override
	public V3D getValue()
		{
		return value;
		}
	@Override
	public void setValue(V3D val)
		{
		// External updates never notify listeners or flash.
		setValue(val, false);
		}

	}
