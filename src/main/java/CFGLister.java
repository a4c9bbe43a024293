//----------------------------------------------------------------
// Interface class. Provides 'control' callbacks from the
// Config panel and update methods to the parser for the various 
// types of config entries
//-----------------------------------------------------------------
public interface CFGLister {
   void displayMsg(String msg); 
   void addItem(String name,int id);
   void quitOK(boolean close);
   /**
    * The dialog passes item index, item number and type code first; the overloads differ only in
    * the value arguments that follow.
    */
   void update(int it,int ii,int t,short x,short y);
   void update(int it,int ii,int t,String s);
   void update(int it,int ii,int t,int vi,int vv);   
   void update(int it,int ii,int t,boolean v) ;
   void update(int it,int ii,int t,int x);
   void update(int it,int ii,int t,int x,short y);
}
