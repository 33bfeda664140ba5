/*
 * Reads mission definitions from a bundled config file into a table keyed by index strings "0" up
 * to NUM-1, each entry a MissionData that fills itself through load.
 */
package unnamed;

import java.util.Hashtable;

public final class MissionLoader2 {

	public ConfigReader missionFile = null;
	public Hashtable missions;

	public MissionLoader2() {
		missions = new Hashtable();
	}

	public final void loadMissions() {
		try {
			missionFile = new ConfigReader("/res/Mission.txt", ("Mission"),
					("MissionEND"));
			int count = Integer.parseInt(missionFile.getValue("NUM"));
			for (int index = 0; index < count; index++) {
				MissionData mission = new MissionData();
				mission.load(missionFile, (Integer.toString(index)));
				missions.put(Integer.toString(index), mission);
			}
			// The reader is dropped so its contents can be collected; a failure is printed and
			// keeps the missions loaded so far.
			missionFile = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
