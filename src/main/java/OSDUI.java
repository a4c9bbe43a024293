/*
 * Runs an AWT window for viewing and editing the on-screen item positions stored in a binary CFG
 * file. At startup it loads a translate table that maps entry ids to a type, a language index and
 * a description, then a language file that replaces those descriptions, then the CFG file.
 * fillList decodes the file's bytes through CFGEngine into the items array, lists the position and
 * colour entries, and hands position boxes to the canvas. Choosing a row and moving the scrollbars
 * moves its box; Update, or merging a saved text file, writes the new x,y back into the engine's
 * bytes through updateInt, and Save writes those bytes to a new file. tabs, transtab and items are
 * linked by table slot and item number, and the two lists are kept row for row.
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
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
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
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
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

/**
 * The frame is its own listener for window, scrollbar, list, drag-and-drop and button events, and
 * its own filename filter for the file chooser.
 */
public class OSDUI extends Frame implements CFGLister,java.io.FilenameFilter,WindowListener,
		AdjustmentListener,ItemListener,DropTargetListener,ActionListener{
		// A GUI to edit the CHDK OSD values
		static final String TITLE="CHDK OSD Editor";
		static final String VERSION="version";
		/**
		 * fillList rejects a file unless the hex text of its first two 16-bit values equals MAGIC1
		 * and then MAGIC2.
		 */
		static final String MAGIC1="4741";
		static final String MAGIC2="3320";
		static final String CFG=".CFG";
		static final String EQUALS="= ";
		static final String CRLF="\r\n";
		static final String DOUBLESLASH="//";
		static final String COMMA=",";
		static final String COLON=":";
		static final String ASTER="*";
		static final String QUOTE="\"";
		static final String NPROP="n";
		static final String YES="YES";
		static final String NO="NO";
		static final String POS="p";
		static final String SW="sw";
		static final String SH="sh";
		/**
		 * Extra slots beyond the table's item count; tabs, items and transtab are all sized
		 * ITEMS+HEADS, and findID scans every one of those slots.
		 */
		static final int HEADS=30;
		/**
		 * Number of visible rows in the item list.
		 */
		static final int NUMPOS=12;
		static final int MAXPOS=30;

		static final String USERDIR="user.dir";
		static final String LANGFILE="english.lng";
		static final String PROPS="CHDKOSD.properties";
		static final String PROPT="CHDK OSD Properties - Pat Example (pat@mail.example)";
		static final String CTABFILE="chdktable.properties";
		static final String URILIST="text/uri-list;class=java.lang.String";
		static final String DIRECTORY="directory";
		static final String CFILE="CFGFile";
		static final String CTAB="CFGTable";
		static final String XPOS="xpos";
		static final String YPOS="ypos";
		static final String XSIZE="xsize";
		static final String YSIZE="ysize";
		static final String LANG="langfile";
		static final String LOGFILE="logfile";
		static final String DFLTLOG="chdkosdlog.txt";
		static final String FONTNAME="fontname";
		static final String DFLTFONT="SansSerif";  // a Java font
		static final String FONTSIZE="fontsize";
		static final int DFLTSIZE=12;
		static final String FONTBOLD="fontbold";
		static final String COLOR=" Color";
		static final String POSITION=" Position";
		static final String SCALE=" Scale ";
		static final String BRWBUT="Browse";
		static final String SAVECBUT="Save changes in new CFG ...";
		static final String UPDATEBUT="Update list with new value";
		static final String DIRLBL="Directory";
		static final String CFGLBL="Config File";
		static final String LCDLBL="LCD Dimensions";
		static final String CHOOSE="File to Load";
		/**
		 * The first field of a table entry is looked up here and its index becomes the type, e.g.
		 * "P" gives 2 (COORD_TYPE), "C" gives 3 (COLOR_TYPE) and "U" gives 8 (UNUSED_TYPE).
		 */
		public static final String TYPES="ISPCBEVMUHX";
		public static final int INT_TYPE=0, STRING_TYPE=1, COORD_TYPE=2;
		public static final int COLOR_TYPE=3, BOOL_TYPE=4, ENUM_TYPE=5;
		public static final int VARARRAY_TYPE=6;
		public static final int MENUARRAY_TYPE=7; // to handle scripts
		public static final int UNUSED_TYPE=8; // to handle things removed from newer versions.
		public static final int HEADING_TYPE=9; // to produce headings in the list
		public static final int SCALE_TYPE=10;
		/**
		 * Each menu array entry in the file is a 4-byte kind followed by two strings of this many
		 * bytes, 204 bytes in all.
		 */
		public static final int MSTRINGLEN=100; // the string length of item name in menuarray.
		public static final int MSCRIPT=-1; // selected item is a script with filename as string
		public static final int MMODULE=-2; // selected item is a module with id as string
		/**
		 * getString turns zero bytes into this so that readLine stops at the first terminator.
		 */
		static final byte LF=(byte)'\n';
		static final String ON="On";
		static final String OFF="Off";
		static final String IDEQ=" id=";
		static final int transcolor=0;
		static final int DEFW=720;
		static final int DEFH=430;
		static final int DEFLCDW=360;
		static final int DEFLCDH=240;
		/**
		 * If the file's first raw id is at least NEWBASEOFF, fillList adds that raw value to every
		 * later id and looks for the platform id at NEWPID; otherwise the base is 0 and the
		 * platform id is OLDPID.
		 */
		static final int OLDBASEOFF=0;
		static final int NEWBASEOFF=1000;
		static final int OLDPID=229;
		static final int NEWPID=1001;
		/**
		 * Splitting this on commas gives type "U", an empty language field (so -1) and an empty
		 * quoted description.
		 */
		static final String UNUSED="U,   ,\"\""; // entry used when the table gives nothing for an id
		static final String OFFSETERR="Error - unknown entry at offset ";
		static final String BADMAGIC="File is not a CFG file - bad Magic String at start";
		static final String TABLEERR="Table error ";
		static final String DBLCLICK="Click on an entry then use the scrollbars to reposition it";
		static final String SAVEAST="Save as .TXT";
		static final String OSDTXTHDR="* take great care editing this file!";
		static final String TXTMASK="*.txt";
		static final String HTMLMASK="*.htm*";
		static final String NOFILESEL="No file selected ...";
		static final String CFGMASK="*.cfg*";
		static final String SAVEFILE="Save File ...";
		static final String OPENFILE="Open OSD Text File ...";
		static final String SAVEASC="Save as .CFG";
		static final String SAVETBUT="Save OSD values in text file ...";
		static final String MERGEBUT="Merge saved OSD items ...";
		static final String SAVED="File saved as ";
		static final String SAVINGERR="Error saving file";
		static final String SAVEERROR="Error obtaining save file name";
		static final String OPENERROR="Error opening file ";
		static final String DROPERROR="drop error ";
		static final String ITEMUPDATE="CFG Item updated";
		static final String WRITEERROR="Error writing to file ";

	/**
	 * transtab[i] is the id whose description is tabs[i]; items is indexed by the item number
	 * fillList hands out, and tabs[slot].index links a table slot to that number.
	 */
	CFGTab[] tabs; CFGItem[] items; int[] transtab; // same lengths - same index
	Enumeration idkeys=null; // used in loading CFG table
	/**
	 * ITEMS comes from the table's "n" key; nTabs counts the numeric entries actually read, and
	 * only those slots are searched by findItem.
	 */
	int ITEMS; int[] types; int nTabs=0;
	/**
	 * Base added to every raw entry id in fillList.
	 */
	int cfgoff=0;

	CFGEngine engine; // deals with parsing CFG file

	TextField directory, configfile, lcddims;
	/**
	 * Row r of the hidden configitems2 holds 256 times the item number behind row r of
	 * configitems, so dividing its text by 256 gives the index into items.
	 */
	List configitems; List configitems2; // second list is numbers of items non-h
	Button browse, update, merge, tsave, save;
	FileDialog saveDialog, openDialog;
	TextField message, newval;
	Panel panel; OSDPositionCanvas canvas;
	Scrollbar vscroll, hscroll;
	/**
	 * The two property files are read lazily on first lookup; these flags stop them being read
	 * again, even when the first read failed.
	 */
	boolean propsloaded=false, tabsloaded=false, fileloaded=false;
	/**
	 * Set by loadFile from the last character of the file name; chooses the row of
	 * CFGEditDialog.cnums used to name colours.
	 */
	int paletteid=0;
	int lcdw=0, lcdh=0, cw=0, ch=0, sw=0, sh=0; // lcdw,lcdh for new platformid
	/**
	 * itemnumber indexes items for the selected row and posix is that list row (-1 before any
	 * selection); newx/newy stay -1 until a scrollbar moves, and oldx/oldy hold the last stored
	 * position.
	 */
	int itemnumber=-1; int posix=-1; int newx=-1, newy=-1; int oldx=-1, oldy=-1;
	/**
	 * Description of the selected item, used as the prefix of the newval text.
	 */
	String strix="";
	/**
	 * Id of the entry whose integer value is the platform id; set to OLDPID or NEWPID in fillList.
	 */
	int pid=-1;
	Properties props=new Properties(), cprops=new Properties();
	String fontprop; boolean boldprop; int fsizeprop;
	String logfile, logtext="";
	String version="";
	String cfile=null, cpath=null, ctabfile=null;
	DropTarget droptarget=null;
	FileDialog chooser=null; String loadfile=null, okfile=null;
	CFGEditDialog editdialog=new CFGEditDialog(this,true);
	YesNoDlg yndlg;
	/**
	 * Set by Update and Merge, cleared by a successful load or save, and checked when the window
	 * closes.
	 */
	boolean filechanged=false;
	boolean exitOK=false;

	public OSDUI(String param){
		super();
		// get directory and file from parameter
		if(param!=null){
			// Splits the argument at its last separator, e.g. "/cards/A.CFG" gives cpath "/cards/"
			// and cfile "A.CFG"; a bare name gets an empty path that is later replaced by the
			// working directory.
			cfile=param;
			int i=cfile.lastIndexOf(File.separator);
			if(i!=-1){
				cpath=cfile.substring(0,i+1);
				cfile=cfile.substring(i+1);
			}else cpath="";
		}
		addWindowListener(this);
		yndlg=new YesNoDlg(this,this);
		// translate table
		ctabfile=CTABFILE;
		String ct=getProperty(CTAB);
		// getProperty returns "" for a missing key, so the default table name stays unless one is
		// set.
		if(!ct.equals(""))ctabfile=ct; // alternative translate table ...

		// get font properties here ...
		fontprop=getProperty(FONTNAME);
		if(fontprop.equals(""))fontprop=DFLTFONT;
		// Bold is used only when the property reads YES in any letter case.
		boldprop=getProperty(FONTBOLD).toUpperCase().equals(YES); // bold only if YES
		fsizeprop=DFLTSIZE;
		try{
			// A missing or non-numeric size leaves the default of 12.
			String sz=getProperty(FONTSIZE); if(!sz.equals(""))fsizeprop=Integer.parseInt(sz);
		}catch(Exception en){}
		setFont(new Font(fontprop,boldprop?Font.BOLD:Font.PLAIN,fsizeprop));
		// get logfile name
		logfile=getProperty(LOGFILE); if(logfile.equals(""))logfile=DFLTLOG;

		// set up the FileDialog
		saveDialog=new FileDialog(this,SAVEFILE,FileDialog.SAVE);
		openDialog=new FileDialog(this,OPENFILE,FileDialog.LOAD);

		setBackground(Color.lightGray);
		GridBagLayout gb=new GridBagLayout();
		setLayout(gb); GridBagConstraints c=new GridBagConstraints();
		c.insets=new Insets(1,2,1,2); c.fill=GridBagConstraints.NONE;
		c.gridwidth=4;c.gridheight=1; c.weightx=5;
		Label dlbl=new Label(DIRLBL);
		c.gridx=0;c.gridy=0; gb.setConstraints(dlbl,c); add(dlbl);
		c.fill=GridBagConstraints.HORIZONTAL; c.weightx=3;c.gridwidth=5;
		directory=new TextField("",50); directory.setBackground(Color.cyan);
		directory.setForeground(Color.black);
		c.gridx=0;c.gridy=1; gb.setConstraints(directory,c); add(directory);
		c.gridwidth=1;c.weightx=2;
		browse=new Button(BRWBUT); browse.addActionListener(this);
		c.gridx=5; c.gridy=1; gb.setConstraints(browse,c); add(browse);
		Label clbl=new Label(CFGLBL);
		c.weightx=3;c.gridwidth=1;
		c.gridx=0; c.gridy=2; gb.setConstraints(clbl,c); add(clbl);
		c.fill=GridBagConstraints.NONE;
		Label lcdlbl=new Label(LCDLBL);
		c.weightx=2;c.gridwidth=2;
		c.gridx=4; c.gridy=2; gb.setConstraints(lcdlbl,c); add(lcdlbl);
		c.fill=GridBagConstraints.HORIZONTAL; c.weightx=3;c.gridwidth=4;
		configfile=new TextField("", 25); configfile.setBackground(Color.cyan);
		configfile.setForeground(Color.black);
		c.gridx=0;c.gridy=3; gb.setConstraints(configfile,c); add(configfile);
		// Files dropped onto the config file field arrive in drop().
		droptarget=new DropTarget(configfile,this);
		c.fill=GridBagConstraints.NONE; c.weightx=2;c.gridwidth=2;
		lcddims=new TextField("", 12);
		lcddims.setBackground(Color.cyan); lcddims.setForeground(Color.black);
		lcddims.setEditable(false);
		c.gridx=4; c.gridy=3; gb.setConstraints(lcddims,c); add(lcddims);
		c.gridwidth=4; c.fill=GridBagConstraints.BOTH; c.gridheight=4;
		c.weightx=3; c.weighty=2; panel=new Panel();
		GridBagLayout g=new GridBagLayout();panel.setLayout(g);
		GridBagConstraints g4=new GridBagConstraints();
		g4.gridwidth=1; g4.weightx=1; g4.weighty=1; g4.insets=new Insets(1,2,1,2);
		g4.fill=GridBagConstraints.BOTH;
		// The canvas starts at the default LCD size plus 4 pixels; loadCFGTab and fillList later
		// pass the real LCD size to it.
		canvas=new OSDPositionCanvas(); canvas.setSize(DEFLCDW+4,DEFLCDH+4);
		canvas.setBackground(Color.white);
		g4.gridx=0; g4.gridy=0; g.setConstraints(canvas,g4); panel.add(canvas);
		g4.weightx=0; g4.weighty=0;
		// These ranges cover the default LCD only until set() resets the maxima for the chosen
		// item.
		vscroll = new Scrollbar(Scrollbar.VERTICAL, 0, 1, 0, DEFLCDH);
		vscroll.addAdjustmentListener(this);
		g4.gridx=1; g4.gridy=0; g4.fill=GridBagConstraints.VERTICAL;
		g.setConstraints(vscroll,g4); panel.add(vscroll);
		hscroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, DEFLCDW);
		hscroll.addAdjustmentListener(this);
		g4.gridx=0; g4.gridy=1; g4.gridwidth=2; g4.fill=GridBagConstraints.HORIZONTAL;
		g.setConstraints(hscroll,g4); panel.add(hscroll);
		c.gridx=0; c.gridy=7; gb.setConstraints(panel,c);
		add(panel);

		Font f=new Font("Courier",Font.PLAIN,12);
		c.weightx=2;c.gridwidth=2;c.gridheight=2; c.weighty=1; c.fill=GridBagConstraints.HORIZONTAL;
		configitems=new List(NUMPOS);
		// configitems2 is never added to the layout; it only carries the item numbers that match
		// each visible row.
		configitems2=new List();
		configitems.setFont(f);
		c.gridx=4;c.gridy=7; gb.setConstraints(configitems,c); add(configitems);
		configitems.addItemListener(this);
		c.fill=GridBagConstraints.NONE;c.gridwidth=2;c.gridheight=1;
		newval=new TextField("          ",40); newval.setBackground(Color.cyan);
		newval.setEditable(false); newval.setForeground(Color.black);
		c.gridx=4; c.gridy=9; gb.setConstraints(newval,c); add(newval);
		update=new Button(UPDATEBUT); update.addActionListener(this);
		c.gridwidth=2;
		c.gridx=4;c.gridy=10; gb.setConstraints(update,c); add(update);
		c.fill=GridBagConstraints.HORIZONTAL;c.gridwidth=6;c.weightx=5;c.weighty=0;
		message=new TextField("",60);
		c.gridx=0;c.gridy=11; gb.setConstraints(message,c); add(message);
		c.fill=GridBagConstraints.NONE;c.gridwidth=3;
		tsave=new Button(SAVETBUT); tsave.addActionListener(this);
		c.weightx=1;c.gridwidth=1;
		c.gridx=2; c.gridy=12; gb.setConstraints(tsave,c); add(tsave);
		merge=new Button(MERGEBUT); merge.addActionListener(this);
		c.weightx=1;c.gridwidth=1;
		c.gridx=3; c.gridy=12; gb.setConstraints(merge,c); add(merge);
		save=new Button(SAVECBUT); save.addActionListener(this);
		c.weightx=1;c.gridwidth=1;
		c.gridx=4;c.gridy=12; gb.setConstraints(save,c); add(save);
		// The table must load before the language file, since loadLangFile writes into tabs, and
		// both must come before loadFile, because fillList reads types and descriptions from tabs.
		engine=new CFGEngine(this);
		addToLog("loading "+ctabfile);
		loadCFGTab();
		// version is read from the table by loadCFGTab.
		setTitle(TITLE+" - "+version);
		String langfile=getProperty(LANG);
		if(langfile.length()>0)loadLangFile(langfile);
		else loadLangFile(LANGFILE);

		// With no argument, the file and directory saved from the last session are used.
		if(cfile==null){
			cfile=getProperty(CFILE);
			cpath=getProperty(DIRECTORY);
		}
		// An empty path falls back to the working directory plus a separator.
		if(cpath.length()==0)cpath=System.getProperty(USERDIR)+File.separator;
		configfile.setText(cfile);
		directory.setText(cpath);
			// loadfile is remembered so that a full decode can record it as okfile, which is saved
			// on exit.
			if(cfile.length()>0){loadfile=cfile;loadFile(cpath+cfile);}
		// The saved size and position are used, or 720x430 at 10,10 when missing or not numeric.
		pack(); this.setSize(getIntProp(XSIZE,DEFW),getIntProp(YSIZE,DEFH));
		this.setLocation(getIntProp(XPOS,10),getIntProp(YPOS,10));
		setVisible(true);configitems.requestFocus();
		chooser=new FileDialog(this,CHOOSE,FileDialog.LOAD);
		chooser.setFilenameFilter(this); // only displays .cfg files
	}

	/**
	 * The log is kept in memory and written to the log file only when the window closes.
	 */
	void addToLog(String s){logtext+=s+CRLF;}

	/**
	 * Linear search over every slot; returns the table slot holding id, or -1 when it is absent.
	 */
	int findID(int id){
		for(int i=0;i<ITEMS+HEADS;i++){if(transtab[i]==id)return i;}
		return -1;
	}

	/* Loads the translate table that describes each CFG item by id.
	 * Items that are removed or unused are kept in the table as type U. */
	void loadCFGTab(){
		// Each table entry reads as "type, lang, rest": a position entry such as P, 12,
		// "Clock",30,20 gives description Clock, width 30 and height 20, and an enum entry such as
		// E, 5, "Mode", "Off", "On" gives hints Off and On. An exception in any entry ends loading
		// there; it is only logged, so entries read before it stay.
		try{
			version=getTabProperty(VERSION); // version of program/table which hopefully the same as version of .cfg
			ITEMS=Integer.parseInt(getTabProperty(NPROP));
			tabs=new CFGTab[ITEMS+HEADS]; items=new CFGItem[ITEMS+HEADS];
			transtab=new int[ITEMS+HEADS];
			int i=0; idkeys=cprops.keys();
			while(idkeys.hasMoreElements()){
				String key=(String)idkeys.nextElement(); key=key.trim();
				char ch=key.charAt(0);
				// Keys that do not start with a digit, such as version, n, sw and sh, are settings
				// rather than entries.
				if(ch<'0'||ch>'9')continue;
				int id=Integer.parseInt(key);
				// Each id takes the next free slot, and findID(id) then finds that slot to store
				// its CFGTab.
				transtab[i]=id; i++;
				String s=getTabProperty(""+id);
				s=s.trim(); if(s.length()==0)s=UNUSED; // an empty entry is treated as unused
				String[] fields=s.split(COMMA,3);
				// A letter not in TYPES gives -1 and falls through to a plain CFGTab.
				int type=TYPES.indexOf(fields[0].trim());
				String langstring=fields[1].trim(); // language file index
				// An empty language field leaves lang at -1.
				int lang=-1; if(langstring.length()>0)lang=Integer.parseInt(langstring);
				if(type!=UNUSED_TYPE){
					String[] ds=fields[2].split(QUOTE); // break it on quotes
					String desc=ds[1].trim();
					if(type==ENUM_TYPE && ds.length>1){
						// Quote-splitting alternates text and separators, so hint t sits at
						// ds[2t+1]: for six pieces, (6-1)/2 = 2 hints at ds[3] and ds[5].
						String[] hints=new String[(ds.length-1)/2];
						for(int t=1;t<=hints.length;t++)hints[t-1]=ds[(2*t)+1];
						tabs[findID(id)]=new CFGTab(type,desc,lang,hints);
					}else if(type==COORD_TYPE){
						// The text after the closing quote, ",30,20", splits into "", "30" and
						// "20", so ds[1] is the width and ds[2] the height.
						ds=ds[2].split(COMMA); // break it on commas
						int width=Integer.parseInt(ds[1]); int height=Integer.parseInt(ds[2]);
						tabs[findID(id)]=new CFGTab(type,desc,lang,width,height);
					}else tabs[findID(id)]=new CFGTab(type,desc,lang);
				}else tabs[findID(id)]=new CFGTab(type,"",lang);
			}
			nTabs=i;
			// The table's sw/sh keys give the LCD size until a file's platform id overrides it in
			// fillList.
			lcdw=getIntTabProp(SW,DEFLCDW);lcdh=getIntTabProp(SH,DEFLCDH);
			lcddims.setText(""+lcdw+","+lcdh);
			canvas.setLCDSize(lcdw,lcdh);
		}catch(Exception e){addToLog(TABLEERR+e);}
	}

	public int getIntProp(String property, int def){
		int ans=def;
		// A missing or non-numeric property returns def.
		try{ans=Integer.parseInt(getProperty(property).trim());}catch(Exception e){;}
		return ans;
	}

	public int getIntTabProp(String property, int def){
		int ans=def;
		try{ans=Integer.parseInt(getTabProperty(property).trim());}catch(Exception e){;}
		return ans;
	}

	public boolean accept(File file, String name){ // for FileDialog
		/* it is not easy using this to actually filter the string or the
		paths for exactly what we want - an item that has .cfg in it but
		this is the best we can do at the moment - a scrambled order is better
		than ending up with HTML pages which are even more unwanted. */
		if(name.length()>4 && name.toUpperCase().contains(CFG))return true;
		return false;	}

	int loadFile(String filename){
		// The last character of the path picks the palette: 2 gives 1, 3 gives 2, 4 gives 3, 5
		// gives 4, anything else 0; "A.CFG" ends in G and gets 0.
		if(filename.charAt(filename.length()-1)=='2')paletteid=1;
		else if(filename.charAt(filename.length()-1)=='3')paletteid=2;
		else if(filename.charAt(filename.length()-1)=='4')paletteid=3;
		else if(filename.charAt(filename.length()-1)=='5')paletteid=4;
		else paletteid=0;
		// Both lists are cleared together so their rows stay paired.
		configitems.removeAll();
		configitems2.removeAll();
		// Only a 0 return from the engine goes on to decode.
		int ret=engine.loadFile(filename);
		if(ret==0){
			String msg=fillList();
			// fillList returns null on success or an error message; on error saving is disabled.
			if(msg!=null){displayMsg(msg);fileloaded=false;save.setEnabled(false);}
			else {fileloaded=true;filechanged=false;save.setEnabled(true);okfile=loadfile;
				displayMsg(DBLCLICK);}
		}else {fileloaded=false;save.setEnabled(false);configfile.setText("");}
		return ret;
	}

	/** getTabProperty(key) - gets a property from the CHDK table file.
	@param key - the key for the getProperty call.
	*/
	public String getTabProperty(String key){
		// The table file is read into cprops on first use; a missing key returns "".
		if(!tabsloaded){loadProperties(ctabfile,cprops);tabsloaded=true;}
		String p=cprops.getProperty(key); if(p==null)p="";
		return p;
	}

	void loadProperties(String name, Properties ps){
		// Any failure, such as a missing file, leaves the set empty without a message.
		try{FileInputStream fis=new FileInputStream(name);ps.load(new BufferedInputStream(fis));fis.close();}catch(Exception e){}
	}

	/** loadProperties(String)- loads the named properties file.
	*/
	void loadProperties(String name){loadProperties(name,props); propsloaded=true;}

	/** saveProperties(String) - saves the properties using the supplied parameter as a file name
	@param name - the name of the properties file
	*/
	boolean saveProperties(String name){
		// Returns false on any exception while writing the properties.
		try{
			FileOutputStream fos=new FileOutputStream(name);BufferedOutputStream bos=new BufferedOutputStream(fos);
			props.store(bos,PROPT);bos.flush();bos.close();
			return true;
			}catch(Exception e){return false;}
	}

	/** getProperty(key) - gets a property from the CHDKOSD.properties file.
	@param key - the key for the getProperty call.
	*/
	public String getProperty(String key){
		// A missing key returns "" so callers can test with equals("").
		if(!propsloaded)loadProperties(PROPS);
		String s=props.getProperty(key); if(s==null)s="";
		return s;
	}

	/** putProperty(key,value) - puts a property in the properties object (ready to be saved).
	@param key - the key for the putProperty call.
	@param value - the value for the putProperty call.
	*/
	public void putProperty(String property,String value){props.put(property,value);}

	public void adjustmentValueChanged(AdjustmentEvent e){
		// Either scrollbar reads both values, redraws the box of row posix and stores newx/newy,
		// which are written only when Update is pressed; hscroll 40 and vscroll 100 show "   Clock
		// Position = 40,100".
		int x=hscroll.getValue(); int ys=vscroll.getValue();
		canvas.updatePosition(posix,x,ys,cw,ch);
		String s="   "+strix+POSITION+" = "+x+COMMA+ys;
		newval.setText(s);
		newx=x; newy=ys;
	}

	public void itemStateChanged(ItemEvent e){
		// Only selections in the visible list are handled.
		if(e.getSource()==configitems) selectconfigitem(configitems.getSelectedIndex());
	}

	public void set(int i, String s, int x,int y,int cw, int ch){
		// i is the index in the item table
		itemnumber=i;
		String ns="   "+strix+POSITION+" = "+x+COMMA+y;
		newval.setText(ns);
		// Maxima are the LCD size less the box size so the box is kept within the screen, e.g. a
		// 360-wide LCD and a 30-wide box give a maximum of 330.
		hscroll.setMaximum(lcdw-cw); vscroll.setMaximum(lcdh-ch);
		hscroll.setValue(x); vscroll.setValue(y);
		// cw/ch are kept for adjustmentValueChanged, which passes them to the canvas on each move.
		this.cw=cw;this.ch=ch;
		canvas.setPosition(posix);
	}

	public void selectconfigitem(int selectedindex){
		String val="";
		// The current selection is read again instead of using the parameter.
		int index=configitems.getSelectedIndex();
		String s=configitems2.getItem(index);
		int is;
		String desc;
		int xv,yv;
		try{
			// The hidden row text divided by 256 gives the item number, e.g. "768" gives 3; the
			// cast to CFGItemP throws for colour rows, so the previous selection stays active.
			int si=Integer.parseInt(s);is=si/256;
			desc=tabs[findID(items[is].id)].desc;
			xv=((CFGItemP)items[is]).xvalue;
			yv=((CFGItemP)items[is]).yvalue;
			strix=desc;
		}catch(Exception e){return;} // the headings and colours for example
		int w=tabs[findID(items[is].id)].width;
		int h=tabs[findID(items[is].id)].height;
		// new rectangle always taken out and put back into place using posix
		if(posix!=index){ // if first time do nothing and put this one in
			if(posix!=-1)canvas.updateBox(posix,oldx,oldy);} // invert the reverted one
		// newx/newy go back to -1 so Update without a scroll writes the stored position.
		oldx=xv;oldy=yv;posix=index;newx=-1;newy=-1;
		set(is,desc,xv,yv,w,h);
	}

	public void actionPerformed(ActionEvent e){
		Object source=e.getSource();
		if(source==browse){
			String cdir=directory.getText();
			chooser.setDirectory(cdir);
			chooser.setVisible(true); // synchronous!
			// The chosen directory replaces cpath and the directory field before the file is
			// loaded.
			cpath=chooser.getDirectory();
			directory.setText(cpath);
			String fn=chooser.getFile();
			if(fn==null){displayMsg(NOFILESEL);}
			else {configfile.setText(fn);
				if(fn.length()>0){loadfile=fn;loadFile(cpath+fn);}}
		}else if(source==update){
			filechanged=true;
			// Before any scrollbar move on the selected row newx is -1, so its stored position
			// is written back unchanged.
			if(newx==-1){newx=oldx;newy=oldy;}
			canvas.updateBox(posix,newx,newy);oldx=newx;oldy=newy;
			// x and y travel packed as x+65536*y, e.g. 40,100 gives 6553640, and update splits
			// them again.
			update(posix,itemnumber,COORD_TYPE,newx+65536*newy);
		}else if(source==tsave){ // when saved file is reloaded list must be matched
			try{
				saveDialog.setTitle(SAVEAST);
				saveDialog.setFile(TXTMASK);
				saveDialog.setVisible(true); // synchronous!
				String rs=saveDialog.getFile();
				if(rs!=null){
					String fullpath=saveDialog.getDirectory()+rs;
					// Each list row becomes "id : text", e.g. "57 : Clock Position =  40,100", the
					// format processOSDFile reads back.
					int cnt=configitems.getItemCount(); String res=OSDTXTHDR+CRLF;
					for(int i=0;i<cnt;i++){
						String r2=configitems2.getItem(i);r2=r2.trim(); // all numeric
						int ns=Integer.parseInt(r2);int is=ns/256;
						// The id written is the entry's id after the base offset was added.
						int id=items[is].id;
						String r=configitems.getItem(i); r=r.trim();
						res=res+id+" "+COLON+" "+r+CRLF;
					}
					// write returns 0 on success and -1 on any I/O error.
					int rv=write(fullpath,res);
					if(rv==0)displayMsg(SAVED+fullpath);
					else displayMsg(WRITEERROR+fullpath);
				}
			}catch(Exception en){displayMsg(SAVINGERR);}
		}else if(source==merge){
			try{
				openDialog.setFile(TXTMASK);
				openDialog.setVisible(true); // synchronous!
				String rs=openDialog.getFile();
				String rp=openDialog.getDirectory();
				// Cancelling the dialog leaves rs null and nothing is merged.
				if(rs!=null){filechanged=true;processOSDFile(rp+rs);}
			}catch(Exception en){displayMsg(OPENERROR);}
		}else if(source==save){
			try{
				saveDialog.setFile(CFGMASK);
				saveDialog.setTitle(SAVEASC);
				saveDialog.setVisible(true); // synchronous!
				String rs=saveDialog.getFile();
				String rp=saveDialog.getDirectory();
				if(rs!=null){
					// The changed flag is cleared only when the write worked.
					String fullpath=rp+rs;
					// The engine writes its byte buffer, including every updateInt change, to the
					// new path.
					int err=engine.saveFile(fullpath);
					if(err==0){filechanged=false;displayMsg(SAVED+fullpath);}
					else displayMsg(SAVINGERR);
				}
			}catch(Exception en){displayMsg(SAVEERROR);}
		}
	}

	public void processOSDFile(String inname){
		// organise this so tells us which ones in file were rubbish or failed
		int updated=0; int errors=0;
		try(FileInputStream fin=new FileInputStream(inname)){
			BufferedReader r=new BufferedReader(new InputStreamReader(fin));
			String s;
			addToLog("Merging OSD text file '"+inname+"'");
			// For "57 : Clock Position = 40,100" the colon splits off id 57, the text after "= "
			// trims to "40,100", and the comma gives x 40 and y 100.
			while((s=r.readLine())!=null){
				// Blank lines count as errors; lines starting with * (such as the saved header)
				// are skipped.
				if(s.length()==0){errors++;continue;}
				if(s.startsWith(ASTER)){continue;}
				addToLog("processing '"+s+"'");
				int c=s.indexOf(COLON);
				// The colon must sit at index 2 or later, so "5: ..." is an error while "57 : ..."
				// passes; colour rows have no comma and are counted as errors.
				if(c<2){errors++;continue;}
				int id=Integer.parseInt(s.substring(0,c).trim());
				String rest=s.substring(c+1);
				c=rest.indexOf(EQUALS);
				if(c<2){errors++;continue;}
				String sub=rest.substring(c+1).trim();
				c=sub.indexOf(COMMA);
				if(c<1){errors++;continue;}
				String x=sub.substring(0,c);
				String y=sub.substring(c+1);
				int ans=mergeOSD(id,Integer.parseInt(x),Integer.parseInt(y));
				// mergeOSD returns 1 for ids that are not positions of this file.
				if(ans==1)errors++;else updated++;}
		}catch(Exception e){errors++;addToLog("OSD Merge error: "+e);}
		displayMsg(""+updated+" entries updated - "+errors+" errors");
	}

	public int mergeOSD(int id, int x, int y){
		// Packed the same way as Update, y*65536+x.
		int value=65536*y+x;
		// find item in list using its id so that displayed name can be put
		// in addToLog statement ...
		int i=findID(id);
		// tabs[i].index is the item number fillList gave this id; only position items can be
		// merged.
		if(i==-1||!(items[tabs[i].index] instanceof CFGItemP))return 1; // not a position of this file
		int is=tabs[i].index; CFGItemP item=(CFGItemP)items[is];
		addToLog("updating '"+tabs[i].desc+"'"+" from "+item.xvalue+
					COMMA+item.yvalue+" to "+x+COMMA+y);
		try{
			// items[is].ix is the list row set by addItem, so the row text, the canvas box and the
			// file bytes all change.
			update(items[is].ix,is,items[is].type,value);
			return 0;
		}catch(Error e){addToLog("Merge Error ="+e);return 1;}
	}

	public void updateItem(int ix,String newline){
		// Keeps the text up to "= " and replaces the value, e.g. "   Clock Position =  40,100"
		// becomes "   Clock Position = 41,100".
		String r=configitems.getItem(ix); int ec=r.indexOf(EQUALS);
		r=r.substring(0,ec)+EQUALS+newline; // all numeric
		configitems.replaceItem(r,ix); // done here so select makes the selected one visible
		configitems.select(ix);
		displayMsg(ITEMUPDATE);}

	/** update() from an editdialog - dealing only with int value **/
	public void update(int posix, int itemnumber, int type, int value){
		// A position value is split back, 6553640 giving y 100 and x 40, and copied into the list
		// row, the item and the canvas box.
		if(type==COORD_TYPE){
			int y=value/65536; int x=value%65536;
			updateItem(posix,""+x+COMMA+y);
			((CFGItemP)items[itemnumber]).xvalue=x;
			((CFGItemP)items[itemnumber]).yvalue=y;
			canvas.updateBox(posix,x,y);
		}
		// Every type writes the full value as four bytes at the item's byte offset in the engine.
		updateInt(items[itemnumber].boff,value);
	}

	/** updateInt(int,int) - this method updates a byte in the CFG numerically, given the
	offset of the least significant byte.
	@param off - the offset in the CFG of the least significant byte.
	@param val - the value to update (as an int).
	**/
	public void updateInt(int off,int val){
		// Writes least significant byte first: 6553640 is stored as bytes 40, 0, 100, 0.
		int v=val; int x=v%256; engine.setByte(off,(byte)x);
		v=v/256; x=v%256; engine.setByte(off+1,(byte)x);
		v=v/256; x=v%256; engine.setByte(off+2,(byte)x);
		v=v/256; x=v%256; engine.setByte(off+3,(byte)x);
	}

	/** update() from an editdialog - never use the boolean value **/
	public void update(int posix, int itemnumber, int type, boolean val){
	}

	/** update() from an editdialog - not used here **/
	public void update(int posix, int itemnumber, int type, short xval,
			short yval){
	}

	/** update() from an editdialog - not used here **/
	public void update(int posix, int itemnumber, int type, int xval,
			short yval){
	}

	/** update() from an editdialog - not used here **/
	public void update(int posix, int itemnumber, int type, int xval,
			int yval){
	}

	/** update() from an editdialog - never use the String value **/
	public void update(int posix, int itemnumber, int type, String val2){
	}

	/**
	 * Of the window events, only closing does anything.
	 */
	public void windowClosed(WindowEvent e){}
	public void windowDeiconified(WindowEvent e){};
	public void windowIconified(WindowEvent e){};
	public void windowActivated(WindowEvent e){};
	public void windowDeactivated(WindowEvent e){};
	public void windowOpened(WindowEvent e){};

	/**
	 * Accepting copy or move lets the config file field take the drag.
	 */
	public void dragEnter(DropTargetDragEvent evt) {evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);}
	public void dragExit(DropTargetEvent evt) {}
	public void dragOver(DropTargetDragEvent evt) {evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);}

	public void drop(DropTargetDropEvent evt){
		java.util.List<?> fs=null;
		try{
			DataFlavor textURIListFlavor=new DataFlavor(URILIST);
			evt.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			Transferable tr=evt.getTransferable();
			// A Java file list is used when offered, otherwise a text/uri-list is converted; any
			// other data ends the drop quietly.
			if(tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
				fs=(java.util.List<?>)tr.getTransferData(DataFlavor.javaFileListFlavor);
			}else if(tr.isDataFlavorSupported(textURIListFlavor)){
				String data=(String)tr.getTransferData(textURIListFlavor);
				fs=textURIListToFileList(data);
			}else return;
			if(fs==null){displayMsg(DROPERROR);return;}
			// Only the first dropped file is used.
			File f=(File)fs.get(0); // only get one file
			// A dropped directory fills the directory field and clears the file name without
			// loading anything.
			if(f.isDirectory()){
				directory.setText(f.getPath()+File.separator);
				configfile.setText("");
			}else {
				String parentpath=f.getParent();
				String dpath=parentpath+File.separator;
				directory.setText(dpath);
				configfile.setText(f.getName());
				String filename=directory.getText()+configfile.getText();
				loadfile=configfile.getText(); loadFile(filename);
			}
		} catch(Exception e){displayMsg(DROPERROR+e);}
	}

	// converts a text/uri-list into files, returning null on any bad entry
	public java.util.List<File> textURIListToFileList(String data){
		ArrayList<File> list=new ArrayList<File>(1);
		// Tokens split on both CR and LF, and empty lines produce no token.
		StringTokenizer st=new StringTokenizer(data,"\r\n");
		while(st.hasMoreTokens()){
		  String s=st.nextToken();
		  if(s.startsWith("#")){
			// the line is a comment (as per the RFC 2483)
			continue;
		  }
		  try{
			URI uri=new URI(s);
			// File(URI) rejects URIs that are not file URIs with IllegalArgumentException, which
			// makes the whole list null.
			File file=new File(uri);
			list.add(file);
		  } catch(URISyntaxException e){return null;
		  } catch(IllegalArgumentException e){return null;}
		}
		return list;
	  }
	public void dropActionChanged(DropTargetDragEvent evt) {evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);}


	public void displayMsg(String s){message.setText(s);}

	public void addItem(String s, int ix){
		// A row and its item number are added together; the item's ix is set to the new row, e.g.
		// item 5 as third row gets ix 2 and hidden text "1280".
		configitems.add(s);configitems2.add(""+ix);
		items[ix/256].ix=configitems.getItemCount()-1;
	}

	/**
	 * Positions and scales are both stored as one 4-byte value.
	 */
	int getCoords(){return getInt();}

	int getScales(){return getInt();}

	int getInt(){
		try{
			int a=engine.getByte();
			int b=engine.getByte();
			int c=engine.getByte();
			int d=engine.getByte();
			// Bytes are least significant first: 40, 0, 100, 0 gives 6553640; -1 is returned if a
			// read throws.
			return a+b*256+c*65536+d*16777216;
		} catch(Exception e){return -1;}
	}

	String getString(int l){
		byte[] bytes=new byte[l];
		try{
			// Reads exactly l bytes; zeros become line feeds so readLine stops at the first one,
			// e.g. "ab" followed by zeros gives "ab", and a leading zero gives "".
			engine.readBytes(bytes,l);
			for(int i=0;i<l;i++){if(bytes[i]==0)bytes[i]=LF;}
			ByteArrayInputStream fis=new ByteArrayInputStream(bytes);
			BufferedReader r=new BufferedReader(new InputStreamReader(fis));
			return r.readLine();
		}catch(Exception e){return null;}
	}

	// two bytes: foreground then background
	int getColor(){
		try{
			int fg=engine.getByte();
			int bg=engine.getByte();
			// Foreground is the first byte and background the second, e.g. 3 and 5 give 1283;
			// fillList splits it with %256 and /256.
			return fg+bg*256;}catch(Exception e){return -1;}
	}

	short getShort(){
		try{
			int v=engine.getByte();
			int v2=engine.getByte();
			// Two bytes, least significant first, e.g. 1 and 2 give 513; totals of 32768 or more
			// wrap to negative.
			return (short)(v+v2*256);}
		catch(Exception e){return -1;}
	}

	int[] getIntArray(int l){
		int[] ia=new int[l];
		// Reads l 4-byte values in file order.
		for(int ix=0;ix<l;ix++)ia[ix]=getInt();
		return ia;
	}

	public String findColor(int c){
		// A number not in the current palette gets the name at index 0.
		return CFGEditDialog.cnames[findColorIndex(c)];
	}

	public short findColorIndex(int n){
		for(int i=0;i<CFGEditDialog.cnames.length;i++){
			// Searches only the palette row chosen by paletteid.
			if(n==CFGEditDialog.cnums[paletteid][i])return (short)i;
		}
		return 0;
	}

	public String fillList(){
		// Each entry in the file is a 2-byte id, a 2-byte data length and then the data; i tracks
		// the byte offset of the current data and is passed to each item as its offset, so
		// updateInt can overwrite the value in place. Item numbers start at 1.
		int itemnumber=1; int i=0;int pos=0; int l=0; cfgoff=OLDBASEOFF; pid=OLDPID;
		// Holds the position boxes for the canvas, by list row; at most ITEMS entries give rows.
		int[][] rects=new int[ITEMS][4];
		// The file is rejected unless the first two bytes match MAGIC1 and the next two MAGIC2.
		if(!Integer.toHexString(getShort()).equals(MAGIC1)
			||!Integer.toHexString(getShort()).equals(MAGIC2))return BADMAGIC;
		try{
			// The offset starts after the 4 magic bytes.
			i=i+4;
			int dl=0;
			// At most ITEMS entries are read; a raw id of 0 or less ends the list.
			for(int ix=1;ix<=ITEMS;ix++){  // once we are outside length, stop
				l=getShort(); if(ix==1){
					// A first raw id of at least 1000 becomes the base: its length is skipped and
					// the next raw id read, e.g. base 1000 and raw id 1 give id 1001, the new
					// platform id.
					if(l>=NEWBASEOFF){
						getShort();cfgoff=l;pid=NEWPID;
						l=getShort();i=i+4;}
					addToLog("CFGoffset = "+cfgoff);
				}
				l=l+cfgoff;
				if(l<=cfgoff)break; // end of entries
				dl=getShort();
				int ti=findID(l);
				// Any id missing from the table stops the decode with a message naming the offset
				// and id.
				if(ti==-1)return OFFSETERR+i+IDEQ+l;
				i+=4;
				if(ti!=-1){
					int type=tabs[findID(l)].type;
					tabs[findID(l)].index=itemnumber;
					String sdesc=tabs[findID(l)].desc;
					if((type==INT_TYPE)){
						int n=getInt();
						items[itemnumber]=new CFGItemI(l,INT_TYPE,i,n); //boff at int value
						// the platform id selects the LCD dimensions
						if(l==pid){
							String sw=getTabProperty(SW+n); if(sw.length()==0)lcdw=DEFLCDW;
								else lcdw=getIntTabProp(SW+n,DEFLCDW);
							String sh=getTabProperty(SH+n); if(sh.length()==0)lcdh=DEFLCDH;
								else lcdh=getIntTabProp(SH+n,DEFLCDH);
							addToLog("Platform ID="+n+" resetting LCD dimensions to "+lcdw+","+lcdh);
							lcddims.setText(""+lcdw+","+lcdh);
							canvas.setLCDSize(lcdw,lcdh);
							}
						itemnumber++;
					}else if((type==BOOL_TYPE)){
						int n=getInt();
						// Values other than 0 or 1 are logged and stored as false unless exactly
						// 1.
						if(n<0||n>1)addToLog("Error in item "+l+" boolean not 0 or 1 but "+n);
						items[itemnumber]=new CFGItemB(l,BOOL_TYPE,i,(n==1));
						itemnumber++;
					}else if(type==ENUM_TYPE){
						int sel=getInt();
						// use indices of list ...
						if(l==172&&sel>1){addToLog(sdesc+" adjusted from "+sel+" to 1");sel=1;}
						else if(sel>=tabs[findID(l)].hints.length){addToLog(sdesc+" index out of range - reset from "+sel+" to 0");sel=0;}
						String s=tabs[findID(l)].hints[sel];
						items[itemnumber]=new CFGItemE(l,ENUM_TYPE,i,sel);
						itemnumber++;
					}else if(type==COLOR_TYPE){
						String s=sdesc+COLOR;
						int fg=0; int bg=0;
						// A 4-byte colour holds two 16-bit values whose low bytes are taken;
						// otherwise two bytes are read, e.g. 3 and 5 give foreground 3 and
						// background 5.
						if(dl==4){fg=getShort()%256;bg=getShort()%256;}
						else {int c=getColor();fg=c%256;bg=c/256;}
						String fgname=findColor(fg); String bgname=findColor(bg);
						items[itemnumber]=new CFGItemC(l,COLOR_TYPE,i,fg,bg);
						// Colour rows are listed but get no box; selecting one returns early in
						// selectconfigitem.
						addItem("   "+s+" = "+fgname+COLON+bgname,256*itemnumber);
						itemnumber++;}
					else if(type==COORD_TYPE){
						String s=sdesc+POSITION;
						int pval= getCoords();
						// x is the low 16 bits and y the high, so 6553640 gives 40,100.
						int x=pval%65536;
						int y=pval/65536;
						items[itemnumber]=new CFGItemP(l,COORD_TYPE,i,x,y);
						addItem("   "+s+" =  "+x+COMMA+y,256*itemnumber);
						pos=configitems.getItemCount()-1; // box index is the list row
						rects[pos][0]=x; rects[pos][1]=y;
						rects[pos][2]=tabs[findID(items[itemnumber].id)].width;
						rects[pos][3]=tabs[findID(items[itemnumber].id)].height;
						// pos ends one past the last position row, and setBoxes receives that
						// count.
						pos++; itemnumber++;}
					else if(type==SCALE_TYPE){
						int pval= getScales();
						int x=pval%65536;
						int y=pval/65536;
						items[itemnumber]=new CFGItemX(l,SCALE_TYPE,i,x,y);
						itemnumber++;}

					else if(type==STRING_TYPE){
						String s=getString(dl);
						items[itemnumber]=new CFGItemS(l,STRING_TYPE,i,s);
						itemnumber++;}
					else if(type==MENUARRAY_TYPE){ // get script from here
						int count=getInt(); // number of entries in the array
						// Each entry is a 4-byte kind and two 100-byte strings; every non-zero
						// kind overwrites the same slot, so the slot keeps the last such entry.
						for(int m=0;m<count;m++){
							int script=getInt(); // -1 for scripts, -2 for modules
							String menuitem=getString(MSTRINGLEN); // file/module name with menu item name
							String menutext=getString(MSTRINGLEN); // menu item name
							String v=null;
							if(script!=0){
							if(script==MSCRIPT)v=" "+m+" script = '"+menuitem+"' '"+menutext+"'";
							else if (script==MMODULE)v=" "+m+" module = '"+menuitem+"' '"+menutext+"'";
							else v =" "+m+" item = "+script;}
							if(v!=null)items[itemnumber]=new CFGItemS(l,MENUARRAY_TYPE,i,v);
						}
						// dl is recomputed as the bytes actually read, e.g. two entries give
						// 4+2*204 = 412, so i moves to the next header.
						dl=4+count*(MSTRINGLEN*2+4); itemnumber++;itemnumber++;
					}else if(type==VARARRAY_TYPE){
						// dl/4 values are read, e.g. a length of 16 gives four.
						int[] vals=getIntArray(dl/4);
						items[itemnumber]=new CFGItemV(l,VARARRAY_TYPE,i,vals);
						itemnumber++;
					}else if(type==UNUSED_TYPE){
						// Unused data is skipped and takes no item number.
						engine.skipBytes(dl);
						addToLog("Skipping unused item "+l);
					}else if(type==HEADING_TYPE){
						if(itemnumber>0){
							items[itemnumber]=new CFGItemH(l,HEADING_TYPE,i);itemnumber++;}
						items[itemnumber]=new CFGItemH(l,HEADING_TYPE,i);itemnumber++;
						// Heading data is skipped after its placeholder items are stored.
						engine.skipBytes(dl);
					}
				}
				// Moves the offset past this entry's data to the next header.
				i+=dl;
			}
		}catch(Exception e){String err="Error in fillList = "+e;addToLog(err);return err;}
		// Boxes are handed to the canvas only after a full decode, and the first row is selected
		// so the scrollbars start on it.
		canvas.setBoxes(pos,rects);
		if(configitems.getItemCount()>0){configitems.select(0);selectconfigitem(0);}
		return null;
	}

	public boolean loadLangFile(String path){
		String s="";
		try(FileInputStream fin=new FileInputStream(path)){
			BufferedReader r=new BufferedReader(new InputStreamReader(fin));

			while((s=r.readLine())!=null){
				// Blank lines and lines starting with // are skipped.
				s=s.trim();if(s.length()==0)continue;if(s.startsWith(DOUBLESLASH))continue;
				// The language id is the text before the first space, so a line without a space
				// throws and ends the whole load; lines read before it keep their effect.
				int langid=Integer.parseInt(s.substring(0,s.indexOf(' ')));
				// now also handle multiple instances ...
				int ix=0; //current index
				// Every table entry sharing this language id gets the text between the first and
				// last quotes, e.g. 12 "Clock" sets each entry with lang 12 to Clock.
				while((ix=findItem(langid,ix))!=-1){
					int first=s.indexOf('\"');int last=s.lastIndexOf('\"');
					if(first!=last){
						String desc=s.substring(first+1,last);
						tabs[ix].desc=desc;
					}
					ix++;// move to next one
				}}
		}catch(Exception e){addToLog("Lang file exception for '"+s+"' - "+e);return false;}
		return true;
	}

	/* find an item in the table given its language id */
	int findItem(int id, int start){ // for language
		// Scans from start up to nTabs and returns the first slot with this language id, or -1.
		for(int i=start;i<nTabs;i++){
			if(tabs[i].lang==id)return i;
		}
		return -1;
	}

	public int write(String filename, String data){
		FileOutputStream fos=null;
		BufferedOutputStream bos=null;
		DataOutputStream dos=null;
		try{
			fos=new FileOutputStream(filename);
			bos=new BufferedOutputStream(fos);
			dos=new DataOutputStream(bos);
		} catch(IOException io){return -1;}
		try(FileOutputStream out=fos){
			// writeBytes keeps only the low byte of each char; flushing dos first makes the
			// buffered data reach fos before the try closes it.
			dos.writeBytes(data);
			dos.flush();
			return 0;
		} catch(IOException io){return -1;}
	}

	/**
	 * windowClosing reads exitOK right after showing yndlg, so it relies on this having been
	 * called by then.
	 */
	public void quitOK(boolean ans){exitOK=ans;}

	public void windowClosing(WindowEvent e){
		// With unsaved changes the window closes only if the dialog's answer set exitOK.
		if(filechanged){yndlg.setVisible(true);if(!exitOK)return;}
		putProperty(DIRECTORY,directory.getText());
		// The directory is always saved; file, geometry and font settings are saved only when a
		// file loaded fully this session.
		if(okfile!=null){
			putProperty(CFILE,okfile);
			Point p=getLocation();
			putProperty(XPOS,""+p.x);
			putProperty(YPOS,""+p.y);
			putProperty(XSIZE,""+getWidth());
			putProperty(YSIZE,""+getHeight());
			putProperty(FONTNAME,fontprop);
			putProperty(FONTBOLD,boldprop?YES:NO);
			putProperty(FONTSIZE,""+fsizeprop);
		}
		// Properties and the in-memory log are written before the program exits.
		saveProperties(PROPS);write(logfile,logtext);System.exit(0);
	}

	public static void main(String args[]){
		// The optional first argument is the path of a CFG file to open.
		if(args.length==0)new OSDUI(null);
		else new OSDUI(args[0]);
	}
}
