//---------------------------
// int vector style item
//----------------------------
class CFGItemV extends CFGItem {
  int[] iavalue;

  /**
   * Keeps the given array reference itself, so later changes to that array show here.
   */
  public CFGItemV(int id,int type,int boff, int[] v) { 
    super(id,type,boff); 
    iavalue = v; 
  }
}
