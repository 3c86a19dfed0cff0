/*
 * Stand-in for the host program, which can't be had here: the base class of a plug-in, with
 * the methods that the host stand-in (Host) calls.
 */
package ic.doc.extension;

import java.util.List;

public abstract class LTSAPlugin {

	private LTSA ltsa;

	public LTSAPlugin() {
	}

	public LTSAPlugin(LTSA ltsa) {
		this.ltsa = ltsa;
	}

	public LTSA getLTSA() {
		return ltsa;
	}

	public abstract void initialise();

	public abstract String getName();

	public abstract boolean addToolbarButtons();

	public abstract List getToolbarButtons();
}
