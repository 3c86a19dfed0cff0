/*
 * Stand-in for the host program, which can't be had here: it animates a small labelled
 * transition system read from a plain-text file, one transition a line "from action to".
 * The first line's from-state is the initial state; a state named ERROR is the error state.
 * Menu index 0 is the internal action tau; the model's action labels follow in the order
 * that they first appear.
 */
package ic.doc.extension;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class Animator {

	private List<String> names = new ArrayList<>();
	private List<String[]> transitions = new ArrayList<>();
	private String initial;
	private String state;

	public Animator(String modelFile) throws IOException {
		names.add("tau");
		try(BufferedReader in = new BufferedReader(new FileReader(modelFile))) {
			String line;
			while((line = in.readLine()) != null) {
				String[] transition = line.trim().split("\\s+");
				if(transition.length < 3) {
					continue;
				}
				if(initial == null) {
					initial = transition[0];
				}
				if(!names.contains(transition[1])) {
					names.add(transition[1]);
				}
				transitions.add(transition);
			}
		}
	}

	/** Starts again from the initial state; every action is offered, whatever the menu. */
	public BitSet initialise(List menu) {
		state = initial;
		return enabled();
	}

	public String[] getMenuNames() {
		return names.toArray(new String[0]);
	}

	/** Takes the first transition on that menu action from the current state. */
	public BitSet menuStep(int action) {
		for(String[] transition : transitions) {
			if(transition[0].equals(state) && transition[1].equals(names.get(action))) {
				state = transition[2];
				break;
			}
		}
		return enabled();
	}

	public boolean isError() {
		return "ERROR".equals(state);
	}

	private BitSet enabled() {
		BitSet result = new BitSet();
		for(String[] transition : transitions) {
			if(transition[0].equals(state)) {
				result.set(names.indexOf(transition[1]));
			}
		}
		return result;
	}
}
