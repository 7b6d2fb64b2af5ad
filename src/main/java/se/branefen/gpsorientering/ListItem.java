package se.branefen.gpsorientering;

/** A one row item in a list */
final class ListItem {
	/**
	 * Row label plus its checked and enabled flags, all publicly mutable.
	 */
	public String name;
	public boolean checked;
	public boolean enabled;
	
	public ListItem(String name, boolean checked, boolean enabled) {
		this.name = name;
		this.checked = checked;
		this.enabled = enabled;
	}
}
