import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Utility operations for loading, adjusting and tracking images.
 */
public final class ImageTools
{

  // attributes

  /** Unique instance of this class */
  private static ImageTools instance = new ImageTools();

  /** Matrix used for dithering fade transitions ("optimized Bayer's dithering") */
  private static final short[][] ditherMatrix = 
  {
      {   0, 128,  32, 160 }
    , { 192,  64, 224,  96 }
    , {  48, 176,  16, 144 }
    , { 240, 112, 208,  80 }
  };

  /** Number of bytes within the currently contained images */
  private static int totalBytes = 0;

  /** Table of CRC values for (unsigned) all possible byte values */
  private static int[] crcTable = null;

  /** the signature of a correct PNG file */
  private static final byte[] pngSignature =
  {
      (byte)137 // signature byte 0x89
    , 80
    , 78
    , 71
    , 13
    , 10
    , 26
    , 10
  };

  /** the identifier of a palette chunk */
  private static final byte[] paletteChunkType =
  {
      'P'
    , 'L'
    , 'T'
    , 'E'
  };

  /** the average perceived lightness (luma) */
  private static int averageLuma; // 0..255
  
  /** the current red value of each color value */
  private static int red; // 0..255
  
  /** the current green value of each color value */
  private static int green; // 0..255

  /** the current blue value of each color value */
  private static int blue; // 0..255



  // operations

  /**
   * Loads an array of "*.png" format Image objects from an archive file.
   * The archive file must have been available within the classpath.
   * @param fileName the file to access
   * @return the images
   * @throws Exception wrapping any failure while reading the file or 
   *         creating the images
   */
  public static Image[] loadImages(String fileName)
    
  {
    // Stays -1 until the size loop starts, so the error message shows index -1 for failures while
    // opening the file or reading the count.
    int i = -1;
    
    InputStream fileData = null;
    
    // read image file and set local attributes
    try
    {
      // open fileData
      if
      (
        null == (fileData = instance.getClass().getResourceAsStream(fileName))
      )
      {
        // Caught below and rethrown wrapped together with the file name.
        throw new IOException("file not found!");
      }
      
      // create global image data buffer
      DataInputStream imageStream = 
        new DataInputStream(fileData);

      // read the image count at first
      short numImages = imageStream.readShort();
      
      // The count is a signed short, so at most 32767 images. Zero or negative counts are rejected
      // before any array is allocated.
      if ( numImages <= 0 )
      {
        throw new IllegalArgumentException
          ("number (" + numImages + ") of images not valid");
      }
      
      // create list for storing the size of each image within the archive file
      int[] indices = new int[numImages];
      
      // create new instance of image array with the read amount of images
      Image[] images = new Image[numImages];
      
      // set max image size
      int maxSize = 0;
    
      // read sizes of all images (a short of -1 is followed by the size as int)
      for ( i = 0; i < indices.length; ++i )
      {
        // Sizes are stored as signed shorts. A size above 32767 is written as the marker -1
        // followed by the size as an int, e.g. -1 then 40000.
        indices[i] = imageStream.readShort();
        
        if ( indices[i] == -1 ) indices[i] = imageStream.readInt();
      
        // calculate maximum size
        maxSize  = Math.max(maxSize, indices[i]);
      }
      
      // Rejects an archive whose images are all empty, since a zero-length buffer could hold no
      // image.
      if ( maxSize <= 0 )
      {
        throw new IllegalArgumentException
          ("invalid max size (" + maxSize + ") determined");
      }
      
      // create image data buffer
      byte buffer[] = new byte[maxSize];
      
      // read data of all images
      for ( i = 0; i < indices.length; ++i )
      {
        // One buffer sized to the largest image is reused for every image, so each image must be
        // created before the next one is read.
        int totalRead = 0;
        int numBytesRead = 0;
        
        // read() may return fewer bytes than asked for, so it is repeated until the image is
        // complete or the stream ends.
        do
        {
          numBytesRead = 
            imageStream.read(buffer, totalRead, indices[i] - totalRead);
          
          if ( -1 != numBytesRead )
          {
            totalRead += numBytesRead;
          }
        }
        while ( -1 != numBytesRead && totalRead < indices[i] );
        
        // eventually there was unexpected end of stream reached
        if ( -1 == numBytesRead && totalRead < indices[i] )
        {
          throw new IllegalArgumentException("read image data is incomplete");
        }
        
        // Only the first indices[i] bytes of the buffer belong to this image; the rest may be left
        // over from a larger image.
        images[i] = createImage(buffer, 0, indices[i]);
      }
    
      // close the opened image stream
      imageStream.close();
      
      // invoke garbage collector
      System.gc();

      return images;
    }
    catch (final Exception ex)
    {
      // close the archive that the failure left open
      try
      {
        // Closing may fail as well; that error is dropped so the original failure is the one
        // reported.
        if ( null != fileData ) fileData.close();
      }
      catch (final IOException closeEx)
      {
      }
      // throwUnchecked() never returns; the throw only tells the compiler the method ends here.
      // The checked Exception reaches the caller undeclared.
      throw ImageTools.<RuntimeException>throwUnchecked(new Exception
        ( "ImageTools.loadImageArray() "
        + "\""       + fileName
        + "\" index " + i 
        + " [msg: \"" + ex.getMessage()
        + "\" class: " + ex.getClass().getName()
        + "]"
        ));
    }
    
  } // end of loadImages()


