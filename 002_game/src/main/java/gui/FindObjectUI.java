package gui;

import game.esoteric.PythonScript;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import main.Main;

import mechanics.editor.ObjectGroup;
import mechanics.editor.Placeable;

public class FindObjectUI extends DialogWrapper
{
	protected class DecoratedPlaceable
	{
		Placeable p;
		int index;
		
		public DecoratedPlaceable(Placeable p, int index)
		{
			this.p = p;
			this.index = index;
		}
		
		@Override
		public String toString()
		{
			return p.toString();
		}
	}
	
	@Override
	public FindObjectUI destroy()
	{
		super.destroy();
		
		return null;
	}
	
	protected int find(Window windowRoot, Placeable[] allObjects, final ObjectGroup group, Set<Integer> indicesToSelect, boolean allowMultipleSelection)
	{
		dialog = new JDialog(windowRoot, "Find object");
		
		JPanel rootPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		
		DecoratedPlaceable[] decoratedObjects = new DecoratedPlaceable[allObjects.length];
		for (int i = 0; i < decoratedObjects.length; i++)
		{
			decoratedObjects[i] = new DecoratedPlaceable(allObjects[i], i);
		}
		
		JPanel findPanel = new JPanel(new VerticalLayout());
		
		final FilteredListModel<DecoratedPlaceable> listModel = new FilteredListModel<DecoratedPlaceable>(decoratedObjects, null);
		
		final JList objectList = new JList(listModel);
		if (allowMultipleSelection)
		{
			objectList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		else
		{
			objectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		
		JScrollPane scrollPane = new JScrollPane(objectList);
		scrollPane.setPreferredSize(new Dimension(384*Main.scaler.getUIScale(), 256 + 256*Main.scaler.getUIScale()));
		findPanel.add(scrollPane);
		
		final JTextField filter = new JTextField();
		final JCheckBox groupLimitBox = Main.scaler.createJCheckBox("In Group: '"+ group.getName() +"'", false);
		filter.setPreferredSize(new Dimension(384*Main.scaler.getUIScale(), filter.getPreferredSize().height));
		findPanel.add(filter);
		
		filter.getDocument().addDocumentListener(new DocumentListener()
		{
			{
				groupLimitBox.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						change();
					}
				});
			}
			
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				change();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				change();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				change();
			}
			
			private void change()
			{
				final boolean limitGroup = groupLimitBox.isSelected();
				String t = filter.getText();
				final boolean searchScripts = t.startsWith("py:"); 
				
				if (!searchScripts)
				{
					t = t.toLowerCase();
				}
				else
				{
					t = t.substring(3);
				}
				
				final String text = t;
				
				if (searchScripts)
				{
					listModel.setFilter(new FilteredListModel.Filter<FindObjectUI.DecoratedPlaceable>()
					{
						@Override
						public boolean accept(DecoratedPlaceable dobject)
						{
							if (limitGroup && !group.containsObjectID(dobject.index))
							{
								return false;
							}

							Placeable object = dobject.p;
							if (object instanceof PythonScript)
							{
								String script = (String) ((PythonScript) object).getParameterValue(PythonScript.Parameters.SCRIPT);
								if (script.contains(text))
								{
									return true;
								}
							}
							return false;
						}
					});
				}
				else
				{
					listModel.setFilter(new FilteredListModel.Filter<FindObjectUI.DecoratedPlaceable>()
					{
						@Override
						public boolean accept(DecoratedPlaceable dobject)
						{
							if (limitGroup && !group.containsObjectID(dobject.index))
							{
								return false;
							}
							
							Placeable object = dobject.p;
							if (object.getName().toLowerCase().contains(text))
							{
								return true;
							}
							if (object.getClass().getSimpleName().toLowerCase().contains(text))
							{
								return true;
							}
							
							return false;
						}
					});
				}
				
				objectList.repaint();
			}
		});
		
		findPanel.add(groupLimitBox);
		
		final int[] exitCode = new int[1];
		
		AbstractAction okAction = new AbstractAction("OK")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				exitCode[0] = OK;
				dialog.dispose();
			}
		};
		
		AbstractAction cancelAction = new AbstractAction("Cancel")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				exitCode[0] = CANCEL;
				dialog.dispose();
			}
		};
		
		rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok");
		rootPanel.getActionMap().put("ok", okAction);
		rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		rootPanel.getActionMap().put("cancel", cancelAction);
		
		JButton okButton = new JButton(okAction);
		JButton cancelButton = new JButton(cancelAction);
		
		Dimension minSize = new Dimension(0, 0);
		
		Dimension spacer = Main.scaler.dimension(16, 16);
		
		gbc.gridwidth = 5;
		rootPanel.add(new Box.Filler(minSize, spacer, spacer), gbc);
		gbc.gridwidth = 1;
		
		gbc.gridx = 0;
		gbc.gridy++;
		rootPanel.add(new Box.Filler(minSize, spacer, spacer), gbc);
		
		gbc.gridwidth = 3;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridx++;
		rootPanel.add(findPanel, gbc);
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		
		gbc.gridx += 3;
		rootPanel.add(new Box.Filler(minSize, spacer, spacer), gbc);
		
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 5;
		rootPanel.add(new Box.Filler(minSize, spacer, spacer), gbc);
		gbc.gridwidth = 1;
		
		gbc.gridx = 0;
		gbc.gridy++;
		rootPanel.add(new Box.Filler(minSize, spacer, spacer), gbc);
		
		gbc.gridx++;
		gbc.weightx = 1;
		rootPanel.add(okButton, gbc);
		
		gbc.gridx++;
		rootPanel.add(new Box.Filler(minSize, spacer, spacer), gbc);
		
		gbc.gridx++;
		rootPanel.add(cancelButton, gbc);
		
		gbc.gridx++;
		gbc.weightx = 0;
		rootPanel.add(new Box.Filler(minSize, spacer, spacer), gbc);
		
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 5;
		rootPanel.add(new Box.Filler(minSize, spacer, spacer), gbc);
		
		dialog.add(rootPanel);
		dialog.pack();
		
		dialog.setLocationRelativeTo(windowRoot);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setModal(true );
		dialog.setVisible(true);
		
		if (exitCode[0] != CANCEL)
		{
			if (!objectList.isSelectionEmpty())
			{
				for (int listIndex : objectList.getSelectedIndices())
				{
					if (listIndex < listModel.getSize())
					{
						int selIndex = listModel.getOriginalIndexFor(listIndex);
						indicesToSelect.add(selIndex);
					}
				}
			}
			else
			{
				if (listModel.getSize() > 0)
				{
					int selIndex = listModel.getOriginalIndexFor(0);
					indicesToSelect.add(selIndex);
				}
			}
		}
		
		dialog = null;
		
		return exitCode[0];
	}
}
