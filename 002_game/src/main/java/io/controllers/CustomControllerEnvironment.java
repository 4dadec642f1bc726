/*
 * Builds the controller list once, on the first getControllers call, from the default jinput
 * plugin for the current OS and then from each extra plugin class passed to the constructor. Later
 * calls return the cached list as a new array. load adds a plugin's controllers only when that
 * plugin reports support. Default plugins that are unsupported print a warning to stderr, and
 * extra ones print an info line to stdout.
 */
package io.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.DirectAndRawInputEnvironmentPlugin;
import net.java.games.input.DirectInputEnvironmentPlugin;
import net.java.games.input.LinuxEnvironmentPlugin;
import net.java.games.input.OSXEnvironmentPlugin;

public class CustomControllerEnvironment extends ControllerEnvironment {
	
	private final ArrayList<Class<? extends ControllerEnvironment>> additionalPlugins = new ArrayList<>();
	/**
	 * Stays null until the first getControllers call, then holds every controller gathered; it is
	 * never rebuilt, so later calls see the same set.
	 */
	private ArrayList<Controller> controllers;
	
	public CustomControllerEnvironment(Collection<Class<? extends ControllerEnvironment>> additionalPlugins){
		this.additionalPlugins.addAll(additionalPlugins);
	}

	
	@Override
	public Controller[] getControllers(){
		if(controllers == null){
			controllers = new ArrayList<>();
			
			// The empty default keeps trim and toLowerCase from failing when the property is
			// absent; an empty name matches no branch and reaches the info message.
			String osName = System.getProperty("os.name","").trim().toLowerCase();
			if(osName.startsWith("linux")){
				load(new LinuxEnvironmentPlugin(),true);
			}else if(osName.equals("mac os x")){
				load(new OSXEnvironmentPlugin(),true);
			}else if(osName.equals("windows 98") || osName.equals("windows 2000")){
				load(new DirectInputEnvironmentPlugin(),true);
			}else if(osName.startsWith("windows")){
				load(new DirectAndRawInputEnvironmentPlugin(),true);
			}else{
				System.out.println("Info: No default jinput plugin for OS \""+osName+"\"");
			}
			
			for(Class<? extends ControllerEnvironment> pClass : additionalPlugins){
				try{
					System.out.println("Loading jinput plugin: "+pClass);
					// Needs an accessible no-arg constructor; any exception from creation or
					// loading is caught, so one bad plugin is logged and the rest still load.
					ControllerEnvironment plugin = pClass.newInstance();
					load(plugin,false);
				}catch(Exception err){
					System.err.println("Warning: Failed to load jinput plugin class \""+pClass+"\":");
					err.printStackTrace();
				}
			}
		}

		return controllers.toArray(new Controller[controllers.size()]);
	}
	
	
	private void load(ControllerEnvironment plugin, boolean failureWarning){
		if(plugin.isSupported()){
			controllers.addAll(Arrays.asList(plugin.getControllers()));
		}else{
			(failureWarning ? System.err : System.out).println((failureWarning ? "Warning" : "info")+": ControllerEnvironment "+plugin+" not supported");
		}
	}
	
	
	@Override
	public boolean isSupported(){
		// Always true, so this environment is usable even when no plugin loaded and the list is
		// empty.
		return true;
	}

}
