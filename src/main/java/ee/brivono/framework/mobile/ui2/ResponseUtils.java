/*
 * Helpers that read a stream as UTF-8 text into a Map, and that set a list index and then run the
 * list's stored listener.
 */
package ee.brivono.framework.mobile.ui2;

import com.codename1.f.j;
import com.codename1.l.b.b_2;
import com.codename1.l.n;
import com.codename1.l.w;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class ResponseUtils {

	public static Map parseJson(InputStream in) throws IOException {
        
        // Decoding is fixed to UTF-8 whatever charset the response declares.
        InputStreamReader reader = new InputStreamReader(in, "utf-8");
        
        return ResponseUtils.parseJsonReader(reader);
	}

	public static Map parseJsonReader(InputStreamReader reader) throws IOException {
		// A new j per call; the Map is whatever its a method builds from the reader.
		j parser = new j();
        
        Map response = parser.a(reader);
        
        return response;
	}
	
	public static void selectAndNotify(w list, int index) {
		
        list.a(index);
        
        // Looked up under the property key theActionListener; without it only the index change
        // happens and a warning is printed.
        final b_2 listener = (b_2)list.e("theActionListener");
        if(listener != null) {

        	// The listener call, with a null argument, is handed to n.d().a in a Runnable instead
        	// of running inline.
        	n.d().a(new Runnable() {

        		public void run() {

        			listener.a(null);

        		}
        	});			
        } else 
        	System.out.println("Warning: list listener not defined!");

		
	}

}
