/*
 * Builds and drives an AWT panel that edits a PsExportInfo before files are written: target
 * directory and base name, author, geometry description and JVZ settings, scene title, which
 * geometry, image and display formats and which data fields to export, and the image size and
 * suffix. setParent must run first; it binds the export info, keeps a copy of its directory and
 * file name for later restore, and builds the format and data checkboxes whose positions serve as
 * the values stored in the export info. update(exportInfo) then copies the export info's state
 * into the widgets. Listeners change the export info directly for paths and image type, while ok()
 * validates the image size and writes the remaining widget state back. Modes 1 and 2 hide most
 * export controls and keep a working directory selector that other modes remove.
 */
package jvx.loader;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.loader.PgFileDialog;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.object.PsUtil;
import jv.objectGui.PsSlotLayout;
import jv.objectGui.PsToolbarItem;
import jv.project.PvDisplayIf;
import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsAuthorInfo_IP;
import jv.rsrc.PsGeometryInfo;
import jv.rsrc.PsGeometryInfo_IP;
import jv.rsrc.PsJavaView;

import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_Dialog;
import jvx.project.PjWorkshop_IP;

/**
 * Info panel to configure the export of geometry, display and image files,
 * including author and scene information.
 */
public class PsExportInfo_IP extends PjWorkshop_IP implements FocusListener,
    ItemListener {

    /** Information for writing data formatted files. */
    protected PsExportInfo m_exportInfo;

    /** Extension of the file source. */
    protected String m_ext;

    /** Button to display and set author information. */
    protected Button m_bAuthor;

    /** Button to set geometry description of file. */
    protected Button m_bDescription;

    /** Button to set JVZ configuration of file. */
    protected Button m_bConfigJVZ;

    /** Panel holding the author, description and JVZ buttons. */
    protected Panel m_pButton;

    /** Panel to set JavaView path and file name configurations. */
    protected PsPanel m_pSelectWorking;

    /** Text field to set working directory. */
    protected TextField m_tWorkingDir;

    /** Text field to set name of model file. */
    protected TextField m_tModelName;

    /** Label for scene title. */
    protected Label m_lSceneTitle;

    /** Text field to set scene title. */
    protected TextField m_tSceneTitle;

    /** Panel with checkboxes to select scene data which should be saved. */
    protected PsPanel m_pCheckData;

    /** Panel with checkboxes to select geometry file format to be saved. */
    protected PsPanel m_pCheckGeom;

    /** Panel with checkboxes to select image file format to be saved. */
    protected PsPanel m_pCheckImage;

    /** Array of checkboxes to select the file type (jvx, jvd or image) to save. */
    protected Checkbox[] m_cCheck;

    /** Array of checkboxes to select the vertex, face, attribute or texture data to save. */
    protected Checkbox[] m_cDataCheck;

    /** Number of vertex, face, attribute and texture data fields to save. */
    protected int m_numOfferedDataFields;

    /** Number of offered Geometry formats to be saved. */
    protected int m_numOfferedGeomFormats;

    /** Number of offered Image formats to be saved. */
    protected int m_numOfferedImageFormats;

    /** Number of offered Display/Viewer configuration formats to be saved. */
    protected int m_numOfferedDispFormats;

    /** Number of offered Geometry/Image/Display file formats to be saved. */
    protected int m_numOfferedFormats;

    /** Number of selected Geometry/Image/Display formats to be saved.
     * Less or equal number of offered formats. */
    protected int m_numSelectedFormats;

    /** Number of selected vertex/face/attributes/texture data formats
    * to be saved. Less or equal number of offered formats. */
    protected int m_numSelectedFields;

    /** Panel to select Geometry data (all, only visible or only selected) to be saved. */
    protected PsPanel m_pSelectGeom;

    /** Checkboxgroup to select Geometry data (all, only visible or only selected) to be saved. */
    protected CheckboxGroup m_gSelectGeom;

    /** Checkbox to select only selected vertices/faces ...  to be saved. */
    protected Checkbox m_cSelectSelected;

    /** Checkbox to select only visible vertices/faces...  to be saved. */
    protected Checkbox m_cSelectVisible;

    /** Checkbox to select all vertices/faces ...  to be saved. */
    protected Checkbox m_cSelectAll;

    /** Checkbox to enable compression of data files. */
    protected Checkbox m_cCompress;

    /** Checkbox to enable saving as float. */
    protected Checkbox m_cFloat;

    /** Checkbox to enable saving of display. */
    protected Checkbox m_cDisplay;

    /** Panel to control geometry export. */
    protected PsPanel m_pGeometry;

    /** Panel to control image and display export. */
    protected PsPanel m_pImage;

    /** Panel to control configuration for images export. */
    protected PsPanel m_pConfigImage;

    /** Button/Checkbox to enable/disable saving with configuration of display. */
    protected Checkbox m_cConfig;

    /** Label for image width. */
    protected Label m_lWidth;

    /** Textfield to enter width of an image to be saved. */
    protected TextField m_tWidth;

    /** Textfield to enter height of an image to be saved. */
    protected TextField m_tHeight;

    /** Textfield to enter the suffix of an image to be saved. */
    protected TextField m_tSuffix;

    /** Choice for predefined image sizes. */
    protected Choice m_cImageType;

    /** Button to reset Geom, Data and Frame fields. */
    protected Button m_bReset;

    /** Button to set filename trough a file dialog. */
    protected Button m_bSelect;

    /** Label to show which command mode (open, save or save as) is active. */
    protected Label m_lCurrDir;

    // working JavaView root directory
    protected String m_workingDir;

    /** relative path property works like following example:
     * workingDir=/home/user/projects/
     * m_saveDir=/home/user/projects/export/images/
     * m_relativeDir=export/images/
     */
    protected String m_relativeDir;

    // copies for cancel
    protected String m_saveDir;

    // copies for cancel
    protected String m_saveFile;

    /**
     * Toolbar choice listing four preset directories; when one is picked, actionPerformed takes
     * the event's action command as the new working directory and rebases the export directory
     * onto it.
     */
    protected PsToolbarItem m_pDirSelector;

    /**
     * Construct an initialized InfoPanel.
     */
    public PsExportInfo_IP() {
        // Rows are added to this panel top to bottom in the order built below: subtitle with file
        // button, working directory, model name, info buttons, scene title, geometry selection,
        // data fields, geometry panel and image panel. Rows that setParent may remove later are
        // kept in fields so they can be found again.
        super();
        /* Remove Title. */
        removeTitle();

        PsPanel lPanel = new PsPanel(new GridLayout(1, 2));
        // The subtitle label is kept in m_lCurrDir. The button beside it is m_bSelect, whose
        // action opens a save file dialog and replaces both the directory and the base name.
        m_lCurrDir = lPanel.addSubTitle(PsConfig.getMessage(
                        true,
                        58000,
                        "Save"));
        Container lC = new Panel(new FlowLayout());
        m_bSelect = new Button(PsConfig.getMessage(54281));
        m_bSelect.addActionListener(this);
        lC.add(m_bSelect);
        lPanel.add(lC);
        add(lPanel);

        /* Panel to select directories. */
        m_pSelectWorking = new PsPanel(new PsSlotLayout(12));

        /* Label to show working directory of JavaView.*/
        m_pSelectWorking.add("3", new Label(PsConfig.getMessage(
                                 true,
                                 54000,
                                 "Applet Codebase")));

        // Both action and focus listeners are registered, so leaving the field without pressing
        // Enter still applies the typed directory: focusLost forwards to actionPerformed with this
        // field as the source.
        m_tWorkingDir = new TextField("");
        m_tWorkingDir.addActionListener(this);
        m_tWorkingDir.addFocusListener(this);
        m_pSelectWorking.add("8", m_tWorkingDir);

        Panel lP = new Panel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        m_pDirSelector = new PsToolbarItem(2);
        m_pDirSelector.setActionString(
            PsConfig.getMessage(
                true,
                54000,
                "Select validation directory"));
        m_pDirSelector.addActionListener(this);
        // Four preset directories are offered in this order; actionPerformed treats the action
        // command of a choice as the directory path.
        m_pDirSelector.addChoice(PsJavaView.getDirectory(7));
        m_pDirSelector.addChoice(PsJavaView.getDirectory(3));
        m_pDirSelector.addChoice(PsJavaView.getDirectory(4));
        m_pDirSelector.addChoice(
            PsJavaView.getDirectory(6));
        lP.add(m_pDirSelector);
        m_pSelectWorking.add("1", lP);
        add(m_pSelectWorking);

        /* Panel to  set model file name. */
        Panel lP1 = new PsPanel(new PsSlotLayout(4));

        /* Label to show working filename of JavaView.*/
        lP1.add("1", new Label(PsConfig.getMessage(true, 54000, "Model Name")));
        // Holds directory plus base file name as one path. actionPerformed splits it back into
        // directory and base name, and focus loss triggers the same handling.
        m_tModelName = new TextField("");
        m_tModelName.addActionListener(this);
        m_tModelName.addFocusListener(this);
        lP1.add("3", m_tModelName);
        add(lP1);

        // Author, description and JVZ buttons open modal editor dialogs from actionPerformed.
        // setEnabledJVXZ enables them according to the geometry checkboxes at positions 3 and 4,
        // and setParent drops the JVZ button in modes 1 and 2.
        PsPanel lPButton = new PsPanel(new GridLayout(1, 2));
        lPButton.addSubTitle(PsConfig.getMessage(54332));
        m_pButton = new Panel(new FlowLayout());
        m_bAuthor = new Button(PsConfig.getMessage(54333));
        m_bAuthor.addActionListener(this);
        m_pButton.add(m_bAuthor);
        m_bDescription = new Button(PsConfig.getMessage(54334));
        m_bDescription.addActionListener(this);
        m_pButton.add(m_bDescription);
        m_bConfigJVZ = new Button(PsConfig.getMessage(
                            true,
                            54000,
                            "JVZ"));
        m_bConfigJVZ.addActionListener(this);
        m_pButton.add(m_bConfigJVZ);
        lPButton.add(m_pButton);
        add(lPButton);

        Panel lPScene = new PsPanel(new GridLayout(1, 2));
        m_lSceneTitle = new Label(PsConfig.getMessage(54335));
        lPScene.add(m_lSceneTitle);
        // The scene title is read only in ok(), which copies it into the export info; its action
        // events match no branch in actionPerformed and go to the superclass handler.
        m_tSceneTitle = new TextField("");
        m_tSceneTitle.addActionListener(this);
        lPScene.add(m_tSceneTitle);
        add(lPScene);

        // Panel to select geometry.
        m_pSelectGeom = new PsPanel(new GridLayout(1, 4));

        /** Label to show what is selected to be saved.*/
        Label lSelectGeom = new Label(PsConfig.getMessage(54336));
        m_pSelectGeom.add(lSelectGeom);
        // The three checkboxes share one group, so only one selection mode is active. update maps
        // the static PsExportInfo.m_selectGeom onto them and ok maps the chosen box back.
        m_gSelectGeom = new CheckboxGroup();
        m_cSelectAll = new Checkbox(PsConfig.getMessage(54142),
                                    m_gSelectGeom,
                                    true);
        m_cSelectAll.addItemListener(this);
        m_pSelectGeom.add(m_cSelectAll);
        m_cSelectVisible = new Checkbox(
            PsConfig.getMessage(54337),
            m_gSelectGeom,
            false);
        m_cSelectVisible.addItemListener(this);
        m_pSelectGeom.add(m_cSelectVisible);
        m_cSelectSelected = new Checkbox(
            PsConfig.getMessage(54338),
            m_gSelectGeom,
            false);
        m_cSelectSelected.addItemListener(this);
        m_pSelectGeom.add(m_cSelectSelected);
        add(m_pSelectGeom);

        // Empty here; setParent fills it with one checkbox per offered data field and gives it a
        // grid layout.
        m_pCheckData = new PsPanel();
        m_pCheckData.setInsetSize(5);
        add(m_pCheckData);


        // Panels to save geometry.
        m_pGeometry = new PsPanel();
        PsPanel lPGeometry = new PsPanel(new GridLayout(1, 2));
        lPGeometry.addSubTitle(PsConfig.getMessage(54282));
        Panel lP3 = new Panel(new GridLayout(1, 2));
        // Compression and float states are loaded from the export info in update and written back
        // in ok; no listener is attached because no other control depends on them.
        m_cCompress = new Checkbox(PsConfig.getMessage(54411), false);
        lP3.add(m_cCompress);
        m_cFloat = new Checkbox(PsConfig.getMessage(54412), false);
        lP3.add(m_cFloat);
        lPGeometry.add(lP3);
        m_pGeometry.add(lPGeometry);
        // geometry formats
        m_pCheckGeom = new PsPanel();
        // Filled by setParent with the geometry format checkboxes, which occupy the first
        // positions of m_cCheck.
        m_pCheckGeom.setInsetSize(5);
        m_pGeometry.add(m_pCheckGeom);
        // Display format
        Panel lP4 = new PsPanel(new GridLayout(1, 2));
        lP4.add(new Label(PsConfig.getMessage(
                    true,
                    54000,
                    "Display and camera settings")));
        // The display checkbox is not created in setParent but is placed into m_cCheck as its last
        // entry, so its state is stored and restored together with the file formats.
        m_cDisplay = new Checkbox("JVD", true);
        m_cDisplay.addItemListener(this);
        lP4.add(m_cDisplay);
        m_pGeometry.add(lP4);
        m_pGeometry.addLine(1);
        add(m_pGeometry);

        // Panels to save images.
        m_pImage = new PsPanel();
        PsPanel lPImageTop = new PsPanel(new GridLayout(1, 2));
        lPImageTop.addSubTitle(PsConfig.getMessage(54283));
        // When checked, the image is taken at the viewer's current display size. The checkbox
        // state is the inverse of the export info's config display flag, as update and ok both
        // negate it.
        m_cConfig = new Checkbox(PsConfig.getMessage(54284),
                                 false);
        m_cConfig.addItemListener(this);
        lPImageTop.add(m_cConfig);
        m_pImage.add(lPImageTop);
        // image formats
        m_pCheckImage = new PsPanel();
        m_pCheckImage.setInsetSize(5);
        m_pImage.add(m_pCheckImage);
        m_pConfigImage = new PsPanel();
        Panel lP2 = new Panel(new PsSlotLayout(4));
        m_lWidth = new Label(
            PsConfig.getMessage(54285)
                            + " / "
                            + PsConfig.getMessage(54286));
        lP2.add("1", m_lWidth);
        // Items are added in setParent from PsExportInfo.m_imageTypeExt; selecting one sets the
        // export info's image type and refreshes width, height and suffix.
        m_cImageType = new Choice();
        m_cImageType.addItemListener(this);
        lP2.add("1", m_cImageType);
        // Width and height are parsed only in ok(), and only while m_cConfig is unchecked; they
        // are disabled while it is checked.
        m_tWidth = new TextField("");
        m_tWidth.addActionListener(this);
        lP2.add("1", m_tWidth);
        m_tHeight = new TextField("");
        m_tHeight.addActionListener(this);
        lP2.add("1", m_tHeight);
        // The suffix is passed to the export info by ok() without any check.
        m_tSuffix = new TextField("");
        m_tSuffix.addActionListener(this);
        m_pConfigImage.add(lP2);
        m_pConfigImage.addLabelComponent(PsConfig.getMessage(54287),
                                         m_tSuffix);
        m_pImage.add(m_pConfigImage);
        add(m_pImage);

        // init runs only when the runtime class is exactly this one, so a subclass constructor is
        // not cut short by initialization and the subclass has to call init itself.
        if (getClass() == loadClass("jvx.loader.PsExportInfo_IP"))
            init();
    } //constructor

    /**
     * Initialize the Panel.
     * After setup all components of the Panel, the Panel must be initialized
     * before it can be used.
     */
    public void init() {
        super.init();
    }

    /**
     *  @return String text showing notification about this panel.
     */
    public String getNotice() {
        // Modes 1 and 2 get a notice saying author and scene info are required; any other mode, or
        // no export info yet, gets the generic message.
        if (m_exportInfo != null && m_exportInfo.getMode() == 1)
            return PsConfig.getMessage(
                            true,
                            54000,
                            "Exports a JavaView scene (JVX) and display "
                            + "configuration (JVD) plus a preview image. "
                            + "Allows bug tracking JavaView failures.\n"
                            + "REQUIRED: author and "
                            + "scene info (used on HTML page).");
        else if (m_exportInfo != null && m_exportInfo.getMode() == 2)
            return PsConfig.getMessage(
                            true,
                            54000,
                            "Generates an HTML page with a static image and JavaView applets. "
                            + "Allows demonstrations and validation of JavaView renderings.\n"
                            + "Codebase is used for applets on generated HTML page.\n"
                            + "REQUIRED: author and "
                            + "scene info (used on HTML page).");

        return PsConfig.getMessage(54288);
    }

    /**
     *  @return String text for the dialogs title.
     */
    public String getDialogTitle() {
        // Same mode test as getNotice: bug report title for mode 1, validation title for mode 2,
        // otherwise a generic save title.
        if (m_exportInfo != null && m_exportInfo.getMode() == 1)
            return PsConfig.getMessage(
                            true,
                            54000,
                            "Save Bug Report");
        else if (m_exportInfo != null && m_exportInfo.getMode() == 2)
            return PsConfig.getMessage(
                            true,
                            54000,
                            "Save Validation");

        return PsConfig.getMessage(
                        true,
                        54000,
                        "Save Dialog");
    }

    /**
     *  @return Dimension with reccomended Dialog size.
     */
    public Dimension getDialogSize() {
        // Modes 1 and 2 hide most rows in setParent, so they get a shorter dialog: 450x400 against
        // 450x700 for the full panel.
        if (m_exportInfo != null && m_exportInfo.getMode() == 1)
            return new Dimension(450, 400);
        else if (m_exportInfo != null && m_exportInfo.getMode() == 2)
            return new Dimension(450, 400);

        return new Dimension(450, 700);
    }

    protected int getDialogButtons() {
        return 13;
    }

    /**
     * Set the export info to be edited and build the format checkboxes.
     * @param parent export info to be processed.
     */
    public void setParent(PsUpdateIf parent) {
        // Must be called before update or any listener runs, since it creates m_cCheck and
        // m_cDataCheck. The directory and base name copied here are what the action branches with
        // IDs 1 and 8 restore.
        super.setParent(parent);
        m_exportInfo = (PsExportInfo) parent;
        m_saveDir = m_exportInfo.getDirectory();
        m_saveFile = m_exportInfo.getBaseFileName();
        PsPanel.setEnabled(m_bConfigJVZ, PsConfig.hasArchive(3));

        // Data checkboxes are rebuilt from scratch, one per entry of getDataFields, all checked at
        // first; update later clears them and re-checks those in the exported field list.
        m_pCheckData.removeAll();
        int myExportedDataFields[] = m_exportInfo.getDataFields();
        m_numOfferedDataFields = 0;

        if (myExportedDataFields != null)
            m_numOfferedDataFields = myExportedDataFields.length;

        int dataColsNum = 4;

        int dataColNum = 0;

        if (m_numOfferedDataFields > 0) {
            m_cDataCheck = new Checkbox[m_numOfferedDataFields];
            // Rows are rounded up for four columns: 5 fields give 1 + 4/4 = 2 rows, 4 fields give
            // 1 + 3/4 = 1 row.
            int dataRowsNum = 1 + (m_numOfferedDataFields - 1) / dataColsNum;
            m_pCheckData.setLayout(new GridLayout(dataRowsNum, dataColsNum));

            for (int i = 0; i < m_numOfferedDataFields; i++) {
                m_cDataCheck[i] = new Checkbox(
                        m_exportInfo.getDataName(myExportedDataFields[i]),
                        true);
                m_cDataCheck[i].addItemListener(this);
                m_pCheckData.add(m_cDataCheck[i]);
            } //for
        } //if

        // Image size choices are rebuilt from the static extension table, one item per image type
        // up to m_maxNumImageTypes; the rest of the class uses the choice index as the image type
        // for getImageType and setImageType.
        m_cImageType.removeAll();

        for (int i = 0; i<m_exportInfo.m_maxNumImageTypes; i++) {
            m_cImageType.addItem(PsExportInfo.m_imageTypeExt[i]);
        } //for

        m_pCheckGeom.removeAll();
        int myExportedFormats[] = m_exportInfo.getGeomFormat();
        m_numOfferedGeomFormats = 0;

        if (myExportedFormats != null)
            m_numOfferedGeomFormats = myExportedFormats.length;

        m_pCheckImage.removeAll();
        int myImageFormats[] = m_exportInfo.getImageFormat();
        m_numOfferedImageFormats = 0;

        if (myImageFormats != null)
            m_numOfferedImageFormats = myImageFormats.length;
        
        // One display slot is reserved, filled by m_cDisplay at the end of m_cCheck. Example: 10
        // geometry and 5 image formats give 16 entries, with the display box at index 15.
        int myNumDispFormats = 1;  // 0 or 1
        m_numOfferedFormats = m_numOfferedGeomFormats
                              + m_numOfferedImageFormats
                              + myNumDispFormats;
        // Because of the display slot m_numOfferedFormats is at least 1 here, so m_cCheck is
        // always allocated.
        if (m_numOfferedFormats > 0)
            m_cCheck = new Checkbox[m_numOfferedFormats];

        int geomColsNum = 6;
        if (m_numOfferedFormats > 0) {
            // With no geometry formats, (0 - 1) / 6 truncates to 0 in Java, so the grid still gets
            // one row.
            int row = 1 + (m_numOfferedGeomFormats - 1) / geomColsNum;
            m_pCheckGeom.setLayout(new GridLayout(row, geomColsNum));

            for (int i = 0; i < m_numOfferedGeomFormats; i++) {
                m_cCheck[i] = new Checkbox(
                    m_exportInfo.getFileExtension(myExportedFormats[i]), false);
                m_cCheck[i].addItemListener(this);
                m_pCheckGeom.add(m_cCheck[i]);
            } //for
        } //if

        if (m_numOfferedImageFormats > 0) {
            int row2 = 1 + (m_numOfferedImageFormats - 1) / geomColsNum;
            m_pCheckImage.setLayout(new GridLayout(row2, geomColsNum));

            for (int i = 0; i < m_numOfferedImageFormats; i++) {
                // Image checkboxes are stored after the geometry ones, offset by
                // m_numOfferedGeomFormats, so one index space covers all formats for
                // setExportedFiles.
                m_cCheck[i + m_numOfferedGeomFormats] = new Checkbox(
                    m_exportInfo.getFileExtension(myImageFormats[i]), false);
                m_cCheck[i + m_numOfferedGeomFormats].addItemListener(this);
                m_pCheckImage.add(m_cCheck[i + m_numOfferedGeomFormats]);

                // Formats 14 and 15 remain visible but disabled unless the matching archive is
                // available.
                if (!PsConfig.hasArchive(1)
                    && myImageFormats[i] == 14)
                    m_cCheck[i + m_numOfferedGeomFormats].setEnabled(false);

                if (!PsConfig.hasArchive(3)
                    && myImageFormats[i] == 15)
                    m_cCheck[i + m_numOfferedGeomFormats].setEnabled(false);
            } //for
        } //if

        if (myNumDispFormats > 0)
            m_cCheck[m_numOfferedImageFormats + m_numOfferedGeomFormats] =
                m_cDisplay;

        // Modes 1 and 2 drop the JVZ button and the selection, data, geometry and image panels,
        // leaving path, info buttons and scene title; other modes drop the working directory row.
        // The removed checkboxes still exist, so update and ok keep working on them.
        if (m_exportInfo.getMode() == 2
                || m_exportInfo.getMode() == 1) {
            m_pButton.remove(m_bConfigJVZ);
            m_pButton.validate();
            remove(m_pSelectGeom);
            remove(m_pCheckData);
            remove(m_pGeometry);
            remove(m_pImage);
        } //if
        else
            remove(m_pSelectWorking);

        // Re-layout after components were added and removed.
        validate();
    } //setParent()

    /**
     * Computes the root shown as working directory. In modes 1 and 2 it also moves the export
     * directory to the mode's root when that directory is empty or lies outside the root, so
     * relative paths computed afterwards refer to that root. Other modes use directory 7, falling
     * back to directory 3. If still empty the result is the empty string.
     */
    private String getWorkingDir() {
        String rootDir = null;

        if (m_exportInfo.getMode() == 1) {
            // bug report mode: keep directory only if it lies below the bug report root
            String bugRoot = PsJavaView.getDirectory(5);
            String oldDir = m_exportInfo.getDirectory();
            if (PuString.isEmpty(oldDir) || !oldDir.startsWith(bugRoot))
                m_exportInfo.setDirectory(bugRoot);
            rootDir = bugRoot;
        }
        else if (m_exportInfo.getMode() == 2) {
            // validation mode: keep directory only if it lies below the validation root
            rootDir = PsJavaView.getDirectory(6);
            String oldDir = m_exportInfo.getDirectory();
            if (PuString.isEmpty(oldDir) || !oldDir.startsWith(rootDir))
                m_exportInfo.setDirectory(rootDir);
        }
        else {
            rootDir = PsJavaView.getDirectory(7);
            if (PuString.isEmpty(rootDir)) {
                rootDir = PsJavaView.getDirectory(3);
            }
        }
        if (PuString.isEmpty(rootDir)) {
            rootDir = "";
        }
        return rootDir;
    }

    /**
     * Strips rootDir from the front of filePath. Example: root /home/user/projects/ and path
     * /home/user/projects/export/images/ give export/images/. Returns null when the root or the
     * path is empty or the path is not below the root; equal strings give an empty string.
     */
    private static String getRelativeDir(String filePath, String rootDir) {

        if (PuString.isEmpty(rootDir))
            return null;

        String relativeDir = null;
        if (!PuString.isEmpty(filePath) && filePath.startsWith(rootDir)) {
            relativeDir = filePath.substring(rootDir.length());
        }
        return relativeDir;
    }

    /**
     * Only the export info itself triggers a refresh; other events go to the superclass. With no
     * bound export info it warns and returns false.
     */
    public boolean update(Object event) {
        if (m_exportInfo == null) {
            PsDebug.warning("missing modelInfo");
            return false;
        }

        if (event == m_exportInfo) {
            // The root is computed first because getWorkingDir may move the export directory, and
            // the relative part and model name must use the moved directory.
            m_workingDir = getWorkingDir();
            m_relativeDir = getRelativeDir(m_exportInfo.getDirectory(), m_workingDir);

            PsPanel.setText(m_tWorkingDir, m_workingDir);
            PsPanel.setText(
                m_tModelName,
                m_exportInfo.getDirectory()
                + m_exportInfo.getBaseFileName());
            PsPanel.setText(m_tSceneTitle, m_exportInfo.m_sceneTitle);
            PsPanel.setState(m_cCompress, m_exportInfo.isEnabledCompress());
            PsPanel.setState(m_cFloat, m_exportInfo.isEnabledSaveAsFloat());
            if (m_cImageType.getSelectedIndex() != m_exportInfo.getImageType())
                PsPanel.select(m_cImageType, m_exportInfo.getImageType());

            // All data boxes are cleared, then those listed by getExportedDataFields are checked.
            // Each entry is used directly as an index into m_cDataCheck, matching ok(), which
            // stores checkbox positions; stored {0, 2} checks the first and third boxes.
            for (int i = 0; i < m_numOfferedDataFields; i++)
                PsPanel.setState(m_cDataCheck[i], false);

            int myExportedDataFields[] = m_exportInfo.getExportedDataFields();

            m_numSelectedFields = myExportedDataFields == null ?
                                  0 :
                                  myExportedDataFields.length;

            for (int i = 0, j = 0; i < m_numSelectedFields; i++) {
                m_cDataCheck[myExportedDataFields[j++]].setState(true);
            } //for

            // Positions 1, 5 and 11 depend on the same archive as the JVZ button; setEnabledVAL
            // skips them so this enabling is kept.
            PsPanel.setEnabled(m_cCheck[1], PsConfig.hasArchive(3));
            PsPanel.setEnabled(m_cCheck[5], PsConfig.hasArchive(3));
            PsPanel.setEnabled(m_cCheck[11], PsConfig.hasArchive(3));

            // Same clear-then-check scheme for file formats: entries of getExportedFiles are
            // positions in m_cCheck, covering geometry, image and the display box.
            for (int i = 0; i < m_numOfferedFormats; i++)
                PsPanel.setState(m_cCheck[i], false);

            int myExportedFormats[] = m_exportInfo.getExportedFiles();

            m_numSelectedFormats = myExportedFormats == null ?
                                   0 :
                                   myExportedFormats.length;

            for (int i = 0, j = 0; i < m_numSelectedFormats; i++) {
                m_cCheck[myExportedFormats[j++]].setState(true);
            } //for
            // Must follow the check loop, since it reads the restored states of positions 3 and 4.
            setEnabledJVXZ(m_cCheck[3].getState(),
                           m_cCheck[4].getState());
            // Mode 2 then forces its own format selection and image size, overriding what was just
            // restored.
            if (m_exportInfo.getMode() == 2) {
                setEnabledVAL(true);
            } //if
            // The checkbox shows the inverse of the config display flag. When checked, the
            // viewer's display size is copied into the static image width and height and the image
            // type is set to -1, so the fields below show the on-screen size.
            boolean myConfigDisplay = !m_exportInfo.isEnabledConfigDisplay();
            m_cConfig.setState(myConfigDisplay);
            m_cImageType.setEnabled(!myConfigDisplay);
            PsPanel.select(m_cImageType, m_exportInfo.getImageType());
            m_lWidth.setEnabled(!myConfigDisplay);
            m_tWidth.setEnabled(!myConfigDisplay);
            m_tHeight.setEnabled(!myConfigDisplay);

            if (myConfigDisplay) {
                PvDisplayIf myDisplay = ((PjWorkshop)m_exportInfo).getViewer().getDisplay();
                m_exportInfo.setImageType(-1);
                PsExportInfo.m_imageWidth = myDisplay.getSize().width;
                PsExportInfo.m_imageHeight = myDisplay.getSize().height;
            }
            // Width and height come from static PsExportInfo fields, so every instance reads and
            // writes the same values.
            PsPanel.setText(m_tSuffix, m_exportInfo.getImageSuffix());
            PsPanel.setText(m_tWidth, String.valueOf(PsExportInfo.m_imageWidth));
            PsPanel.setText(m_tHeight, String.valueOf(PsExportInfo.m_imageHeight));

            // If m_selectGeom holds none of the three constants, the group keeps its current
            // selection.
            if (PsExportInfo.m_selectGeom == PsExportInfo.GEOM_SAVE_ALL)
                m_gSelectGeom.setSelectedCheckbox(m_cSelectAll);
            else if (PsExportInfo.m_selectGeom == PsExportInfo.GEOM_SAVE_VISIBLE)
                m_gSelectGeom.setSelectedCheckbox(m_cSelectVisible);
            else if (PsExportInfo.m_selectGeom == PsExportInfo.GEOM_SAVE_SELECTED)
                m_gSelectGeom.setSelectedCheckbox(m_cSelectSelected);

            return true;
        } //if
        else
            return super.update(event);
    } //update()

    /**
     * Invoked when an action occurs.
     */
    public void actionPerformed(ActionEvent event) {
        // Handlers are chosen by event source first and by event ID only after that, so a
        // focus-loss event forwarded by focusLost always reaches the branch of its text field.
        if (m_exportInfo == null)
            return;

        Object myEventSrc = event.getSource();

        if (myEventSrc == m_tWorkingDir) {
            // A root that already contains the export directory keeps it and only recomputes the
            // relative part; otherwise the old relative part is appended to the new root, so root
            // /data/ and relative export/ give /data/export/. Empty input is ignored.
            m_workingDir = m_tWorkingDir.getText();

            if (PuString.isEmpty(m_workingDir))
                return;

            // assure file seperator
            m_workingDir = PsUtil.assureFileSeparator(m_workingDir, true);

            // A trailing separator was ensured just above so that startsWith and the relative
            // split work on whole directory names.
            String oldDir = m_exportInfo.getDirectory();

            if (!PuString.isEmpty(oldDir) && oldDir.startsWith(m_workingDir))
                m_relativeDir = getRelativeDir(oldDir, m_workingDir);
            else {
                String newDir = m_workingDir;
                if (!PuString.isEmpty(m_relativeDir))
                    newDir += m_relativeDir;
                m_exportInfo.setDirectory(newDir);
                PsPanel.setText(m_tModelName, m_exportInfo.getDirectory() + m_exportInfo.getBaseFileName());
            }
        } //if
        else if (myEventSrc == m_tModelName) {
            // Splits the typed path into directory and base name. Text equal to the current
            // directory plus base name is ignored, which also makes repeated focus-loss events
            // harmless.
            String str = m_tModelName.getText();

            if (PuString.isEmpty(str))
                return;

            if (str.equals(
                m_exportInfo.getDirectory() + m_exportInfo.getBaseFileName()))
                return;

            String newDir = PsUtil.assureFileSeparator(PsUtil.getFilePath(str),
                true);
            // A directory outside the working root clears the relative part and shows the new
            // directory in the working directory field.
            if (!PuString.isEmpty(newDir) && newDir.startsWith(m_workingDir))
                m_relativeDir = getRelativeDir(newDir, m_workingDir);
            else {
                m_relativeDir=null;
                PsPanel.setText(m_tWorkingDir, newDir);
            }
            m_exportInfo.setDirectory(newDir);
            m_exportInfo.setBaseFileName(PsUtil.getFileBaseName(str));
        } //if
        else if (myEventSrc == m_bSelect) { //Button "Select..."
            // Opens a save dialog preset with the base name plus m_ext, or a wildcard extension
            // while m_ext is unset, starting in the export directory or else the working root.
            PgFileDialog myFD = new PgFileDialog(
                PsConfig.getFrame(),
                PsConfig.getMessage(58056),
                FileDialog.SAVE);
            String newDir = m_exportInfo.getDirectory();
            String newFile = m_exportInfo.getBaseFileName();

            if (m_ext != null)
                myFD.setFile(newFile + "." + m_ext);
            else
                myFD.setFile(newFile + ".*");

            if (!PuString.isEmpty(newDir))
                myFD.setDirectory(newDir);
            else
                myFD.setDirectory(m_workingDir);

            myFD.show();

            // Without a selected file nothing changes.
            if (!myFD.isFileSelected())
                return;

            // The chosen directory is rebased like a typed model name, and the returned file name
            // is stored as the base name as given.
            newDir = PsUtil.assureFileSeparator(myFD.getDirectory(), true);

            if (!PuString.isEmpty(newDir) && newDir.startsWith(m_workingDir))
                m_relativeDir = getRelativeDir(newDir, m_workingDir);
            else {
                m_relativeDir=null;
                PsPanel.setText(m_tWorkingDir, newDir);
            }
            m_exportInfo.setDirectory(newDir);
            m_exportInfo.setBaseFileName(myFD.getFile());
            PsPanel.setText(
                m_tModelName,
                newDir + m_exportInfo.getBaseFileName());
        } //if
        else if (myEventSrc == m_bAuthor) { // button "Author"
            // Edits the export info's author info, or a new one when none exists, in a modal
            // dialog built from the info's own panel, which supplies title, notice, buttons and
            // size. Only when getUserAction returns 4 is the Info inspector removed and the object
            // stored; otherwise a newly created object is not kept.
            PsAuthorInfo myAuthInfo = m_exportInfo.getAuthorInfo();

            if (myAuthInfo == null)
                myAuthInfo = new PsAuthorInfo();

            myAuthInfo.setEnabledLoading(true);
            myAuthInfo.setProfession(PsConfig.getMessage(54339));
            PsAuthorInfo_IP myAudthPanel = (PsAuthorInfo_IP) (
                myAuthInfo).getInfoPanel();

            PsDialog myDialog = new PsDialog(PsConfig.getFrame(),
                                             myAudthPanel.getDialogTitle(),
                                             true);

            myDialog.setLayout(new BorderLayout());

            PsPanel myNotice = PjWorkshop_Dialog.createNotice(myAudthPanel.getNotice());

            if (myNotice != null)
                myDialog.add(myNotice, "North");

            myDialog.add(myAudthPanel, "Center");
            myDialog.add(myDialog.getBottomButtons(myAudthPanel.getDialogButtons()),
                "South");
            myDialog.addActionListener(myAudthPanel);
            myDialog.setLocation(50, 50);
            myDialog.setSize(myAudthPanel.getDialogSize());
            // The dialog is created modal; its result is read after setVisible returns.
            myDialog.setVisible(true);

            // modal dialog returned and user clicked ok
            if (myDialog.getUserAction() == 4) {
                // 1. remove old authorInfo panel.
                myAuthInfo.removeInspector("Info");
                // 2. store the edited author info.
                m_exportInfo.setAuthorInfo(myAuthInfo);
            } //if
        } // button "Author"
        else if (myEventSrc == m_bDescription) { // button "Description"
            // In modes 1 and 2 an empty software entry is filled with program name and version
            // before editing; the panel is set to show detail text only.
            PsGeometryInfo myGeomInfo = m_exportInfo.getGeometryInfo();

            if (myGeomInfo == null)
                myGeomInfo = new PsGeometryInfo();

            if ((m_exportInfo.getMode() == 1
                || m_exportInfo.getMode() == 2)
                && PuString.isEmpty(myGeomInfo.getSoftware())) {
                String name = PsConfig.getProgramAndVersion();
                myGeomInfo.setSoftware(name);
            } //if
            myGeomInfo.setDetailTextOnly(true);

            // on Button press, the Geomety description has to be shown
            PsGeometryInfo_IP myGeometryPanel = (PsGeometryInfo_IP) (
                myGeomInfo).getInfoPanel();
            PsDialog myDialog = new PsDialog(PsConfig.getFrame(),
                                             myGeometryPanel.getDialogTitle(),
                                             true);
            myDialog.setLayout(new BorderLayout());

            PsPanel myNotice1 = PjWorkshop_Dialog.createNotice(
                                   myGeometryPanel.getNotice());

            if (myNotice1 != null)
                myDialog.add(myNotice1, "North");

            myDialog.add(myGeometryPanel, "Center");
            myDialog.add(
                myDialog.getBottomButtons(myGeometryPanel.getDialogButtons()),
                "South");
            myDialog.setLocation(50, 50);
            myDialog.setSize(myGeometryPanel.getDialogSize());
            myDialog.setVisible(true);

            // Unlike the author dialog, no action listener is attached; the panel's accept() is
            // called after the confirming result to take over its edits before the info is stored.
            if (myDialog.getUserAction() == 4) {
                myGeometryPanel.accept();
                myGeomInfo.removeInspector("Info");
                m_exportInfo.setGeometryInfo(myGeomInfo);
            } //if
        } //if
        else if (myEventSrc == m_bConfigJVZ) { // button "JVZ Options"
            // Without a JVZ config there is nothing to edit: warn and leave.
            PsJvzConfig myConfig = m_exportInfo.getJvzConfig();
            if (myConfig == null) {
                PsDebug.warning("missing jvzConfig in m_exportInfo.");
                return;
            }
            PsJvzConfig_IP myConfPanel = (PsJvzConfig_IP) (
                myConfig).getInfoPanel();
            PsDialog myDialog = new PsDialog(PsConfig.getFrame(),
                                             myConfPanel.getDialogTitle(),
                                             true);
            myDialog.setLayout(new BorderLayout());
            PsPanel myNotice1 = PjWorkshop_Dialog.createNotice(
                                   myConfPanel.getNotice());
            if (myNotice1 != null)
                myDialog.add(myNotice1, "North");

            myDialog.add(myConfPanel, "Center");
            myDialog.add(
                myDialog.getBottomButtons(myConfPanel.getDialogButtons()),
                "South");
            myDialog.addActionListener(myConfPanel);
            myDialog.setLocation(50, 50);
            myDialog.setSize(myConfPanel.getDialogSize());
            myDialog.setVisible(true);

            // modal dialog returned and user clicked ok
            if (myDialog.getUserAction() == 4) {
                // 1. remove old archive panel.
                myConfig.removeInspector("Info");
                // 2. remember new config for the next time.
                m_exportInfo.setJvzConfig(myConfig);
            } //if
        } // button "Options for JVZ"
        else if (event.getID() == 4) {
            // ok() validates the image size and writes the widget state into the export info; only
            // on success is the event passed on, so an invalid width or height stops here with the
            // field reset to the stored value.
            if (ok())
                super.actionPerformed(event);
        } //if
        else if (event.getID() == 1) {
            // Restores the directory and base name copied in setParent before passing the event
            // on, undoing path edits made through the listeners.
            m_exportInfo.setDirectory(m_saveDir);
            m_exportInfo.setBaseFileName(m_saveFile);
            super.actionPerformed(event);
        } //if
        else if (event.getID() == 8) {
            // Restores the copied directory and base name and reloads every widget from the export
            // info.
            m_exportInfo.setDirectory(m_saveDir);
            m_exportInfo.setBaseFileName(m_saveFile);
            update(m_exportInfo);
        } //if
        else if (myEventSrc == m_pDirSelector) {  //Choice directories
            // The action command carries the chosen directory; rebasing follows the same rule as
            // typing into the working directory field.
            m_workingDir = event.getActionCommand();
            m_workingDir = PsUtil.assureFileSeparator(m_workingDir, true);
            PsPanel.setText(m_tWorkingDir, m_workingDir);

            String oldDir = m_exportInfo.getDirectory();

            if (!PuString.isEmpty(oldDir) && oldDir.startsWith(m_workingDir))
                m_relativeDir = getRelativeDir(oldDir, m_workingDir);
            else {
                String newDir = m_workingDir;
                if (!PuString.isEmpty(m_relativeDir))
                    newDir += m_relativeDir;
                m_exportInfo.setDirectory(newDir);
                PsPanel.setText(m_tModelName, m_exportInfo.getDirectory() + m_exportInfo.getBaseFileName());
            }
        } //if
        else
            super.actionPerformed(event);
    } //actionPerformed()

    /**
     * This method is invoked for checkbox item selection.
     * Invoked when an item has been selected or deselected.
     */
    public void itemStateChanged(ItemEvent event) {
        // Only m_cConfig, the image size choice and geometry positions 3 and 4 have an effect
        // here; other checkboxes are read later in ok().
        if (m_exportInfo == null)
            return;
        Object myEventSrc = event.getSource();

        if (m_cConfig == myEventSrc) {
            // Checked means the image uses the display size: size controls are disabled and the
            // viewer's display size is shown, with image type -1. Unchecked restores the chosen
            // image type and the static width and height. The suffix is refreshed in both cases
            // from the export info after the type changed.
            boolean configDisplay = m_cConfig.getState();
            m_cImageType.setEnabled(!configDisplay);

            m_lWidth.setEnabled(!configDisplay);
            m_tWidth.setEnabled(!configDisplay);
            m_tHeight.setEnabled(!configDisplay);
            if (configDisplay) {
                PvDisplayIf myDisplay = ((PjWorkshop)m_exportInfo).getViewer().getDisplay();
                m_exportInfo.setImageType(-1);
                PsPanel.setText(m_tWidth, String.valueOf(myDisplay.getSize().width));
                PsPanel.setText(m_tHeight, String.valueOf(myDisplay.getSize().height));
            }
            else {
                m_exportInfo.setImageType(m_cImageType.getSelectedIndex());
                PsPanel.setText(m_tWidth, String.valueOf(PsExportInfo.m_imageWidth));
                PsPanel.setText(m_tHeight, String.valueOf(PsExportInfo.m_imageHeight));
            }
            PsPanel.setText(m_tSuffix, m_exportInfo.getImageSuffix());
        } //if
        else if (m_cImageType == myEventSrc) {
            // The choice index is passed as image type; width, height and suffix are then read
            // back from PsExportInfo.
            m_exportInfo.setImageType(m_cImageType.getSelectedIndex());
            PsPanel.setText(m_tWidth, String.valueOf(PsExportInfo.m_imageWidth));
            PsPanel.setText(m_tHeight, String.valueOf(PsExportInfo.m_imageHeight));
            PsPanel.setText(m_tSuffix, m_exportInfo.getImageSuffix());
        } //if
        else {
          // The search stops at the first match among the geometry boxes; only positions 3 and 4
          // change any enabling.
          boolean found = false;
          for (int i=0;!found && i< m_numOfferedGeomFormats; i++) {
            if (m_cCheck[i] == myEventSrc) {
              found = true;
              if (i == 3 || i == 4)
                setEnabledJVXZ(m_cCheck[3].getState(),
                              m_cCheck[4].getState());
            }
          }
        }
    } //itemStateChanged()

    /**
     * state1 and state2 are the states of geometry positions 3 and 4. The JVZ button follows
     * position 4 alone; data fields, author and description buttons are enabled when either is
     * checked. Example: (true, false) enables the data and info buttons but disables JVZ.
     */
    private void setEnabledJVXZ(boolean state1, boolean state2) {
        PsPanel.setEnabled(m_bConfigJVZ, state2);

        state1 = state1 || state2;
        PsPanel.setEnabled(m_pCheckData, state1);
        for (int i=0; i<m_numOfferedDataFields; i++)
        {
            PsPanel.setEnabled(m_cDataCheck[i], state1);
        } //for
        m_bAuthor.setEnabled(state1);
        m_bDescription.setEnabled(state1);

    } //setEnabledJVXZ

    /**
     * With state true, every format box except positions 1, 5 and 11 is disabled, as is the image
     * format panel, so the preset selection cannot be changed. The image size is forced to
     * PsExportInfo.m_valImageSize and the boxes at 3, 19 and m_valImageFormat are checked, then
     * setEnabledJVXZ(true, true) enables data and info controls. Positions 19 and m_valImageFormat
     * must lie inside m_cCheck.
     */
    private void setEnabledVAL(boolean state) {
        for (int i=0; i<m_numOfferedFormats; i++)
        {
            if (i != 1 &&
                i != 5 &&
                i != 11)
                PsPanel.setEnabled(m_cCheck[i], !state);
        } //for
        PsPanel.setEnabled(m_pCheckImage, !state);

        if (state) {
            //Select image format and size for VAL.
            m_exportInfo.setImageType(PsExportInfo.m_valImageSize);
            m_cImageType.select(PsExportInfo.m_valImageSize);
            PsPanel.setText(m_tWidth, String.valueOf(PsExportInfo.m_imageWidth));
            PsPanel.setText(m_tHeight, String.valueOf(PsExportInfo.m_imageHeight));
            PsPanel.setText(m_tSuffix, m_exportInfo.getImageSuffix());

            //typical selections
            PsPanel.setState(m_cCheck[3], state);
            PsPanel.setState(m_cCheck[19], state);
            PsPanel.setState(m_cCheck[PsExportInfo.m_valImageFormat], state);

            setEnabledJVXZ(state, state);
        } //if
    } //setEnabledVAL

    /**
     * Commits the panel into the export info and the JavaView directory settings. The image size
     * is validated first, and on failure it returns false before anything else is written. The
     * remaining steps store directories, file name, scene title, geometry selection, compress and
     * float flags, selected formats and data fields, suffix and config display flag.
     */
    private boolean ok() {
            // The flag is the inverse of the checkbox: unchecked means an explicit size is used
            // and must be validated.
            boolean myConfigDisplay = !m_cConfig.getState();

            if (myConfigDisplay) {
                int myWidth = PsExportInfo.m_imageWidth;
                int myHeight = PsExportInfo.m_imageHeight;
                String str = m_tWidth.getText();

                // Empty text keeps the current static value. Width must be in [1, 5120] and height
                // in [1, 4096]; input such as 6000 or abc resets the field to the stored value and
                // fails. The static sizes are assigned only after both checks pass.
                if (!PuString.isEmpty(str)) {
                    try {
                        myWidth = Integer.parseInt(str);
                        if ((myWidth < 1) || (myWidth > 5120)) {
                            PsPanel.setText(m_tWidth, String.valueOf(PsExportInfo.m_imageWidth));
                            PsDebug.warning("width out of range [1,5120], resetted.");
                            return false;
                        }
                    } //try
                    catch (NumberFormatException e) {
                        PsDebug.warning("width has wrong format = " + str);
                        PsPanel.setText(m_tWidth, String.valueOf(PsExportInfo.m_imageWidth));
                        return false;
                    } //catch
                } //if
                str = m_tHeight.getText();
                if (!PuString.isEmpty(str)) {
                    try {
                        myHeight = Integer.parseInt(str);
                        if ((myHeight < 1) || (myHeight > 4096)) {
                            PsPanel.setText(m_tHeight, String.valueOf(PsExportInfo.m_imageHeight));
                            PsDebug.warning("height out of range [1,4096], resetted.");
                            return false;
                        }
                    } //try
                    catch (NumberFormatException e) {
                        PsDebug.warning("height has wrong format = " + str);
                        PsPanel.setText(m_tHeight, String.valueOf(PsExportInfo.m_imageHeight));
                        return false;
                    } //catch
                } //if
                PsExportInfo.m_imageWidth = myWidth;
                PsExportInfo.m_imageHeight = myHeight;
            } //if
            // Remembers the working root for the mode, and always the export directory and file
            // name under slot 7, which getWorkingDir reads back as the default root next time.
            if (m_exportInfo.getMode() == 1)
              PsJavaView.setDirectory(5, m_workingDir);
            else if (m_exportInfo.getMode() == 2)
              PsJavaView.setDirectory(6, m_workingDir);
            PsJavaView.setDirectory(7, m_exportInfo.getDirectory());

            // m_ext defaults to jvx once and keeps that value for later file dialogs.
            if (PuString.isEmpty(m_ext))
            m_ext = "jvx";

            PsJavaView.setFileName(7, m_exportInfo.getBaseFileName() + "." + m_ext);

            m_exportInfo.m_sceneTitle = m_tSceneTitle.getText();

            //Selection for geometry (visible, all ...) ?
            if (m_gSelectGeom.getSelectedCheckbox() == m_cSelectAll)
                PsExportInfo.m_selectGeom = PsExportInfo.GEOM_SAVE_ALL;
            else if (m_gSelectGeom.getSelectedCheckbox() == m_cSelectVisible)
                PsExportInfo.m_selectGeom = PsExportInfo.GEOM_SAVE_VISIBLE;
            else if (m_gSelectGeom.getSelectedCheckbox() == m_cSelectSelected)
                PsExportInfo.m_selectGeom = PsExportInfo.GEOM_SAVE_SELECTED;

            m_exportInfo.setEnabledCompress(m_cCompress.getState());
            m_exportInfo.setEnabledSaveAsFloat(m_cFloat.getState());

            //first evalute selected number, necessary for sized new array
            if (m_cCheck != null)
            {
                // Two passes: count checked boxes to size the array, then record their positions.
                // Example: boxes 0 and 3 of five checked give {0, 3}; update later uses these
                // values as indices.
                m_numSelectedFormats = 0;

                for (int i=0; i<m_numOfferedFormats; i++) {
                    if (m_cCheck[i].getState())
                        m_numSelectedFormats++;
                } //for

                int sFiles[] = new int[m_numSelectedFormats];
                for (int i=0, j=0; i<m_numOfferedFormats; i++) {
                    if (m_cCheck[i].getState()) //to be save
                        sFiles[j++] = i;
                } //for
                m_exportInfo.setExportedFiles(sFiles);
            } //if

            if (m_cDataCheck != null)
            {
                m_numSelectedFields = 0;

                for (int i=0; i<m_numOfferedDataFields; i++) {
                    if (m_cDataCheck[i].getState()) //to be saved
                        m_numSelectedFields++;
                } //for

                // Data fields are stored as checkbox positions, not as the codes returned by
                // getDataFields; update reads them back as positions.
                int sFields[] = new int[m_numSelectedFields];

                for (int i=0, j=0; i<m_numOfferedDataFields; i++) {
                    if (m_cDataCheck[i].getState()) //to be saved
                        sFields[j++] = i;
                } //for
                m_exportInfo.setExportedDataFields(sFields);
            } //if
            m_exportInfo.setImageSuffix(m_tSuffix.getText());
            // Uses the inverse of the checkbox computed at the start of ok().
            m_exportInfo.setEnabledConfigDisplay(myConfigDisplay);
            return true;
    }

                     public void focusGained(FocusEvent event)
                     {
                     }

                     /**
                      * Invoked when a component loses the keyboard focus.
                      */
                     public void focusLost(FocusEvent event)
                     {
                     // Forwards as an action with the field as source and the focus event's ID;
                     // since actionPerformed matches sources before IDs, the text field branch
                     // handles it.
                     actionPerformed(new ActionEvent(event.getSource(), event.getID(), "focus lost"));
                     }

                     /**
                      * Load a class by name, rethrowing a missing class as NoClassDefFoundError.
                      */
                     static Class loadClass(String className)
                     {
                     // A missing class becomes NoClassDefFoundError, an Error, so the constructor
                     // calling this need not handle a checked exception.
                     try
                     {
                     return Class.forName(className);
                     }
                     catch (ClassNotFoundException e)
                     {
                     throw new NoClassDefFoundError(e.getMessage());
                     }
                     }
} //class
