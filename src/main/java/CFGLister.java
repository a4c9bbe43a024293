//----------------------------------------------------------------
// Interface class. Provides 'control' callbacks from the
// Config panel and update methods to the parser for the various 
// types of config entries
//-----------------------------------------------------------------
public interface CFGLister {
   void displayMsg(String msg); 
   void addItem(String item,int packed);
   void quitOK(boolean close);
   /**
    * The dialog passes item index, item number and type code first; the overloads differ only in
    * the value arguments that follow.
    */
   void update(int itemindex,int itemnumber,int type,short fgvalue,short bgvalue);
   void update(int itemindex,int itemnumber,int type,String value);
   void update(int itemindex,int itemnumber,int type,int arrayidx,int value);   
   void update(int itemindex,int itemnumber,int type,boolean value) ;
   void update(int itemindex,int itemnumber,int type,int value);
   void update(int itemindex,int itemnumber,int type,int xscale,short yscale);
}
