package ee.brivono.framework.mobile;

/**
 * ItemList entry: shows its title and carries an id.
 */
class ListItem extends LabelItem implements IdProvider {

	private int id;

	public ListItem(int id, String title) {
		super(title);
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
