package trade3;

/** An item kind: its id, its name (the code players type) and whether it stacks. */
public class ItemTemplate {

	public int id;

	public String name;

	public boolean stackable;

	public ItemTemplate(int id, String name, boolean stackable) {
		this.id = id;
		this.name = name;
		this.stackable = stackable;
	}
}
