/**
 * Config entry that adds foreground and background int values to the base fields.
 */
class CFGItemC extends CFGItem {
  public int fgvalue;
  public int bgvalue;

  public CFGItemC(int id,int type,int boff, int fgv,int bgv) { 
    super(id,type,boff); 
    fgvalue=fgv;
    bgvalue=bgv;
  }
}
