//-------------------------------
// String style item
//------------------------------
class CFGItemS extends CFGItem {
   public String svalue;

   /**
    * Passes the shared fields to the base and keeps the string as given.
    */
   public CFGItemS(int id,int type,int boff, String svalue) {  
     super(id,type,boff);
     this.svalue=svalue;
   }
}
