/*
 * Holds one mission record read from /res/Mission.txt, where each field comes from a key formed
 * from the section key plus a suffix such as num, Tname, State or Prezi.
 */
package unnamed;

public final class MissionData {

    public String[] lines;

    public String title;
    public String name;

    public String intro;
    public int state;
    public int[] prezi;
    public int missionCount;
    public int missionTarget;

    public MissionData() {
        lines = null;
        title = null;
        name = null;
        intro = null;
        state = 0;
    }

    public final void load(ConfigReader file, String key) {
        // The reader is built with key and key + "END" as its two bounds, and every lookup below
        // uses keys prefixed with key.
        ConfigReader r = new ConfigReader("/res/Mission.txt", key, new StringBuffer().append(key).append("END").toString());

        String value = r.getValue(new StringBuffer().append(key).append("num").toString());
        // The num entry gives the line count, and lines are then read from key0, key1 and so on; a
        // missing or non-numeric count makes parseInt throw, which load does not catch.
        lines = new String[Integer.parseInt(value)];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = r.getValue(new StringBuffer().append(key).append(Integer.toString(i)).toString());
        }
        title = r.getValue(new StringBuffer().append(key).append("Tname").toString());
        name = r.getValue(new StringBuffer().append(key).append("name").toString());
        intro = r.getValue(new StringBuffer().append(key).append("Intor").toString());
        value = r.getValue(new StringBuffer().append(key).append("State").toString());
        state = Integer.parseInt(value);

        String[] split = r.getValues(new StringBuffer().append(key).append("Prezi").toString());
        // The Prezi list starts with its own length, so values 2, 10, 20 give prezi {10, 20};
        // values past that length are ignored.
        int dataSize = Integer.parseInt(split[0]);
        prezi = new int[dataSize];
        for (int i = 0; i < prezi.length; i++) {
            prezi[i] = Integer.parseInt(split[i + 1]);
        }

        split = r.getValues(new StringBuffer().append(key).append("mis").toString());
        // The mis entry supplies two numbers, count first and target second.
        missionCount = Integer.parseInt(split[0]);
        missionTarget = Integer.parseInt(split[1]);
        System.gc();
    }
}
