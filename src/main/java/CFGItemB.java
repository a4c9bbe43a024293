/**
 * Config entry that adds one boolean value to the base id, type and offset.
 */
class CFGItemB extends CFGItem {
  boolean bvalue;

  public CFGItemB(int id,int type,int boff,boolean bvalue) { 
    super(id,type,boff); 
    this.bvalue = bvalue;
  }
}
