/*
 * Loads images, raw resource bytes and a table of numbered strings from the application's
 * resources. loadStrings reads a UTF-8 text file through readLine into two parallel Vectors of
 * integer ids and values, and lookupString searches them, so loadStrings must run before any
 * lookup. Missing images and resources are reported on the console and give null.
 */
package lines;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	static Image loadImage(String imageName) {
		Image img = null;
		try {
			img = Image.createImage("/" + imageName + ".png");
		} catch (IOException e) {
			System.out.println("can't find image : " + imageName);
		}
		return img;
	}
	
	public static byte[] readResourceBytes(String name) {
		byte[] resData = null;
		// getResourceAsStream treats a name with a leading slash as an absolute resource path.
		if (name.charAt(0) != '/') { //если не слеш в начале имени ресурса, то добавим
			name = '/' + name;
		}
		InputStream in = null;
		try {
			in = name.getClass().getResourceAsStream(name);
			byte[] tmpbuf = new byte[1024];
			int len = 1;
			ByteArrayOutputStream outb = new ByteArrayOutputStream(); 
			// The stream is drained in 1024-byte chunks until read returns a count of 0 or less.
			// If the stream is null or a read fails, the exception is caught and null is returned.
			while (len > 0) {
				len = in.read(tmpbuf);
				if (len > 0) {
					outb.write(tmpbuf, 0, len);
				}
			}
			resData = outb.toByteArray();
		}
		catch (Exception e) {
			System.out.println("can't find res : " + name);
		}
		try {
			// in may be null here, and the resulting exception is swallowed along with any close
			// failure.
			in.close();
		} catch (Exception e) {
		}
		return resData;
	}

	// Reads one UTF-8 encoded line; returns the last byte read (-1 at end of stream)
	private static int readLine(DataInputStream din, StringBuffer strbuf) throws IOException {
		strbuf.setLength(0); 
	    int ch;
		// A zero byte also ends the line, and that case returns 0 instead of -1.
		while ((ch = din.read()) > 0 && ch != '\n') {
		    switch ((ch & 0xff) >> 4) {
		        case 0:
		        case 1:
		        case 2:
		        case 3:
		        case 4:
		        case 5:
		        case 6:
		        case 7:
		        	// Carriage returns are dropped, so CRLF files give the same lines as LF files.
		        	if (ch != '\r') {
		        		strbuf.append((char) (ch & 0xFF));
		        	}
		            break;
		        case 12:
		        case 13:
		        	int second = din.read();
					if (second >= 0) {
						if ((second & 0xC0) != 0x80) {
							throw new IOException();
						}
						// The lead byte's low five bits and the continuation byte's low six bits
						// are joined. For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
						strbuf.append((char) (((ch & 0x1F) << 6 | (second & 0x3F))));
					}
			        break;
		        case 14:
		        	int middle = din.read();
					int last;
					if (middle >= 0 && (last = din.read()) >= 0) {
						if (((middle & 0xC0) != 0x80) || ((last & 0xC0) != 0x80)) {
							throw new IOException();
						}
						strbuf.append((char) (((ch & 0x0F) << 12 | (middle & 0x3F) << 6 | (last & 0x3F))));
					}
			        break;
		        default:
		            // A stray continuation byte, or a lead byte of four or more bytes, aborts
		            // reading. loadStrings then keeps only the lines stored so far.
		            throw new IOException();
		        }
		}
		return ch;
	}
	
	private static Vector values = null;
	private static Vector keys = null;
	static boolean loadStrings(int langId) {
		values = new Vector();
		keys = new Vector();						
		DataInputStream dataInputStream = new DataInputStream(values.getClass().getResourceAsStream("/" + 0 + ".txt"));
		StringBuffer buf = new StringBuffer();
		try {
			String str;
			dataInputStream.skip(3); // убрали BOM
			// readLine returns -1 at the end of the stream, also for a last line with no
			// trailing newline, which is then stored before the loop ends.
			while (readLine(dataInputStream, buf) != -1 || buf.length() > 0) {
				str = buf.toString();
				try {
					// The line is split at its first '='. A line without one makes substring(0,
					// -1) throw, and it is skipped. For example, "12=On" stores key 12 and value
					// "On".
					String key = str.substring(0, str.indexOf("="));
					String value = str.substring(str.indexOf("=") + 1);
					// keys and values grow together, so the same index always pairs an id with its
					// text.
					keys.addElement(new Integer(Integer.parseInt(key)));				
					values.addElement(value);
				} catch (StringIndexOutOfBoundsException e) {
					System.out.println("wrong string: " + str);
				} catch (NumberFormatException e) {
					System.out.println("wrong key: " + str);
				}
			}			
		} catch (IOException e) {
		}
		try {
			dataInputStream.close();
		} catch (IOException e) {
		}
		return true;
	}	
		
	static String lookupString(int id) {
		for (int i = 0; i < keys.size(); i++) {
			// The first stored entry wins when an id appears twice. An unknown id returns null,
			// and a call before loadStrings fails because keys is still null.
			if (((Integer) keys.elementAt(i)).intValue() == id) {
				return (String) values.elementAt(i);
			}
		}
		return null;
	}
}
