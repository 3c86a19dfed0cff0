/*
 * Stand-in for the host program, which can't be had here: its start. It reads the model file
 * named on the command line, loads the web plug-in and shows its toolbar buttons in a window.
 */
package ic.doc.extension;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JToolBar;

import webplugin.WebPlugin;

public class Host {

	public static void main(String[] args) throws IOException {
		LTSAPlugin plugin = new WebPlugin(new LTSA(new Animator(args[0])));
		plugin.initialise();

		JFrame frame = new JFrame(plugin.getName());
		JToolBar toolbar = new JToolBar();
		if(plugin.addToolbarButtons()) {
			for(Object button : plugin.getToolbarButtons()) {
				toolbar.add((Component) button);
			}
		}
		frame.add(toolbar, BorderLayout.NORTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(300, 100);
		frame.setVisible(true);
	}
}
