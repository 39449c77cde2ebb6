package jvx.thirdParty.fonts;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.viewer.PvViewer;

/** The font example: a size typed in the field resizes the font tables; Apply sets the viewer's fonts. */
public class SystemFontsTest {
	@Test
	public void sizeFieldAndApply() {
		PvViewer viewer = new PvViewer();
		SystemFonts fonts = new SystemFonts();
		fonts.m_tSize.setText("20");
		fonts.actionPerformed(new ActionEvent(fonts.m_tSize, ActionEvent.ACTION_PERFORMED, "20"));
		assertEquals(20, fonts.m_canvas.m_size);
		fonts.m_tSize.setText("x");
		fonts.actionPerformed(new ActionEvent(fonts.m_bApply, ActionEvent.ACTION_PERFORMED, "Apply"));
		assertEquals(20, viewer.getFrame().getFont().getSize());
		viewer.getFrame().dispose();
	}
}
