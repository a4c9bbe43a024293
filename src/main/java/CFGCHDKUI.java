/*
 * Loads a binary CFG file, shows each of its entries as one row in a list, lets the user edit a
 * row in a dialog, writes each change straight back into the file bytes held by the engine, and
 * saves the bytes as a new CFG file. The constructor reads the editor properties, then the entry
 * table (chdktable), then the language file, and then loads the last file used; loadFile hands the
 * bytes to the engine and fillList reads them with getShort, getInt and the related readers into
 * items and list rows. actionPerformed handles the buttons and list double-clicks, and the edit
 * dialog reports back through the update overloads, which call engine.setByte and refresh the row
 * with updateItem. tabs, transtab and items are shared by all of these and are looked up through
 * findID, while the hidden list configitems2 holds a packed index of 256*item+element for each
 * visible row. On close, windowClosing saves the properties and the collected log.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Point;
import java.awt.TextField;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

//UI for CFG file editor
public class CFGCHDKUI extends Frame
	implements CFGLister, FilenameFilter, WindowListener, ItemListener,
		DropTargetListener, ActionListener {    

	static final String TITLE = "New CHDK Config File Editor";
	static final String VERSION = "version";
	/**
	 * fillList compares this with the hex text of the first two-byte value of the file, and
	 * compares MAGIC2 with the hex text of the second.
	 */
	static final String MAGIC1 = "4741"; // Magic identifier bytes
	static final String MAGIC2 = "3320";
	static final String CFG = ".CFG";
	static final String EQUALS = "= ";
	static final String TAB = "\t";
	static final String CRLF = "\r\n";
	static final String DOUBLESLASH = "//";
	static final String QUOTE = "\"";
	static final String COMMA = ",";
	static final String COLON = ":";
	static final String ASTER = "*";
	static final String NPROP = "n";
	static final String YES = "YES";
	static final String NO = "NO";
	static final String POS = "p";
	static final String SW = "sw";
	static final String SH = "sh";
	/**
	 * Extra slots added to the table size n: tabs, items and transtab each get ITEMS+HEADS
	 * entries, and findID searches that many.
	 */
	static final int HEADS = 30;
	static final String USERDIR = "user.dir";
	static final String LANGFILE = "english.lng";
	static final String PROPS = "CHDKCFGEditor.properties";
	static final String PROPT = "CHDK CONFIG Editor Properties - Jan Example (jan@maker.example)";
	static final String CTABFILE = "chdktable.properties";
	static final String URILIST = "text/uri-list;class=java.lang.String";
	static final String DIRECTORY = "directory";
	static final String CFILE = "CFGFile";
	static final String CTAB = "CFGTable";
	static final String PSHOW = "Show Parms";
	static final String XPOS = "xpos";
	static final String YPOS = "ypos";
	static final String XSIZE = "xsize";
	static final String YSIZE = "ysize";
	static final String LANG = "langfile";
	static final String LOGFILE = "logfile";
	static final String DFLTLOG = "chdkeditlog.txt";
	static final String FONTNAME = "fontname";
	static final String DFLTFONT = "SansSerif";
	static final String FONTSIZE = "fontsize";
	static final int DFLTSIZE = 12;
	static final String FONTBOLD = "fontbold";
	static final String COLOR = " Color";
	static final String POSITION = " Position";
	static final String SCALE = " Scale ";
	static final String BRWBUT = "Browse";
	static final String SAVECBUT = "Save As CFG ...";
	static final String SAVETBUT = "Save As TXT ...";
	static final String MERGEBUT = "Merge saved OSD items ...";
	static final String DIRLBL = "Directory";
	static final String CFGLBL = "Config File";
	static final String CHOOSE = "File to Load";
	static final String FINDBUT = "Find next entry containing ...";

// CFG types as encoded in properties

	public static final String TYPES = "ISPCBEVMUHX";
	public static final int INT_TYPE = 0;
	public static final int STRING_TYPE = 1;
	public static final int COORD_TYPE = 2;
	public static final int COLOR_TYPE = 3;
	public static final int BOOL_TYPE = 4;
	public static final int ENUM_TYPE = 5;
	public static final int VARARRAY_TYPE = 6;
	public static final int MENUARRAY_TYPE = 7;
	public static final int UNUSED_TYPE = 8;
	public static final int HEADING_TYPE = 9;
	public static final int SCALE_TYPE = 10;

// Menu Array constants

	public static final int MSTRINGLEN = 100; //length of long string in menu entry
	/**
	 * A menu entry's first int is a language index, or one of these two flags for a script or a
	 * module entry; 0 marks an empty entry.
	 */
	public static final int MSCRIPT = -1;
	public static final int MMODULE = -2;
	/**
	 * Size of langtab, so a language index in the lang file must be below this.
	 */
	public static final int MAXLANG = 1000;
	
	static final byte LF = 10;
	static final String ON = "On";
	static final String OFF = "Off";
	static final String IDEQ = " id="; // id tag in list display
	static final String alphabet = "abcdefghijklmnopqrstuvwxyz";
	static final int transcolor = 0;
	static final int DEFLCDW = 360;
	static final int DEFLCDH = 240;

// Header offsets and Platform Ids for revised and unrevised CFG

	static final int OLDBASEOFF = 0;
	/**
	 * If the first entry id read is at or above this value, fillList treats the file as the
	 * revised layout: that id becomes cfgoff and NEWPID becomes the platform entry id.
	 */
	static final int NEWBASEOFF = 1000;
	static final int OLDPID = 229;
	static final int NEWPID =1001;

// Ancillary messages

	static final String UNUSED = "U,   ,\"\"";
	static final String OFFSETERR = "Error - unknown entry at offset ";
	static final String BADMAGIC = "File is not a CFG file - bad Magic String at start";	
	static final String TABLEERR = "Table error ";
	static final String DBLCLICK = "Double-click on an entry to edit it";
	static final String ENTERPOS = "Use the scrollbars to position the item";
	static final String ENTERENUM = "Select one of the choices";
	static final String ENTERBOOL = "Set the option On or Off";
	static final String ENTERSCALE = "Enter the x and y scales";
	static final String ENTERCOL = "Enter new foreground and background colors";
	static final String ENTERINT = "Enter an appropriate integer";
	static final String ENTERSTR = "Enter an appropriate string";
	static final String TXTMASK = "*.txt";
	static final String HTMLMASK = "*.htm*";
	static final String NOFILESEL = "No file selected ...";
	static final String CFGMASK = "*.cfg*";
	static final String SAVEFILE = "Save File ...";
	static final String OPENFILE = "Open OSD Text File ...";
	static final String SAVEAST = "Save as .TXT";
	static final String SAVEASC = "Save as .CFG";
	static final String SAVED = "File saved as ";
	static final String SAVINGERR = "Error saving file";
	static final String SAVEASH = "Save as .HTML";
	static final String SAVEERROR = "Error obtaining save file name";
	static final String OPENERROR = "Error opening file ";
	static final String DROPERROR = "drop error ";
	static final String ITEMUPDATE = "Item updated";
	static final String WRITEERROR = "Error writing to file ";

