/*
 * Holds one model submission's metadata: an id, title and model name, author and geometry info
 * objects, up to ten references and up to twenty file entries, each kept in parallel arrays
 * indexed by slot. init resets everything to a preset of three generated files, and setXml
 * (reached from read) calls init before parsing an XML source into these fields. Parsing takes one
 * of two layouts for references, depending on whether a classification element is present. getXml
 * builds a new XML tree from the current fields and places the references inside the geometry
 * node. clone copies every array and both info objects, and update forwards a self-event to both
 * info objects.
 */
package jvx.rsrc;

import java.util.Date;

import jv.loader.PsXmlLoader;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsGeometryInfo;
import jv.rsrc.PsXmlNode;
import jv.rsrc.PsXmlSrc;

import jvx.project.PjWorkshop;

/** 
 * The class PsModelInfo encapsulates a complete eg-models submission description.
 *
 */ 

public final class PsModelInfo extends PjWorkshop {

    /**
     * Static, so a call to runningInsideJavaView changes this flag for every instance at once.
     */
    protected static boolean m_bInsideJavaView = true;
    /**
     * Transient, so Java serialization leaves the dialog out.
     */
    protected transient PsModelInfo_IP m_dialog;
    protected int	  m_iDialog = 8;
    	/**
    	 * Holds the name of the resource file main component which is currently loaded.
    	 */
	protected String m_rsrcFile;

	// file usage types
	final static public String USAGE_MASTER = "Master";
	/**
	 * These usage strings fill m_usage; setXml maps each file_* element name to one of them and
	 * getXml maps it back, so adding a usage requires a new branch in both methods.
	 */
	final static public String USAGE_PREVIEW = "Preview";
	final static public String USAGE_APPLET = "Applet";
	final static public String USAGE_IMAGE = "Image";
	final static public String USAGE_ORIGINAL = "Original";
	final static public String USAGE_OTHER = "Other";
    final static public String USAGE_PRINT = "Print";
    final static public String USAGE_README = "Readme";
	
	// file format types
	final static public String FILE_FORMAT_BYU = "BYU";
	/**
	 * Uppercase on purpose: setXml upper-cases the format attribute it reads and getXml
	 * lower-cases it on output, so these constants match values that were read from XML.
	 */
	final static public String FILE_FORMAT_JVX = "JVX";
	final static public String FILE_FORMAT_OBJ = "OBJ";
	final static public String FILE_FORMAT_POLY = "POLY";
	final static public String FILE_FORMAT_SEPARATOR = "---";
	final static public String FILE_FORMAT_EPS = "EPS";
	final static public String FILE_FORMAT_PS = "PS";
	final static public String FILE_FORMAT_GIF = "GIF";
	final static public String FILE_FORMAT_JPG = "JPG";
	final static public String FILE_FORMAT_PNG = "PNG";
	final static public String FILE_FORMAT_FE = "FE";
	final static public String FILE_FORMAT_MGS = "MGS";
	final static public String FILE_FORMAT_OFF = "OFF";
	final static public String FILE_FORMAT_TXT = "TXT";
	final static public String FILE_FORMAT_HTML = "HTML";
	final static public String FILE_FORMAT_WRL = "WRL";
        
	// reference types
	final static public String REFERENCE_ARTICLE = "Article";
	/**
	 * These values fill m_refType, and getXml picks the XML element and the subset of fields to
	 * write from them.
	 */
	final static public String REFERENCE_BOOK = "Book";
	final static public String REFERENCE_INCOLLECTION = "InCollection";
	final static public String REFERENCE_MISC = "Misc";
	final static public String REFERENCE_URL = "URL";

	/**
	 * Has the same text as FILE_FORMAT_SEPARATOR.
	 */
	final static public String EMPTY_ITEM = "---";

	// pure meta data
	protected String m_egId;
	protected String m_title;
	protected String m_modelName; 
	
	/**
	 * Created once here; init reinitialises both objects in place, while the setters and clone
	 * replace them. getXml and update dereference them, so they must not be null.
	 */
	protected PsAuthorInfo m_authorInfo = new PsAuthorInfo();
	protected PsGeometryInfo m_geometryInfo = new PsGeometryInfo();
	
