/*
 * Paints one sample line for each font name the default toolkit reports, in each of four styles at
 * the current size, stacking the lines down the canvas by each font's metrics. Changing the size
 * repaints every line at the new size.
 */
package jvx.thirdParty.fonts;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;

public class FontsCanvas extends Canvas
{
    protected int []    styles;
    /**
     * Point size used for every sample font; it starts at 16.
     */
    protected int       m_size;
    protected String [] styleNames;
    
    public FontsCanvas() 
    { 
        this.m_size         = 16;
        this.styles     	= new int []    { Font.PLAIN, Font.ITALIC, Font.BOLD,
                                          	  Font.BOLD + Font.ITALIC };
        this.styleNames  	= new String [] { "plain", "italic", "bold", "bold-italic", "plain-bold-italic"};
    }
    
    public void setSize(int size)
    {
        // This only stores the size and repaints; the component's bounds stay as they are.
        this.m_size = size;
        repaint();
    }
    
    public void paint(Graphics g)
    {
        String []   fonts;
        Font        font;
        FontMetrics metrics;
        int         y;
        int         baseline;
        
        y = 25;
        fonts = Toolkit.getDefaultToolkit().getFontList();
        for( int f = 0; f < fonts.length; f ++ )
        {
            for( int i = 0; i < styles.length; i++ )
            {
                font        = new Font( fonts[f], styles[i], this.m_size );
                metrics     = g.getFontMetrics( font );
                // y is the top of the line, so the text sits one ascent below it: y=25 with ascent
                // 15 gives baseline 40.
                baseline    = y + metrics.getAscent();
                g.setFont( font );
                g.drawString( "Size=" + font.getSize() + " " + fonts[f] +
                                " " + styleNames[i] + " (" + font.getFamily() + ")", 5, baseline );
                y           = baseline + metrics.getDescent() + metrics.getLeading();
            }
            // Adds a 20-pixel gap between font groups.
            y += 20;
        }
    }
}
