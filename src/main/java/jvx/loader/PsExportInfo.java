package jvx.loader;

import java.awt.Frame;
import java.io.IOException;
import java.io.PrintWriter;

import jv.loader.PgHtmlLoader;
import jv.loader.PgLoader;
import jv.loader.PvDisplayOption;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsUtil;
import jv.object.PsViewerIf;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;
import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsGeometryInfo;
import jv.rsrc.PsJavaView;
import jv.rsrc.PsXmlSrc;

import jvx.project.PjWorkshop;

/**
 * The class PsExportInfo supports export of the geometries of a display
 * in geometry file formats, export of the display itself, and export of
 * render images in formats GIF, JPG, PNG, PPM, EPS, or PS.
 * <p>
 */

public class PsExportInfo extends PjWorkshop {
	// Constants.
	
	// File sizes.
	public static final int FILE_SIZE_USER 		= -1;
	public static final int FILE_SIZE_SCRN 		= 0;
	public static final int FILE_SIZE_PAL  		= 1;
	public static final int FILE_SIZE_NTSC 		= 2;
	public static final int FILE_SIZE_MED  		= 3;
	public static final int FILE_SIZE_BOOK 		= 4;
	public static final int FILE_SIZE_SGL  		= 5;
	public static final int FILE_SIZE_SML  		= 6;
	public static final int FILE_SIZE_TINY 		= 7;

	// File formats.
	public static final int FILE_FORMAT_BYU		= 0;
	public static final int FILE_FORMAT_DXF		= 1;
	public static final int FILE_FORMAT_FE 		= 2;
	public static final int FILE_FORMAT_JVX		= 3;
	public static final int FILE_FORMAT_JVZ		= 4;
	public static final int FILE_FORMAT_MA 		= 5;
	public static final int FILE_FORMAT_MGS		= 6;
	public static final int FILE_FORMAT_MPL		= 7;
	public static final int FILE_FORMAT_OBJ		= 8;
	public static final int FILE_FORMAT_OFF		= 9;
	public static final int FILE_FORMAT_STL		= 10;
	public static final int FILE_FORMAT_U3D		= 11;
	public static final int FILE_FORMAT_WRL		= 12;
	public static final int FILE_FORMAT_GIF		= 13;
	public static final int FILE_FORMAT_JPG		= 14;
	public static final int FILE_FORMAT_PNG		= 15;
	public static final int FILE_FORMAT_PPM		= 16;
	public static final int FILE_FORMAT_EPS		= 17;
	public static final int FILE_FORMAT_PS		= 18;
	public static final int FILE_FORMAT_JVD		= 19;


	// Complete Geometry Format Information.
	public static final int GEOM_DATA_HEADER		= 0;
	public static final int GEOM_DATA_AUTHOR		= 1;
	public static final int GEOM_DATA_INFO			= 2;
	public static final int GEOM_DATA_NORMALS		= 3;
	public static final int GEOM_DATA_COLORS		= 4;
	public static final int GEOM_DATA_TEXTURE		= 5;
	public static final int GEOM_DATA_VECTORS		= 6;
	
	/**
	 * Geometry data fields of geometries which are used in the combo box.
	 */
	protected static final int GEOM_DATA_FORMAT[] 
		= { 0, 1, 2, 3, 4, 5, 6 };
	
	/**
	 * Extension table for data fields of the combo box.
	 */
	protected static final String GEOM_DATA_FORMAT_EXT[] = {
		"Header",
		"Author",
		"Info",
		"Normal",
		"Color",
		"Texture",
		"Vector",
	};
 
	/**
	 * File formats for saving surfaces, curves, and points.
	 */
 	protected static final int GEOM_FORMAT[] = { 
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 
	};
	
	/**
	 * Extension table for geometry file formats.
	 */
	protected static final String GEOM_FORMAT_EXT[] = {
		"BYU",
		"DXF",
		"FE",
		"JVX",
		"JVZ",
		"MA", 
		"MGS", 
		"MPL",
		"OBJ",
		"OFF",
		"STL",
		"U3D",
		"WRL",
	};
	