// variables

	CFGTab tabs[]; // table of tags - index from findID
	/**
	 * Filled by fillList from index 1 upward, in file order; tabs[...].index points back into this
	 * array.
	 */
	CFGItem items[]; // items from CFG file
	/**
	 * transtab[i] holds the entry id whose table data is in tabs[i]; findID turns an id into that
	 * slot.
	 */
	int[] transtab; // table index to entry id
	Enumeration<Object> idkeys = null;
	/**
	 * Entry count, read from the table key "n"; fillList reads at most this many entries.
	 */
	int ITEMS;
	/**
	 * Declared but not written by any code in this class.
	 */
	int[] types;
	int nTabs = 0;
	/**
	 * Stays 0 for old files. For revised files it is the first id read, and it is added to every
	 * id that follows.
	 */
	int cfgoff = 0;	// offset between entry id and range in chdktable
	CFGEngine engine; // reads and writes the CFG bytes
	TextField directory, configfile;
	/**
	 * The two lists are kept row-aligned by addItem: row r of configitems2 is the packed index for
	 * row r of configitems.
	 */
	List configitems, configitems2; // displayed items and their packed indices
	Button browse;
	Button savetxt;
	Button find;
	TextField findtxt;
	Button merge;
	Button save; // Operations
	FileDialog saveDialog, openDialog; // for save and OSD merge
	TextField message;
	boolean propsloaded = false;
	boolean tabsloaded = false;
	boolean fileloaded = false; // any successful fileloaded
	boolean showparms = false;
	/**
	 * Set by loadFile from the last character of the file name, and used as the row of
	 * CFGEditDialog.cnums when colors are matched.
	 */
	int paletteid = 0; // color palette being used 0-4
	int lcdw = 0, lcdh = 0; // LCD dims from platform selection
	int pid = -1; // Platform ID
	Properties props = new Properties();
	Properties cprops = new Properties();
	String fontprop; // main font vars
	boolean boldprop;
	int fsizeprop;
	String logfile; //log file name
	String logtext = ""; //text
	String version = "";
	String cfile = null, cpath = null; // current CFG filename and directory
	String ctabfile = null; // new CFG table name
	DropTarget droptarget = null; // for config file field
	FileDialog chooser = null; // for Browse
	String loadfile = null; // filename just selected
	String okfile = null; // last file loaded
	CFGEditDialog editdialog =
		new CFGEditDialog(this, true);
	YesNoDlg yndlg; // prompt for quit
	/**
	 * Set when an edit dialog opens or an OSD merge starts, and cleared after a successful load or
	 * save; it decides whether the quit prompt is shown.
	 */
	boolean filechanged = false; // file changed but not saved
	boolean exitOK = false; // flag back from Yes/No quit prompt
	String[] langtab; // lang file strings for menus

	/**
	 * An optional full path splits into cpath and cfile; without one, the last directory and file
	 * come from the saved editor properties.
	 */
	public CFGCHDKUI(String path) { // startup GUI
		if (path != null) { // path to CFG file - else config defaults
			cfile = path;
			// For example "dir/X.CFG" gives cpath "dir/" and cfile "X.CFG". A bare name leaves
			// cpath "", which is replaced below by the working directory.
			int slash = cfile.lastIndexOf(File.separator);
			if (slash != -1) {
				cpath = cfile.substring(0, slash+1);
				cfile = cfile.substring(slash+1);
			}
			else {
				cpath = "";
			}
		}
		this.addWindowListener(this);
		yndlg = new YesNoDlg(this, this);
		ctabfile = CTABFILE;
		// The first getProperty call loads the editor properties file. A missing key returns "",
		// which keeps the default table name.
		String tfile = getProperty(CTAB);
		if (!tfile.equals("")) // new name of table
			ctabfile = tfile;
		fontprop = getProperty(FONTNAME);
		if(fontprop.equals("")) fontprop = DFLTFONT;
		boldprop = getProperty(FONTBOLD).toUpperCase().equals(YES);
		fsizeprop = DFLTSIZE;
		// A non-numeric font size throws here and is ignored, which leaves DFLTSIZE in place.
		try {
			String fsize = getProperty(FONTSIZE);
			if (!fsize.equals(""))
				fsizeprop = Integer.parseInt(fsize);     
		}
		catch (Exception err) { }
		setFont(new Font(fontprop, (boldprop ?
			Font.BOLD : Font.PLAIN), fsizeprop));
		logfile = getProperty(LOGFILE);
		if (logfile.equals(""))
			logfile = DFLTLOG;
		saveDialog = new FileDialog(this, SAVEFILE, FileDialog.SAVE);
		openDialog = new FileDialog(this, OPENFILE, FileDialog.LOAD);
		setBackground(Color.lightGray);

// layout components

		GridBagLayout gbag = new GridBagLayout();
		setLayout(gbag);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1, 2, 1, 2); //top,left,bottom,right
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 4; // 4 wide by 1 high to begin with
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		Label lab = new Label(DIRLBL);
		// Slot 0 of the dialog's shared color array takes the frame background, which is set a few
		// lines above.
		CFGEditDialog.colors[0] = getBackground();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbag.setConstraints(lab, gbc);
		add(lab);

		gbc.gridwidth = 5;
		directory = new TextField("", 80);
		directory.setBackground(Color.cyan);
		directory.setForeground(Color.black);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbag.setConstraints(directory, gbc);
		add(directory);

		gbc.gridwidth = 1;
		browse = new Button(BRWBUT);
		browse.addActionListener(this);
		gbc.gridx = 5;
		gbc.gridy = 1;
		gbag.setConstraints(browse, gbc);
		add(browse);

		lab = new Label(CFGLBL);
		gbc.gridx = 2;
		gbc.gridy = 2;
		gbag.setConstraints(lab, gbc);
		add(lab);
 
		gbc.gridwidth = 3;
		configfile = new TextField("", 20);
		configfile.setBackground(Color.cyan);
		configfile.setForeground(Color.black);
		gbc.gridx = 2;
		gbc.gridy = 3;
		gbag.setConstraints(configfile, gbc);
		add(configfile);
		// Files dropped on the config-file field are handled by drop().
		droptarget = new DropTarget(configfile,this);  // Allow drop

		int sizelim = 12; // list font size
		Font stdfont = new Font("Courier", Font.PLAIN, sizelim);
		gbc.gridwidth = 6;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 10.0;
		configitems = new List(15);
		// configitems2 is never added to the frame. It only holds the packed indices that match
		// the visible rows.
		configitems2 = new List();
		configitems.setFont(stdfont);
		gbc.gridx = 0;
		gbc.gridy = 7;
		gbag.setConstraints(configitems, gbc);
		add(configitems);
		// A double-click or Enter on a row fires an action event, which reaches the edit branch of
		// actionPerformed.
		configitems.addActionListener(this);

		gbc.weighty = 0.0;
		message = new TextField("           ");
		gbc.gridx = 0;
		gbc.gridy = 8;
		gbag.setConstraints(message, gbc);
		add(message);

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		savetxt = new Button(SAVETBUT);
		savetxt.addActionListener(this);
		gbc.gridx = 1;
		gbc.gridy = 10;
		gbag.setConstraints(savetxt, gbc);
		add(savetxt);

		find = new Button(FINDBUT);
		find.addActionListener(this);
		gbc.gridx = 2;
		gbc.gridy = 10;
		gbag.setConstraints(find, gbc);
		add(find);

		findtxt = new TextField("", 20);
		findtxt.addActionListener(this);
		gbc.gridx = 3;
		gbc.gridy = 10;
		gbag.setConstraints(findtxt, gbc);
		add(findtxt);

		merge = new Button(MERGEBUT);
		merge.addActionListener(this);
		gbc.gridx = 4;
		gbc.gridy = 10;
		gbag.setConstraints(merge, gbc);
		add(merge);

		save = new Button(SAVECBUT);
		save.addActionListener(this);
		gbc.gridx = 5;
		gbc.gridy = 10;
		gbag.setConstraints(save, gbc);
		add(save);