	/**
	 * Capacity of every reference array; m_numRefs counts the slots in use, which are 0 to
	 * m_numRefs-1.
	 */
	protected static final int m_maxNumRefs = 10;
	protected int m_numRefs;
	/**
	 * Parallel arrays indexed by reference slot; a field that a reference type does not use stays
	 * null for that slot.
	 */
	protected String m_refType[];	
	protected String m_refAuthor[];	
	protected String m_refTitle[];	
	protected String m_refBooktitle[];	
	protected String m_refEditor[];	
	protected String m_refJournal[];	
	protected String m_refPages[];
	protected String m_refLink[];	
	protected String m_refVolume[];
	protected String m_refNumber[];
	protected String m_refPublisher[];
	protected String m_refYear[];
	protected String m_refNote[];	

    /**
     * Capacity of every file array; only entries 0 to m_numFiles-1 are valid, and getXml requires
     * m_usage to be non-null for each of them.
     */
    protected static final int m_maxNumFiles = 20;
	protected int m_numFiles;
	protected boolean m_autoGen[];
	protected String m_usage[];
	protected String m_fileName[];
	protected String m_fileFormat[];
	protected String m_fileSize[];
	protected String m_imageWidth[];
	protected String m_imageHeight[];
	/**
	 * One comment for the whole file list, written as a child of the files element and not per
	 * file.
	 */
	protected String m_fileComment;
	
	
	/**
	 * Constructor
	 */
	public PsModelInfo() {
		 super("Submission Dialog");
		 // init runs after the superclass constructor, so every field has its preset before the
		 // object is used.
		 init();
	}
	
	
	/**
	 * Initialization: creates Attributes.
	 */
	public void init(){
		// The superclass is reset first, then this class's own fields.
		super.init();
        m_egId = null;
        m_title = null;
        // An empty model name makes the preset file names below just a suffix, e.g. "" + "_" +
        // "Master" gives "_Master".
        m_modelName = "";

		m_authorInfo.init();
		
		m_geometryInfo.init();
		
		// null references
		createReferences(m_maxNumRefs);
		m_numRefs = 0;
		for (int k = m_numRefs; k<m_maxNumRefs; k++) {
			m_refType[k] = null;
			m_refAuthor[k] = null;
			m_refTitle[k] = null;
			m_refJournal[k] = null;
			m_refBooktitle[k] = null;
			m_refEditor[k] = null;
			m_refPages[k] = null;
			m_refLink[k] = null;
			m_refVolume[k] = null;
			m_refNumber[k] = null;
			m_refPublisher[k] = null;
			m_refYear[k] = null;
			m_refNote[k] = null;
		}

		// basic preset
		createFiles(m_maxNumFiles);
		m_numFiles = 3;
		m_usage[0] = USAGE_MASTER;
		m_autoGen[0] = true;
		m_fileFormat[0] = FILE_FORMAT_JVX;
		m_fileName[0] = m_modelName + "_" + m_usage[0];

		m_usage[1] = USAGE_APPLET;
		m_autoGen[1] = true;
		m_fileFormat[1] = FILE_FORMAT_JVX;
		m_fileName[1] = m_modelName + "_" + m_usage[1];

		m_usage[2] = USAGE_PREVIEW;
		m_autoGen[2] = true;
		m_fileFormat[2] = FILE_FORMAT_GIF;
		m_fileName[2] = m_modelName + "_" + m_usage[2];
		// Clears slots 3 to 19 so that no stale file data is left beyond m_numFiles.
		for (int k = m_numFiles; k<m_maxNumFiles; k++) {
			m_autoGen[k] = false;
			m_usage[k] = null;
			m_fileName[k] = null;
			m_fileFormat[k] = null;
			m_fileSize[k] = null;
			m_imageWidth[k] = null;
			m_imageHeight[k] = null;
		}
		// The shared file comment is also reset.
		m_fileComment = null;
	}
	
