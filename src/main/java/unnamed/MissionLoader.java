/*
 * Reads NUM mission records from /res/mission1.txt. Record keys start at "1", and record k fills
 * titles[k-1] and descriptions[k-1] from its first two values.
 */
package unnamed;

public final class MissionLoader
{
	public ConfigReader loader;
	public String[] titles;
	public String[] descriptions;
	public MissionLoader() {
		this.loader = null;
	}
	public final void loadMissions() {
		this.loader = new ConfigReader("/res/mission1.txt", "mission", "missionEND");
		final int count = Integer.parseInt(this.loader.getValue("NUM"));
		String[] values = null;
		this.titles = new String[count];
		this.descriptions = new String[count];
		for (int i = 1; i <= count; ++i) {
			values = this.loader.getValues(Integer.toString(i));
			this.titles[i - 1] = values[0];
			this.descriptions[i - 1] = values[1];
		}
	}
}
