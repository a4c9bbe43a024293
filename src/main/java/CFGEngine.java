/*
 * Holds a whole config file in memory and lets a parser read it in order. loadFile reads the file
 * into filebuffer and opens bis over that array. getByte, readBytes and skipBytes then advance
 * through it, returning -1 or stopping quietly instead of throwing. setByte edits the buffer in
 * place, saveFile writes the whole buffer out, and reloadFile restarts reading so a parser can run
 * again over the edited bytes. Errors go to the lister's displayMsg.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

//----------------------------------------------------------------
//  Config file Engine
//----------------------------------------------------------------
public class CFGEngine {

  CFGLister lister;
 
  final static String HEX_DIGITS = "0123456789abcdef"; 

  // stream for reading values sequentially 
  DataInputStream bis;

  byte[] filebuffer = null;
  int flength;
 
  public CFGEngine(CFGLister lister) { this.lister = lister; }

  public int getByte() {
    // Gives 0 to 255 per byte; -1 means end of data or no stream yet, since every exception is
    // swallowed.
    try {
      return bis.readUnsignedByte();
    } catch (Exception e) { }
    return -1;
  }

  public void skipBytes(int len) {
    try { 
      bis.skipBytes(len);
    } catch (Exception e) { }
  }

  /**
   * Returns the number of bytes read, or -1 at end of data or on any read error.
   */
  public int readBytes(byte[] buff, int len)  {
    try { 
      return bis.read(buff,0,len);
    } catch (Exception e) { }
    return -1;
  }
 
  //--------------------------------------------------------
  // Set the value at a given offset in file
  //--------------------------------------------------------
  public void setByte(int where,byte what) {
    // Needs a loaded file and where within the buffer, or it throws; the change reaches disk only
    // through a later saveFile.
    filebuffer[where]=what;
  }

  //-------------------------
  //  save configuration
  //-------------------------
  public int saveFile(String fpath) {
    try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(fpath))) {
      dos.write(filebuffer,0,filebuffer.length);
    } catch (Exception e) { lister.displayMsg("Save error - "+e); return 1; }
    return 0;
  }

  //---------------------------------------------------------
  // Reinitialise read stream after modifications
  //---------------------------------------------------------
  public int reloadFile() {
    if (filebuffer == null) {
      lister.displayMsg("Nothing to reload");
      return -1;
    } 
    try {
      // Wraps the same array, so reading restarts at byte 0 and sees any setByte edits.
      bis = new DataInputStream(new ByteArrayInputStream(filebuffer));
    }
    catch (Exception e) { lister.displayMsg("File reload error "+e); }
    return 0;
  }

  //-------------------------------------------
  // Load a configuration file
  //-------------------------------------------
  public int loadFile(String fpath) {
    try (BufferedInputStream file = new BufferedInputStream(new FileInputStream(fpath))) { 
      flength =  file.available();
      filebuffer = new byte[flength];
      file.read(filebuffer,0,flength);
      bis = new DataInputStream(new ByteArrayInputStream(filebuffer));
    } catch (Exception e) { lister.displayMsg("File load error "+e); return -1; }
    return 0;
  }
}
