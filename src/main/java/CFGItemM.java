//---------------------------------
// Multiline string style item
//--------------------------------
class CFGItemM extends CFGItem {
  /**
   * Holds the text; the base keeps id, type and block offset.
   */
  public String svalue;

  public CFGItemM(int id,int type,int boff, String svalue) { 
    super(id,type,boff); 
    this.svalue=svalue; 
  }
}