	/**
	 * File formats for saving images.
	 */
  protected static final int IMAGE_FORMAT[] = { 
  	FILE_FORMAT_GIF, 
  	FILE_FORMAT_JPG, 
  	FILE_FORMAT_PNG, 
  	FILE_FORMAT_PPM, 
  	FILE_FORMAT_EPS, 
  	FILE_FORMAT_PS 
  };
  
	// Extension table for image file formats.
	protected static final String IMAGE_FORMAT_EXT[] = { 
		"GIF", 
		"JPG", 
		"PNG", 
		"PPM", 
		"EPS", 
		"PS",
	}; 
	
	/**
	 * image ratio values
	 */
	protected static final int IMAGE_RATIO_LANDSCAPE = 0;
	protected static final int IMAGE_RATIO_PORTRAIT  = 1;
	protected static final int IMAGE_RATIO_SQUARE    = 2;
	
  
  // List of file sizes.
	protected static final int IMAGE_SIZE[] = {
		FILE_SIZE_SCRN,
		FILE_SIZE_PAL,
		FILE_SIZE_NTSC,
		FILE_SIZE_MED,
		FILE_SIZE_BOOK,
		FILE_SIZE_SGL,
		FILE_SIZE_SML,
		FILE_SIZE_TINY,
		FILE_SIZE_USER,
	};
	
	/**
	 * This is the maximum number of image types. Image types beyond this
	 * number are rejected, except the user type -1.
	 */
	protected int m_maxNumImageTypes = 8;
	
	// List of file size names.
	protected static final String IMAGE_SIZE_EXT[] = {
		"_scrn",
 		"_pal", 
		"_ntsc", 
		"_med", 
		"_book", 
		"_sgl", 
		"_sml",	
		"_tiny",
	};
	
	/**
	 * Name for user type images.
	 */
	protected static String IMAGE_SIZE_EXT_USER = "_user";
  
	/**
	 * Width and height of landscape images matching the above image sizes.
	 */ 
	protected int IMAGE_SIZE_LAND[][] = {
		{1280, 1024}, {720, 576}, {720, 480}, {640, 512},
		{480, 384}, {320, 256}, {240, 192}, {160, 128}
	};
  
	/**
	 * Width and height of portrait images matching the above image sizes.
	 */ 
	protected int IMAGE_SIZE_PORT[][] = {
		{768, 1024}, {432, 576}, {360, 480}, {384, 512},
		{288, 384}, {192, 256}, {144, 192}, {96, 128}
	};
  
  /**
	 * Width and height of square images matching the above image sizes.
	 */ 
	protected int IMAGE_SIZE_SQUARE[][] = {
		{1024, 1024}, {576, 576}, {480, 480}, {512, 512},
		{384, 384}, {256, 256}, {160, 160}, {128, 128}
	};
 
	/**
	 * Base directory for export file.
	 */
	protected static String m_baseDirectory = "";
	
	/**
	 * Base file name. 
	 * Note this may be set from outside before opening the dialog.
	 * Do not reset the string.
	 */
	protected static String m_baseFileName = "geom";
		
	/**
	 * Selected file formats.
	 */
	protected static int m_bFormatSelection[];
	
	/**
	 * Selected geometry data fields of geometries which are used in the combo box.
	 */
	protected int m_dataFormat[] = PsExportInfo.GEOM_DATA_FORMAT;
	
	/**
	 * Exported geometry data fields of provided data fields.
	 */
	protected static int m_exportedFields[] = { 
		GEOM_DATA_HEADER, GEOM_DATA_AUTHOR, GEOM_DATA_INFO, 
		GEOM_DATA_NORMALS, GEOM_DATA_COLORS, GEOM_DATA_TEXTURE, GEOM_DATA_VECTORS 
	};
	
	/**
	 * List of geometry export formats.
	 */ 
	protected int m_geomFormat[] = PsExportInfo.GEOM_FORMAT;

