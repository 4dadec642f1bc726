package gui;

import javax.swing.JDialog;

public abstract class DialogWrapper
{
	public static final int	OK		= 1,
						CANCEL	= 0;
	protected JDialog dialog = null;
	
	public DialogWrapper destroy()
	{
		if (dialog != null)
		{
			dialog.dispose();
		}
		return null;
	}
}
