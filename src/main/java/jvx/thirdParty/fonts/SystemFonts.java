package jvx.thirdParty.fonts;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsConfig;
import jv.viewer.PvViewer;

/**
    SystemFonts applet, displays all fonts in all styles in size 16. 
*/
public class SystemFonts extends Applet implements ActionListener 
{
    protected Frame     m_frame;
    protected Button    m_bQuit;
    protected Button    m_bApply;
    protected FontsCanvas	m_canvas;
    protected TextField m_tSize;
    protected int       m_size;
    
    public SystemFonts() 
    {
        setLayout( new BorderLayout() );

        // Add field for font size.
        Container panel = new Panel();
        panel.setLayout( new GridLayout( 1, 2 ) );
        panel.add( new Label( "Font Size" ) );
        m_tSize = new TextField( 5 );
        m_tSize.addActionListener( this );
        panel.add( m_tSize );
        add( panel, "North" );
        
        // Add canvas for font tables.
        m_canvas = new FontsCanvas();
        add( m_canvas, "Center" );

        // Add apply button.
        m_bApply = new Button( "Apply" );
        m_bApply.addActionListener( this );
        add( m_bApply, "South" );
        
        init();
    }
    
    public void init() 
    {
        m_size    = 16;
        m_tSize.setText( "" + m_size);
        m_canvas.setSize(m_size);
        setVisible(true);
    }
	
	public void actionPerformed( ActionEvent event )
	{
		Object o = event.getSource();
        // Did we get the quit button?
        if(m_bQuit != null && o == m_bQuit) 
        {
            m_frame.dispose();
            System.exit(0);
        }
        // Did we get the apply button?
        else 
        if(m_bApply != null && o == m_bApply)
        {
            try
            {
                m_size	= Integer.parseInt( m_tSize.getText() );
            }
            catch( NumberFormatException e )
            {
                System.out.println("SystemFonts.actionPerformed():  wrong format = " + m_tSize.getText() );
            }
            ((PvViewer)PsConfig.getViewer()).updateFonts( m_size );
        }
        // Did we get the text field?
        else
        if( o == m_tSize )
        {
            try
            {
                m_size	= Integer.parseInt( m_tSize.getText() );
            }
            catch( NumberFormatException e )
            {
                System.out.println("SystemFonts.actionPerformed():  wrong format = " + m_tSize.getText() );
            }
            m_canvas.setSize( m_size );
        }
	}
	
	public void setFrame( Frame frame )
	{
		this.m_frame	= frame;
	}
	
    public static void main(String[] args) 
    {
        Frame      frame = new Frame("Font Example");
        SystemFonts ex   = new SystemFonts();
        // Add quit button.
        ex.m_bQuit    = new Button("Quit");
        ex.m_bQuit.addActionListener( ex );
        frame.add(ex.m_bQuit, "South");
        ex.m_frame   = frame;
        
        // Make frame large so we can see what's going on.
        frame.setSize(400, 700);
        // Add applet to frame and make it visible.
        frame.add(ex, "Center");
        frame.setVisible(true);
    }
}
