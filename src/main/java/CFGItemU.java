//---------------------------------------
// Space Item  
//-----------------------------------------------------------
class CFGItemU extends CFGItem { 
 
  /**
   * Adds no fields; the offset parameter becomes the base block offset boff.
   */
  public CFGItemU(int id,int type,int offset) { 
    super(id,type,offset); 
  }
}