// Create engine and load config tables
	
		engine = new CFGEngine(this);
		// The engine has to exist before loadFile, which is called further down.
		addToLog ("loading " + ctabfile);
		// The table must be loaded before the language file, because loadLangFile writes
		// descriptions into tabs and scans only the nTabs filled slots.
		loadCFGTab();
		setTitle(TITLE + " - " + version);
		String langname = getProperty(LANG);
		if (langname.length() > 0)
			loadLangFile(langname);
		else
			loadLangFile(LANGFILE);
		// No command-line path was given, so the last directory and file saved on exit are used.
		if (cfile == null) {
			cfile = getProperty(CFILE);
			cpath = getProperty(DIRECTORY);
		}
		// An empty directory means the current working directory, with a trailing separator so the
		// file name can be appended.
		if (cpath.length() == 0)
			cpath = System.getProperty(USERDIR) + File.separator;
		configfile.setText(cfile);
		directory.setText(cpath);
		// If a file name is known, it is loaded at once. loadfile is set first so that loadFile
		// can record it in okfile on success.
		if (cfile.length() > 0) { // do last config
			loadfile = cfile;
			loadFile(cpath + cfile);
		}                        
		// pack gives a natural size first. Saved size and position then override it, but a missing
		// or non-numeric value throws and skips the remaining settings.
		pack();
		try {
			setSize(Integer.parseInt(getProperty(XSIZE)),
			Integer.parseInt(getProperty(YSIZE)));
			setLocation(Integer.parseInt(getProperty(XPOS)),
			Integer.parseInt(getProperty(YPOS)));
		}
		catch (Exception err) { }
		setVisible(true);
		configitems.requestFocus(); // get focus
		// The Browse dialog lists only names that pass accept().
		chooser = new FileDialog(this, CHOOSE, FileDialog.LOAD);
		chooser.setFilenameFilter(this); // for Browse
	}

	void addToLog (String text) { //add string to show on exit
		logtext += text + CRLF;
	}

	/**
	 * Linear search over all ITEMS+HEADS slots. Returns the first slot holding id, or -1 when no
	 * slot holds it.
	 */
	int findID (int id) { //find table index
		for (int i = 0; i < ITEMS + HEADS; i++)
			if (transtab[i] == id)
				return i;
		return -1;
	}

	/**
	 * The table file has "n" (item count), "version", "sw"/"sh" sizes, and numeric keys mapping
	 * each entry id to "T,lang,\"text\"...".
	 */
	void loadCFGTab() {
		// Any parse error goes to the catch block, which logs it and ends the load. Slots already
		// filled stay as they are.
		try {
			version = getTabProperty(VERSION);
			// A missing or non-numeric "n" throws here, before the arrays are created.
			ITEMS = Integer.parseInt(getTabProperty(NPROP));
			tabs = new CFGTab[ITEMS+HEADS];
			items = new CFGItem[ITEMS+HEADS];
			transtab = new int[ITEMS+HEADS];
			int count = 0;
			// Keys come back in Properties hash order, so the slot order in transtab and tabs does
			// not follow id order.
			idkeys = cprops.keys();

			while (idkeys.hasMoreElements()) {
				String key = ((String)idkeys.nextElement()).trim();
				char c = key.charAt(0);
				// Only keys that start with a digit are entries. Keys such as "n", "version", "sw"
				// and "sh" are skipped.
				if ((c >= '0') && (c <= '9')) {
					int k = Integer.parseInt(key);
					transtab[count] = k;
					count ++;
					key = getTabProperty(""+k).trim();

// Format is T,lang{,{.....}} where T=a single character
					
					if (key.length() == 0) key = UNUSED;
					// Splits into at most three parts: the type letter, the language index, and
					// the rest, which keeps its own commas.
					String[] bits = key.split(COMMA, 3); // T, lang
					// A letter that is not in TYPES gives -1.
					int type = TYPES.indexOf(bits[0].trim()); // type
					int lang = -1;
					String langtext = bits[1].trim(); // language file index
					if (langtext.length() > 0)
						lang = Integer.parseInt(langtext);
					// Unused entries keep only their type and language index, with an empty
					// description.
					if (type != UNUSED_TYPE) { //nothing for unused items
						// Quotes split the rest: bits[1] is the description. For an enum like
						// "Mode" "Off" "On" the parts are "", Mode, " ", Off, " ", On, so the
						// hints are at the odd indices from 3.
						bits = bits[2].split(QUOTE); //split on embedded quotes
						String tabtext = bits[1].trim();
						if ((type == ENUM_TYPE) && (bits.length > 1)) { // enum
							// With 6 parts, n = (6-1)/2 = 2 hints, taken from bits[3] and bits[5].
							int n = (bits.length-1)/2;
							String[] hints = new String[n]; // create
							for (int i = 1; i <= n; i++) //load the hints 
								hints[i-1] = bits[2*i+1];
							tabs[findID(k)] = new CFGTab(type, tabtext, lang, hints);
						}
						else if(type == COORD_TYPE) // coord
						{
							// For a coord, the text after the closing quote, e.g. ",40,12", splits
							// into "", "40", "12", which gives width 40 and height 12.
							bits = bits[2].split(COMMA);
							int width = Integer.parseInt(bits[1]);
							int height = Integer.parseInt(bits[2]);
							tabs[findID(k)] = new CFGTab(type, tabtext, lang, width, height);
						}
						else
							tabs[findID(k)] = new CFGTab(type, tabtext, lang);
					}
					else
						tabs[findID(k)] = new CFGTab(type, "", lang);
				}
			}
			nTabs = count; // filled slots, searched by findItem
			// Default LCD size from the table's sw and sh keys. fillList replaces it when it finds
			// the platform entry.
			lcdw = getIntProp(SW, DEFLCDW);
			lcdh = getIntProp(SH, DEFLCDH);
			editdialog.setLCD(lcdw, lcdh);
		}
		catch (Exception err) {
			// Any table problem is only logged, and the log is written out on exit.
			addToLog(TABLEERR + err);
		}
	}

	/**
	 * Returns dflt when the key is missing (the empty string fails to parse) or when its value is
	 * not a number.
	 */
	public int getIntProp(String prefix, int dflt) { // get int from props
		int value = dflt;
		try {
			value = Integer.parseInt(getTabProperty(prefix).trim());
		}
		catch(Exception err) {}
		return value;
	}

	/**
	 * Accepts names longer than four characters that contain ".CFG" in any letter case, so "A.CFG"
	 * and "B.cfg2" both pass.
	 */
	public boolean accept(File dir, String name) { // Browse mask
		if ((name.length() > 4) && 
			(name.toUpperCase().contains(CFG)))
 			return true;
		return false;
	}

	/**
	 * Returns the engine's load result, where 0 means the bytes were read. The list is filled only
	 * in that case, and rejected content still leaves the save button disabled.
	 */
	int loadFile(String typed) { // from file name
		// The palette index is one less than a final digit 2 to 5, so "X.CFG3" gives palette 2.
		// Any other final character gives palette 0.
		char c = typed.charAt(typed.length()-1);
		// palette chosen from last character of the file name
		if (c == '2')
			paletteid = 1;
		else if (c == '3')
			paletteid = 2;
		else if (c == '4')
			paletteid = 3;
		else if (c == '5')
			paletteid = 4;
		else
			paletteid = 0; // use standard palette
		// Both lists are cleared together so that row r stays matched in each. A failed load
		// leaves them empty.
		configitems.removeAll(); //clear list
		configitems2.removeAll(); // and shadow list
		addToLog ("Loading " + typed);
		// engine.loadFile must succeed before fillList, which reads from the engine's current
		// position.
		int result = engine.loadFile(typed);
		if (result == 0) { // loaded OK
			String errmsg = fillList(); //fill list
			if (errmsg == null) { // no error message
				fileloaded = true;
				filechanged = false;
				save.setEnabled (true);
				okfile = loadfile; // save name if load OK
				displayMsg(DBLCLICK);
			}
			else { // error loading file
				displayMsg(errmsg);
				fileloaded = false;
				save.setEnabled(false);
			}
		}
		else {
			fileloaded = false;
			save.setEnabled(false);
			configfile.setText("");
		}
		return result;
	}

	/**
	 * The table file is read on the first call only. A missing key returns "", never null.
	 */
	public String getTabProperty(String key) { //by chdktable
		if (! tabsloaded) {
			loadProperties(ctabfile, cprops);
			tabsloaded = true;
		}
 		String ret = cprops.getProperty(key);
		if(ret == null) ret ="";
		return ret;
	}

	/**
	 * A missing or unreadable file is ignored and leaves the Properties as they were, so later
	 * lookups return "".
	 */
	void loadProperties(String tabname, Properties cprops) { // load tabname PROPS
		try {
			FileInputStream fin = new FileInputStream(tabname);
			cprops.load(new BufferedInputStream(fin));
			fin.close();
		}
		catch (Exception err) { }
	}

	void loadProperties(String tabname) { // load tabname PROPS
		loadProperties(tabname, props);
		propsloaded = true;
	}

	/**
	 * Returns false if any step of the write throws.
	 */
	boolean saveProperties(String tabname) { // save props as tabname
		try {
			FileOutputStream fout = new FileOutputStream(tabname);
			BufferedOutputStream bout = new BufferedOutputStream(fout);
			props.store(bout, PROPT);
			bout.flush();
			bout.close();
		}
		catch (Exception err) {
			return false;
		}
		return true;
	}

	/**
	 * The editor properties file is read on the first call only. A missing key returns "".
	 */
	public String getProperty(String key) { // get from props
		if (!propsloaded)
			loadProperties(PROPS);
		String ret = props.getProperty(key);
		if(ret == null)
			ret ="";
		return ret;
	}

	public void putProperty(String key, String value) { // set in props
		props.put(key, value);
	}

	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == browse) { // open dialog
			// The dialog is modal, so the lines after setVisible run only once it has closed.
			chooser.setDirectory(directory.getText());
			chooser.setVisible (true); // Dialog modal
			cpath = chooser.getDirectory();
			directory.setText(cpath);
			String filename = chooser.getFile();
			// getFile is null when the dialog was cancelled.
			if (filename == null)
				displayMsg(NOFILESEL);
			else {
				configfile.setText(filename);
				if (filename.length() > 0) {
					loadfile = filename;
					loadFile(cpath + filename);
				}
			}
		}
		else if (source == configitems) { // edit an item
			// The selected row maps through configitems2 to its packed index.
			int idx = configitems.getSelectedIndex();
			String selected = configitems2.getItem(idx);
			int packed = -1; // index of item and value
			int itemindex;
			int itemvalue;
			int itemtype;
			String itemname;
			try {
				packed = Integer.parseInt(selected);
				// For example, packed 1283 gives item 5 and element 3, the fourth element of an
				// array item. Element 0 is used for single-value items.
				itemindex = packed/256;
				itemvalue = packed%256;
				itemtype = items[itemindex].type; // item type
				itemname = tabs[findID(items[itemindex].id)].desc;
			}
			catch (Exception err) {
				return;
			}
			displayMsg("");
			// The file is marked changed as soon as a dialog opens, even if the edit is then
			// cancelled.
			filechanged = true;
			if (itemtype == INT_TYPE) {
				int value = ((CFGItemI)items[itemindex]).ivalue;
				editdialog.set(idx, itemindex, itemname, value, ENTERINT);
			}
			else if (itemtype == STRING_TYPE) {
				String value = ((CFGItemS)items[itemindex]).svalue;
				editdialog.set(idx, itemindex, itemname, value, ENTERSTR);
			}
			else if (itemtype == COORD_TYPE) {
				int xvalue = ((CFGItemP)items[itemindex]).xvalue;
				int yvalue = ((CFGItemP)items[itemindex]).yvalue;
				int xsize = tabs[findID(items[itemindex].id)].width;
				int ysize = tabs[findID(items[itemindex].id)].height;
				editdialog.set(idx, itemindex, itemname, xvalue, yvalue, xsize, ysize, ENTERPOS);
			}
			else if (itemtype == SCALE_TYPE) {
				int xvalue = ((CFGItemX)items[itemindex]).xscale;
				int yvalue = ((CFGItemX)items[itemindex]).yscale;
				editdialog.set(idx, itemindex, itemname, xvalue, yvalue, ENTERSCALE);
			}
			else if (itemtype == COLOR_TYPE) {
				short fgvalue = (short)((CFGItemC)items[itemindex]).fgvalue;
				short bgvalue = (short)((CFGItemC)items[itemindex]).bgvalue;
				// The dialog works with palette positions, so the stored color values are turned
				// into indices in the current palette.
				short fgindex = findColorIndex(fgvalue);
				short bgindex = findColorIndex(bgvalue);
				editdialog.set(idx, itemindex, itemname, fgindex, bgindex,
				paletteid, ENTERCOL);
			}
			else if (itemtype == ENUM_TYPE) {
				int value = ((CFGItemE)items[itemindex]).evalue;
				String[] hints = tabs[findID(items[itemindex].id)].hints;
				editdialog.set(idx, itemindex, itemname, hints, value, ENTERENUM);
			}
			else if (itemtype == BOOL_TYPE) {
				boolean value = ((CFGItemB)items[itemindex]).bvalue;
				editdialog.set(idx, itemindex, itemname, value, ENTERBOOL);
			}
			else if (itemtype == MENUARRAY_TYPE) {
				displayMsg("User Menu item editing not implemented");
			}
			else if (itemtype == VARARRAY_TYPE) {
				// Each array element is named by its letter, so element 2 of an entry shows its
				// description followed by "c".
				String hint = itemname + " " + alphabet.charAt(itemvalue);
				editdialog.set(idx, itemindex, hint, VARARRAY_TYPE, (((CFGItemV)items[itemindex]).iavalue),
				itemvalue, ENTERINT);
			}
		}
		else if (source == savetxt) { //save as txt
			try {
				saveDialog.setTitle(SAVEAST);
				saveDialog.setFile(TXTMASK);
				saveDialog.setVisible(true); // Dialog modal
				String filename = saveDialog.getFile();
				if (filename != null) {
					String dir = saveDialog.getDirectory();
					String fullname = dir + filename;
					// Writes the visible rows as they are shown, one per line with CRLF.
					int nlist =configitems.getItemCount();
					String msg = "";
					for (int i=0; i<nlist; i++)
						msg += configitems.getItem(i) + CRLF;
					if (write(fullname, msg) == 0)
						displayMsg(SAVED+fullname);
				}
			}
			catch (Exception err) {
				displayMsg(SAVEERROR);
			}
		}
		else if ((source == find) || (source == findtxt)) { //find entry
			// The search starts after the current selection and selects the next match.
			int idx = findEntry(findtxt.getText()); // search list
			if (idx == -1) displayMsg("Not found");
			else displayMsg("");
		}
		else if (source == merge) { //process OSD file
			try {
				openDialog.setFile(TXTMASK);
				openDialog.setVisible(true); // Dialog modal
				String filename = openDialog.getFile();
				String dir = openDialog.getDirectory();
				// A cancelled dialog leaves the file unmarked. Otherwise every matching line is
				// applied through mergeOSD.
				if (filename != null) {
					filechanged = true;
					processOSDFile(dir + filename);
				}
			}
			catch (Exception err) {
				displayMsg(OPENERROR);
			}
		}
		else if (source == save) { // save to CFG
			try {
				saveDialog.setFile(CFGMASK);
				saveDialog.setTitle(SAVEASC);
				saveDialog.setVisible(true); // Dialog modal
 				String filename = saveDialog.getFile();
				if (filename != null) {
					String fullname = saveDialog.getDirectory() + filename;
					// The engine writes its byte buffer, which the update methods have already
					// changed in place.
					if (engine.saveFile(fullname) == 0) { //write config
						filechanged = false;
						displayMsg("File saved as " + fullname);
					}
					else
						displayMsg(SAVINGERR);
				}
			}
			catch (Exception err) {
				displayMsg(SAVEERROR);
			}
		}
	}

	/**
	 * Expects lines like "123: Battery = 40,12". Blank lines count as errors and lines that start
	 * with '*' are skipped. A parse or read exception ends the whole merge with one more error.
	 */
	public void processOSDFile(String filename) { // Process OSD txt file
		int errcount = 0; // number of transaction errors
		int merged = 0; // OSD record not ignored
		try (FileInputStream fin = new FileInputStream(filename)) {
			String text = null;
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(fin));
			addToLog("Merging OSD text file '" + fin +"'");
			while((text = reader.readLine()) != null) {
				if (text.length() == 0) { //empty line
					errcount++;
					continue;
				}
				if (text.startsWith(ASTER)) continue; // '*' ignored
				addToLog("processing '"+ text +"'");
				int colon = text.indexOf(COLON);
				// At least two characters are needed before the colon, so "5: X = 1,2" counts as
				// an error.
				if (colon < 2) { // need something before colon
					errcount++;
					continue; // get next line
				}
				// A non-numeric id throws and ends the loop.
				int id = Integer.parseInt(text.substring(0, colon).trim());
				text = text.substring(colon+1);
				// The text after the colon must contain "= " at position 2 or later, e.g. at 9 in
				// " Battery = 40,12".
				int eqsign = text.indexOf(EQUALS);
				if (eqsign < 2) {
					errcount++;
					continue;
				}
				// Leaves only the value, e.g. "40,12", which splits at the comma into x 40 and y
				// 12.
				text = text.substring(eqsign+1).trim();
				int comma = text.indexOf(COMMA);
				if (comma < 1){
					errcount++;
					continue;
				}
				String xbit = text.substring(0, comma);
				String ybit = text.substring(comma + 1);
				int x = Integer.parseInt(xbit);
				int y = Integer.parseInt(ybit);
				if (mergeOSD(id, x, y) == 1) errcount++;
				else {
					merged++;
				}
			}
		}
		catch (Exception err) {
			// One exception stops the merge, so lines after the bad one are not applied.
			errcount++;
			addToLog("OSD Merge error: "+err);
		}
		displayMsg(""+merged+" entries updated - "+errcount+" errors");
	}

	/**
	 * Returns 0 when the position was applied and 1 otherwise. x and y are packed as 65536*y+x, so
	 * 40,12 becomes 786472, and update decodes it back.
	 */
	public int mergeOSD(int key, int x, int y) {
	
// merge OSD position values into the item for key

		int packed = 65536 * y + x;
		// Turns the id into a table slot. tabs[idx].index then gives the item that fillList built
		// for it.
		int idx = findID(key)	;	// table
		// The id must name a coordinate item of the loaded file; else the line counts as an error.
		if (idx == -1 || !(items[tabs[idx].index] instanceof CFGItemP)) return 1;
		int itemidx = tabs[idx].index;
		CFGItemP item = (CFGItemP)items[itemidx];
		addToLog("updating '" + tabs[idx].desc +
		"' from "+item.xvalue+","+item.yvalue+" to "+x+","+y);
		try {
			// ix is the row addItem recorded for the item. The update writes the bytes and
			// replaces that row's text.
			update(items[itemidx].ix, itemidx, items[itemidx].type, packed);
		}
		catch (Error err) {
			addToLog("Merge Error =" + err);
			return 1;
		}
		return 0;
	}

	/**
	 * Case-insensitive substring search. Returns 0 and selects the row on a match, or -1 when none
	 * is found. It does not wrap around.
	 */
	public int findEntry(String match) {

		String upper = match.toUpperCase(); // search list
		int nlist =configitems.getItemCount(); // total items
		// With no selection this is -1, so the search starts at row 0.
		int idx = configitems.getSelectedIndex(); //start after last selection
		for(int i=idx+1; i<nlist; i++)
			if(configitems.getItem(i).toUpperCase().indexOf(upper) != -1) {
				configitems.select(i);
				return 0;
			}
		return -1; // not found
	}

	/**
	 * Returns 0 on success. On an open or write failure it returns -1 after showing a message.
	 */
	public int write(String filename, String text) { // write text to file
		DataOutputStream dos = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(filename);
			bos = new BufferedOutputStream(fos);
			dos = new DataOutputStream(bos);
		}
		catch (IOException err) {
			displayMsg(OPENERROR+filename);
			return -1;
		}
		// Closing out at the end of the block closes the file once the buffered bytes have been
		// flushed.
		try (FileOutputStream out = fos) {
			// writeBytes keeps only the low byte of each char.
			dos.writeBytes(text);
			dos.flush();
		}
		catch (IOException err) {
			displayMsg(WRITEERROR+filename);
			return -1;
		}
		return 0;
	}

	/**
	 * Keeps the row text up to the first "= " and replaces what follows, so "   Zoom = 3" becomes
	 * "   Zoom = 5". The row is then selected again.
	 */
	public void updateItem(int idx, String newtext) { // update item text 
		String thisline = configitems.getItem(idx);
		int eqpos = thisline.indexOf(EQUALS);
		thisline = thisline.substring(0, eqpos) + EQUALS + newtext;
		configitems.replaceItem(thisline, idx);
		configitems.select(idx);
		displayMsg(ITEMUPDATE);
	}

	/**
	 * Writes 1 or 0 into the first byte of the value, refreshes the row and updates the stored
	 * flag.
	 */
	public void update(int idx, int itemidx, int type, boolean newval) {
		engine.setByte(items[itemidx].boff, (byte)(newval?1:0));
		updateItem(idx, newval?ON:OFF);
		((CFGItemB)items[itemidx]).bvalue = newval;
	}

	/**
	 * Each branch updates the row text and the item. The value is then written as four bytes at
	 * the item's offset.
	 */
	public void update(int idx, int itemidx, int type, int newval) { 

// change int and coord and enum values (coord packed x+65536*y)
		if (type == INT_TYPE) {
			updateItem(idx, "" + newval);
			((CFGItemI)items[itemidx]).ivalue = newval;
		}
		else if(type == COORD_TYPE)
		{
			// Decodes the packed coord, e.g. 786472 gives y 12 and x 786472 - 786432 = 40.
			int y = newval / 65536;
			int x = newval - 65536 * y;
			updateItem(idx, "" + x + COMMA + y);
			((CFGItemP)items[itemidx]).xvalue = x;
			((CFGItemP)items[itemidx]).yvalue = y;	
		}
		else if(type == ENUM_TYPE) {
			((CFGItemE)items[itemidx]).evalue = newval;
			// The row shows the hint text. newval must be a valid index into the hints, or this
			// lookup throws before any bytes are written.
			updateItem(idx, tabs[findID(items[itemidx].id)].hints[newval]);
		}
		updateInt(items[itemidx].boff, newval);
	}

	/**
	 * For example, 300 is stored as 44, 1, 0, 0, the byte layout getInt reads back.
	 */
	public void updateInt (int boff, int value) { // store 4 bytes, low first
		int v = value;
		int b = v % 256;
		engine.setByte(boff, (byte)b);
		v /= 256;
		b = v % 256;
		engine.setByte(boff + 1, (byte)b);
		v /= 256;
		b = v % 256;
		engine.setByte(boff + 2, (byte)b);
		v /= 256;
		engine.setByte(boff + 3, (byte)v);
	}

	/**
	 * Stores x and y as two 16-bit values, low byte first, matching fillList's split into
	 * scales%65536 and scales/65536. For example, 100 and 200 become 100, 0, 200, 0.
	 */
	public void update(int idx, int itemidx, int type, int xvalue, short yvalue) { // change scale values

		((CFGItemX)items[itemidx]).xscale = xvalue;
		((CFGItemX)items[itemidx]).yscale = yvalue;
		int xbyte = xvalue % 256;
		engine.setByte(items[itemidx].boff, (byte)xbyte);
		xbyte = xvalue / 256;
		engine.setByte(items[itemidx].boff + 1, (byte)xbyte);
		xbyte = yvalue % 256;
		engine.setByte(items[itemidx].boff + 2, (byte)xbyte);
		xbyte = yvalue / 256;
		engine.setByte(items[itemidx].boff + 3, (byte)xbyte);
		updateItem(idx, xvalue + COLON + yvalue + "");
	}

	public void update(int idx, int itemidx, int type, short fgvalue, short bgvalue) { //change colours

		((CFGItemC)items[itemidx]).fgvalue = fgvalue;
		((CFGItemC)items[itemidx]).bgvalue = bgvalue;
		// fg then bg, as fillList reads them: one byte each, or the low bytes of two shorts when the
		// entry's size is 4.
		engine.setByte(items[itemidx].boff, (byte)fgvalue);
		engine.setByte(items[itemidx].boff + (itemSize(itemidx) == 4 ? 2 : 1), (byte)bgvalue);
		// The row shows the color names from the current palette.
		String fgcol = findColor(fgvalue);
		String bgcol = findColor(bgvalue);
		updateItem(idx, fgcol + COLON + bgcol);
	}

	public void update(int idx, int itemidx, int type, String newval) { 

// change string

		byte[] abyte = newval.getBytes();
		// The text is cut to the entry's size less one and followed by a zero, e.g. in a 100-byte
		// entry 120 characters write bytes boff..boff+98 and a zero at boff+99.
		int len = newval.length();
		if (len > itemSize(itemidx)-1) // leave room for trailing zero
			len = itemSize(itemidx)-1;
		newval = newval.substring(0, len); // the row shows what is stored
		int i;
		for (i=0; i < len; i++)
			engine.setByte(items[itemidx].boff+i, abyte[i]);
		engine.setByte(items[itemidx].boff+i, (byte)0); // add trailing zero
		addToLog("String item "+itemidx+" now '"+newval+"' at "
		+items[itemidx].boff);
		updateItem(idx, newval); // update text and item
		((CFGItemS)items[itemidx]).svalue = newval;
	}

	/**
	 * Reads the 16-bit little-endian size stored just before the value. For example, bytes 100 and
	 * 0 give 100. This relies on boff being the value offset set by fillList.
	 */
	int itemSize(int itemidx) { // the entry's size field, the 2 bytes before its value
		int boff = items[itemidx].boff;
		return (engine.filebuffer[boff-2] & 255) + 256 * (engine.filebuffer[boff-1] & 255);
	}

	/**
	 * Element k of an int array starts 4*k bytes past boff, so element 2 is at boff+8.
	 */
	public void update(int idx, int itemidx, int type, int arrayidx, int newval)

	{ // change int in array
		int newoff = items[itemidx].boff + 4*arrayidx;
		updateInt(newoff, newval);
		((CFGItemV)items[itemidx]).iavalue[arrayidx] = newval;
		updateItem(idx, "" + newval);
	}

	public void itemStateChanged(ItemEvent event) {
	}

	public void windowClosed(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowActivated(WindowEvent event) {
	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void windowOpened(WindowEvent event) {
	}

	/**
	 * Move and copy are both accepted, so the drag cursor shows that a drop is possible.
	 */
	public void dragEnter(DropTargetDragEvent event) { // just accept drag
		event.acceptDrag(DnDConstants.ACTION_MOVE |
			DnDConstants.ACTION_COPY);
	}

	public void dragExit(DropTargetEvent event) {
	}

	public void dragOver(DropTargetDragEvent event) {
		event.acceptDrag(DnDConstants.ACTION_MOVE |
			DnDConstants.ACTION_COPY);
	}

	/**
	 * Takes the first file of a local file list or of a text/uri-list. A directory only fills the
	 * directory field, while a file is loaded at once.
	 */
	public void drop(DropTargetDropEvent event) {

		java.util.List files = null; // for remote files
		try {
			DataFlavor udf = new DataFlavor(URILIST);
			event.acceptDrop(DnDConstants.ACTION_MOVE |
				DnDConstants.ACTION_COPY);
			Transferable transferable = event.getTransferable();
			// The local file-list flavor is tried first, and the URI text list is the fallback.
			// Other data is ignored.
			if (transferable.isDataFlavorSupported
				(DataFlavor.javaFileListFlavor)) // local files
					files = (java.util.List)
					transferable.getTransferData
						(DataFlavor.javaFileListFlavor);
			else if (transferable.isDataFlavorSupported(udf))
			{ // remote files
				files = textURIListToFileList((String)
				transferable.getTransferData(udf));
			}
			else
			return; // other data types ignored
			// files is null when the URI list held an entry that could not be turned into a file.
			if (files == null) { // oh oh
				displayMsg(DROPERROR);
				return;
			}
			File file = (File)files.get(0); // use the first only
			// Dropping a folder sets the directory and clears the file name without loading
			// anything.
			if (file.isDirectory()) {
				directory.setText(file.getPath()+File.separator);
				configfile.setText("");
			}
			else {
				String parent = file.getParent();
				String dir = parent+File.separator;
				directory.setText(dir);
				configfile.setText(file.getName());
				String fullname = directory.getText()
				+ configfile.getText();
				loadfile = configfile.getText();
				loadFile(fullname);
			}
		}
		catch (Exception err) {
			displayMsg(DROPERROR + err);
		}
	}

	/**
	 * Tokens are split on any CR or LF character, so both CRLF and bare LF lists work. Lines
	 * starting with '#' are skipped, and one bad URI makes the whole result null.
	 */
	public java.util.List textURIListToFileList(String data) {
		java.util.List list = new ArrayList(1);
		StringTokenizer st = new StringTokenizer(data, CRLF);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.startsWith("#")) continue; // comment line
			try {
				URI uri = new URI(s);
				File file = new File(uri);
				list.add(file);
			}
			catch (URISyntaxException e) { return null; }
			catch (IllegalArgumentException e){ return null; }
		}
		return list;
	}

	public void dropActionChanged(DropTargetDragEvent event) {
		event.acceptDrag(DnDConstants.ACTION_MOVE |
			DnDConstants.ACTION_COPY);
	}

	public void displayMsg(String msg) { // message goes at bottom
		message.setText(msg); // immediate display
	}

	/**
	 * Adds the visible row and its packed index together, keeping both lists aligned.
	 */
	public void addItem(String item, int packed) {
		configitems.add(item);
		configitems2.add("" + packed);
		// For array items several rows share one item, so ix ends up as the row of the last
		// element.
		items[packed/256].ix = configitems.getItemCount() - 1; // won't always be
									// same as packed
	}

	/**
	 * Coords and scales are both read as one 4-byte value, which the caller splits at 65536.
	 */
	int getCoords() {
		return getInt();
	}

	int getScales() {
		return getInt();
	}

	/**
	 * Reads four bytes, low first, so 44, 1, 0, 0 gives 300. A read failure returns -1 as the
	 * whole value.
	 */
	int getInt() { // get int from +ve or -ve 4 bytes
		int c1, c2, c3, c4;
		try {
			c1 = engine.getByte();
			c2 = engine.getByte();
			c3 = engine.getByte();
			c4 = engine.getByte();
		}
		catch (Exception err) {
			return -1;
		}

 		return (c1 + 256*c2 + 65536*c3 + 16777216*c4);
	}

	/**
	 * Always reads mlen bytes, so the read position moves past the full field. The text returned
	 * ends at the first zero byte.
	 */
	String getString(int mlen) {
 		byte[] abyte = new byte[mlen];
		try
		{
			engine.readBytes(abyte, mlen);
			// A zero becomes a line feed, so readLine returns "ABC" for "ABC" followed by zeros. A
			// field that starts with a zero gives "".
			for (int i = 0; i < mlen; i++) // 0 to LF
				if (abyte[i] == 0) abyte[i] = LF;
			ByteArrayInputStream bs = new ByteArrayInputStream(abyte);
			BufferedReader bfr = new BufferedReader(new InputStreamReader(bs));
			// Returns null only if the read throws.
			return bfr.readLine();
		}
		catch (Exception err) {
		}
		return null;
	}

	int getColor() {

// Get unsigned color value

		int c1, c2;
		try
		{
			c1 = engine.getByte(); // get lo, hi
			c2 = engine.getByte();
		}
		catch (Exception err) {
			return -1;
		}
 		// Returns the two bytes as one value. fillList takes its low byte as foreground and its
 		// high byte as background, so 17, 34 gives fg 17 and bg 34.
 		return (c1 + 256 * c2); // lo+(256*hi)
	}

	/**
	 * Two bytes, low first, cast to short, so 232, 3 gives 1000. Returns -1 on a read failure.
	 */
	short getShort() { // get short int
		int c1, c2;
		try
		{
			c1 = engine.getByte(); // get lo, hi
			c2 = engine.getByte();
		}
		catch (Exception err) { return -1; }
 		return (short)(c1 + 256 * c2); // lo+(256*hi)
	}

	/**
	 * Reads size consecutive 4-byte values through getInt.
	 */
	int[] getIntArray(int size) { // get int array
		int[] ret = new int[size];
		for (int i = 0; i < size; i++)
			ret[i] = getInt();
		return ret;
	}

	/**
	 * Name of the color at the position findColorIndex returns.
	 */
	public String findColor(int number) {
		return CFGEditDialog.cnames[findColorIndex(number)];
	}

	/**
	 * Looks for the value in the current palette's row of cnums. If no position matches, it
	 * returns index 0.
	 */
	public short findColorIndex(int number) {
		for (int i = 0; i < CFGEditDialog.cnames.length; i++)
			if (number == CFGEditDialog.cnums[paletteid][i])
				return (short)i;
		return 0;
	}

