package trade5;

/** What kind of item a bag slot holds. */
public final class ItemTemplate {
	public final int id;

	public final String name;

	public final boolean isStackable;

	public ItemTemplate(final int id, final String name, final boolean isStackable) {
		this.id = id;
		this.name = name;
		this.isStackable = isStackable;
	}
}