	/**
	 * List of image export formats.
	 */ 
  protected int m_imageFormat[] = PsExportInfo.IMAGE_FORMAT;
  
	/**
	 * Selected file formats to export.
	 */
	protected static int m_exportedFile[] = new int[] { 
		FILE_FORMAT_JVX,
		FILE_FORMAT_JVD,
	};
	
	/**
	 * Author information for geometries.
	 */
	protected PsAuthorInfo m_authorInfo;
	 
	/**
	 * Geometry description information.
	 */
	protected static PsGeometryInfo m_geometryInfo;

	/**
	 * JvZ config.
	 */
	protected PsJvzConfig m_jvzConfig;
	

	/**
	 * the title of the scene (used for one display option)
	 */
	protected String m_sceneTitle;

	/**
	 * True if each field should be stored in a separate file instead of 
	 * concatenating all exported fields into one file
	 */
	protected static boolean m_bFilePerField = false;
	
  /**
   * enables or disables the image configuration dialog;
   * default is enabled
   */
  protected static boolean m_bConfigImage = true;
  
  /**
	 * default image type for images
	 */
	protected static int m_defImageType = FILE_SIZE_SCRN;

	/**
	 * current file type for images
	 */
	protected static int m_imageType = -1;
	
	/**
	 * currently used image type extensions
	 */
	protected static String m_imageTypeExt[] = IMAGE_SIZE_EXT;
  
	/**
	 * current image suffix
	 */
	protected static String m_imageSuffix;
  
  /**
	 * current ratio for images
	 */
	protected static int m_imageRatio;
  
  /**
	 * current image width
	 */
	protected static int m_imageWidth;
  