// Fill list from binary file

	public String fillList() {
		// Items are numbered from 1, so items[0] is never set here.
		int count = 1;
		int tabentry;
		int size;
		String ret;
		int i;
		// Reset for each load. The first entry decides whether an offset applies.
		cfgoff = 0;
		// File offset used for log messages and for each item's boff: it starts just past the two
		// magic values.
		int logoff = 4; // file offset shown in log
		pid = OLDPID;
		// The file is rejected unless the first two-byte value matches MAGIC1 and the second MAGIC2.
		ret = Integer.toHexString(getShort());
		if (!ret.equals(MAGIC1)
			|| !Integer.toHexString(getShort()).equals(MAGIC2))
			return BADMAGIC;
		// Each entry is a 2-byte id, a 2-byte size and then the value. The loop reads at most
		// ITEMS entries.
		try {
			for(i = 1; i <= ITEMS; i++) {
				tabentry = getShort();
				if (i == 1) {
					// A first id at or above NEWBASEOFF marks the revised layout: the next short
					// is skipped, the id becomes cfgoff and the real first id follows. The two
					// extra shorts add 4 to logoff.
					if (tabentry >= NEWBASEOFF) {
						getShort();
						pid = NEWPID;
						cfgoff = tabentry;
						tabentry = getShort();
						logoff += 4;
					}
					addToLog("CFGoffset = "+cfgoff);
				}
				// In a revised file with cfgoff 1000, a stored id of 5 becomes table id 1005.
				tabentry += cfgoff;
				// An id that is 0 or less before the offset is added ends the entry list early.
				if (tabentry <= cfgoff) break;
				size = getShort();
				// An id that is not in the table stops the load, because its size and type cannot
				// be interpreted.
				if (findID(tabentry) == -1) {
					ret = OFFSETERR + logoff + " id=" +tabentry;
					addToLog(ret);
					return ret;
				}
				// logoff tracks the file offset of the current entry, then, past its 2-byte id, that
				// of its size field; each item keeps logoff+2, its value's offset, for engine.setByte.
				logoff += 2; // the id
				int type = tabs[findID(tabentry)].type;
				// Links the table slot to the item about to be built, which mergeOSD uses to find
				// it.
				tabs[findID(tabentry)].index = count;

				String desc = tabs[findID(tabentry)].desc;

				if (type == INT_TYPE)     {
					int value = getInt();
					items[count] = new CFGItemI(tabentry, INT_TYPE,
						logoff+2, value);
					addItem( "   " + desc +
						" = " + value, 256*count);
					// The int entry whose id equals pid holds the platform number. Its value
					// selects the table keys sw<value> and sh<value>, e.g. sw3 and sh3, with
					// 360x240 used when they are missing.
					if	(tabentry == pid) { // reset LCD
						lcdw = getIntProp(SW + value, DEFLCDW);
						lcdh = getIntProp(SH + value, DEFLCDH);
						addToLog("Platform ID="+ value +
							" resetting LCD dimensions to " +
							lcdw + "," + lcdh);
						editdialog.setLCD(lcdw, lcdh);
					}
					count++;
				}
				else if (type == BOOL_TYPE)     {
					int value = getInt();

					// A value outside 0..1 is logged but still loaded: anything other than 1 reads
					// as Off.
					if (value < 0 || value > 1)

						addToLog("Error in item " + tabentry +
							" boolean not 0 or 1 but " + value);

					boolean bvalue = (value == 1);
					items[count] = new CFGItemB(tabentry, BOOL_TYPE,
						logoff+2, bvalue);
					addItem( "   " + desc + " = " + (bvalue?ON:OFF),
						256*count);
					count++;
				}
				else if (type == ENUM_TYPE)     {//(paddr) and hints
					// Out-of-range values are changed before the hint lookup, and the changed
					// value is what gets stored in the item.
					int evalue = getInt();
					// For entry id 172, any value above 1 is set to 1.
					if (tabentry == 172 && evalue > 1) { // special case: clamp to 1
						addToLog(desc + " adjusted from " + evalue + " to 1");
						evalue = 1;
					}
					else if (evalue >= tabs[findID(tabentry)].hints.length) { // force index to 0
						// Other indices past the end of the hints become 0, so the lookup below
						// stays in range.
						addToLog(desc + " index out of range - reset from " + evalue + " to 0");
						evalue = 0;
					}
					String hint = tabs[findID(tabentry)].hints[evalue];
					items[count] = new CFGItemE(tabentry, ENUM_TYPE,
						logoff+2, evalue);
					addItem("   " + desc + " = " + hint,
						256*count);
					count++;
				}
				else if (type == COLOR_TYPE)     {//(fg:bg)
					short fgvalue;
					short bgvalue;
					String fg;
					String bg;
					// A 4-byte color entry holds two shorts, and only the low byte of each is
					// kept.
					if (size == 4) { //Lossy
						fgvalue = (short)(getShort()%256);
						bgvalue = (short)(getShort()%256);
					}
					else {
						// A 2-byte entry holds fg in the low byte and bg in the high byte.
						int colors = getColor();
						fgvalue = (short)(colors%256);
						bgvalue = (short)(colors/256);
					}
					fg = findColor(fgvalue);
					bg = findColor(bgvalue);
					items[count] = new CFGItemC(tabentry, COLOR_TYPE,
						logoff+2, fgvalue, bgvalue);
					addItem("   " + desc + COLOR + " = " +
						fg + COLON + bg, 256*count);
					count++;
				}
				else if (type == COORD_TYPE)     {//(x,y)
					desc += POSITION;
					int coord = getCoords();
					// The 4-byte value splits at 65536: 786472 gives x 40 and y 12.
					int x = coord%65536;
					int y = coord/65536;
					items[count] = new CFGItemP(tabentry, COORD_TYPE,
						logoff+2, x, y);
					addItem("   " +
						desc + " = " + " "+x+","+y, 256*count);
					count++;
				}
				else if (type == SCALE_TYPE)     {//(x,y)
					desc += SCALE;
					int scales = getScales();
					int x = scales%65536;
					int y = scales/65536;
					items[count] = new CFGItemX(tabentry, SCALE_TYPE,
						logoff+2, x, y);
					addItem("   " +
						desc + " = " + " "+x+","+y, 256*count);
					count++;
				}
				else if (type == STRING_TYPE)     {
					// A string entry uses its whole size, so the next read starts at the next
					// entry.
					String value = getString(size);
					items[count] = new CFGItemS(tabentry, STRING_TYPE,
						logoff+2, value);
					addItem("   " + desc + " = " + "'" +
						value+"'", 256*count);
					count++;
				}
				else if(type == MENUARRAY_TYPE) {

					// A menu array holds a count, then for each entry an int and two strings of
					// MSTRINGLEN bytes.
					int nmenu = getInt(); // number of items
					addToLog(""+nmenu+" user menu items");
					for (int j = 0; j < nmenu; j++) {
						int nlang = getInt(); // lang index or script/module flag
						String smatch = getString(MSTRINGLEN);
						String stext = getString(MSTRINGLEN);
						String menuentry = null;
						// Entries with index 0 produce no row. Each non-empty entry replaces
						// items[count], so the item kept is the last one.
						if (nlang == 0); // empty
						else if (nlang == MSCRIPT)
							menuentry = " " + j + " script = '" + smatch + "' '" + stext + "'";
						else if (nlang == MMODULE)
							menuentry = " " + j +" module = '" + smatch + "' '" + stext + "'";
						else
 							menuentry = " " + j  +" item = '" + langtab[nlang] + "'";		

						if (menuentry != null) {
							items[count] = new CFGItemS(tabentry, MENUARRAY_TYPE,
								logoff+2, menuentry);
							addItem("   " +
								desc + menuentry, 256*count+j);
						}
					}
					// size is recomputed from the bytes actually read, so logoff stays correct: 3
					// entries give 4 + 204*3 = 616.
					size = 4 + (4 + MSTRINGLEN * 2) * nmenu;
					count++;
				}
				else if (type == VARARRAY_TYPE)     {
					// Each 4-byte element gets its own row, with packed index 256*count+k and the
					// letter at position k.
					int nints = size/4;
					int[] values = getIntArray(nints);
					items[count] = new CFGItemV(tabentry, VARARRAY_TYPE,
						logoff+2, values);

					for (int k = 0; k < nints; k++)
						addItem("   " +
						desc + " " + alphabet.charAt(k) + " = " + values[k],
						256*count+k);
					count++;
				}
				else if (type == UNUSED_TYPE)
				{     
					// Unused entries are skipped without a row and do not use up an item number.
					engine.skipBytes(size);
					addToLog ("Skipping unused item " + tabentry);
				}
				else if (type == HEADING_TYPE)
				{     
					// Each heading produces two rows: one showing the entry id, then the heading
					// text followed by ":---".
					if (count > 0) {
						items[count] = new CFGItemH(tabentry, HEADING_TYPE,
						logoff+2);
						addItem("" + tabentry, 256*count);
						count++;
					}
					items[count] = new CFGItemH(tabentry, HEADING_TYPE,
						logoff);
					addItem("" + desc + ":---", 256*count);					
					count++;
					// The heading's value bytes are skipped, and the loop then moves logoff past
					// them.
					engine.skipBytes(size);
				}
				// Moves past the size field and the value. For example, an entry at offset 4 with
				// size 4 has its value at 8, and the next entry starts at 12.
				logoff += 2 + size; // the size field and the value
			}
		}
		catch(Exception ex) {
			// A read error after some rows are in is logged and returned, so loadFile does not
			// take the partial list as loaded.
			ret = "Error in fillList = " + ex;
			addToLog(ret);
			return ret;
		}
		// null tells loadFile that the whole list was built.
		return null;
	}

	// Load language file into strings for names

	public boolean loadLangFile(String filename) {
		// Lines look like 57 "Show text": the leading number is the language index, and the text
		// between the first and last quote is stored and copied into the description of every
		// table slot with that index.
		String oneline = "";
		// A new array on each call, so indices not named in the file stay null.
		langtab = new String[MAXLANG];
		for (int i =0; i < MAXLANG; i++)
			langtab[i] = null;
		try (FileInputStream flng = new FileInputStream(filename)) {
			String ltxt = null;
			BufferedReader linp = new BufferedReader(
				new InputStreamReader(flng));
			while ((oneline=linp.readLine()) != null) {
				oneline = oneline.trim();
				if (oneline.length() == 0) continue;
				if (oneline.startsWith(DOUBLESLASH)) continue;
				int onespace = oneline.indexOf(' ');
				// An index without a following space, a non-numeric index, or one of MAXLANG or
				// more throws and ends the read.
				int index = Integer.parseInt(oneline.substring(0,onespace));
				int p = 0; // start scan here
				int bit1 = oneline.indexOf('"');
				int bit2 = oneline.lastIndexOf('"');
				String thistxt = "";
				// With fewer than two quotes the text stays "", langtab keeps null, and matching
				// descriptions are set to "".
				if (bit1 != bit2) {
					thistxt = oneline.substring(bit1+1, bit2); // just between
					langtab[index] = thistxt;
				}
				// findItem returns the next matching slot at or after p. Moving p past each match
				// visits every slot that uses this index.
				while (true) {	
					p = findItem(index, p);
					if (p == -1) break;

					tabs[p].desc = thistxt;
					p++;
				}
			}
			// Returned once every line has been read. Lines applied before an exception keep their
			// effect.
			return true; //this return
		}
		catch (Exception err) {
			addToLog("Lang file exception for '" + oneline +"' - "+err);
		}
		return false; // end up here on exception
	}

	/**
	 * Searches only the nTabs slots that loadCFGTab filled.
	 */
	int findItem(int index, int p) { //find item from p with lang index
		for (int k = p; k < nTabs; k++) {
			if (tabs[k].lang == index)
				return k;
		}
		return -1;
	}

	/**
	 * Sets the flag that windowClosing reads after the modal quit prompt closes.
	 */
	public void quitOK(boolean ok) { //dialog notification
		exitOK = ok;
	}

	public void windowClosing(WindowEvent event) {
		// With unsaved changes the modal prompt decides. Returning here leaves the window open.
		if (filechanged) {
			yndlg.setVisible(true);
			if (!exitOK)
				return;
		}
		// The directory is always saved. The file name, window geometry and font are saved only
		// after at least one successful load.
		putProperty(DIRECTORY, directory.getText());
		if (okfile != null) {
			putProperty(CFILE, okfile);
			Point p = getLocation();
			putProperty(XPOS, "" + p.x);
			putProperty(YPOS, "" + p.y);
			putProperty(XSIZE, "" + getWidth());
			putProperty(YSIZE, "" + getHeight());
			putProperty(FONTNAME, fontprop);
			putProperty(FONTBOLD, (boldprop?YES:NO));
			putProperty(FONTSIZE, "" + fsizeprop);
		}
		// Property save and log write failures are not reported, because the program exits next.
		saveProperties(PROPS);
		write(logfile, logtext); //write message log
		System.exit(0);
	}

	public static void main (String[] argv) {

		// The optional first argument is the path of a CFG file to open.
		if (argv.length == 0)
			new CFGCHDKUI(null);
		else
			new CFGCHDKUI(argv[0]);
	}
}
