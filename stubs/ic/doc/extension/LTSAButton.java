/*
 * Stand-in for the host program, which can't be had here: a toolbar button that a plug-in
 * hands to the host.
 */
package ic.doc.extension;

import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class LTSAButton extends JButton {

	public LTSAButton(ImageIcon icon, String toolTip, ActionListener listener) {
		super(icon);
		setToolTipText(toolTip);
		addActionListener(listener);
	}
}
