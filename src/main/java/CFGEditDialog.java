/*
 * Edits one configuration value in a dialog whose editor controls depend on the value's kind. A
 * caller runs one set overload, which calls hideAll, shows and fills its own controls and records
 * type, then calls basicSet to store the item index and number, size the dialog to at least
 * MINWIDTH and show it. Update turns the control contents back into values and calls the matching
 * update overload of the static configui lister, then disposes. Cancel and window closing dispose
 * without an update. Colour choices recolour the sample label, and the scrollbars move the
 * crosshair on the position canvas.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

//--------------------------------------------------------------
// The CHDK value editor dialog
//--------------------------------------------------------------
public class CFGEditDialog extends Dialog implements 
               WindowListener, ItemListener, AdjustmentListener, ActionListener { 

  final static String TITLE =  "CHDK Value Editor";
  final static String UPDATE = "Update Config";
  final static String CANCEL = "Cancel";
  /**
   * Sentinel returned by getInt when the text is not a usable integer, so an actual entry of
   * -99999 is also treated as invalid.
   */
  final static int BADINT = -99999;
  final static int MINWIDTH = 250; // minimum dialog width (px)
  final static int DEFX = 50; // default dialog location (px)
  final static int DEFY = 50;
  
  /**
   * Colour names shown in both colour choices; a name's list position is its index into colors and
   * into each cnums row, so all three keep the same order and length of 11.
   */
  static final String[] cnames = {
    "Transparent","White","Red","Pink","Grey","BG","Green","Light Blue","Blue","Yellow","Black"
  };

  /**
   * AWT colours for the sample label, by choice index; the null first entry makes the label fall
   * back to its parent's colour.
   */
  static final Color[] colors = {
    null,Color.white,Color.red,Color.pink,Color.gray,Color.darkGray,Color.green,Color.cyan,Color.blue,Color.yellow,Color.black
  };
  
  // palette colour values, one row per palette ID
  static final int[][] cnums = {
    {0x00,0x11,0x22,0x66,0xaf,0x44,0xf5,0xdd,0xdf,0xee,0xff},
    {0x00,0xd3,0x64,0x66,0x12,0x22,0xc4,0x6a,0x87,0x44,0xff},
    {0x00,0x01,0x60,0x80,0x17,0x1e,0x87,0x70,0x78,0x8f,0xff},
    {0x00,0x01,0x2b,0x1f,0x17,0x86,0x99,0x2d,0x3b,0x9a,0xff},
    {0x00,0x01,0x70,0x70,0x17,0x1e,0xa6,0x77,0x87,0xa7,0xff},
    {0x00,0x01,0xa0,0xa0,0x17,0x1e,0xa3,0xa2,0xa1,0x9a,0xff},
    {0x00,0x01,0xa0,0x1e,0x17,0x1e,0xaa,0xa9,0xa1,0x9a,0xff}
    };

  Button update;
  Button cancel;

  Label itemline;
  TextField intentry;
  TextField stringentry;
  TextField xval;
  TextField yval;
  Panel panel;
  CFGPositionCanvas canvas;
  Scrollbar vscroll;
  Scrollbar hscroll;
  Choice enumlist;
  Choice fg;
  Choice bg;
  Label sample;
  Checkbox On;
  Checkbox Off;
  /**
   * Groups On and Off so that selecting one clears the other; boolean updates read only On's
   * state.
   */
  CheckboxGroup cbg = new CheckboxGroup();
  Label infoline;
  
  int itemnumber = -1; // Item number in the lister's items
  /**
   * Caller-supplied index, passed back unchanged in every update call together with itemnumber and
   * type.
   */
  int itemindex  = -1;
  /**
   * Element position inside a vector item; only the vector set overload assigns it, and only types
   * 6 and 7 use it on update.
   */
  int itemoffset = -1;
  /**
   * Chooses which update overload actionPerformed calls; hideAll resets it to 0 and each set
   * overload then writes its own value.
   */
  int type       = -1;

  int paletteid = 0; // Palette ID
  int cw =0; // crosshair width
  int ch =0; // crosshair height
  int sw =0; // LCD width
  int sh =0; // LCD height
  
  boolean changed = false;

  /**
   * Static, so every dialog instance reports to the lister passed to the most recently constructed
   * one.
   */
  static CFGLister configui;

  GridBagLayout gridbag;

  //-----------------------------------------
  // Constructor
  //-----------------------------------------
  public CFGEditDialog(CFGLister lister,boolean mode) {
    // The lister is cast to Frame to act as the dialog owner, so it must be a Frame subclass or a
    // ClassCastException is thrown; mode chooses modal or modeless.
    super((Frame)lister,mode);
    configui=lister;
    addWindowListener(this); 
    setFont(new Font("TimesRoman", Font.PLAIN, 12)); 
    setBackground(Color.lightGray);
    
    // Set up window layout
    gridbag = new GridBagLayout();
    this.setLayout(gridbag);
    // One constraints object is reused for every component, so each field change carries over to
    // later components until reset; rows depend on gridwidth being switched between 2 and 1.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(1,2,1,2);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 2;
    gbc.gridheight =1;
    gbc.weightx=0.0;
    gbc.weighty=0.0;
  
    // Comp 0: Item id line 
    itemline = new Label("");
    gbc.gridx=0;
    gbc.gridy=0;
    gridbag.setConstraints(itemline,gbc);
    this.add(itemline);

    gbc.gridwidth = 1;

    // Comp 1: On/Off selector - Row 1 - column 1
    gbc.gridx=0;
    gbc.gridy=1;
    On  = new Checkbox("On",cbg,true);
    gridbag.setConstraints(On,gbc);
    this.add(On);
    On.addItemListener(this);

    // Comp 2: On/Off selector - Row 1 - column 2
    gbc.gridx=1;
    gbc.gridy=1;
    Off  = new Checkbox("Off",cbg,false);
    gridbag.setConstraints(Off,gbc);
    this.add(Off);
    Off.addItemListener(this);

    gbc.gridwidth = 2;
    
    // Comp 3: Integer entry - Row 2
    intentry = new TextField("",8);
    intentry.setBackground(Color.cyan);
    intentry.setForeground(Color.black);
    gbc.gridx=0;
    gbc.gridy=2;
    gridbag.setConstraints(intentry,gbc);
    this.add(intentry);

    // Comp 4: Option list- Row 3 
    enumlist = new Choice();
    gbc.gridx=0;
    gbc.gridy=3;
    gridbag.setConstraints(enumlist,gbc);
    this.add(enumlist);

    gbc.gridwidth = 1;

    // Comp 5: Column position/x dim entry - Row 4 - column 1
    xval= new TextField("          ");
    xval.setBackground(Color.cyan);
    xval.setForeground(Color.black);
    gbc.gridx=0;
    gbc.gridy=4;
    gridbag.setConstraints(xval,gbc);
    this.add(xval);

    // Comp 6: Row position/y dim entry - Row 4 - column 2
    yval= new TextField("          ");
    yval.setBackground(Color.cyan);
    yval.setForeground(Color.black);
    gbc.gridx=1;
    gbc.gridy=4;
    gridbag.setConstraints(yval,gbc);
    this.add(yval);

    xval.setEnabled(false); // init as fixed
    yval.setEnabled(false); // init as fixed

    gbc.gridwidth = 2;

    // Comp 7: x/y position canvas and scrollbars - Row 5

    gbc.weightx=1.0;
    gbc.weighty=1.0;

    // panel
    panel= new Panel(); 
    GridBagLayout gridbag2 = new GridBagLayout();
    panel.setLayout(gridbag2);
    GridBagConstraints gbc2= new GridBagConstraints();
    gbc2.gridwidth = 1;
    gbc2.weightx=1.0;
    gbc2.weighty=1.0;
    gbc2.insets = new Insets(1,2,1,2);
    gbc2.fill = GridBagConstraints.BOTH;

    // canvas
    canvas= new CFGPositionCanvas();
    // Starting size just over a 360 by 240 area; the canvas's own minimum size adds room for its
    // double border.
    canvas.setSize(365,245);
    canvas.setBackground(Color.white);
    gbc2.gridx=0;
    gbc2.gridy=0;
    gridbag2.setConstraints(canvas,gbc2);
    panel.add(canvas);
      
    gbc2.weightx=0.0;
    gbc2.weighty=0.0;
      
    // vscroll
    vscroll=new Scrollbar(Scrollbar.VERTICAL,0,1,0,240);
    vscroll.addAdjustmentListener(this);
    gbc2.gridx=1;
    gbc2.gridy=0;
    gbc2.fill = GridBagConstraints.VERTICAL;
    gridbag2.setConstraints(vscroll,gbc2);
    panel.add(vscroll);

    // hscroll
    hscroll=new Scrollbar(Scrollbar.HORIZONTAL,0,1,0,360);
    hscroll.addAdjustmentListener(this);
    gbc2.gridx=0;
    gbc2.gridy=1;
    gbc2.gridwidth=2;
    gbc2.fill = GridBagConstraints.HORIZONTAL;
    gridbag2.setConstraints(hscroll,gbc2);
    panel.add(hscroll);

    // Now finish the high level stuff
    gbc.gridx=0;
    gbc.gridy=5;
    gridbag.setConstraints(panel,gbc);
    this.add(panel);

    gbc.weightx=0.0;
    gbc.weighty=0.0;

    gbc.gridwidth = 2;

    // Comp 8: String entry - Row 6
    stringentry = new TextField("",99);
    stringentry.setBackground(Color.cyan);
    stringentry.setForeground(Color.black);
    gbc.gridx=0;
    gbc.gridy=6;
    gridbag.setConstraints(stringentry,gbc);
    this.add(stringentry);

    gbc.gridwidth = 1;

    // Comp 9: Fg colour - Row 7 - column 1
    fg = new Choice();
    gbc.gridx=0;
    gbc.gridy=7;
    gridbag.setConstraints(fg,gbc);
    this.add(fg);
    fg.addItemListener(this);
    // Both colour choices list the same names in the same order, so their selected indexes can
    // index colors and cnums directly.
    for (int i =0; i < cnames.length;i++)
      fg.add(cnames[i]);

    // Comp 10: Bg colour - Row 7 - column 2
    bg = new Choice();
    gbc.gridx=1;
    gbc.gridy=7;
    gridbag.setConstraints(bg,gbc);
    this.add(bg);
    bg.addItemListener(this);
    for (int i =0; i < cnames.length;i++)
      bg.add(cnames[i]);

    gbc.gridwidth = 2;

    // Comp 11: Sample text - Row 8
    sample = new Label("Sample Text");
    gbc.gridx=0;
    gbc.gridy=8;
    gridbag.setConstraints(sample,gbc);
    this.add(sample);

    // Comp 12: Status line - Row 9
    infoline = new Label("");
    gbc.gridx=0;
    gbc.gridy=9;
    gridbag.setConstraints(infoline,gbc);
    this.add(infoline);

    gbc.gridwidth = 1;

    // Comp 13: Update/Cancel buttons - Row 10- columns 1 and 2
    update = new Button(UPDATE);
    cancel = new Button(CANCEL);
    gbc.gridx=0;
    gbc.gridy=10;
    gridbag.setConstraints(update,gbc);
    this.add(update);
    gbc.gridx=1;
    gbc.gridy=10;
    gridbag.setConstraints(cancel,gbc);
    this.add(cancel);

    update.addActionListener(this);
    cancel.addActionListener(this);

  }
  // end of constructor
  //--------------------------

  // Set string to integer value
  public int getInt(String istr) {
    // Gives BADINT for null, non-numeric or out-of-range text; leading and trailing spaces are
    // trimmed first.
    int value = BADINT; 
    try { value = Integer.parseInt(istr.trim()); } 
    catch (Exception e) { }
    return value;
  }

  //---------------------------------------
  // Hide all the type-specific input components
  //---------------------------------------
  public void hideAll() {
    On.setVisible(false);
    Off.setVisible(false);
    intentry.setVisible(false);
    stringentry.setVisible(false);
    enumlist.setVisible(false);
    xval.setVisible(false);
    yval.setVisible(false);
    fg.setVisible(false);
    bg.setVisible(false);
    sample.setVisible(false);
    panel.setVisible(false);
    // Each set overload assigns its own type right after calling this.
    type=0;
  }

  // set up LCD size
  public void setLCD(int lw,int lh) { sw=lw; sh=lh; }
 
  //-----------------------------------------------------
  // Some common setup for all of the set command variations
  //----------------------------------------------------

  public void basicSet (int index, int number, String lineone,String linetwo) {
    // Lays out the components the calling overload just made visible, before the minimum size is
    // measured.
    pack();
    this.setTitle(TITLE);                       
    itemindex=index;
    itemnumber=number;
    itemline.setText(lineone);
    infoline.setText(linetwo);
    this.invalidate();
    // Measures the minimum layout size and widens it to at least MINWIDTH; a 180-pixel minimum
    // width becomes 250, with the height unchanged.
    Dimension size = gridbag.minimumLayoutSize(this); 
    size.width =  Math.max(size.width,MINWIDTH); 
    this.pack();
    // Set after the second pack so the dialog opens at this size rather than at pack's preferred
    // size.
    this.setSize(size);
    this.setLocation(DEFX,DEFY);
    // If the dialog was built modal, this call blocks until Update, Cancel or window closing
    // disposes it.
    this.setVisible(true);
  }

  //----------------------------------------
  // Boolean style item
  //----------------------------------------
  public void set (int index, int number, String title, boolean bval,String info) {
    hideAll();
    type=4;
    // Selecting one checkbox of the group deselects the other, so no explicit clear is needed.
    if (bval) 
      On.setState(true);
    else 
      Off.setState(true);
    On.setVisible(true);
    Off.setVisible(true);
    basicSet(index,number,title,info);
  }

  //------------------------------------------
  // Simple integer 
  //------------------------------------------
  public void set (int index, int number, String title, int ival,String info) {
    hideAll();
    type=0;
    intentry.setText(""+ival);
    intentry.setVisible(true);
    basicSet(index,number,title,info);
  }

  //-----------------------------------------
  // Fixed packed XY
  //-----------------------------------------
  public void set (int index, int number, String title, int x,int y,String info) {
    hideAll();
    type=10;
    xval.setText(""+x);
    xval.setVisible(true);
    yval.setText(""+y);
    yval.setVisible(true);
    // Type 10 is the overload that enables the x and y fields for typing; they start disabled in
    // the constructor.
    xval.setEnabled(true);
    yval.setEnabled(true);
    basicSet(index,number,title,info);
  }

  //-----------------------------------------
  // Position (crosshair)
  //-----------------------------------------
  public void set (int index, int number,String title, int x, int y, int w, int h,String info) {
    hideAll();
    type=2;
    xval.setText(""+x);
    xval.setVisible(true);
    yval.setText(""+y);
    yval.setVisible(true);
    // Needs setLCD to have run first; with sw and sh still 0 the scrollbar maxima below become
    // negative.
    canvas.setLCDSize(sw,sh);
    panel.setVisible(true);
    // Keeps the crosshair within the LCD: for sw 360 and w 20 the maximum is 340, and with a
    // visible amount of 1 the highest value the bar reaches is 339.
    hscroll.setMaximum(sw-w);
    vscroll.setMaximum(sh-h);
    hscroll.setValue(x);
    vscroll.setValue(y);
    // Kept for adjustmentValueChanged, which redraws the crosshair at this size.
    cw=w;
    ch=h;
    canvas.setPosition(x,y,w,h);
    panel.doLayout();
    basicSet(index,number,title,info);
  }

  //----------------------------------------------
  // Palette style colour
  //----------------------------------------------
  public void set (int index, int number, String title, short fgv, short bgv,int palette,String info) {
    hideAll();
    paletteid = palette;
    type=3; 
    // fgv and bgv must be 0 to 10 because they index both the choice lists and colors; paletteid
    // picks the cnums row used on update.
    fg.select(fgv);
    bg.select(bgv);
    fg.setVisible(true);
    bg.setVisible(true);
    sample.setVisible(true);
    sample.setForeground(colors[fgv]);
    sample.setBackground(colors[bgv]);
    basicSet(index,number,title,info);
  }

  //----------------------------------------------
  //  Enumerated list
  //----------------------------------------------
  public void set (int index, int number, String title, String[] vals, int sel, String info) {
    hideAll();
    type=5;
    // Clears options left from a previous enumerated item; sel must be a valid index into vals.
    enumlist.removeAll();
    for (int i=0; i< vals.length;i++)
      enumlist.add(vals[i]); 
    enumlist.select(sel);
    enumlist.setVisible(true);
    basicSet(index,number,title,info);
  }

  //--------------------------------------------
  // String style item
  //--------------------------------------------
  public void set (int index, int number,String title, String val,String info) {
    hideAll();
    type=1;
    stringentry.setText(val);
    stringentry.setVisible(true);
    basicSet(index,number,title,info);
  }
 
  //--------------------------------------------
  // Vector style item
  //--------------------------------------------
  public void set (int index, int number,String title, int vectortype, int[] vals, int offset, String info) {
    hideAll();
    // The type comes from the caller here, and actionPerformed sends array-index updates only for
    // types 6 and 7.
    type=vectortype;
    itemoffset = offset;
    // Shows only the element at offset, which must lie within vals; only that element is sent back
    // on update.
    intentry.setText(""+vals[itemoffset]);
    intentry.setVisible(true);
    basicSet(index,number,title,info);
  }

  //---------------------------------------------
  // Item listener 
  //---------------------------------------------
  @Override
  public void itemStateChanged(ItemEvent e) {
    Object component = e.getSource();

    // Recolours the sample as soon as a colour is picked; On/Off checkbox events also arrive here
    // but change nothing.
    if (component == fg)
      sample.setForeground(colors[fg.getSelectedIndex()]);  
    else if (component == bg)
      sample.setBackground(colors[bg.getSelectedIndex()]); 
  }

  // Process this event. 
  // The user has pressed one of the buttons
  //---------------------------------------------------------
  @Override
  public void actionPerformed(ActionEvent e) {
    Object button = e.getSource();
    if(button == update){

      if (type==0) { // Int
        int val = getInt(intentry.getText().trim()); 
        // An invalid number sends no update, yet the dialog still closes below.
        if (val != BADINT)
          configui.update(itemindex,itemnumber,type,val); 
      }
      else if ( type == 1) { // String
        // Returns before dispose, so the dialog stays open with the message on the status line and
        // the user can shorten the text.
        if (stringentry.getText().length() > 99) {
          infoline.setText("Text exceeds maximum length (99 characters)");
          return;
        }
        configui.update(itemindex,itemnumber,type,stringentry.getText()); 
      }
      else if ( type == 2 ) { // Packed XY
        String xs = xval.getText();
        String ys = yval.getText();
        int x = getInt(xs); int y = getInt(ys);   
        // Packs both coordinates into one int with y in the upper part: x 10 and y 20 give 10 +
        // 65536*20 = 1310730.
        if ( (x != BADINT) && (y != BADINT) ) 
          configui.update(itemindex,itemnumber,type,x+65536*y); 
      }
      else if ( type == 10 ) { // Fixed packed XY
        String xs = xval.getText();
        String ys = yval.getText();
        int x = getInt(xs); int y = getInt(ys);   
        // Unlike type 2, x and y are sent separately, with y cast to short.
        if ( (x != BADINT) && (y != BADINT) ) 
          configui.update(itemindex,itemnumber,type,x,(short)y); 
      }
      else if ( type == 3) { // palette colours
        int sf = fg.getSelectedIndex();
        // Converts list positions to the values in the cnums row for paletteid; the positions
        // themselves are not sent.
        int fgc = cnums[paletteid][sf];
        int sb = bg.getSelectedIndex();
        int bgc = cnums[paletteid][sb];
        configui.update(itemindex,itemnumber,type,(short)fgc,(short)bgc); 
      }
      else if ( type == 4) { 
        // On's state alone decides the value because the group keeps On and Off opposite.
        configui.update(itemindex,itemnumber,type,On.getState());
      }
      else if ( type == 5) { 
        // Sends the selected position in the list, not its text.
        configui.update(itemindex,itemnumber,type,enumlist.getSelectedIndex()); 
      }
      else if ( type == 7) { // int vector
        // Vector edits send itemoffset so the lister changes just that element.
        int val = getInt(intentry.getText()); 
        if (val != BADINT)
          configui.update(itemindex,itemnumber,type,itemoffset,val); 
      }
      else if ( type == 6) { // Hex vector
        // Also parsed with getInt, so the field must hold a decimal number here too.
        int val = getInt(intentry.getText()); 
        if (val != BADINT)
          configui.update(itemindex,itemnumber,type,itemoffset,val); 
      }

      // Reached for every type, including after a failed parse; only the over-long string case
      // returns before this.
      this.dispose();

    } 
    else if(button == cancel){ 
      // Closes without calling the lister, so nothing changes.
      this.dispose();
    }
  }
  // end of actionPerformed
  //-------------------------

  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) { 
    Object source = e.getSource();
    // Both bars are read on each event so the canvas always gets the full current position.
    int x = hscroll.getValue();
    int y = vscroll.getValue();
    // keep the crosshair inside the LCD area
    x = Math.min(x,(sw-cw)); 
    y = Math.min(y,(sh-ch)); 
    // Only the field for the bar that moved is rewritten; any other source updates the y field.
    if (source == hscroll ) 
      xval.setText(""+x); 
    else 
      yval.setText(""+y); 
    canvas.setPosition(x,y,cw,ch);
  }

  @Override 
  public void windowClosed(WindowEvent e) { }
  @Override
  public void windowDeiconified(WindowEvent e) { }
  @Override
  public void windowIconified(WindowEvent e) { }
  @Override
  public void windowActivated(WindowEvent e) { }
  @Override
  public void windowDeactivated(WindowEvent e) { }
  @Override
  public void windowOpened(WindowEvent e) { }
  @Override
  public void windowClosing(WindowEvent e) { 
    // Closing the window acts like Cancel and sends no update.
    this.dispose();
  }
}