  /**
   * Decodes a bytearray containing a "*.png" image into an instance of the 
   * Image class, applying fixed color adjustments to the palette.
   * <br><br>
   * The "*.png" data is expected to contain an indexed palette "PLTE", 
   * whose entries are modified and whose checksum is recalculated. 
   * If the data is no "*.png" data, no image can be created.
   * 
   * @param dataArray the byte array with the "*.png" representation of the image 
   * @param offset not applied, the data is always read from index 0
   * @param length the length of the required area within the data
   * @param contrast not applied
   * @param rmodulator not applied
   * @param gmodulator not applied
   * @param bmodulator not applied
   * @return the created image 
   */
  public static Image decodeAdjustedPng ( final byte[] dataArray
                                        , final int offset
                                        , final int length
                                        , final int contrast
                                        , final int rmodulator
                                        , final int gmodulator
                                        , final int bmodulator
                                        )
    
  { 
    // fixed adjustments, the adjustment arguments are not applied
    int bmodulatormod  = -64;
    // These are percentages: blue is reduced by 64 % and green by 32 %. Because two of them are
    // nonzero, modify is always true and the palette is always rewritten.
    int rmodulatormod = 0;
    int gmodulatormod = -32;
    int contrastmod   = 0;
    
    // Only the first length bytes are used, counted from index 0.
    int arrayLen = length;
    
    // the data is always read from its start
    final int dataOffset = 0;
    
    byte[]result = null;
    
    // Only data beginning with the 8-byte PNG signature is adjusted or copied.
    if ( matchesAt(dataArray, dataOffset, pngSignature) )
    {      
    
      final boolean modify =   0 != contrastmod 
                             || 0 != rmodulatormod 
                             || 0 != gmodulatormod
                             || 0 != bmodulatormod;

      if ( modify || 0 != contrastmod )
      {
        final byte[] life = new byte[arrayLen];

        // The palette is edited in a copy, so the caller's array is left unchanged.
        java.lang.System.arraycopy(dataArray, dataOffset, life, 0, arrayLen);

        // iterate chunks of file
        int ndx = pngSignature.length;

        // Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC. The
        // length counts only the data.
        int chunkLength = 0;

        int paletteChunkOffset = 0;
        
        // iterate all chunks and make sure, not to loose any chunk, while processing
        while ( ndx < arrayLen )
        {
          // calculate 4 bytes (int)
          chunkLength  =   ( (int)life[ndx  ] << 24 ) 
                         + ( ( (int)life[ndx+1] & 0xFF ) << 16 ) 
                         + ( ( (int)life[ndx+2] & 0xFF ) << 8 ) 
                         + ( (int)life[ndx+3] & 0xFF ); // suppress sign 
          
          // compare to PLTE type
          if ( matchesAt(life, ndx+4, paletteChunkType) )
          {
            // The signature takes bytes 0..7, so a found palette is always at 8 or later, and 0
            // means "not found".
            paletteChunkOffset = ndx;
        
            // Ends the scan. chunkLength keeps the palette's length for the steps below.
            ndx = arrayLen;
          }
          else
          {
            // e.g. a 13-byte chunk at offset 8 moves the index to 8 + 13 + 12 = 33.
            ndx += chunkLength+12; // add header data to length
            
            // make sure the int did not overflow
            if ( 0 > chunkLength ) ndx = arrayLen;
          }
        }

        if ( 0 < paletteChunkOffset )
        {
          // 48 data bytes give 16 entries of red, green and blue.
          final int paletteLength = chunkLength;
          
          // calculate number of palette entries (assumed to be a multible of 3)
          int paletteEntryCount = paletteLength / 3;

          // Skips the 4 length bytes and the 4 type bytes to reach the first entry.
          ndx = paletteChunkOffset+4+4;
        
          // The sums feed only the luma average, which is computed only when contrastmod is
          // nonzero.
          int sumRed = 0;
          
          int sumGreen = 0;
          
          int sumBlue = 0;
          
          for ( int j = 0; j < paletteEntryCount; ++j )
          {
            sumRed   += (life[ndx  ] & 0xFF); // add red
            sumGreen += (life[ndx+1] & 0xFF); // add green
            sumBlue  += (life[ndx+2] & 0xFF); // add blue
          }
          
          // e.g. channel averages of 200, 100 and 50 give (6000 + 5900 + 550) / 100 = 124.
          if ( 0 != contrastmod )
          {
            // get average values of each palettes channel 
            // multiply the initially applied percentage by 100 to improve precision
            averageLuma = 
              (  (sumRed  /paletteEntryCount)*30 // 30% of red is part of luma
               + (sumGreen/paletteEntryCount)*59 // 59% of green is part of luma
               + (sumBlue /paletteEntryCount)*11 // 11% of blue is part of luma
              )/100; // divide by 100 to correct the fraction of luma
          }
          
          ndx = paletteChunkOffset+4+4; // skip length and "PLTE"
      
          // iterate over all RGB values
          for ( int j = 0; j < paletteEntryCount; ++j )
          {
            // determine current color (suppress the bitflags of the sign byte)
            red   = life[ndx]   & 0xFF;
            green = life[ndx+1] & 0xFF;
            blue  = life[ndx+2] & 0xFF;

            if ( modify )
            {
              // apply change of lightness (change distance to average value)
              red   += contrastmod * (red   - averageLuma)/100;
              green += contrastmod * (green - averageLuma)/100;
              blue  += contrastmod * (blue  - averageLuma)/100;
              
              // apply separate modification of each color
              red   += red   * rmodulatormod/100;
              // e.g. green 200 with -32 becomes 200 - 64 = 136, and blue 200 with -64 becomes 72.
              // Integer division truncates, so a blue of 1 stays 1.
              green += green * gmodulatormod/100;
              blue  += blue  * bmodulatormod /100;
            }
            
            // set modified values
            life[ndx]    = (byte)java.lang.Math.min(java.lang.Math.max(0, red),   255);
            // Values are clamped to 0..255 before the cast. Values 128..255 become negative bytes
            // with the same bit pattern.
            life[ndx+1]  = (byte)java.lang.Math.min(java.lang.Math.max(0, green), 255);
            life[ndx+2]  = (byte)java.lang.Math.min(java.lang.Math.max(0, blue),  255);

            // Moves to the next RGB triple. After the last one the index sits right behind the
            // palette data.
            ndx += 3;
          }
          
          // the checksum follows the palette entries
          int crcOffset    = ndx;
          // CRC-32 starts with all bits set (-1) and is inverted at the end, as PNG requires.
          int tempChecksum = -1;
          
          // CRC-32 as used by the PNG chunks
          if ( crcTable == null )
          { 
            // The table is built once, for the first palette adjusted, and is reused by later
            // calls.
            crcTable = new int[256];
    
            for ( int n = 0; n < 256; ++n )
            {
              int c = n;
              
              // Eight steps, one per bit. 0xedb88320 is the reflected CRC-32 polynomial.
              for ( int k = 8; --k >= 0; )
              {
                if ((c & 1) != 0 )
                {
                  c = 0xedb88320 ^ (c >>> 1);
                }
                else
                {
                  c = c >>> 1;
                }
              }
              
              crcTable[n] = c;
            }
          }
          
          // The CRC covers the type and data bytes but not the length field.
          int pos = paletteChunkOffset+4; // skip palettes length
          
          // e.g. a 48-byte palette gives 52 bytes: 4 type bytes plus 48 data bytes.
          int k = paletteLength+4; // determine number of type and data bytes
    
          // calculate CRC32 of the chunk "PLTE"
          while ( --k >= 0 )
          {
            // The byte is sign-extended, but & 0xFF keeps the table index within 0..255.
            tempChecksum = crcTable[(tempChecksum ^ life[pos++]) & 0xFF] ^ (tempChecksum >>> 8);
          }
          
          // unsigned 32 bit value of the final checksum
          long crcValue = ~tempChecksum & 0xFFFFFFFFL;
          
          // set bytes by highest to lowest byte
          life[crcOffset]   = (byte)((crcValue >>> 24) & 0xFF); 
          life[crcOffset+1] = (byte)((crcValue >>> 16) & 0xFF);
          life[crcOffset+2] = (byte)((crcValue >>> 8)  & 0xFF);
          life[crcOffset+3] = (byte)(crcValue & 0xFF);
        }
    
        // use the adjusted copy
        result = life;
      }
      else if ( dataOffset == 0  && arrayLen == dataArray.length )
      {
        // The caller's array is passed on without a copy when it is used whole.
        result = dataArray;
      }
      else
      {
        // A partial length gets its own array of exactly that size, since the image is built from
        // the whole result array.
        final byte[] simple = new byte[arrayLen];

        java.lang.System.arraycopy(dataArray, dataOffset, simple, 0, arrayLen);

        result = simple;
      }
    }
    
    return createImage(result, 0, result.length);
  
  } // end decodeAdjustedPng()
  

