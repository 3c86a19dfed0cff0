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
}
