/**
 * Config entry with no fields of its own beyond id, type and block offset.
 */
class CFGItemH extends CFGItem { 

  public CFGItemH(int id,int type,int boff) { 
    super(id,type,boff); 
  }
}
