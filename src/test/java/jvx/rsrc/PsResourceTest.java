package jvx.rsrc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jv.object.PsConfig;

/** Texts of menus and dialogs come from the module resource. */
public class PsResourceTest {
	@Test
	public void messagesComeFromTheResource() {
		PsConfig.addResource(new PsResource());
		assertEquals("Cube", PsConfig.getMessage(45020));
		assertEquals("Missing geometry", PsConfig.getMessage(65000));
		assertEquals("12", PsConfig.getMessage(12));
		assertEquals("Normalize", PsConfig.getMessage(true, 51000, "Normalize"));
	}
}