	// Method from Object is implemented here.
	public Object clone() {
        try {
	        // super.clone gives a shallow copy; the steps below replace each array and both info
	        // objects, so editing a slot in the clone does not affect the original. String
	        // elements stay shared, which is harmless because Java strings are immutable.
	        PsModelInfo info = (PsModelInfo)super.clone();
	        if(info == null)
	            return null;
	        // Each array is copied only when it exists, so a null field stays null in the copy.
	        if (m_refType != null)
		        info.m_refType = (String[])m_refType.clone();
	        if (m_refAuthor != null)
		        info.m_refAuthor = (String[])m_refAuthor.clone();
	        if (m_refTitle != null)
		        info.m_refTitle = (String[])m_refTitle.clone();
	        if (m_refJournal != null)
		        info.m_refJournal = (String[])m_refJournal.clone();
	        if (m_refBooktitle != null)
		        info.m_refBooktitle = (String[])m_refBooktitle.clone();
	        if (m_refEditor != null)
		        info.m_refEditor = (String[])m_refEditor.clone();
	        if (m_refPages != null)
		        info.m_refPages = (String[])m_refPages.clone();
	        if (m_refLink != null)
		        info.m_refLink = (String[])m_refLink.clone();
	        if (m_refVolume != null)
		        info.m_refVolume = (String[])m_refVolume.clone();
	        if (m_refNumber != null)
		        info.m_refNumber = (String[])m_refNumber.clone();
	        if (m_refPublisher != null)
		        info.m_refPublisher = (String[])m_refPublisher.clone();
	        if (m_refYear != null)
		        info.m_refYear = (String[])m_refYear.clone();
	        if (m_refNote != null)
		        info.m_refNote = (String[])m_refNote.clone();
	        if (m_autoGen != null)
		        info.m_autoGen = (boolean[])m_autoGen.clone();
	        if (m_usage != null)
		        info.m_usage = (String[])m_usage.clone();
	        if (m_fileName != null)
		        info.m_fileName = (String[])m_fileName.clone();
	        if (m_fileFormat != null)
		        info.m_fileFormat = (String[])m_fileFormat.clone();
	        if (m_fileSize != null)
		        info.m_fileSize = (String[])m_fileSize.clone();
	        if (m_imageWidth != null)
		        info.m_imageWidth = (String[])m_imageWidth.clone();
	        if (m_imageHeight != null)
		        info.m_imageHeight = (String[])m_imageHeight.clone();
	        if (m_authorInfo != null)
		        info.m_authorInfo = (PsAuthorInfo)m_authorInfo.clone();
	        if (m_geometryInfo != null)
		        info.m_geometryInfo = (PsGeometryInfo)m_geometryInfo.clone();
	        return info;
        } catch(Throwable e) {
            // Any failure, including a checked exception, propagates unchanged without being
            // wrapped.
            throw rethrow(e);
        }
	}
	
	/**
	 * Flag whether running inside java view or not.
	 */
	public static final void runningInsideJavaView(boolean inJv) {
		m_bInsideJavaView = inJv;
	}
	
	
	/**
	 * Create array for references of given length.
	 */
	private void createReferences(int numRefs) {
		// All thirteen reference arrays get the same length, because callers index them in
		// parallel by the same slot.
		m_refType = new String[numRefs];
		m_refAuthor = new String[numRefs];
		m_refTitle = new String[numRefs];
		m_refJournal = new String[numRefs];
		m_refBooktitle = new String[numRefs];
		m_refEditor = new String[numRefs];
		m_refPages = new String[numRefs];
		m_refLink = new String[numRefs];
		m_refVolume = new String[numRefs];
		m_refNumber = new String[numRefs];
		m_refPublisher = new String[numRefs];
		m_refYear = new String[numRefs];
		m_refNote = new String[numRefs];
	}


	/**
	 * Create array for files of given length.
	 */
	private void createFiles(int numFiles) {
		// All seven file arrays share one length for the same reason.
		m_autoGen = new boolean[numFiles];
		m_usage = new String[numFiles];
		m_fileName = new String[numFiles];
		m_fileFormat = new String[numFiles];
		m_fileSize = new String[numFiles];
		m_imageWidth = new String[numFiles];
		m_imageHeight= new String[numFiles];
	}


	/**
	 * Returns name of resource file.
	 */
	public String getRsrcFile() {
		// Set only by setXml from the source it receives, so it stays null until a source has been
		// applied.
		return m_rsrcFile;
	}


	/**
	 * Returns the live object, not a copy, so changes through it modify this submission.
	 */
	public PsAuthorInfo getAuthorInfo() {
		return m_authorInfo;
	}
	/**
	 * Stores the reference as given; it must not be null, because getXml and update dereference
	 * it.
	 */
	public void setAuthorInfo(PsAuthorInfo authorInfo) {
		m_authorInfo = authorInfo;
	}


