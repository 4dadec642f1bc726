package gui;

import gui.objectParamEditors.ModelExchangeableEditor;
import gui.typeEditors.StringConstantEditor;
import gui.typeEditors.TypeEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import mechanics.SP;
import mechanics.editor.Placeable;

import util.Calc;
import util.V3D;

public class ClassUI extends JPanel
{
	private static final long serialVersionUID = 6422531800015160704L;
	
	EditorUI editorUI;
	JTabbedPane constructorsPane;
	JButton[] newButton;
	TypeEditor<?>[][] params;
	
	public ClassUI(EditorUI editorUI, Class<? extends Placeable> initialClass)
	{
		super(new VerticalLayout(5, 3, 1));
		this.editorUI = editorUI;
		
		setClass(initialClass);
	}
	
	public void dumpTabIndexToFile(Class<? extends Placeable> currentClass)
	{
		int tabIndex = getCurrentTabIndex();
		
		File dir = new File("res/generated/cons");
    	if (!dir.exists())
    	{
    		dir.mkdirs();
    	}
    	
    	File f = new File("res/generated/cons/"+ currentClass.getCanonicalName() +"_tab.dat");
		FileWriter pw = null;
		try
		{
			pw = new FileWriter(f);
			pw.write(tabIndex);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			Calc.forceClose(pw);
		}
	}
	
	public int getCurrentTabIndex()
	{
		return constructorsPane.getSelectedIndex();
	}
	
	public void dumpParamsToFiles(Class<? extends Placeable> currentClass)
	{
		File dir = new File("res/generated/cons");
    	if (!dir.exists())
    	{
    		dir.mkdirs();
    	}
		
		if (params == null)
		{
			System.err.println("Warning: Attempting to dump null params");
			return;
		}
		
		for (int i = 0; i < params.length; i++)
		{
			File f = new File("res/generated/cons/"+ currentClass.getCanonicalName() +"_"+ i +".txt");
			System.out.print("Writing: "+ f +"... ");
			
			PrintWriter pw = null;
			try
			{
				pw = new PrintWriter(f);
				pw.println(params[i].length);
				for (int j = 0; j < params[i].length; j++)
				{
					pw.println(params[i][j] == null ? "" : params[i][j].getValueString());
				}
				System.out.println("Success.");
			}
			catch (IOException e)
			{
				System.out.println("Failure...");
				e.printStackTrace();
			}
			finally
			{
				Calc.forceClose(pw);
			}
		}
	}

