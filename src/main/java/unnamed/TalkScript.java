/*
 * Holds one map's dialogue from /res/talk.txt as parallel arrays of speaker, type and line, and
 * walks them through an indices array that lists which entries make up the current talk, with
 * index as the position in that array. When MainCanvas.busy with phase 1, text and type come from
 * altTexts and altTypes instead.
 */
package unnamed;

public final class TalkScript {

    public ConfigReader reader;

    public String[] lines;
    public int index;
    public String[] speakers;
    public String[] altTexts;

    public int[] indices;
    public int[] types;
    public int[] altTypes;

    public TalkScript() {
        reader = null;
        lines = null;
        altTexts = null;
        altTypes = null;
    }

    public final void loadMap(int mapId) {
        reader = new ConfigReader("/res/talk.txt", new StringBuffer().append("MAP_").append(mapId).toString(), new StringBuffer().append("MAP_").append(mapId).append("END").toString());
        int count;
        // A count of 0 returns before any array is replaced, so the arrays from an earlier load
        // stay as they were.
        if ((count = Integer.parseInt(reader.getValue("Num"))) == 0) {
            return;
        }
        String[] entry;
        types = new int[count];
        speakers = new String[count];
        lines = new String[count];
        for (int i = 0; i < count; ++i) {
            // Each entry holds three values: speaker, type and line.
            entry = reader.getValues(Integer.toString(i));
            speakers[i] = entry[0];
            types[i] = Integer.parseInt(entry[1]);
            lines[i] = entry[2];
        }

        // The reader is needed only while parsing and is dropped once the arrays are filled.
        reader = null;
        System.gc();
    }

    public final String currentSpeaker() {
        // indices maps a talk position to an entry, so indices {4, 5, 6} with index 1 reads entry
        // 5.
        return speakers[indices[index]];
    }

    public final boolean advance() {
        boolean flag = false;
        // Stepping past the end sets index back to the last entry and returns true: with three
        // indices, index 2 becomes 3, is reset to 2 and reports the end.
        if (++index == indices.length) {
            index = indices.length - 1;
            flag = true;
        }
        return flag;
    }

    public final void release() {
        lines = null;
        indices = null;
        types = null;
        speakers = null;
        altTexts = null;
        altTypes = null;
        System.gc();
    }

    public final String setIndices(int[] indices) {
        if (this.indices != null) {
            this.indices = null;
        }
        // The array is kept as given and index is not reset here, so callers set index themselves.
        this.indices = indices;
        System.out.println(this.indices.length);
        if (MainCanvas.busy && MainCanvas.phase == 1) {
            return altTexts[this.indices[index]];
        }
        return lines != null ? lines[this.indices[index]] : null;
    }

    public final int currentType() {
        if (MainCanvas.busy && MainCanvas.phase == 1) {
            return altTypes[indices[index]] == -1 ? -1 : altTypes[indices[index]];
        }
        return types[indices[index]] == -1 ? -1 : types[indices[index]];
    }

    public final String currentLine() {
        return MainCanvas.busy && MainCanvas.phase == 1 ? altTexts[indices[index]] : lines[indices[index]];
    }
}
