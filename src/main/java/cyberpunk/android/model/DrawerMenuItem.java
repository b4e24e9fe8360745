/*
 * Plain holder for one drawer entry; AdapterDrawer shows title as the row text and loads thumb as
 * an image URL.
 */
package cyberpunk.android.model;

public class DrawerMenuItem {
	public String id;
	public String title;
	public String value;
	public String thumb;

	public DrawerMenuItem(){	}
	public DrawerMenuItem(String id, String title, String value, String thumb){
		this.id = id;
		this.title = title;
		this.value = value;
		this.thumb = thumb;
	}
}