	public PsGeometryInfo getGeometryInfo() {
		return m_geometryInfo;
	}
	/**
	 * Same contract as setAuthorInfo: the reference is stored as given and must not be null.
	 */
	public void setGeometryInfo(PsGeometryInfo geometryInfo) {
		m_geometryInfo = geometryInfo;
	}


	/**
	 * Read eg-model.dtd resource file from argument in dtd format.
	 */
	public boolean read(String file) {
		// Without a file name, a warning is logged and false is returned, and the current state is
		// kept.
		if(file == null) {
			PsDebug.warning("missing argument file name.");
			return false;
		}
		PsXmlSrc xmlSrc;
		// A null result means the loader could not produce a source; state is again left
		// unchanged.
		xmlSrc = PsXmlLoader.read(file);	
		if(xmlSrc == null) {
			PsDebug.warning("could not read rsrc file = "+file);
			return false;
		}
		// setXml resets all fields before parsing, so a successful read replaces the current
		// contents completely.
		setXml(xmlSrc);
		return true;
	}



	/**
	 * Returns the xml representation.
	 */
	public PsXmlSrc getXml() {
		// Builds a fresh tree on every call, so repeated calls do not share nodes.
		PsXmlSrc xmlSrc = new PsXmlSrc();
		xmlSrc.setDocName("eg-model");
		xmlSrc.setDocType("http://www.eg-models.de/rsrc/eg-model.dtd");

			PsXmlNode main = new PsXmlNode("eg-model");
			xmlSrc.setRootNode(main);

			// Two meta nodes record the generating program and the current time, so two outputs of
			// unchanged data still differ in the date.
			PsXmlNode []metaNode = new PsXmlNode[2];
			metaNode[0] = main.addChild("meta");
			metaNode[0].addAttribute("generator", PsConfig.getProgramAndVersion());
			metaNode[1] = main.addChild("meta");
			metaNode[1].addAttribute("date", new Date().toString());
			
			main.addChild("eg-id", m_egId);
			main.addChild("title", m_title);
			main.addChild("modelname", m_modelName); 
			main.addChild(m_authorInfo.getXmlNode());
			
			// References are nested inside the geometry node and not under the root, because
			// setXml looks for references inside the description element.
			PsXmlNode node = m_geometryInfo.getXmlNode();
			main.addChild(node);
				PsXmlNode refs = node.addChild("references");
				PsXmlNode rnode;
				// Slots with a null type are skipped, and num is the one-based slot index, so gaps
				// survive: valid slots 0 and 2 with slot 1 empty give num 1 and num 3.
				for (int k = 0; k<m_numRefs; k++) {
					rnode = null;
					if (m_refType[k] == null)
						continue;
					// Each reference type writes only its own subset of fields; an article, for
					// example, writes journal, volume and number, which a book never writes.
					if (m_refType[k].equals(REFERENCE_ARTICLE)) {
						rnode = refs.addChild("refarticle");
						rnode.addChild("refauthor", m_refAuthor[k]);
						rnode.addChild("reftitle", m_refTitle[k]);
						rnode.addChild("refjournal", m_refJournal[k]);
						rnode.addChild("refpages", m_refPages[k]);
						rnode.addChild("refyear", m_refYear[k]);
						rnode.addChild("refvolume", m_refVolume[k]);
						rnode.addChild("refnumber", m_refNumber[k]);
						rnode.addChild("reflink", m_refLink[k]);
					} else if (m_refType[k].equals(REFERENCE_BOOK)) {
						rnode = refs.addChild("refbook");
						rnode.addChild("refauthor", m_refAuthor[k]);
						rnode.addChild("refbooktitle", m_refBooktitle[k]);
						rnode.addChild("refpublisher", m_refPublisher[k]);
						rnode.addChild("refyear", m_refYear[k]);
						rnode.addChild("reflink", m_refLink[k]);
					} else if (m_refType[k].equals(REFERENCE_INCOLLECTION)) {
						rnode = refs.addChild("refincollection");
						rnode.addChild("refauthor", m_refAuthor[k]);
						rnode.addChild("reftitle", m_refTitle[k]);
						rnode.addChild("refbooktitle", m_refBooktitle[k]);
						rnode.addChild("refeditor", m_refEditor[k]);
						rnode.addChild("refpublisher", m_refPublisher[k]);
						rnode.addChild("refpages", m_refPages[k]);
						rnode.addChild("refyear", m_refYear[k]);
						rnode.addChild("reflink", m_refLink[k]);
					} else if (m_refType[k].equals(REFERENCE_MISC)) {
						rnode = refs.addChild("refmisc");
						rnode.addChild("refauthor", m_refAuthor[k]);
						rnode.addChild("reftitle", m_refTitle[k]);
						rnode.addChild("refyear", m_refYear[k]);
						rnode.addChild("refnote", m_refNote[k]);
						rnode.addChild("reflink", m_refLink[k]);
					} else if (m_refType[k].equals(REFERENCE_URL)) {
						rnode = refs.addChild("refurl");
						rnode.addChild("refauthor", m_refAuthor[k]);
						rnode.addChild("reftitle", m_refTitle[k]);
						rnode.addChild("refnote", m_refNote[k]);
						rnode.addChild("reflink", m_refLink[k]);
					} else {
						// An unknown type is logged and skipped before num is added, so rnode is
						// never null on the line after the chain.
						PsDebug.warning("void reference type = "+m_refType[k]);
						continue;
					}
					rnode.addAttribute("num", String.valueOf(k+1));
				}

			// File entries are written in slot order under one files element.
			PsXmlNode files = main.addChild("files");
			for (int k = 0; k<m_numFiles; k++) {
				PsXmlNode fileNode;
				// Usage matching ignores case here, except for Applet, which must match exactly.
				if(m_usage[k].equalsIgnoreCase(USAGE_MASTER)) {
					fileNode = files.addChild("file_master");
				} else if(m_usage[k].equalsIgnoreCase(USAGE_PREVIEW)) {
					fileNode = files.addChild("file_preview");
				} else if(m_usage[k].equals(USAGE_APPLET)) {
					fileNode = files.addChild("file_applet");
				} else if(m_usage[k].equalsIgnoreCase(USAGE_IMAGE)) {
					fileNode = files.addChild("file_image");
				} else if(m_usage[k].equalsIgnoreCase(USAGE_OTHER)) {
					fileNode = files.addChild("file_other");
				} else if(m_usage[k].equalsIgnoreCase(USAGE_ORIGINAL)) {
					fileNode = files.addChild("file_original");		
	     	    } else if(m_usage[k].equalsIgnoreCase(USAGE_PRINT)) {
					fileNode = files.addChild("file_print");		
				} else if(m_usage[k].equalsIgnoreCase(USAGE_README)) {
					fileNode = files.addChild("file_readme");		
				} else {
					PsDebug.warning("unknown usage type = "+m_usage[k]);
					continue;
				}

				// A null format omits the attribute; otherwise it is lower-cased, e.g. "JVX"
				// becomes "jvx", which setXml upper-cases back to "JVX".
				if (m_fileFormat[k] != null)
					fileNode.addAttribute("format", m_fileFormat[k].toLowerCase());
				fileNode.addChild("filename", m_fileName[k]);
				fileNode.addChild("filesize", m_fileSize[k]);
				// Image dimensions are written only for Preview and Image entries, the same two
				// usages for which setXml reads them.
				if (m_usage[k].equalsIgnoreCase(USAGE_PREVIEW)
					 	|| m_usage[k].equalsIgnoreCase(USAGE_IMAGE)) {
					fileNode.addChild("imagewidth", m_imageWidth[k]);
					fileNode.addChild("imageheight", m_imageHeight[k]);
				}
			}
				// The file comment is appended after all file entries.
				files.addChild("filecomment", m_fileComment);
		return xmlSrc;
	}