  /**
	 * current image height
	 */
	protected static int m_imageHeight;

  
	// User interface.   
	protected static int GEOM_SAVE_ALL = 1;
	protected static int GEOM_SAVE_VISIBLE = 2;
	protected static int GEOM_SAVE_SELECTED = 3;
	protected static int m_selectGeom = GEOM_SAVE_ALL;
	protected static boolean m_bCompress = false;
	protected static boolean m_bSaveAsFloat = false;
	protected static boolean m_bValidate = true;
	protected static int m_valAppletWidth = 320;
	protected static int m_valAppletHeight = 256;
	protected static int m_valImageSize = FILE_SIZE_SGL;
	protected static int m_valImageFormat = FILE_FORMAT_JPG;
  

public PsExportInfo() {
	super("Save Dialog");
	if (m_authorInfo == null) {
		PsAuthorInfo info = PsJavaView.getAuthorInfo();
		if (info != null && info.getNumAuthors() > 0) {
			m_authorInfo = (PsAuthorInfo)PsJavaView.getAuthorInfo().clone();
		}
	}

  if (this.getClass() == PsExportInfo.class) {
		init();
	}
} 


public void init() {
	super.init();
	m_imageRatio = IMAGE_RATIO_LANDSCAPE;
	if (m_imageType == -1) { // on first call select default type
		this.setImageType(m_defImageType);
	}
}


/**
 * Set viewer which this object should address.
 * @param viewer the render viewer to be set.
 */
public void setViewer(PvViewerIf viewer ) {
	super.setViewer(viewer);
	
	setDirectory(PsJavaView.getDirectory(7));
	setBaseFileName(PsJavaView.getFileName(7));
	PvDisplayIf display = viewer.getDisplay();
	PgGeometryIf geom = null;
	if (display != null) {
		geom = display.getSelectedGeometry();
	}
	if (geom != null && geom.getAuthorInfo() != null && geom.getAuthorInfo().getNumAuthors() > 0) {
		m_authorInfo = geom.getAuthorInfo();
	}
	else if (PsJavaView.getAuthorInfo() != null && PsJavaView.getAuthorInfo().getNumAuthors()>0) {
		m_authorInfo = (PsAuthorInfo) PsJavaView.getAuthorInfo().clone();
	}
	if (geom != null && geom.getGeometryInfo() != null) {
		m_geometryInfo = geom.getGeometryInfo();
	}
	if ( display != null && !PuString.isEmpty(display.getSceneTitle()) ) {
		m_sceneTitle = display.getSceneTitle();
	}
	else if (geom != null) { 
		if (geom.getTitle() != null) {
			m_sceneTitle = geom.getTitle();
		} else {
			m_sceneTitle = geom.getName();
		}
	}
}

/**
 * Set mode flag for behaviour(VIEWING,MODELING,...) of this applet
 * @param mode mode flag.
 */
public void setMode(int mode) {
	if (mode == 1) {
		PsDebug.warning("mode BUG not supported yet.");
	} else {
		super.setMode(mode);
	}
} 


/**
 * Get image type preset.
 */
public int getImageType() {
	return m_imageType;
} 


/**
 * Set image type preset. Nothing happens if the type equals the current type.
 * @param imageType new image type. If imageType is -1, manually set values 
 * are used which are entered in the configure image dialog.
 */
public void setImageType(int imageType) {
	if (imageType == m_imageType) {
		return;
	}
	if (imageType == -1) {
		m_imageType = -1;
		m_imageSuffix = IMAGE_SIZE_EXT_USER;
	}
	else if (0 > imageType || imageType >= m_maxNumImageTypes) {
		PsDebug.warning("image type out of range, type = "+imageType);
		return;
	}
	else {
		m_imageType	= imageType;
		m_imageSuffix = IMAGE_SIZE_EXT[m_imageType];
		if (m_imageRatio == IMAGE_RATIO_LANDSCAPE) {
			m_imageWidth  = IMAGE_SIZE_LAND[m_imageType][0];
			m_imageHeight	= IMAGE_SIZE_LAND[m_imageType][1];
		}
		else if (m_imageRatio == IMAGE_RATIO_PORTRAIT) {
			m_imageWidth  = IMAGE_SIZE_PORT[m_imageType][0];
			m_imageHeight	= IMAGE_SIZE_PORT[m_imageType][1];
		}
		else if (m_imageRatio == IMAGE_RATIO_SQUARE) {
			m_imageWidth  = IMAGE_SIZE_SQUARE[m_imageType][0];
			m_imageHeight	= IMAGE_SIZE_SQUARE[m_imageType][1];
		}
	}
}
 

/**
 * Derive file dialog mode from file format
 * @param  fileFormat integer determining file format
 * @return file dialog mode, or -1 if the format is unknown
 */
private int getFileDialog(int fileFormat) {
	int fileDialog = -1;
	switch (fileFormat) {
	case FILE_FORMAT_BYU:	fileDialog = 44;	break;
	case FILE_FORMAT_DXF:	fileDialog = 45;	break;
	case FILE_FORMAT_FE:   fileDialog = 46;  break;
	case FILE_FORMAT_JVX:	fileDialog = 47;	break;
	case FILE_FORMAT_JVZ:	fileDialog = 48;	break;
	case FILE_FORMAT_MA:	fileDialog = 49;	break;
	case FILE_FORMAT_MGS:  fileDialog = 50; break;
	case FILE_FORMAT_MPL:  fileDialog = 51; break;
	case FILE_FORMAT_OBJ:	fileDialog = 52;	break;
	case FILE_FORMAT_OFF:	fileDialog = 53;	break;
	case FILE_FORMAT_STL:	fileDialog = 56;	break;
	case FILE_FORMAT_U3D:	fileDialog = 57;	break;
	case FILE_FORMAT_WRL:	fileDialog = 58;	break;
	case FILE_FORMAT_GIF:  fileDialog = 60;  break;
	case FILE_FORMAT_JPG:  fileDialog = 62;  break;
	case FILE_FORMAT_PNG:  fileDialog = 66;  break;
	case FILE_FORMAT_PPM:  fileDialog = 64;  break;
	case FILE_FORMAT_EPS:  fileDialog = 68;  break;
	case FILE_FORMAT_PS:	fileDialog = 69;	break;
	case FILE_FORMAT_JVD:	fileDialog = 59;	break;
	default:
		PsDebug.warning("Unknown file format = "+String.valueOf(fileFormat));
		break;
	}
	return fileDialog;
}


/**
 * Derive file extension from fileFormat.
 * @param fileFormat integer determining file format.
 * @return file extension as string.
 */
public String getFileExtension(int fileFormat) {
	int len = GEOM_FORMAT_EXT.length;
	for (int i=0; i<len; i++) {
		if (fileFormat == GEOM_FORMAT[i]) {
			return GEOM_FORMAT_EXT[i];
		}
	}
	len = IMAGE_FORMAT_EXT.length;
	for (int i=0; i<len; i++) {
		if (fileFormat == IMAGE_FORMAT[i]) {
			return IMAGE_FORMAT_EXT[i];
		}
	}
	if (fileFormat == FILE_FORMAT_JVD) {
		return "JVD";
	}
	PsDebug.warning("Unknown file format = "+ fileFormat);
	return "";
}


/**
 * Get JvZ config.
 */
public PsJvzConfig getJvzConfig() {
	if (m_jvzConfig == null) {
		m_jvzConfig = new PsJvzConfig();
	}
	return m_jvzConfig;
}


/**
 * Set JvZ config.
 */
public void setJvzConfig(PsJvzConfig jvzConfig) {
	m_jvzConfig = jvzConfig;
}


/**
 * Check whether geometry files are saved as zip files.
 */
public boolean isEnabledCompress() {
	return m_bCompress;
}


/**
 * Enables or disables saving of a zip file for saving of geometry files.
 */
public void setEnabledCompress(boolean bCompress) {
	m_bCompress = bCompress;
}


/**
 * Check whether geometry files are saved with float instead of double precision.
 */
public boolean isEnabledSaveAsFloat() {
	return m_bSaveAsFloat;
}


/**
 * Enables or disables saving of geometry files as floats, which reduces precision.
 * During saving, the conversion is switched on at static class level of PuString.
 */
public void setEnabledSaveAsFloat(boolean bSaveAsFloat) {
	m_bSaveAsFloat = bSaveAsFloat;
}


/**
 * Check whether the image configuration dialog is enabled.
 */
public boolean isEnabledConfigDisplay() {
	return m_bConfigImage;
}

/**
 * Enables or disables the image configuration dialog.
 * @param bConfigImage if true the configuration dialog is displayed.
 */
public void setEnabledConfigDisplay(boolean bConfigImage) {
	m_bConfigImage = bConfigImage;
}


/**
 * Get current base file name.
 * @return basefile name as string.
 */
public String getBaseFileName() {
	return m_baseFileName;
}


/**
 * Set current base file name.
 * @param baseFileName name of base file to set.
 */
public void setBaseFileName(String baseFileName) {
	m_baseFileName = PsUtil.getFileBaseName(baseFileName);
}


/**
 * Get current base directory name.
 * @return base directory name as string.
 */
public String getDirectory() {
	return m_baseDirectory;
}


/**
 * Set current base directory name.
 * @param  baseDirectory directory name as string. Directory should end with a "/" or "\" depending on operating system.
 */
public void setDirectory(String baseDirectory) {
	m_baseDirectory = baseDirectory;
}


/**
 * Get current image suffix.
 * @return current image suffix.
 */
public String getImageSuffix() {
	return m_imageSuffix;
}


/**
 * Set current image suffix.
 * @param imageSuffix image suffix to set.
 */
public void setImageSuffix(String imageSuffix) {
	m_imageSuffix = imageSuffix;
}


/**
 * Get info which files are to be exported.
 * @return integer array of file types.
 */
public int[] getExportedFiles() {
	return m_exportedFile;
}


/**
 * Set info which files are to be exported.
 * @param intArray integer array of file types.
 */
public void setExportedFiles(int intArray[]) {
	if (intArray == null) {
		m_exportedFile = new int[0];
	} else {
		m_exportedFile = (int[]) intArray.clone();
	}
}


/**
 * Get name of a geometry data field.
 * @param index index of data field.
 */
public String getDataName(int index) {
	return GEOM_DATA_FORMAT_EXT[index];
}


/**
 * Get info which data fields are to be exported.
 * @return integer array of data fields.
 */
public int[] getExportedDataFields() {
	return m_exportedFields;
}


/**
 * Set info which data fields are to be exported.
 * @param intArray integer array of data fields.
 */
public void setExportedDataFields(int intArray[]) {
	if (intArray == null) {
		m_exportedFields = new int[0];
	} else {
		m_exportedFields = (int[]) intArray.clone();
	}
}


/**
 * Get info which data fields are to be exported.
 * @return integer array of data fields.
 */
public int[] getDataFields() {
	return m_dataFormat;
}


/**
 * Set info which data fields are to be exported.
 * @param intArray integer array of data fields.
 */
public void setDataFields(int intArray[]) {
	if (intArray == null) {
		m_dataFormat = new int[0];
	} else {
		m_dataFormat = (int[]) intArray.clone();
	}
}


/**
 * Get list of geometry formats.
 * @return integer array of geometry formats.
 */
public int[] getGeomFormat() {
	return m_geomFormat;
}


/**
 * Set list of geometry formats.
 * @param geomFormats array of formats.
 */
public void setGeomFormat(int geomFormats[]) {
	if (geomFormats == null) {
		m_geomFormat = new int[0];
	} else {
		m_geomFormat = (int[]) geomFormats.clone();
	}
}


/**
 * Get list of image export formats.
 * @return integer array of image export formats.
 */
public int[] getImageFormat() {
	return m_imageFormat;
}


/**
 * Set list of image formats.
 * @param imageFormats array of image formats.
 */
public void setImageFormat(int imageFormats[]) {
	if (imageFormats == null) {
		m_imageFormat = new int[0];
	} else {
		m_imageFormat = (int[]) imageFormats.clone();
	}
}


/**
 * Get current author information. Notice this is the author information 
 * which will be assigned to geometries which have no author info attached to 
 * them.
 * @return author information.
 */
public PsAuthorInfo getAuthorInfo() {
	return m_authorInfo;
}


/**
 * Set current author information.
 * @param authorInfo author info which gets default for geometries without author info.
 */
public void setAuthorInfo(PsAuthorInfo authorInfo) {
	m_authorInfo = authorInfo;
}


/**
 * Get current geometry information. Notice this is the geometry information 
 * which will be assigned to geometries without geometry info attached.
 */
public PsGeometryInfo getGeometryInfo() {
	return m_geometryInfo;
}


/**
 * Set current geometry information.
 */
public void setGeometryInfo(PsGeometryInfo geometryInfo) {
	m_geometryInfo = geometryInfo;
}


/**
 * Set new Data. If source is null then the interface panel is updated from
 * the internal data.
 */
@Override 
public boolean update(Object source) {
	if (source == null) { // Update interface fields.
		return super.update(null);
	}
	else if (source == this) { // Update internal data.
		super.update(this);
	}
	return super.update(source);
}


/**
 * Close dialog with ok. 
 */
public void ok() {
	// Check for export formats.
	if (m_exportedFile == null || m_exportedFile.length == 0) {
		super.ok();
		return;
	}
	
	PvViewerIf viewer = this.getViewer();
	if (viewer == null) {
		super.ok();
		return;
	}

	PvDisplayIf display = viewer.getDisplay();

	boolean bTitleUpdate = !PuString.isEmpty(m_sceneTitle);
	if (display != null) { 
		// Check display for missing geometry information.
		PgGeometryIf[] geoms = display.getGeometries();
		PgGeometryIf selGeom = display.getSelectedGeometry();
		if (geoms != null) {
			for (int i=0; i<geoms.length; i++) {
				if (geoms[i] != null && geoms[i] != selGeom) {
					if (geoms[i].getAuthorInfo() == null) {
						geoms[i].setAuthorInfo(m_authorInfo);
					}
					if (geoms[i].getGeometryInfo() == null) {
						geoms[i].setGeometryInfo(m_geometryInfo);
					}
					if (bTitleUpdate) {
						geoms[i].setTitle(m_sceneTitle);
					}
				}
			}
		} 
		if (selGeom != null) { // Seperately update selected render component.
			selGeom.setAuthorInfo(m_authorInfo);
			selGeom.setGeometryInfo(m_geometryInfo);
			if (bTitleUpdate) {
				selGeom.setTitle(m_sceneTitle);
			} 
		}
		if (bTitleUpdate) {
			display.setSceneTitle(m_sceneTitle);
		} 
	}
	if (display == null) {
		PsDebug.warning("missing display. Currently, export dialog requires a display.");
		super.ok();
		return; 
	}
	
	String baseFileName = m_baseDirectory + m_baseFileName;
	int numExport = m_exportedFile.length;
	String primExtension = null;
	
	// Export input fields.
	PgLoader loader = new PgLoader();
	for (int i=0; i<m_exportedFields.length; i++) { 
		loader.setTag(m_exportedFields[i], true);
	}
	if (m_exportedFields.length == 0) { // default by header.
		loader.setTag(GEOM_DATA_HEADER, true);
	}
	
	for (int i=0; i<numExport; i++) {
		int fileDialog = getFileDialog(m_exportedFile[i]);
		String extension = getFileExtension(m_exportedFile[i]).toLowerCase();
		String fileName = baseFileName + "." + extension;

		// Setup display option if saving of a display.
		PvDisplayOption option = null;
		switch(fileDialog) {
		case 53: // OFF
		case 59: // JVD
		case 71:
			option = new PvDisplayOption();
			option.setOptions(display);
			if (bTitleUpdate) {
				option.setTitle(m_sceneTitle);
			} 
			if (m_authorInfo != null) {
				option.setAuthorInfo(m_authorInfo);
			}
		default:
			break;
		}
		loader.setDisplayOption(option);
		
		switch(fileDialog) {
		case 44: // BYU
		case 45: // DXF
		case 46: // FE
		case 47: // JVX
		case 48: // JVZ
		case 49: // MA
		case 50: // MGS
		case 51: // MPL
		case 52: // OBJ
		case 53: // OFF
		case 56: // STL
		case 57: // U3D
		case 58: // WRL
			if (m_bCompress) {
				fileName += ".zip";
			}
		case 71:
	    PgGeometryIf[] geometries = null;
	    if (m_selectGeom == GEOM_SAVE_ALL) {
	    	geometries = display.getGeometries();
				if (geometries == null) break;
	    }
	    else if (m_selectGeom == GEOM_SAVE_VISIBLE) {
	    	geometries = display.getVisibleGeometries();
	    }
	    else { // GEOM_SAVE_SELECTED
	    	geometries = new PgGeometryIf[1];
	    	geometries[0] = display.getSelectedGeometry();
	    }
	    // Make sure selected geometry is first on list.
	    if (geometries != null && geometries.length > 1) {
	    	PgGeometryIf selGeom = display.getSelectedGeometry();
	    	if (geometries[0] != selGeom) { // swap to make selected the first in list.
	    		for (int j=0; j<geometries.length; j++) {
	    			if (geometries[j] == selGeom) {
	    				PgGeometryIf tmp = geometries[0];
	    				geometries[0] = selGeom;
	    				geometries[j] = tmp;
	    				break;
	    			}
	    		}
	    	}
	    }

			PuString.m_bConvertDoubleToFloat = m_bSaveAsFloat;
			loader.saveGeometry(geometries, fileName);
			PuString.m_bConvertDoubleToFloat = false;
			break;
		case 59: // JVD: save the display.
			loader.saveDisplay(new PvDisplayOption[] {option}, fileName);
			break;
		case 60: // GIF
		case 62: // JPG
		case 64: // PPM
		case 66: // PNG
		case 68: // EPS
		case 69: // PS
			String imageFileName = baseFileName;
			if (m_imageSuffix != null) {
				imageFileName += m_imageSuffix;
			}
			// append general file extension.
			imageFileName += "." + extension;
			if (isEnabledConfigDisplay()) {
				((PsViewerIf)viewer).export(fileDialog, imageFileName, m_imageWidth, m_imageHeight);
			}
			else {
				((PsViewerIf)viewer).export(fileDialog, imageFileName);
			}
			break;
		default:
			continue;
		}
		// Store primary extension.
		if (    extension.equalsIgnoreCase("jvx")
			 || extension.equalsIgnoreCase("jvz")
			 ) {
				primExtension = extension;
			}
		else if (
				primExtension == null
			&& !extension.equalsIgnoreCase("html")
			&& !extension.equalsIgnoreCase("eps")
   		&& !extension.equalsIgnoreCase("ps")
			&& !extension.equalsIgnoreCase("jvd")
	 		&& !extension.equalsIgnoreCase("gif")
	 		&& !extension.equalsIgnoreCase("jpg")
	 		&& !extension.equalsIgnoreCase("png")
	 		&& !extension.equalsIgnoreCase("ppm")
			) { 
				primExtension = extension;
			}
	}
	if (this.getMode() == 1) {
		PsDebug.warning("mode BUG not supported yet.");
		return; 
	}
	else if (this.getMode() == 2) { // Save export in HTML page.
		// This has to be a relative path.
		String basePath = PsJavaView.getDirectory(6);
		String dirName  = m_baseFileName;
		String baseDir = "";
		if (!baseFileName.startsWith(basePath)) {
			baseDir = "./";
		}
		else {
			dirName = baseFileName.substring(basePath.length());
			String[] path = PuString.splitString(PsUtil.getFilePath(dirName), PsConfig.getFileSeparator());
			for (int i=0; i<path.length; i++) {
				if (!PuString.isEmpty(path[i])) {
					baseDir += "../";
				}
			}
		}
		
		String htmlFileName =	baseFileName + ".html";
		PrintWriter writer = PsUtil.writeFile(htmlFileName);
		int valImageFormat = m_valImageFormat;
		if (writer == null) {
			PsDebug.warning("could not open file = " + htmlFileName);
			return;
		}
		dirName = dirName.replace('\\','/');
		String jvxFile = dirName + ".jvx";
		String jvdFile = dirName + ".jvd";
		String htmlImageFile = dirName + IMAGE_SIZE_EXT[m_valImageSize] + "." + getFileExtension(valImageFormat).toLowerCase();
		try {
			PgHtmlLoader.writeValidate(writer, m_sceneTitle, m_authorInfo, m_geometryInfo, baseDir,
				jvxFile, jvdFile, htmlImageFile,
				m_valAppletWidth, m_valAppletHeight, null);
		} catch (IOException e) {
			PsDebug.warning("could not export file = " + htmlFileName);
		}
		writer.close();

		// Save export in XML file.
		String xmlFileName =	baseFileName + ".jvv";
	  writer = PsUtil.writeFile(xmlFileName);
	  if (writer == null) {
		  PsDebug.warning("could not open file = " + xmlFileName);
		  return;
		}
		try {
			PsXmlSrc.write(writer,
				PgHtmlLoader.writeValidateDescr(m_sceneTitle, m_authorInfo, m_geometryInfo, 
					m_baseFileName + ".jvx", m_baseFileName + ".jvd", 
					m_baseFileName + IMAGE_SIZE_EXT[m_valImageSize] + "." + getFileExtension(m_valImageFormat).toLowerCase(),
					m_valAppletWidth, m_valAppletHeight, null, m_bValidate));
		} catch (IOException e) {
			PsDebug.warning("could not export file = " + xmlFileName);
		}
		writer.close();
	}

	// Store name of primary file as full file name for geometry.
	if (primExtension != null) {
		String primFullFileName = baseFileName + "." + primExtension;
		PsJavaView.setFullFileName(7, primFullFileName);
		Frame frame = viewer.getFrame();
		if (frame != null) {
			frame.setTitle(PsConfig.getProgramAndVersion()+": "+primFullFileName);
		}
	}
	super.ok();
}


} //End of class.
