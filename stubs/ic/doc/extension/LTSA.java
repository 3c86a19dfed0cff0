/*
 * Stand-in for the host program, which can't be had here: the host's handle that a plug-in
 * asks for the animator.
 */
package ic.doc.extension;

public class LTSA {

	private Animator animator;

	public LTSA(Animator animator) {
		this.animator = animator;
	}

	public Animator getAnimator() {
		return animator;
	}
}
