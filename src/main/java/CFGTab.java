//------------------------------------------------------------
// Class for displayable tabs (item types)
//------------------------------------------------------------
class CFGTab {
  /**
   * No constructor sets this; it stays 0 until assigned elsewhere.
   */
  public int index;
  public int type;
  public String desc;
  public int lang;
  /**
   * Null unless the constructor that takes hints is used.
   */
  public String[] hints;
  /**
   * width and height stay 0 except with the constructor that takes w and h.
   */
  public int width;   
  public int height;

  public CFGTab(int type,String desc,int lang,String[] hints) { 
    this.type = type; this.desc = desc; this.lang=lang; this.hints = hints;
    this.width =0; this.height=0; }

  public CFGTab(int type,String desc,int lang) { 
    this.type = type; this.desc = desc; this.lang=lang; this.hints = null;
    this.width =0; this.height=0; 
  } 

  public CFGTab(int type,String desc,int lang,int w, int h) {
    this.type = type; this.desc = desc; this.lang=lang; 
    this.width = w; this.height=h;
    this.hints = null; }
}