  /**
   * Creates a copy of the image whose alpha values are scaled and dithered 
   * to be either fully opaque or fully transparent. 
   * @param image the image to change the fade transition of
   * @param min the percentage the alpha values are scaled with before dithering
   * @return the changed image
   */
  public static Image ditherFade ( final Image image
                                 , final int          min
                                 )
  {
    // read the pixels of the image
    final int width  = image.getWidth();
    final int height = image.getHeight();

    // One int per pixel in 0xAARRGGBB form, with rows stored one after another.
    final int[] buffer = new int[width*height];
    
    // The scan length equals the width, so row y starts at y * width.
    image.getRGB
    (
      buffer
    , 0
    , width
    , 0
    , 0
    , width
    , image.getHeight()
    );
    
    // coefficient to scale the alpha value with
    final int coefficient = min;
    
    // number of pixels between lines
    int n = width;
    
    // position within the buffer array
    int pos = 0;
    
    // the lines of the image
    for ( int y = ((buffer.length / n) - 1); y >= 0; --y) 
    {
      // the columns of the image
      for ( int x = 0; x < n; ++x)
      {
        // get alpha value from color
        final int alpha = ((buffer[pos] >>> 24) * coefficient) / 100;
        
        // check if current alpha level (depending on position) reaches the threshold
        int fade = (alpha + ditherMatrix[x & 3][y & 3]) >= 255 
                 ? 255
                 : 0;
        
        // set the level of the color using the current position
        buffer[pos] = (buffer[pos] & 0x00ffffff) | (fade << 24);
        
        // increment position
        ++pos;
      }
    }

    // Each alpha is scaled by min percent and becomes 255 where it plus the matrix entry reaches
    // 255, otherwise 0. With min 50 a fully opaque pixel gets 127, which passes at the 8 matrix
    // entries of 128 or more, so half the pixels stay. With min 0 every pixel is cleared, since
    // the largest entry is 240. y counts down while pos moves forward, which only flips the
    // pattern vertically. processAlpha true keeps these alpha values.
    final Image target = Image.createRGBImage(buffer, width, height, true);
      
    trackMemory(target);
    
    return target;
    
  } // end of ditherFade()
  

