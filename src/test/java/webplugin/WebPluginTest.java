package webplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ic.doc.extension.Animator;
import ic.doc.extension.LTSA;
import ic.doc.extension.LTSAButton;

import org.junit.Before;
import org.junit.Test;

/** The plug-in as the host stand-in loads it, with the example model. */
public class WebPluginTest {

	private WebPlugin plugin;

	@Before
	public void load() throws Exception {
		plugin = new WebPlugin(new LTSA(new Animator("stubs/example.lts")));
		plugin.initialise();
	}

	@Test
	public void givesOneToolbarButtonWithAnIconAndItsName() {
		assertEquals("Web Animator", plugin.getName());
		assertEquals(1, plugin.getToolbarButtons().size());
		assertNotNull(((LTSAButton) plugin.getToolbarButtons().get(0)).getIcon());
	}
}