	/**
	 * Read rsrc file as XmlRsrc.
	 */
	public void setXml(PsXmlSrc src) {
		// The reset comes first, so every early return below leaves the defaults in place,
		// including the three preset files.
		init();

		if(src == null) {
			PsDebug.warning("missing parameter.");
			return;
		}
		// The source's file name is kept so that getRsrcFile can report it.
		m_rsrcFile = src.getRsrcFile();

		PsXmlNode root = src.getRootNode();
        if(root == null) {
			PsDebug.warning("missing element: eg-model.");
			return;
		}
        
		// Header fields are read straight from the root before any check of the description
		// element.
		m_egId = PsXmlSrc.getRsrc(root, "eg-id");
		m_title = PsXmlSrc.getRsrc(root, "title");
		m_modelName = PsXmlSrc.getRsrc(root, "modelname");

        // The authors element is passed on without a check here, so PsAuthorInfo decides what an
        // absent element means.
        PsXmlNode node = root.getChild("authors");
        m_authorInfo.setXmlNode(node);

        String nameType;
		node = root.getChild("description");
		nameType = (node != null) ? node.getType() : null;
		// Everything after this point requires a child named description; without one, only the
		// header and authors are set and an error is logged at the end.
		if (nameType != null && nameType.equals("description")) {

            // only during transition from old format to new
			PsXmlNode node2 = root.getChild("classification");
			// The geometry info receives both the description and the classification node, which
			// may be null.
			m_geometryInfo.setXmlNode(node, node2);
		    // A present classification element selects the second reference layout below and the
		    // software-field handling in the files section.
		    boolean converted = (node2 != null);

			// Without classification, every reference type reads its link field as well.
			if (!converted) {
				PsXmlNode ref = PsXmlSrc.getRsrcNode(node, "references");
				String name;
				if(ref == null)
					m_numRefs = 0;
				else {
						// A null child list is logged and treated as empty, so m_numRefs ends at
						// 0.
						PsXmlNode reference[] = PsXmlSrc.getRsrcNodes(ref);
					if(reference == null) {
						PsDebug.warning("missing element: reference.");
						reference = new PsXmlNode[0];
					}
					m_numRefs = reference.length;
					// Extra references are cut at the cap: 12 references give m_numRefs = 10, and
					// the last two are dropped.
					if(m_numRefs > m_maxNumRefs) {
						PsDebug.warning("too many references, some are ignored.");
						m_numRefs = m_maxNumRefs;
					}
					for (int k = 0; k<m_numRefs; k++) {
							name = reference[k].getType();
						// An unrecognised element leaves that slot's type null, so it still counts
						// in m_numRefs but getXml skips it.
						if (name.equals("refarticle")) {
							m_refType[k] = REFERENCE_ARTICLE;
							m_refAuthor[k]  = PsXmlSrc.getRsrc(reference[k], "refauthor");
							m_refTitle[k]   = PsXmlSrc.getRsrc(reference[k], "reftitle");
							m_refJournal[k] = PsXmlSrc.getRsrc(reference[k], "refjournal");
							m_refPages[k]   = PsXmlSrc.getRsrc(reference[k], "refpages");
							m_refYear[k]    = PsXmlSrc.getRsrc(reference[k], "refyear");
							m_refVolume[k]  = PsXmlSrc.getRsrc(reference[k], "refvolume");
							m_refNumber[k]  = PsXmlSrc.getRsrc(reference[k], "refnumber");
							m_refLink[k]    = PsXmlSrc.getRsrc(reference[k], "reflink");
						} else if (name.equals("refbook")) {
							m_refType[k] = REFERENCE_BOOK;
							m_refAuthor[k]    = PsXmlSrc.getRsrc(reference[k], "refauthor");
							m_refBooktitle[k] = PsXmlSrc.getRsrc(reference[k], "refbooktitle");
							m_refPublisher[k] = PsXmlSrc.getRsrc(reference[k], "refpublisher");
							m_refYear[k]      = PsXmlSrc.getRsrc(reference[k], "refyear");
							m_refLink[k]    = PsXmlSrc.getRsrc(reference[k], "reflink");
						} else if (name.equals("refincollection")) {
							m_refType[k] = REFERENCE_INCOLLECTION;
							m_refAuthor[k]    = PsXmlSrc.getRsrc(reference[k], "refauthor");
							m_refTitle[k]     = PsXmlSrc.getRsrc(reference[k], "reftitle");
							m_refBooktitle[k] = PsXmlSrc.getRsrc(reference[k], "refbooktitle");
							m_refEditor[k]    = PsXmlSrc.getRsrc(reference[k], "refeditor");
							m_refPublisher[k] = PsXmlSrc.getRsrc(reference[k], "refpublisher");
							m_refPages[k]     = PsXmlSrc.getRsrc(reference[k], "refpages");
							m_refYear[k]      = PsXmlSrc.getRsrc(reference[k], "refyear");
							m_refLink[k]      = PsXmlSrc.getRsrc(reference[k], "reflink");
						} else if (name.equals("refmisc")) {
							m_refType[k] = REFERENCE_MISC;
							m_refAuthor[k]  = PsXmlSrc.getRsrc(reference[k], "refauthor");
							m_refTitle[k]   = PsXmlSrc.getRsrc(reference[k], "reftitle");
							m_refYear[k]    = PsXmlSrc.getRsrc(reference[k], "refyear");
							m_refNote[k]    = PsXmlSrc.getRsrc(reference[k], "refnote");
							m_refLink[k]    = PsXmlSrc.getRsrc(reference[k], "reflink");
						} else if (name.equals("refurl")) {
							m_refType[k] = REFERENCE_URL;
							m_refAuthor[k] = PsXmlSrc.getRsrc(reference[k], "refauthor");
							m_refTitle[k]  = PsXmlSrc.getRsrc(reference[k], "reftitle");
							m_refNote[k]   = PsXmlSrc.getRsrc(reference[k], "refnote");
							m_refLink[k]   = PsXmlSrc.getRsrc(reference[k], "reflink");
						} else {
							PsDebug.warning("void reference type = "+name);
						}
					}
				}
			} else {
					// With classification present, the link is read only for refurl entries, and a
					// missing references node is logged.
					PsXmlNode ref = PsXmlSrc.getRsrcNode(node, "references");
				String name;
				if (ref == null) {
					m_numRefs = 0;
					PsDebug.warning("missing references node.");
				} else {
					PsXmlNode reference[] = PsXmlSrc.getRsrcNodes(ref);
					// An empty or null list leaves m_numRefs at the 0 that init set.
					if (reference != null && reference.length > 0) {
						m_numRefs = reference.length;
						if (m_numRefs > m_maxNumRefs) {
							PsDebug.warning("too many references, some are ignored.");
							m_numRefs = m_maxNumRefs;
						}
						for (int k = 0; k<m_numRefs; k++) {
							name = reference[k].getType();
							if (name.equals("refarticle")) {
								m_refType[k] = REFERENCE_ARTICLE;
								m_refAuthor[k]  = PsXmlSrc.getRsrc(reference[k], "refauthor");
								m_refTitle[k]   = PsXmlSrc.getRsrc(reference[k], "reftitle");
								m_refJournal[k] = PsXmlSrc.getRsrc(reference[k], "refjournal");
								m_refPages[k]   = PsXmlSrc.getRsrc(reference[k], "refpages");
								m_refYear[k]    = PsXmlSrc.getRsrc(reference[k], "refyear");
								m_refVolume[k]  = PsXmlSrc.getRsrc(reference[k], "refvolume");
								m_refNumber[k]  = PsXmlSrc.getRsrc(reference[k], "refnumber");
							} else if (name.equals("refbook")) {
								m_refType[k] = REFERENCE_BOOK;
								m_refAuthor[k]    = PsXmlSrc.getRsrc(reference[k], "refauthor");
								m_refBooktitle[k] = PsXmlSrc.getRsrc(reference[k], "refbooktitle");
								m_refPublisher[k] = PsXmlSrc.getRsrc(reference[k], "refpublisher");
								m_refYear[k]      = PsXmlSrc.getRsrc(reference[k], "refyear");
							} else if (name.equals("refincollection")) {
								m_refType[k] = REFERENCE_INCOLLECTION;
								m_refAuthor[k]    = PsXmlSrc.getRsrc(reference[k], "refauthor");
								m_refTitle[k]     = PsXmlSrc.getRsrc(reference[k], "reftitle");
								m_refBooktitle[k] = PsXmlSrc.getRsrc(reference[k], "refbooktitle");
								m_refEditor[k]    = PsXmlSrc.getRsrc(reference[k], "refeditor");
								m_refPublisher[k] = PsXmlSrc.getRsrc(reference[k], "refpublisher");
								m_refPages[k]     = PsXmlSrc.getRsrc(reference[k], "refpages");
								m_refYear[k]      = PsXmlSrc.getRsrc(reference[k], "refyear");
							} else if (name.equals("refmisc")) {
								m_refType[k] = REFERENCE_MISC;
								m_refAuthor[k]  = PsXmlSrc.getRsrc(reference[k], "refauthor");
								m_refTitle[k]   = PsXmlSrc.getRsrc(reference[k], "reftitle");
								m_refYear[k]    = PsXmlSrc.getRsrc(reference[k], "refyear");
								m_refNote[k]    = PsXmlSrc.getRsrc(reference[k], "refnote");
							} else if (name.equals("refurl")) {
								m_refType[k] = REFERENCE_URL;
								m_refAuthor[k] = PsXmlSrc.getRsrc(reference[k], "refauthor");
								m_refTitle[k]  = PsXmlSrc.getRsrc(reference[k], "reftitle");
								m_refLink[k]   = PsXmlSrc.getRsrc(reference[k], "reflink");
							} else {
								PsDebug.warning("void reference type = "+name);
							}
						}
					}
				} 
			}
			
			// The files element is a child of the root, not of the description element.
			PsXmlNode	f = root.getChild("files");
			if (f == null) {
					m_numFiles = 0;
				PsDebug.warning("missing element: files.");
			} else {
				String name = null;
				String attr;
				PsXmlNode []file = PsXmlSrc.getRsrcNodes(f);
				// In the classification layout, the software field is read from the files element
				// and passed to the geometry info, with a notice that saving will write the new
				// format.
				if (converted) {
					String s = PsXmlSrc.getRsrc(f, "softwareproduced");
						m_geometryInfo.setSoftware(s);
				PsDebug.warning("old version of eg-model.dtd encountered.\n\tAutomatic conversion into new format when saving.");
				}
				// The comment is read even when no file entries follow it.
				m_fileComment = PsXmlSrc.getRsrc(f, "filecomment");
				if (file != null) {
					m_numFiles = file.length;
					m_numFiles = Math.max(m_numFiles, 0);
					// Extra files are cut at the cap of 20 with a warning.
					if (m_numFiles > m_maxNumFiles) {
						PsDebug.warning("too many files, some are ignored.");
						m_numFiles = m_maxNumFiles;
					}
				} else 
	   	            m_numFiles = 0;

				// An unrecognised file element ends the list at that index: master, preview, an
				// unknown element, then image gives m_numFiles = 2, so later valid entries are
				// dropped too.
				for (int k = 0; k<m_numFiles; k++) {
						name = file[k].getType();
					if(name.equals("file_master")) {
						m_usage[k] = USAGE_MASTER;
					} else if(name.equals("file_preview")) {
						m_usage[k] = USAGE_PREVIEW;
					} else if(name.equals("file_applet")) {
						m_usage[k] = USAGE_APPLET;
					} else if(name.equals("file_image")) {
						m_usage[k] = USAGE_IMAGE;
					} else if(name.equals("file_other")) {
						m_usage[k] = USAGE_OTHER;
					} else if(name.equals("file_original")) {
						m_usage[k] = USAGE_ORIGINAL;
					} else if(name.equals("file_print")) {
						m_usage[k] = USAGE_PRINT;
					} else if (name.equals("file_readme")) {
						m_usage[k] = USAGE_README;
					} else {
						m_numFiles = k;
						break;
					}

					// The format is upper-cased, e.g. "gif" becomes "GIF", so it compares equal to
					// the FILE_FORMAT constants.
					attr = file[k].getAttribute("format");
					if(attr != null) {
						m_fileFormat[k] = attr.toUpperCase();
					} else {
						m_fileFormat[k] = null;
					}

					m_fileName[k] = PsXmlSrc.getRsrc(file[k], "filename");
					m_fileSize[k] = PsXmlSrc.getRsrc(file[k], "filesize");
					// Image dimensions are read only for Preview and Image entries, matching what
					// getXml writes.
					if (m_usage[k].equalsIgnoreCase(USAGE_PREVIEW)
						|| m_usage[k].equalsIgnoreCase(USAGE_IMAGE)) {
						m_imageWidth[k] = PsXmlSrc.getRsrc(file[k], "imagewidth");
						m_imageHeight[k] = PsXmlSrc.getRsrc(file[k], "imageheight");
				    }
				}
			}
		} else 
			PsDebug.error("source node has wrong type = "+nameType);
	}


	// -- Updating --------------------------------------------
	
	/**
	 * Update method.
	 */
	public boolean update(Object event) {
		// A self-event first updates the author and geometry info and notifies the superclass;
		// then super.update runs again with the same event, and the result of that second call is
		// returned.
		if (event == this) {
			((PsObject)m_authorInfo).update(m_authorInfo);
			((PsObject)m_geometryInfo).update(m_geometryInfo);
			super.update(this);
		} 
		return super.update(event);
	}


	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Because T is inferred at the call site, a checked throwable can be thrown without being
		// declared. The method never returns normally, and its RuntimeException return type lets
		// callers write throw rethrow(e) so the compiler sees the path end.
		throw (T) thrown;
	}
}
