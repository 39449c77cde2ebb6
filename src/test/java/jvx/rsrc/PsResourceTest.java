/*
 * Checks that registering PsResource with PsConfig supplies message texts by number. A number
 * without a text comes back as its digits. The viewer's Method submenus must get texts rather than
 * bare numbers.
 */
package jvx.rsrc;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertFalse;

import java.awt.Menu;

import org.junit.Test;

import jv.object.PsConfig;
import jv.viewer.PvViewer;
import jvx.geom.PwTestMeshes;

/** Texts of menus and dialogs come from the module resource. */
public class PsResourceTest {
	@Test
	public void messagesComeFromTheResource() {
		PsConfig.addResource(new PsResource());
		assertEquals("Cube", PsConfig.getMessage(45020));
		assertEquals("Missing geometry", PsConfig.getMessage(65000));
		// Number 12 has no text, so its digits come back as the message.
		assertEquals("12", PsConfig.getMessage(12));
		assertEquals("Normalize", PsConfig.getMessage(true, 51000, "Normalize"));
	}

	@Test
	public void methodSubmenusHaveTexts() {
		PvViewer viewer = new PvViewer();
		viewer.getDisplay().addGeometry(PwTestMeshes.grid(2));
		Menu method = viewer.getMethodMenu().getMenu();
		for (int i = 0; i < method.getItemCount(); i++)
			assertFalse(method.getItem(i).getLabel(), method.getItem(i).getLabel().matches("[0-9]+"));
		viewer.getFrame().dispose();
	}
}
