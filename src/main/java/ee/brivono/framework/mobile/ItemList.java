package ee.brivono.framework.mobile;

import com.codename1.l.e.d;

public class ItemList extends d {
	
	public void addItem(int id, String title) {
		a( new ListItem(id, title) );
	}

	public void setCurrentId(int id) {
		for(int i = 0; i < a(); i++)
			if( ((ListItem)a(i)).getId() == id)
				c(i);
	}
	
	/**
	 * Returns 0 when the index from b() is not below a().
	 */
	public int getCurrentId() {
		int idx = b();
		return idx < a() ? ((ListItem)a(idx)).getId() : 0;
	}
}
