//---------------------------------------------
// Position style item 
//----------------------------------------------
class CFGItemP extends CFGItem {
  public int xvalue;
  public int yvalue;

  /**
   * Stores both coordinates as given after the base sets id, type and block offset, with no range
   * checks.
   */
  public CFGItemP(int id,int type,int boff,int xvalue,int yvalue) { 
    super(id,type,boff); 
    this.xvalue=xvalue; this.yvalue=yvalue;
  }
}