  /**
   * Reads a resource from the classpath into a byte array.
   * @param name the file name to access
   * @return the content of the resource
   * @throws IOException if the file do not exist 
   */
  public static byte[] readResource(final String name)
    throws IOException
  {
    // read image file
    InputStream temp = null;
        
    byte buffer[]     = null;
    int bytesReadLast = 0;
      
    // open temp
    if ( null == (temp = instance.getClass().getResourceAsStream(name)) )
    {
      throw new IOException("file \"" + name + "\" not found!");
    }

    // available() might return 0, then a default buffer size is used
    final int bufferSize = 
      temp.available() == 0 ? 512 : temp.available();
    
    // The buffer size only sets the chunk size. The loop reads until end of stream, so the result
    // is complete even if available() underestimates.
    buffer = new byte[bufferSize];

    // create data buffer
    ByteArrayOutputStream outByteBuffer = new ByteArrayOutputStream();
    
    // read all
    while ((bytesReadLast = temp.read(buffer,0,bufferSize)) != -1)
    {
      outByteBuffer.write( buffer, 0, bytesReadLast );
    }

    temp.close();
    
    return outByteBuffer.toByteArray();
    
  } // end of readResource()
  
  
  // helpers
  
  /**
   * Checks whether a byte sequence occurs at the given position.
   * @param where the data to search in
   * @param start the position within the data
   * @param testFor the byte sequence to compare with
   * @return true if all bytes match
   */
  private static boolean matchesAt (final byte[] where, final int start, final byte[] testFor)
  {
    for (int i = 0, n = testFor.length; i < n; i++ )
    {
      // where must hold at least start + testFor.length bytes, or the array access throws.
      if ( where[start+i] != testFor[i] ) 
      {
        return false;
      }
    }
    
    return true; // if every byte matches an element of the data sequence
    
  } // end matchesAt()
  

