/*
 * Edits the descriptive metadata of a PsModelInfo: a title, a model name, up to 20 file entries,
 * up to 10 BibTeX-style references, and the author and geometry inspectors embedded from the
 * model's sub-objects. The constructor creates every widget and then calls init to lay them out,
 * and setParent binds the model and inserts the two sub-inspectors. update(model) copies model
 * values into the widgets. The item and text listeners derive file names from the model name, the
 * usage and the format. When actionPerformed sees event id 32, it writes the widgets back into the
 * model, shows the model XML in an export dialog and can export the ticked files through the
 * viewer. Every handler returns early while m_modelInfo is null, so setParent must run before any
 * of them does real work.
 */
package jvx.rsrc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import jv.loader.PgExport_Dialog;
import jv.loader.PgFileDialog;
import jv.loader.PsXmlLoader;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsStackLayout;
import jv.object.PsUpdateIf;
import jv.object.PsViewerIf;
import jv.objectGui.PsSlotLayout;
import jv.rsrc.PsAuthorInfo_IP;
import jv.rsrc.PsGeometryInfo_IP;
import jv.rsrc.PsXmlSrc;

import jvx.project.PjWorkshop_IP;

//=============================================================================
public final class PsModelInfo_IP extends PjWorkshop_IP implements 
	ItemListener, TextListener
{
	//-------------------------------------------------------------------------
	// Constants
	//-------------------------------------------------------------------------
	/** Pixel width for preview images generated */
	private static final int PREVIEW_WIDTH				= 240;

    //-------------------------------------------------------------------------
	// Variables
	//-------------------------------------------------------------------------
	/** reference to PsModelInfo */
	protected PsModelInfo		 	m_modelInfo;

	/** scrollable panel */
	protected ScrollPane		 	m_pane;

	/** main field panel */
	protected PsPanel				p;
    
	/** subpanels */
	protected Panel					m_pTitle;
	/**
	 * Empty until setParent puts the author inspector of the model into it.
	 */
	protected Panel					m_pAuthor;
	/**
	 * Empty until setParent puts the geometry inspector of the model into it.
	 */
	protected Panel					m_pDescription;

	//-------------------------------------------------------------------------
	// Variables for Identification
	//-------------------------------------------------------------------------
	/** labels */
	protected Label				 	m_lTitle;
	protected Label				 	m_lLiterature;
	protected Label				 	m_lReferenceType;
	protected Label				 	m_lReference;
	protected Label				 	m_lFiles;
	protected Label 				m_lModelName;
	protected Label					m_lAutoGen;
	protected Label					m_lUsage;
	protected Label					m_lFileName;
	protected Label					m_lFileFormat;
	protected Label					m_lFileSize;
	protected Label					m_lFileComment;
	protected Label				 	m_lAdvice;
	
	/** fields */
	protected TextField			 	m_tTitle;
	/**
	 * One of five parallel arrays of 20 rows, indexed together with m_cAutoGen, m_cFileFormat,
	 * m_tFileName and m_tFileSize. Row j shows model entry j in update, but on write-back the
	 * entries are compacted, so they can shift rows.
	 */
	protected Choice				m_cUsage[];
	protected Checkbox				m_cAutoGen[];
	protected Choice				m_cFileFormat[];
	protected TextField				m_tFileName[];
	protected TextField				m_tFileSize[];
	protected TextArea				m_tFileComment;
	protected TextField 			m_tModelName;
	/**
	 * Ten reference slots, paired by index with m_tReference. The text "---" marks an unused slot.
	 */
	protected Choice				m_cReferenceType[];
	/**
	 * Each area holds lines of the form key = {value}, which copyReferences parses back into the
	 * model.
	 */
	protected TextArea				m_tReference[];
	
	/** browser */
	protected Label					m_lTemplate;
	/**
	 * Holds the path of an XML template. Pressing Enter here, or choosing a file with the browse
	 * button, loads it into the model.
	 */
	protected TextField 			m_tTemplate;
	protected Button				m_bBrowse;

	//-------------------------------------------------------------------------
	/**
	 * Constructor
	 */
	public PsModelInfo_IP() {
		// init fills NORTH with the heading, CENTER with the scroll pane and SOUTH with the
		// template row.
		setLayout(new BorderLayout());

		// prepare gui components
		m_lTitle				= new Label (PsConfig.getMessage(58058));
		m_lTitle.setFont        (PsConfig.getFont(3));
		m_tTitle				= new TextField();
		m_lModelName			= new Label (PsConfig.getMessage(58059));
		m_tModelName			= new TextField("");
		m_tModelName.addTextListener(this);
		m_lLiterature			= new Label (PsConfig.getMessage(58060));
		m_lLiterature.setFont	(PsConfig.getFont(3));
		m_lReferenceType		= new Label (PsConfig.getMessage(58061));
		// The constructor, update, itemStateChanged and copyReferences all use a bound of 10 for
		// the reference slots.
		m_cReferenceType		= new Choice[10];
		m_lReference			= new Label (PsConfig.getMessage(58062));
		m_tReference			= new TextArea[10];
		
		for (int j=0; j<10; ++j) { 
			m_cReferenceType[j]	= new Choice();
			m_cReferenceType[j].addItem("Article");
			m_cReferenceType[j].addItem("Book");
			m_cReferenceType[j].addItem("InCollection");
			m_cReferenceType[j].addItem("Misc");
			m_cReferenceType[j].addItem("URL");
			m_cReferenceType[j].addItem("---");
			// The type choice is a display of the slot state: update resets it to "---" when a
			// slot has no author.
			m_cReferenceType[j].select("---");
			m_tReference[j]		= new TextArea(5,30);
			m_tReference[j].setFont(PsConfig.getFont(1));
		}
		// The item listener is attached in a second loop, only after every choice has its items
		// and its default selection.
		for (int j=0; j<10; ++j) { 
			m_cReferenceType[j].addItemListener(this);
		}
		
		m_lFiles				= new Label (PsConfig.getMessage(58063));
		m_lFiles.setFont		(PsConfig.getFont(3));
		m_lAutoGen				= new Label (PsConfig.getMessage(58064),Label.CENTER);
		// The constructor, init, update and write-back all use a bound of 20 for the file rows.
		m_cAutoGen 				= new Checkbox[20];
		m_lUsage				= new Label (PsConfig.getMessage(58065));
		m_cUsage 				= new Choice[20];
		m_lFileName				= new Label (PsConfig.getMessage(58066));
		m_tFileName				= new TextField[20];
		m_lFileFormat			= new Label (PsConfig.getMessage(58067));
		m_cFileFormat			= new Choice[20];
		m_lFileSize				= new Label (PsConfig.getMessage(58068));
		m_tFileSize				= new TextField[20];

		// The format list contains "---" twice as a separator. Choice.select("---") picks the
		// first match, the one after POLY.
		for (int j=0; j<20; ++j) {
			m_cAutoGen[j]		= new Checkbox("  ");
			m_cUsage[j] 		= new Choice();
			m_cUsage[j].addItem ("Master");
			m_cUsage[j].addItem ("Preview");
			m_cUsage[j].addItem ("Applet");
			m_cUsage[j].addItem ("Print");
			m_cUsage[j].addItem ("Readme");
			m_cUsage[j].addItem ("Image");
			m_cUsage[j].addItem ("Original");
			m_cUsage[j].addItem ("Other");
			m_cUsage[j].addItem ("---");
			m_cUsage[j].select  ("---");
			m_cUsage[j].addItemListener(this);
			m_tFileName[j]		= new TextField();
			m_cFileFormat[j]	= new Choice();
			m_cFileFormat[j].addItem("BYU");
			m_cFileFormat[j].addItem("JVX");
			m_cFileFormat[j].addItem("OBJ");
			m_cFileFormat[j].addItem("POLY");
			m_cFileFormat[j].addItem("---");
			m_cFileFormat[j].addItem("GIF");
			m_cFileFormat[j].addItem("JPG");
			m_cFileFormat[j].addItem("EPS");
			m_cFileFormat[j].addItem("PS");
			m_cFileFormat[j].addItem("---");
			m_cFileFormat[j].addItem("FE");
			m_cFileFormat[j].addItem("HTML");
			m_cFileFormat[j].addItem("MGS");
			m_cFileFormat[j].addItem("OFF");
			m_cFileFormat[j].addItem("TXT");
			m_cFileFormat[j].addItem("WRL");
			m_cFileFormat[j].select("---");
			m_cFileFormat[j].addItemListener(this);
			m_tFileSize[j]     	= new TextField();
			// The size field cannot be edited. It is filled only from the model in update and read
			// back unchanged on write-back.
			m_tFileSize[j].setEnabled(false);
		}
		
		// default choices
		m_cUsage[0].select("Master");
		m_cUsage[0].setEnabled(false);
		m_cFileFormat[0].select("JVX");
		m_cUsage[1].select("Applet");
		m_cUsage[1].setEnabled(false);
		m_cFileFormat[1].select("JVX");
		m_cUsage[2].select("Preview");
		m_cUsage[2].setEnabled(false);
		m_cFileFormat[2].select("GIF");

		m_lFileComment 			= new Label (PsConfig.getMessage(58069));
		m_tFileComment 			= new TextArea("",2,30);

		m_lAdvice				= new Label (PsConfig.getMessage(58070));
		m_lAdvice.setFont		(PsConfig.getFont(3));

		// template
		m_lTemplate				= new Label (PsConfig.getMessage(58071));
		m_tTemplate 			= new TextField();
        // An Enter press in this field reaches actionPerformed with m_tTemplate as the source, and
        // that branch reads the template.
        m_tTemplate.addActionListener(this);
		
		// init must run last, because it adds the fields created above to panels. Running it
		// earlier would add null components.
		init(); 
	}
	//-------------------------------------------------------------------------
	/**
	 * Initialize dialog
	 */
	public void init() {
		// The base class sets itself up first, before this class adds its own panels.
		super.init();
		Panel p3;
		PsPanel p2;
		Label l;
		// set up gui
		// prepare title
		l = new Label(PsConfig.getMessage(58072), Label.CENTER);
		l.setFont(PsConfig.getFont(3));
		p3 = new Panel();
		p3.add(l);
		this.add(p3, BorderLayout.NORTH);
			
		m_pane = new ScrollPane();
		
		// construct a panel for fields
		p = new PsPanel(new PsStackLayout(1));
		p.setInsetSize(10);
		m_pane.add(p);
		
		// main text
		l = new Label(PsConfig.getMessage(58073));
		p.add(l);
		
		// Title
		m_pTitle = new Panel(new PsSlotLayout(5));
		m_pTitle.add("1",m_lTitle);
		m_pTitle.add("4",m_tTitle);
		p.add(m_pTitle);
		
		// Author
		m_pAuthor = new Panel(new BorderLayout());
		// Added empty here. setParent later replaces its contents with the author inspector.
		p.add(m_pAuthor);
		
		Panel p3a;
		
		// File Panel
		Panel p3b;
		p3 				= new Panel(new PsSlotLayout(5));
		p3a 			= new Panel(new BorderLayout());
		p3a.add(m_lFiles,BorderLayout.NORTH);
		p3.add("1",p3a);
		p2				= new PsPanel(new PsStackLayout(3));
		
		// The model name label sits above its field. Typing here regenerates the generated file
		// names.
		p3b = new Panel(new GridLayout(2,1));
		p3b.add(m_lModelName);
		p3b.add(m_tModelName);
		p2.add(p3b);
		
		p3b = new Panel(new PsSlotLayout(5));

		// A 21-row grid holds the header label plus the 20 rows. The name and format columns use
		// the same row count, so each row lines up across the columns.
		Panel p3c = new Panel(new GridLayout(21,1));
		p3c.add(m_lUsage);
		for(int i=0; i<20; ++i) {
			p3c.add(m_cUsage[i]);
		}
		p3b.add("1",p3c);

		p3c				= new Panel(new PsSlotLayout(3));
		Panel p3d 		= new Panel(new GridLayout(21,1));
		p3d.add(m_lFileName);
		for(int i=0; i<20; ++i) {
			p3d.add(m_tFileName[i]);
		}
		p3c.add("2",p3d);
		
		p3d = new Panel();
		// The auto-generate checkbox column is built only when PsModelInfo.m_bInsideJavaView is
		// set. update enables the checkboxes under the same condition.
		if (PsModelInfo.m_bInsideJavaView) {
            p3d.setLayout(new GridLayout(21,2));
            p3d.add(m_lFileFormat);
		    p3d.add(m_lAutoGen);
		    for(int i=0; i<20; ++i) {
			    p3d.add(m_cFileFormat[i]);
			    // Each checkbox is wrapped in a BorderLayout panel at EAST, so it sits at the
			    // right edge of its grid cell and is not stretched.
			    Panel tempPanel = new Panel(new BorderLayout());
			    tempPanel.add(m_cAutoGen[i],BorderLayout.EAST);
			    p3d.add(tempPanel);
		    }
        } else {
            p3d.setLayout(new GridLayout(21,1));
		    p3d.add(m_lFileFormat);
		    for(int i=0; i<20; ++i) {
			    p3d.add(m_cFileFormat[i]);
		    }
        }
		p3c.add("1",p3d);
		p3b.add("4",p3c);
		p2.add(p3b);
		Panel p3e = new Panel(new PsStackLayout(3));
		p3e.add(m_lFileComment);
		p3e.add(m_tFileComment);
		p2.add(p3e);
		p2.addLine(1);
		p3.add("4",p2);
		p.add(p3);
		
		// Model Description
		m_pDescription 	= new Panel(new BorderLayout());
		// Added empty here. setParent fills it with the geometry inspector.
		p.add(m_pDescription);
		
		Panel p4;
		
		// Reference Panel
		p4 				= new Panel(new PsSlotLayout(5));
		
		p3b = new Panel(new BorderLayout());
		p3b.add(m_lLiterature,BorderLayout.NORTH);
		p4.add("1",p3b);
		
		p2 				= new PsPanel(new PsStackLayout(3));
	    p3b = new Panel(new PsSlotLayout(5));
	    p3b.add("1",m_lReferenceType);
	    p3b.add("4",m_lReference);
	    p2.add(p3b);
		// Each reference slot gets one row, with its type choice beside its text area.
		for (int j=0;j<10;++j) {
		    p3b = new Panel(new PsSlotLayout(5));
		    p3b.add("1",m_cReferenceType[j]);
		    p3b.add("4",m_tReference[j]);
	        p2.add(p3b);
	    }
		p4.add("4",p2);
		p.add(p4);

		// instructions
		p.addLine(1);
		p4 				= new Panel(new PsSlotLayout(5));
		Panel p4a 		= new Panel(new BorderLayout());
		p4a.add(m_lAdvice,BorderLayout.NORTH);
		p4.add("1",p4a);
		Panel p5 		= new PsPanel(new PsStackLayout(1));
		p5.add			(new Label(PsConfig.getMessage(58074)));
		p5.add			(new Label(PsConfig.getMessage(58075)));
		p5.add			(new Label("      "+PsConfig.getMessage(58076)));
		p5.add			(new Label("      "+PsConfig.getMessage(58077)));
		p5.add			(new Label("      "+PsConfig.getMessage(58078)));
		p5.add			(new Label(PsConfig.getMessage(58079)));
		p5.add			(new Label("      "+PsConfig.getMessage(58080)));
		p5.add			(new Label(PsConfig.getMessage(58081)));
		p4.add("4",p5);
		p.add(p4);
		
		
		// Templates
		this.add(m_pane, BorderLayout.CENTER);
		p4 				= new Panel (new PsSlotLayout(5));
		
		Panel p5a 		= new Panel();
		p5a.add			(m_lTemplate);
		m_bBrowse 		= new Button(PsConfig.getMessage(58082));
		// The browse button works only when PsConfig reports an application. Otherwise the user
		// must type the template path and press Enter.
		m_bBrowse.setEnabled(PsConfig.isApplication());
		m_bBrowse.addActionListener(this);
		p5a.add			(m_bBrowse);
		p4.add			("1",p5a);
		p4.add			("4",m_tTemplate);
		// The template row sits outside the scroll pane, so it stays visible while the form
		// scrolls.
		this.add		(p4,BorderLayout.SOUTH);
	}
	
	
	//-------------------------------------------------------------------------
	/**
	 * Title of the dialog.
	 */
	public String getDialogTitle(){
		return PsConfig.getMessage(58057);
	}
	//-------------------------------------------------------------------------
	/**
	 * Define the size of the dialog in its parent frame.
	 */
	public Dimension getDialogSize() {
		// The dialog has a fixed size of 780 by 550 pixels, independent of the content.
		return new Dimension(780, 550);
	}
	//-------------------------------------------------------------------------
	/**
	 * Define the dialog buttons to be used. See PsDialog for constants. 
	 */
	public int getDialogButtons() {
		// The button set is returned as the combined value 120, which the dialog base class
		// interprets.
		return 120;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Set the parent of this dialog. This link must be set in order to allow 
	 * interactions between the dialog and its parent. If a component based 
	 * appearance is applied the parent is required to define its size to be 
	 * used for rescaling. 
	 */
	public void setParent(PsUpdateIf parent){
		// The base link is set first. The cast below fails with ClassCastException unless the
		// parent is a PsModelInfo.
		super.setParent(parent);
		m_modelInfo = (PsModelInfo)parent;
		PsObject ai = m_modelInfo.getAuthorInfo();
		if (ai != null) {
			// Old contents are removed first, so calling setParent again does not stack a second
			// author inspector in the panel.
			m_pAuthor.removeAll();
			// One inspector is created per author-info object and stored under this key.
			// actionPerformed looks it up by the same key to call accept, so the two strings must
			// stay equal.
			if (!ai.hasInspector("model: author info")){
				ai.addInspector("model: author info", new PsAuthorInfo_IP());
			}
			m_pAuthor.add(ai.getInspector("model: author info"), BorderLayout.CENTER);
			m_pAuthor.validate();
		}

		// The geometry inspector follows the same create-once, look-up-by-key pattern as the
		// author inspector.
		PsObject gi = m_modelInfo.getGeometryInfo();
		if (gi != null) {
			m_pDescription.removeAll();
			if (!gi.hasInspector("model: geometry info")){
				gi.addInspector("model: geometry info", new PsGeometryInfo_IP());
			}
			m_pDescription.add(gi.getInspector("model: geometry info"), BorderLayout.CENTER);
			m_pDescription.validate();
		}		
	}

	//-------------------------------------------------------------------------
	/**
	 * Initialize display of values.
	 */
	public boolean update(Object event){
	    
		// check for null reference
		if (m_modelInfo == null){
			// With no model bound, the method warns and returns false, not delegating to the base
			// class.
			PsDebug.warning("missing modelInfo");
			return false;
		}
		
		// The widgets are refreshed only when the event is the model itself. Any other event goes
		// to the base class.
		if (event == m_modelInfo) {
			PsPanel.setText (m_tTitle, 	   			m_modelInfo.m_title);	
			PsPanel.setText (m_tModelName, 			m_modelInfo.m_modelName);	
			
			// bibtex refs
			for (int j=0; j<10; ++j) {
				// The area is cleared first, because appendValue only appends and would otherwise
				// add to old text.
				PsPanel.setText(m_tReference[j],"");
				// A slot with an empty author counts as unused and shows "---", whatever type is
				// stored for it.
				if (PuString.isEmpty(m_modelInfo.m_refAuthor[j])) {
					m_cReferenceType[j].select("---");
				} else {
					// If the stored type is not one of the choice items, Choice.select leaves the
					// selection unchanged. None of the branches below then matches, so the area
					// stays empty.
					m_cReferenceType[j].select(m_modelInfo.m_refType[j]);
					if (m_modelInfo.m_refType[j].equals("Article")) {
						// Each type writes its own set of keys. For example, author "Smith" gives
						// the line author    = {Smith}, and a null value gives author    = {}.
						appendValue(m_tReference[j],"author    = {",m_modelInfo.m_refAuthor[j],"}\n");
						appendValue(m_tReference[j],"title     = {",m_modelInfo.m_refTitle[j],"}\n");
						appendValue(m_tReference[j],"journal   = {",m_modelInfo.m_refJournal[j],"}\n");
						appendValue(m_tReference[j],"pages     = {",m_modelInfo.m_refPages[j],"}\n");
						appendValue(m_tReference[j],"year      = {",m_modelInfo.m_refYear[j],"}\n");
						appendValue(m_tReference[j],"volume    = {",m_modelInfo.m_refVolume[j],"}\n");
						appendValue(m_tReference[j],"number    = {",m_modelInfo.m_refNumber[j],"}\n");
						// The last key has no trailing newline. copyReferences splits on '}', so
						// each key becomes its own piece.
						appendValue(m_tReference[j],"link      = {",m_modelInfo.m_refLink[j],"}");
					} else if (m_modelInfo.m_refType[j].equals("Book")) {
						appendValue(m_tReference[j],"author    = {",m_modelInfo.m_refAuthor[j],"}\n");
						appendValue(m_tReference[j],"booktitle = {",m_modelInfo.m_refBooktitle[j],"}\n");
						appendValue(m_tReference[j],"publisher = {",m_modelInfo.m_refPublisher[j],"}\n");
						appendValue(m_tReference[j],"year      = {",m_modelInfo.m_refYear[j],"}\n");
						appendValue(m_tReference[j],"link      = {",m_modelInfo.m_refLink[j],"}");
					} else if (m_modelInfo.m_refType[j].equals("InCollection")) {
						appendValue(m_tReference[j],"author    = {",m_modelInfo.m_refAuthor[j],"}\n");
						appendValue(m_tReference[j],"title     = {",m_modelInfo.m_refTitle[j],"}\n");
						appendValue(m_tReference[j],"booktitle = {",m_modelInfo.m_refBooktitle[j],"}\n");
						appendValue(m_tReference[j],"editor    = {",m_modelInfo.m_refEditor[j],"}\n");
						appendValue(m_tReference[j],"publisher = {",m_modelInfo.m_refPublisher[j],"}\n");
						appendValue(m_tReference[j],"pages     = {",m_modelInfo.m_refPages[j],"}\n");
						appendValue(m_tReference[j],"year      = {",m_modelInfo.m_refYear[j],"}\n");
						appendValue(m_tReference[j],"link      = {",m_modelInfo.m_refLink[j],"}");
					} else if (m_modelInfo.m_refType[j].equals("Misc")) {
						appendValue(m_tReference[j],"author    = {",m_modelInfo.m_refAuthor[j],"}\n");
						appendValue(m_tReference[j],"title     = {",m_modelInfo.m_refTitle[j],"}\n");
						appendValue(m_tReference[j],"year      = {",m_modelInfo.m_refYear[j],"}\n");
						appendValue(m_tReference[j],"note      = {",m_modelInfo.m_refNote[j],"}\n");
						appendValue(m_tReference[j],"link      = {",m_modelInfo.m_refLink[j],"}");
					} else if (m_modelInfo.m_refType[j].equals("URL")) {
						appendValue(m_tReference[j],"author    = {",m_modelInfo.m_refAuthor[j],"}\n");
						appendValue(m_tReference[j],"title     = {",m_modelInfo.m_refTitle[j],"}\n");
						appendValue(m_tReference[j],"note      = {",m_modelInfo.m_refNote[j],"}\n");
						appendValue(m_tReference[j],"link      = {",m_modelInfo.m_refLink[j],"}");
					}	
				}
			}
					
			// File info
			for (int j=0; j<20; ++j) {
				// Only the checkbox state comes from the model. It is editable only inside
				// JavaView, matching the column that init builds.
				m_cAutoGen[j].setState	(m_modelInfo.m_autoGen[j]);
				m_cAutoGen[j].setEnabled(PsModelInfo.m_bInsideJavaView);
				
				// For an entry with a usage, the method copies the name, format and size. A null
				// name clears the field, while a null format or size leaves the widget as it was.
				if (!PuString.isEmpty(m_modelInfo.m_usage[j])) {
					m_cUsage[j].select(m_modelInfo.m_usage[j]);
					if (m_modelInfo.m_fileName[j] != null) {
						PsPanel.setText(m_tFileName[j],m_modelInfo.m_fileName[j]);
					} else {
						PsPanel.setText(m_tFileName[j],"");
					}
					if (m_modelInfo.m_fileFormat[j] != null) {
						m_cFileFormat[j].select(m_modelInfo.m_fileFormat[j]);
					}
					if (m_modelInfo.m_fileSize[j] != null) {
						PsPanel.setText(m_tFileSize[j],m_modelInfo.m_fileSize[j]);
					}
				} else {
					// Empty entries in the first three rows put back the fixed defaults from the
					// constructor. Later rows go back to "---" with empty name and size.
					if (j==0) {
						m_cUsage[0].select("Master");
						PsPanel.setText(m_tFileName[j],"");
						m_cFileFormat[0].select("JVX");
						PsPanel.setText(m_tFileSize[j],"");
					} else if (j==1) {
						m_cUsage[2].select("Preview");
						PsPanel.setText(m_tFileName[j],"");
						m_cFileFormat[2].select("GIF");
						PsPanel.setText(m_tFileSize[j],"");
					} else if (j==2) {
						m_cUsage[1].select("Applet");
						PsPanel.setText(m_tFileName[j],"");
						m_cFileFormat[1].select("JVX");
						PsPanel.setText(m_tFileSize[j],"");
					} else {
						m_cUsage[j].select("---");
						PsPanel.setText(m_tFileName[j],"");
						m_cFileFormat[j].select("---");
						PsPanel.setText(m_tFileSize[j],"");
					}			
				}
				// Any row whose usage is "---" ends with an empty name, so write-back, which skips
				// empty names, drops it.
				String s = m_cUsage[j].getSelectedItem();
				if (s != null) {
					if (s.equals("---")) {
						PsPanel.setText(m_tFileName[j],"");
					}
				}
					
			}

			PsPanel.setText 		 (m_tFileComment,      	m_modelInfo.m_fileComment);	
		
			// template
			if (m_modelInfo.getRsrcFile()!=null) {
				PsPanel.setText (m_tTemplate, 	m_modelInfo.getRsrcFile());
			}
			return true;
		}
		
		// default
		return super.update(event);
    }
	//-------------------------------------------------------------------------
	/**
	 * TextValueChanged: Some text  value has changed.
	 */
	public void textValueChanged(TextEvent ev) {
		// Text events that arrive before setParent are ignored.
		if(m_modelInfo == null) {
			return;
		}
		
		// Changing the model name rebuilds the names as name_usage.format. For example, model
		// "torus" with usage Preview and format GIF gives "torus_Preview.gif". Rows set to "---"
		// are skipped, and Other rows are filled only while empty, so a custom name is kept.
		if (ev.getSource() == m_tModelName) {
			String s = m_tModelName.getText();
			// A null text is treated as an empty name, so the names become _usage.format.
			if (s==null) s = "";
			for (int j=0; j<20; ++j) {
				String usage = m_cUsage[j].getSelectedItem();
				// The format is lower-cased, so the extension comes out as "gif" and not "GIF".
				String format = m_cFileFormat[j].getSelectedItem().toLowerCase();
				if (!usage.equals("---")) {
					if ((!usage.equals("Other")) || (m_tFileName[j].getText().length()==0)) {
						if ((format == null) || (format.equals("---"))) {
							PsPanel.setText(m_tFileName[j],s+"_"+usage);
						} else {
							PsPanel.setText(m_tFileName[j],s+"_"+usage+"."+format);
						}
					}
				}	
			}
			return;
		}
	}
    //-------------------------------------------------------------------------
	/**
	 * ActionListener: Button has been pressed.
	 */
	public void actionPerformed(ActionEvent ev) {
		if(m_modelInfo == null) {
			return;
		}
		Object source = ev.getSource();
		// The event id picks the branch. The dialog framework reports ids 32, 64, 8 and 16, and
		// the source test handles the two text fields and the button.
		int cmd = ev.getID();

		// Enter in the model name field repeats the same regeneration as textValueChanged, but
		// without the null-to-empty step.
		if (source == m_tModelName) {
			String s = m_tModelName.getText();
			for (int j=0; j<20; ++j) {
				String usage = m_cUsage[j].getSelectedItem();
				String format = m_cFileFormat[j].getSelectedItem().toLowerCase();
				if (!usage.equals("---")) {
					if ((!usage.equals("Other")) || (m_tFileName[j].getText().length()==0)) {
						if ((format == null) || (format.equals("---"))) {
							PsPanel.setText(m_tFileName[j],s+"_"+usage);
						} else {
							PsPanel.setText(m_tFileName[j],s+"_"+usage+"."+format);
						}
					}
				}	
			}		
		}
		else if (cmd == 32){
			// read values from gui components
			m_modelInfo.m_title 		= 		m_tTitle.getText();
			m_modelInfo.m_modelName		= 		m_tModelName.getText();
						
			// The sub-inspectors commit their own fields through accept. This happens only if
			// setParent created them under these keys.
			PsObject ai = m_modelInfo.getAuthorInfo();
			if (ai != null && ai.hasInspector("model: author info")) {
				PsAuthorInfo_IP aiIp = 
					(PsAuthorInfo_IP)ai.getInspector("model: author info");
				aiIp.accept();
			}			
			
			PsObject gi = m_modelInfo.getGeometryInfo();
			if (gi != null && gi.hasInspector("model: geometry info")) {
				PsGeometryInfo_IP giIp = 
					(PsGeometryInfo_IP)gi.getInspector("model: geometry info");
				giIp.accept();
			}
			
			// copy all the TextAreas into Strings
			// parse the string and place the information in the appropriate spot
			copyReferences(m_tReference);
			
			// Rows with an empty file name are skipped and the others are packed to the front. For
			// example, rows 0, 1 and 3 filled become entries 0, 1 and 2, with m_numFiles set to 3.
			// autoGen uses the same packed index as the model arrays.
			int index = 0;
			String s;
			boolean[] autoGen = new boolean[20];
			for (int j=0; j<20; ++j) {
				s = m_tFileName[j].getText();
				if (!PuString.isEmpty(s)) {
					m_modelInfo.m_usage[index] = m_cUsage[j].getSelectedItem();
					m_modelInfo.m_fileFormat[index] = m_cFileFormat[j].getSelectedItem().toLowerCase();
					m_modelInfo.m_fileName[index] = s;
					m_modelInfo.m_fileSize[index]= m_tFileSize[j].getText();
					autoGen[index] = m_cAutoGen[j].getState();
					// A Preview or Image entry records the width and height as "240". Other usages
					// keep whatever size is already stored at that index.
					if ((m_cUsage[j].getSelectedItem().equalsIgnoreCase("Preview")) ||
						(m_cUsage[j].getSelectedItem().equalsIgnoreCase("Image"))) {
						m_modelInfo.m_imageWidth[index] = String.valueOf(PREVIEW_WIDTH);
						m_modelInfo.m_imageHeight[index] = String.valueOf(PREVIEW_WIDTH);	
					}
					++index;
				}
			}
			// The entries past the packed count are blanked. Their image width and height are left
			// untouched.
			for (int j=index;j<20;++j) {
				m_modelInfo.m_usage[j] = "";
				m_modelInfo.m_fileFormat[j] = "";
				m_modelInfo.m_fileName[j] = "";
				m_modelInfo.m_fileSize[j]= "";
			}
			m_modelInfo.m_numFiles			= index;
			m_modelInfo.m_fileComment 		= 		m_tFileComment.getText();

			// The whole model is serialized to XML text. A null result skips the dialog and only
			// logs a warning.
			String byuStr = PsXmlSrc.write(m_modelInfo.getXml());
			if (byuStr != null) {
				Rectangle rect = new Rectangle(5, 5, 750, 550);
		
				// The modal dialog blocks in setVisible until the user closes it, so the checks
				// below see the final choice.
				PgExport_Dialog dialog = new PgExport_Dialog(PsConfig.getFrame(), "JavaView Export XML", true);
				String name = m_tModelName.getText();
				// The model name is offered as the file name, with "myModel" used when the name
				// field is empty.
				if(!PuString.isEmpty(name)) {
					dialog.setFilename(name);
				} else {
					dialog.setFilename("myModel");
				}
				dialog.setFilenameExtension("xml");
				dialog.setText(byuStr);
				dialog.setBounds(rect);
				dialog.setVisible(true);
		        // The method goes on only when the dialog reports user action 4. Any other action
		        // ends the method without exporting any files.
		        if(dialog.getUserAction() != 4) {
				    return;
		        } 
				String dir = dialog.getDirectory();
				String file = dialog.getFilename();
				if ((dir==null) || (file==null)) {
					PsDebug.warning("missing file name.");
					return;
				}
				
				// Automatically export files selected
				if (m_modelInfo.getViewer() != null) {
					PsViewerIf vf = (PsViewerIf)m_modelInfo.getViewer();
					for (int i=0; i<m_modelInfo.m_numFiles; ++i) {
						if (autoGen[i]) {
							if (!PuString.isEmpty(m_modelInfo.m_fileName[i])) {
								// The directory and the file name are joined by plain
								// concatenation, with no separator inserted.
								String fileName = dir+m_modelInfo.m_fileName[i];
								// Each format string is mapped to a viewer export code. The image
								// formats also pass a width of 240 and -1 as a further argument.
								if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("byu")) {
									vf.export(44,fileName);
								} else if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("obj")) {
									vf.export(52,fileName);
								} else if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("off")) {
									vf.export(53,fileName);
								} else if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("jvx")) {
									vf.export(47,fileName);
								} else if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("wrl")) {
									vf.export(58,fileName);
								} else if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("gif")) {
									vf.export(60,fileName,240,-1);
								} else if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("jpg")) {
									vf.export(62,fileName,240,-1);
								} else if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("png")) {
									vf.export(66,fileName,240,-1);
								} else if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("ppm")) {
									vf.export(64,fileName,240,-1);
								} else if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("eps")) {
									vf.export(68,fileName);
								} else if (m_modelInfo.m_fileFormat[i].equalsIgnoreCase("ps")) {
									vf.export(69,fileName);
								} else {
									// Formats with no export code, such as txt or html, only
									// produce a warning, and no file is written.
									PsDebug.warning("JavaView does not export\n\tfile with extension = "+m_modelInfo.m_fileFormat[i]+".\n\tMust be generated with a different program.");
								}
							} else {
								PsDebug.warning("missing file name.");
							}
						}
					}
				}
				
			} else {
				PsDebug.warning("error during export xml.");
			}
		} else if (cmd == 64){
			// Id 64: the model is reset with init and the form is redrawn from it, discarding all
			// edits.
			m_modelInfo.init();
			m_modelInfo.update(m_modelInfo);
		} else if (cmd == 8){
			// Id 8: the form is redrawn from the current model, discarding edits that have not
			// been written back.
			m_modelInfo.update(m_modelInfo);
		} else if (cmd == 16){
			// Id 16 is passed on to the base class unchanged.
			super.actionPerformed(ev);
		} else if (source == m_bBrowse){
            // The dialog opens in the rsrc folder under the code base, in mode 0, and suggests
            // egSample.xml.
            PgFileDialog dialog = new PgFileDialog(
                    PsConfig.getFrame(),
                    "Load Template",
                    0);

            // set directory for template files
            dialog.setDirectory(PsConfig.getCodeBase() + "rsrc");
            dialog.setExtension("xml");
            dialog.setFile("egSample.xml");
            dialog.show();
            String file = dialog.getFile();
            // A null file name means the user cancelled, and the template field is left unchanged.
            if (file == null){
                return;
            }
            PsPanel.setText (m_tTemplate, dialog.getFullFileName());
            // The template is read from the full path just placed in the field. If reading fails,
            // the method warns and clears the field.
            PsXmlSrc src = PsXmlLoader.read(m_tTemplate.getText());
    		if (src == null) {
    			PsDebug.warning("loading of rsrc failed, rsrc = "
    					+ m_tTemplate.getText());
    			PsPanel.setText (m_tTemplate,"");
    			return;
    		}    			
    		// The loaded XML replaces the model content, and update then shows it in the form.
    		m_modelInfo.setXml(src);
    		m_modelInfo.update(m_modelInfo);
        } else if (source == m_tTemplate){
            PsXmlSrc src = PsXmlLoader.read(m_tTemplate.getText());
    		if (src == null) {
    			PsDebug.warning("loading of rsrc failed, rsrc = "
    					+ m_tTemplate.getText());
    			PsPanel.setText (m_tTemplate,"");
    			return;
    		}
    		m_modelInfo.setXml(src);
    		m_modelInfo.update(m_modelInfo);
        }
	}
	
	/**
	 * A null value is treated as empty, so the key line always appears with empty braces, and
	 * copyReferences can still find the key.
	 */
	private void appendValue(TextArea tRef, String s1, String s2, String s3) {
		if (s2 == null) {
			tRef.append(s1+""+s3);
		} else {
			tRef.append(s1+s2+s3);
		}
	}
	//-------------------------------------------------------------------------
	/**
	 * ItemListener: Implementation for dependent choice fields.
	 */
	public void itemStateChanged(ItemEvent ev) {
		// Item events that arrive before setParent are ignored.
		if(m_modelInfo == null) {
			return;
		}
		
		Object source = ev.getSource();
		// Changing a slot's type rebuilds its area from the values stored in the model, not from
		// the current text, so edits that were never written back are lost.
		for (int j=0; j<10; ++j) {
			if (source == m_cReferenceType[j]) {
				String refType = m_cReferenceType[j].getSelectedItem();
				PsPanel.setText(m_tReference[j],"");
				if (refType.equals("Article")) {
					appendValue(m_tReference[j],"author    = {",m_modelInfo.m_refAuthor[j],"}\n");
					appendValue(m_tReference[j],"title     = {",m_modelInfo.m_refTitle[j],"}\n");
					appendValue(m_tReference[j],"journal   = {",m_modelInfo.m_refJournal[j],"}\n");
					appendValue(m_tReference[j],"pages     = {",m_modelInfo.m_refPages[j],"}\n");
					appendValue(m_tReference[j],"year      = {",m_modelInfo.m_refYear[j],"}\n");
					appendValue(m_tReference[j],"volume    = {",m_modelInfo.m_refVolume[j],"}\n");
					appendValue(m_tReference[j],"number    = {",m_modelInfo.m_refNumber[j],"}\n");
					appendValue(m_tReference[j],"link      = {",m_modelInfo.m_refLink[j],"}");
				} else if (refType.equals("Book")) {
					appendValue(m_tReference[j],"author    = {",m_modelInfo.m_refAuthor[j],"}\n");
					appendValue(m_tReference[j],"booktitle = {",m_modelInfo.m_refBooktitle[j],"}\n");
					appendValue(m_tReference[j],"publisher = {",m_modelInfo.m_refPublisher[j],"}\n");
					appendValue(m_tReference[j],"year      = {",m_modelInfo.m_refYear[j],"}\n");
					appendValue(m_tReference[j],"link      = {",m_modelInfo.m_refLink[j],"}");
				} else if (refType.equals("InCollection")) {
					appendValue(m_tReference[j],"author    = {",m_modelInfo.m_refAuthor[j],"}\n");
					appendValue(m_tReference[j],"title     = {",m_modelInfo.m_refTitle[j],"}\n");
					appendValue(m_tReference[j],"booktitle = {",m_modelInfo.m_refBooktitle[j],"}\n");
					appendValue(m_tReference[j],"editor    = {",m_modelInfo.m_refEditor[j],"}\n");
					appendValue(m_tReference[j],"publisher = {",m_modelInfo.m_refPublisher[j],"}\n");
					appendValue(m_tReference[j],"pages     = {",m_modelInfo.m_refPages[j],"}\n");
					appendValue(m_tReference[j],"year      = {",m_modelInfo.m_refYear[j],"}\n");
					appendValue(m_tReference[j],"link      = {",m_modelInfo.m_refLink[j],"}");
				} else if (refType.equals("Misc")) {
					appendValue(m_tReference[j],"author    = {",m_modelInfo.m_refAuthor[j],"}\n");
					appendValue(m_tReference[j],"title     = {",m_modelInfo.m_refTitle[j],"}\n");
					appendValue(m_tReference[j],"year      = {",m_modelInfo.m_refYear[j],"}\n");
					appendValue(m_tReference[j],"note      = {",m_modelInfo.m_refNote[j],"}\n");
					appendValue(m_tReference[j],"link      = {",m_modelInfo.m_refLink[j],"}");
				} else if (refType.equals("URL")) {
					appendValue(m_tReference[j],"author    = {",m_modelInfo.m_refAuthor[j],"}\n");
					appendValue(m_tReference[j],"title     = {",m_modelInfo.m_refTitle[j],"}\n");
					appendValue(m_tReference[j],"note      = {",m_modelInfo.m_refNote[j],"}\n");
					appendValue(m_tReference[j],"link      = {",m_modelInfo.m_refLink[j],"}");
				}
				return;
			}
		}
		
		// output format
		for (int j=0; j<20; ++j) {
			// A change of usage regenerates that row's name from the model name. For example,
			// "torus" with Master and JVX gives "torus_Master.jvx".
			if (source == m_cUsage[j]) {
				String s = m_tModelName.getText();
				// The name field is disabled first and re-enabled only for Original or Other.
				// Choosing "---" returns with the field disabled and empty.
				if (m_tFileName[j].isEnabled()) {
					m_tFileName[j].setEnabled(false);
				}
				String usage = m_cUsage[j].getSelectedItem();
				if (usage.equals("---")) {
					PsPanel.setText(m_tFileName[j],"");
					return;
				}
				if ((usage.equals("Original")) || (usage.equals("Other"))) {
					m_tFileName[j].setEnabled(true);
				} 
				String format = m_cFileFormat[j].getSelectedItem().toLowerCase();
				if ((format == null) || (format.equals("---"))) {
					PsPanel.setText(m_tFileName[j],s+"_"+usage);
				} else {
					PsPanel.setText(m_tFileName[j],s+"_"+usage+"."+format);
				}
				return;
			} else if (source == m_cFileFormat[j]) {
				String s = m_tModelName.getText();
				String usage = m_cUsage[j].getSelectedItem();
				String format = m_cFileFormat[j].getSelectedItem().toLowerCase();
				
				// Choosing a "---" separator leaves the name as it is.
				if ((format != null) && (format.equals("---"))) {
					return;
				}
				// For Original or Other, the user's name is kept and only the text after the last
				// dot is replaced. For example, "scan.txt" with OBJ gives "scan.obj", and "scan"
				// gives "scan.obj".
				if ((usage.equals("Original")) || (usage.equals("Other"))) {
					// keep the user's file name and only replace its extension
					String temp = m_tFileName[j].getText();
					if (temp.length()==0) return;
					int k = temp.lastIndexOf(".");
					if (k>-1) {
						PsPanel.setText(m_tFileName[j],new String(temp.substring(0,k)+"."+format));
					} else {
						PsPanel.setText(m_tFileName[j],temp+"."+format);
					}
				} else if ((format == null) || (format.equals("---"))) {
					PsPanel.setText(m_tFileName[j],s+"_"+usage);
				} else {
					PsPanel.setText(m_tFileName[j],s+"_"+usage+"."+format);
				}
				return;
			}
		}
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Parse the BibTeX entries of the text areas into the reference fields of the model.
	 */
	private void copyReferences(TextArea t[]) {
		// A text area whose text is not empty becomes one model reference; an empty area is
		// skipped.
		String refEntry;
		int index = 0;
		// References are packed the same way as files. For example, areas 0 and 2 filled become
		// references 0 and 1, with m_numRefs set to 2.
		for (int i=0; i<10; ++i) {
			refEntry 		= t[i].getText();
			if (PuString.isEmpty(refEntry)) {
				continue;
			}
			// Each piece between '}' characters is expected to be one key = {value line. A '}'
			// inside a value ends that field early.
			String[] refS = PuString.splitString(refEntry,'}');
			if (refS == null) continue;
			for (int j=0; j<refS.length; ++j) {
				if (!PuString.isEmpty(refS[j])) {
					// Leading newlines are stripped so that the key starts the piece for the
					// prefix tests below. At least one character is always kept.
					while ((refS[j].startsWith("\n")) && (refS[j].length()>1)) {
						refS[j] = refS[j].substring(1,refS[j].length());
					}
					// The '}' removed by the split is put back, so bracketedString finds the
					// closing brace.
					refS[j] = refS[j]+"}";
					// The slot's choice sets the type for the packed index, even when a piece
					// carries no valid key.
					m_modelInfo.m_refType[index] = m_cReferenceType[i].getSelectedItem();
					String ss = PuString.bracketedString(refS[j],'{','}');
					// A piece without a braced value, or with the literal text "null", is skipped.
					if ((ss == null) || (ss.equals("null"))) {
						continue;
					}
					// Keys are matched as case-insensitive prefixes, and the first match wins. A
					// key that matches none of them, or is absent, leaves the old model value at
					// this index unchanged.
					if (refS[j].regionMatches(true,0,"author",0,"author".length()))
						m_modelInfo.m_refAuthor[index] = ss;
					else if (refS[j].regionMatches(true,0,"title",0,"title".length()))
						m_modelInfo.m_refTitle[index] = ss;
					else if (refS[j].regionMatches(true,0,"booktitle",0,"booktitle".length())) 
						m_modelInfo.m_refBooktitle[index] = ss;
					else if (refS[j].regionMatches(true,0,"editor",0,"editor".length())) 
						m_modelInfo.m_refEditor[index] = ss;
					else if (refS[j].regionMatches(true,0,"journal",0,"journal".length())) 
						m_modelInfo.m_refJournal[index] = ss;
					else if (refS[j].regionMatches(true,0,"pages",0,"pages".length())) 
						m_modelInfo.m_refPages[index] = ss;
					else if (refS[j].regionMatches(true,0,"year",0,"year".length())) 
						m_modelInfo.m_refYear[index] = ss;
					else if (refS[j].regionMatches(true,0,"volume",0,"volume".length())) 
						m_modelInfo.m_refVolume[index] = ss;
					else if (refS[j].regionMatches(true,0,"number",0,"number".length())) 
						m_modelInfo.m_refNumber[index] = ss;
					else if (refS[j].regionMatches(true,0,"publisher",0,"publisher".length())) 
						m_modelInfo.m_refPublisher[index] = ss;
					else if (refS[j].regionMatches(true,0,"note",0,"note".length())) 
						m_modelInfo.m_refNote[index] = ss;
					else if (refS[j].regionMatches(true,0,"link",0,"link".length())) 
						m_modelInfo.m_refLink[index] = ss;
				}
			}
			// The packed index advances once per non-empty area, however many keys the area held.
			++index;
		}
		// All reference fields past the packed count are blanked, so no entry from an earlier save
		// remains visible there.
		for (int j=index;j<10;++j) {
			m_modelInfo.m_refType[j] = "";
			m_modelInfo.m_refAuthor[j] = "";
			m_modelInfo.m_refTitle[j] = "";
			m_modelInfo.m_refBooktitle[j] = "";
			m_modelInfo.m_refEditor[j] = "";
			m_modelInfo.m_refJournal[j] = "";
			m_modelInfo.m_refPages[j] = "";
			m_modelInfo.m_refYear[j] = "";
			m_modelInfo.m_refVolume[j] = "";
			m_modelInfo.m_refNumber[j] = "";
			m_modelInfo.m_refPublisher[j] = "";
			m_modelInfo.m_refNote[j]		= "";
			m_modelInfo.m_refLink[j] = "";
		}
		m_modelInfo.m_numRefs = index;
	}
}
//=============================================================================
