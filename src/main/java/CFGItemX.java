//--------------------------------------
// Compound Item
//--------------------------------------
class CFGItemX extends CFGItem {
  public int xscale;
  public int yscale;

  /**
   * Stores the two scale values as given, after the base sets id, type and block offset.
   */
  public CFGItemX(int id,int type,int boff, int xscale,int yscale) { 
    super(id,type,boff); 
    this.xscale=xscale;
    this.yscale=yscale;
  }
}
