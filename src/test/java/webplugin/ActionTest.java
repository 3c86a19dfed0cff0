/*
 * Checks how an Action parsed from an <action> element judges its conditions, writes its data into
 * the Environment and reads its time.
 */
package webplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ActionTest {

	/**
	 * JUnit builds a new instance per test, so data put in one test never reaches another.
	 */
	private Environment env = new Environment("conditions.xml");

	/**
	 * Wraps the content in an action element and parses it with JDOM.
	 */
	private Action action(String content) throws Exception {
		return new Action(new SAXBuilder().build(new StringReader(
			"<action>" + content + "</action>")).getRootElement(), env);
	}

	private boolean holds(String condition) throws Exception {
		return action("<conditions>" + condition + "</conditions>").isValid();
	}

	@Test
	public void anUnsetKeyEqualsNothingAndDiffersFromAnything() throws Exception {
		assertFalse(holds("<equal key='Unset' value='x'/>"));
		assertTrue(holds("<notequal key='Unset' value='x'/>"));
	}

	@Test
	public void andNeedsEveryConditionAndOrAny() throws Exception {
		// With A = 1 the first equal holds and the second fails.
		env.put("A", "1");
		String conditions = "<equal key='A' value='1'/><equal key='A' value='2'/>";
		assertFalse(holds("<and>" + conditions + "</and>"));
		assertTrue(holds("<or>" + conditions + "</or>"));
	}

	@Test
	public void aConditionWithoutKeyOrValuePasses() throws Exception {
		assertTrue(holds("<equal value='x'/>"));
		assertTrue(holds("<notequal key='A'/>"));
	}

	@Test
	public void anUnknownConditionIsSkipped() throws Exception {
		assertTrue(holds("<bigger key='A' value='1'/>"));
		// Inside an or, a skipped condition counts as nothing, so the or holds none and fails.
		assertFalse(holds("<or><bigger key='A' value='1'/></or>"));
	}

	@Test
	public void dataStopsAtAnIncompleteEntry() throws Exception {
		// The middle entry has no key, so C after it is never written.
		action("<data key='A' value='1'/><data value='2'/><data key='C' value='3'/>").execute();
		assertEquals("1", env.get("A"));
		assertNull(env.get("C"));
	}

	@Test
	public void timeIsReadAndZeroWhenMissing() throws Exception {
		assertEquals(30, action("<time>30</time>").getTime());
		assertEquals(0, action("").getTime());
	}
}