  /** 
   * Method for loading images and keep track of the amount of pixels reserved. 
   */
  public static Image loadImage(final String filename) throws IOException
  {
    final Image image = Image.createImage(filename);
    
    trackMemory(image);
    
    return image;
    
  } // end of loadImage()
  

  /** 
   * Method for creating images and keep track of the amount of pixels reserved. 
   */
  private static Image createImage(final byte[] buffer, final int offset, final int length)
  {
    // The offset parameter is not applied; the image is always read from index 0.
    final Image image = Image.createImage(buffer, 0, length);
    
    trackMemory(image);
    
    return image;
    
  } // end of createImage()
  

  /**
   * Keeps track of the image memory consumption by increasing an internal counter
   * by the amount of bytes the image consumes.
   * @param image the image to be counted
   */
  private static void trackMemory (final Image image)
  {
    // e.g. 100 x 50 gives 5000 pixels, which are counted as 10000 bytes.
    int pixelCount = image.getHeight() * image.getWidth();

    // every pixel needs of 2 bytes
    int bytes = pixelCount << 1;
    
    // The counter only grows; no image is ever subtracted.
    totalBytes += bytes;
    
  } // end trackMemory()


  /**
   * Throws the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked (final Throwable thrown)
    throws T
  {
    // The cast to T is erased at runtime, so a checked exception leaves here without a
    // declaration.
    throw (T) thrown;
    
  } // end throwUnchecked()
  
} // end of class ImageTools
