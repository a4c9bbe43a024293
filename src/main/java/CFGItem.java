//----------------------------------------------------------------
// Base class for file config entries
// Generalisation of complex types 
//----------------------------------------------------------------
class CFGItem {
  public int id;        // Item id
  public int type;      // Type
  public int boff;      // offset of start of block
  /**
   * -1 until a list index is assigned; boff marks where the entry's block starts.
   */
  public int ix = -1;   // Index in list

  public CFGItem(int id,int type,int boff) {
    this.id=id; 
    this.type=type; 
    this.boff=boff; 
  }
}