	public void setClass(final Class<? extends Placeable> currentClass)
	{
		removeAll();
		
		final JPanel constructorsPanel = new JPanel(new VerticalLayout(5, 3, 1));
		constructorsPanel.setBorder(BorderFactory.createTitledBorder("Constructors"));
		Constructor<?>[] constructors = currentClass.getConstructors();
		newButton = new JButton[constructors.length];
		constructorsPane = new JTabbedPane();
		ArrayList<TypeEditor<?>[]> editorsInAllTabs = new ArrayList<TypeEditor<?>[]>();
		int count = 0;
		for (int i = 0; i < constructors.length; i++)
		{
			final Constructor<?> cons = constructors[i];
			if (!Modifier.isPublic(cons.getModifiers()))
			{
				continue;
			}
			
			JPanel cPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTH;
			
			Class<?>[] types = cons.getParameterTypes();
			Annotation[][] annotations = cons.getParameterAnnotations();
			
			final int start;
			if (types.length == 0 || !types[0].equals(V3D.class))
			{ // Make an editor
				start = 0;
			}
			else
			{ // A leading V3D parameter gets no editor
				start = 1;
			}
			
			final TypeEditor<?>[] editorsInThisTab = new TypeEditor<?>[types.length - start]; 
			editorsInAllTabs.add(editorsInThisTab);
			
			c.gridwidth = 1;
			
			String[] paramValues = getDefaultParamValues(currentClass, i, types.length - start);
			for (int j = start; j < types.length; j++)
			{
				c.gridx = 0;
				c.weightx = 0;
				
				String pName = types[j].toString();
				
				final SP modifiers = new SP(annotations[j]);
				if (modifiers.getParameterName() != null)
				{
					pName = modifiers.getParameterName();
				}
				
				cPanel.add(new JLabel(pName), c);
				
				c.gridx = 1;
				c.weightx = 1;
				
				String lockedValue = modifiers.getLockedValue();
				if (lockedValue != null)
				{
					paramValues[j - start] = lockedValue;
				}
				
				TypeEditor<?> ed = TypeEditor.parseAndGetEditor(types[j], paramValues[j - start], modifiers, editorUI);
				if (lockedValue != null && ed != null)
				{
					ed.disableEditability();
				}
				
				editorsInThisTab[j - start] = ed;
				
				if (ed instanceof StringConstantEditor && annotations.length > j + 1 && pName.toLowerCase().contains("obj") && pName.toLowerCase().contains("model"))
				{
					String nextPName = new SP(annotations[j + 1]).getParameterName();
					int cAdd = 1;
					if (nextPName != null && nextPName.toLowerCase().contains("lowpoly"))
					{
						final int lpEditorIndex = j - start + 1;
						ed.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								int index = ModelExchangeableEditor
										.getLowPolyModelIndex(((StringConstantEditor) ed).getValue(), editorUI.objStrings);
								
								if (editorsInThisTab[lpEditorIndex] instanceof StringConstantEditor)
								{
									StringConstantEditor lpe = (StringConstantEditor) editorsInThisTab[lpEditorIndex];
									if (index == -1 && lpe.getValue() != null)
									{
										index = ((StringConstantEditor) ed).getSelectedIndex();
									}
									
									if (index > -1)
									{
										lpe.setValue(editorUI.objStrings[index]);
									}
								}
							}
						});
						
						cAdd = 2;
						if (annotations.length > j + 2)
						{
							nextPName = new SP(annotations[j + 2]).getParameterName();
						}
						else
						{
							nextPName = null;
						}
					}
					if (nextPName != null && nextPName.toLowerCase().contains("collision"))
					{
						final int collisionEditorIndex = j - start + cAdd;
						ed.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								int index = ModelExchangeableEditor
										.getCollisionModelIndex(((StringConstantEditor) ed).getValue(), editorUI.objStrings);
								
								if (editorsInThisTab[collisionEditorIndex] instanceof StringConstantEditor)
								{
									StringConstantEditor lpe = (StringConstantEditor) editorsInThisTab[collisionEditorIndex];
									if (index > -1)
									{
										lpe.setValue(editorUI.objStrings[index]);
									}
								}
							}
						});
					}
				}
				
				if (ed != null)
				{
					cPanel.add(ed, c);
				}
				
				c.gridy++;
			}
			
			c.gridwidth = 2;
			c.weightx = 1;
			c.gridx = 0;
			
			final int s = start;
			final Class<? extends Placeable> cc = currentClass;
			final Constructor<?> ccc = cons;
			final int index = i;
			newButton[count] = new JButton("new "+ cc.getSimpleName() +"[Space]");
			newButton[count].addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Object[] values = new Object[types.length];
					if (s == 1)
					{
						values[0] = new V3D();
					}
					
					for (int i = s; i < types.length; i++)
					{
						values[i] = params[index][i - s].getValue();
					}
					
					editorUI.worldEditor.enqueueInstantiation(ccc, values);
				}
			});
			c.weighty = 0;
			cPanel.add(newButton[count], c);
			c.gridy++;
			c.weighty = 1;
			Dimension d = new Dimension(1, 1);
			cPanel.add(new Box.Filler(d, d, d), c);
			
			constructorsPane.addTab(String.valueOf(count + 1), cPanel);
			count++;
		}
		
		if (params != null)
		{
			for (TypeEditor<?>[] ps : params)
			{
				for (TypeEditor<?> p : ps)
				{
					if (p != null)
					{
						p.destroy();
					}
				}
			}
		}
		
		params = new TypeEditor<?>[editorsInAllTabs.size()][];
		editorsInAllTabs.toArray(params);
		editorsInAllTabs = null;
		
		constructorsPane.setSelectedIndex(getDefaultTabIndex(currentClass, count));
		
		constructorsPanel.add(constructorsPane);
		
		add(constructorsPanel);
		
		revalidate();
		repaint();
	}

	private int getDefaultTabIndex(Class<? extends Placeable> currentClass, int max)
	{
		File f = new File("res/generated/cons/"+ currentClass.getCanonicalName() +"_tab.dat");
		System.out.print("Reading: "+ f +"... ");
		
		FileReader br = null;
		try
		{
			if (!f.exists())
			{
				throw new FileNotFoundException("Could not locate default tab file: "+ f);
			}
			
			br = new FileReader(f);
			
			int tabIndex = br.read();
			
			if (tabIndex >= max)
			{
				tabIndex = max - 1;
			}
			
			System.out.println("Success.");
			return tabIndex;
		}
		catch (Exception e)
		{
			if (e instanceof FileNotFoundException)
			{
				System.out.println("File not found, using tab 0");
				return 0;
			}
			else
			{
				System.out.println("Failure...");
				System.err.println(e.getMessage() +", using tab 0");
				e.printStackTrace();
				
				return 0;
			}
		}
		finally
		{
			Calc.forceClose(br);
		}
	}
	
	private String[] getDefaultParamValues(Class<? extends Placeable> currentClass, int i, int expectedLength)
	{
		File f = new File("res/generated/cons/"+ currentClass.getCanonicalName() +"_"+ i +".txt");
		System.out.print("Reading: "+ f +"... ");
		
		BufferedReader br = null;
		try
		{
			if (!f.exists())
			{
				throw new FileNotFoundException("Could not locate constructor parameter file: "+ f);
			}
			
			br = new BufferedReader(new FileReader(f));
			
			int len = Integer.parseInt(br.readLine());
			
			if (len != expectedLength)
			{
				throw new IllegalArgumentException("Length does not match - Found: "+ len +", expected: "+ expectedLength);
			}
			
			String[] result = new String[len];
			for (int j = 0; j < len; j++)
			{
				result[j] = br.readLine();
				if (result[j] == null)
				{
					br.close();
					throw new EOFException("Expected "+ (len + 1) +" lines in file, end of file after "+ j);
				}
			}
			
			System.out.println("Success.");
			return result;
		}
		catch (Exception e)
		{
			if (e instanceof IllegalArgumentException)
			{
				System.out.println(e.getMessage() +", using defaults");
			}
			else if (e instanceof FileNotFoundException)
			{
				System.out.println("File not found, using defaults");
			}
			else if (e instanceof NumberFormatException)
			{
				System.out.println("First line was not a number, using defaults");
			}
			else
			{
				System.err.println(e.getMessage() +", using defaults");
				e.printStackTrace();
			}
			
			return new String[expectedLength];
		}
		finally
		{
			Calc.forceClose(br);
		}
	}
	
	public void destroy()
	{
		for (TypeEditor<?>[] ps : params)
		{
			for (TypeEditor<?> p : ps)
			{
				if (p != null)
				{
					p.destroy();
				}
			}
		}
	}
}
