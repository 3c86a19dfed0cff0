/*
 * Checks the action lists Environment gives per role and for the user, and that its data can be
 * walked while another thread writes it.
 */
package webplugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class EnvironmentTest {

	private Environment env = new Environment("conditions.xml");

	@Test
	public void aRoleHasItsOwnActions() {
		assertEquals(Arrays.asList("grid", "hidegrid"), env.getActionsForRole("instructor"));
	}

	@Test
	public void theUserActionsAreThoseOfAllRoles() {
		assertEquals(Arrays.asList("grid", "hidegrid", "chat"), env.getUserActions());
	}

	@Test
	public void dataMayBeWalkedWhileAnotherRequestWritesIt() throws Exception {
		Thread writer = new Thread(() -> {
			for(int i = 0; i < 100000; i++) {
				env.put("Key" + i, "x");
			}
		});
		writer.start();
		// The test passes if walking the keys throws nothing for as long as the writer runs.
		while(writer.isAlive()) {
			for(Object key : env.getDataKeys()) {
				env.get((String) key);
			}
		}
	}
}
