/**
 * Config entry that adds a single int, evalue, to the base id, type and offset.
 */
class CFGItemE extends CFGItem {
  int evalue;

  public CFGItemE(int id,int type,int boff, int eval) { 
    super(id,type,boff); 
    evalue=eval;
  }
}
