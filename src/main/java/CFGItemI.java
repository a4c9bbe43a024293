//-------------------------------------------------------------
// Int style item
//-------------------------------------------------------------
class CFGItemI extends CFGItem {
  public int ivalue;

  /**
   * Passes id, type and block offset to the base and stores the int value as given.
   */
  public CFGItemI(int id,int type,int boff, int ivalue) { 
    super(id,type,boff); 
    this.ivalue=ivalue; 
  }
}
