import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * File management utility class.
 * Capable of loading, modifying and saving a configuration data file.
 * Handles binary data files.
 */
public class CFGEngine
{
  /**
   * Reference to the lister/builder window, used to display messages.
   */
  CFGLister lister;

  /**
   * characters for hex conversions.
   */
  static final String HEX_DIGITS = "0123456789abcdef";
  /**
   * byte array buffer holding the data file.
   */
  byte fileBuffer[] = null;
  /**
   * Loaded file length. Should be equal to fileBuffer.length.
   */
  int fileLength;
  /**
   * stream reading the bytes of fileBuffer, advanced by getByte.
   */
  DataInputStream input;

  /**
   * Constructor.
   * @param engine reference to the window calling the CFGEngine class, used to display messages
   */
  public CFGEngine (CFGLister engine)
  {
    lister=engine;
  }

  /**
   * Read next byte as unsigned, in values 0 to 255.
   * @return value read in 0-255 range or -1 if failed
   */
  public int getByte()
  {
    try
    {
      // Returns 0-255. At the end of the buffer, or before any file is loaded, the exception is
      // caught and -1 marks the end of the data.
      return input.readUnsignedByte();
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  /**
   * Skip bytes in the input stream.
   * @param n number of bytes to skip
   */
  public void skipBytes (int n)
  {
    try
    {
      // DataInputStream.skipBytes stops at the end of the buffer without raising an error.
      input.skipBytes (n);
    }
    catch (Exception e)
    {
      return ;
    }
  }

  /**
   * Read an array of bytes from input stream.
   * @param buffer array of bytes read
   * @param n number of bytes to read
   * @return always 0
   */
  public int readBytes (byte buffer[],int n)
  {
    try
    {
      input.read (buffer, 0, n);
    }
    catch (Exception e)
    {
    }
    return 0;
  }

  /**
   * Set a byte value in the memory file.
   * @param pos position in the buffer
   * @param value value to set
   */
  public void setByte (int pos,byte value)
  {
    // Only the memory copy changes; the disk file stays as it was until saveFile. A position out
    // of range throws to the caller.
    fileBuffer[pos] = value;
  }

  /**
   * Save the memory file to disk.
   * @param fname file name
   * @return always 0
   */
  public int saveFile (String fname)
  {
    try
    {
      DataOutputStream output = new DataOutputStream (new FileOutputStream (fname));
      output.write (fileBuffer, 0, fileBuffer.length);
      output.close();
    }
    catch (Exception e)
    {
    }
    return 0;
  }

  /**
   * Reload last memory loaded file.
   * @return 0 (OK), -1 (nothing loaded)
   */
  public int reloadFile()
  {
    if (fileBuffer==null)
    {
      lister.displayMsg ("Nothing to reload");
      return -1;
    }
    try
    {
      // A new stream over the same buffer restarts reading at byte 0 and sees every setByte
      // change, because the file is not read again from disk.
      input=new DataInputStream (new ByteArrayInputStream (fileBuffer));
    }
    catch (Exception e)
    {
      lister.displayMsg ("File reload error "+e);
    }
    return 0;
  }

  /**
   * Load a disk file into memory and open an input stream on it.
   * @param fname file name
   * @return 0 (OK), -1 (error)
   */
  public int loadFile (String fname)
  {
    try
    {
      BufferedInputStream fin;
      fin = new BufferedInputStream (new FileInputStream (fname));      // intermediate to bufferise
      fileLength=fin.available();
      fileBuffer=new byte[fileLength];
      fin.read (fileBuffer, 0, fileLength);
      fin.close();
      // Reads later go through this memory copy, starting at byte 0.
      input = new DataInputStream (new ByteArrayInputStream (fileBuffer));
    }
    catch (Exception e)
    {
      lister.displayMsg ("File load error "+e);
      return -1;
    }
    return 0;
  }

}
