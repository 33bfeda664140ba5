/*
 * Reads NPC coordinates for one map from the "MAP_<id>" to "MAP_<id>END" section of /res/NPC.txt
 * into npcPositions. It also prints the count and each coordinate to standard output.
 */
package unnamed;

public final class NpcLoader
{

    public NpcLoader()
    {
        loader = null;
    }

    public final void loadNpcs(int mapId)
    {
        loader = new ConfigReader("/res/NPC.txt", (new StringBuffer()).append("MAP_").append(mapId).toString(), (new StringBuffer()).append("MAP_").append(mapId).append("END").toString());
        
        //获取NPC的个数
        int n = Integer.parseInt(loader.getValue((new StringBuffer()).append(mapId).append("Num").toString())); 
        System.out.println(n);
        
        // Allocated before the zero check, so even an empty map replaces positions left from an
        // earlier call.
        npcPositions = new int[n][2];
        // A count of 0 leaves npcPositions empty and keeps loader.
        if(n == 0)
            return;
        
        String line[] = null;
        
        for(int i = 0; i < n; i++)
        {
            //获取NPC的X,Y坐标
            line = loader.getValues(Integer.toString(i));
            // The coordinates are kept exactly as read, with no scaling.
            npcPositions[i][0] = Integer.parseInt(line[0]);
            System.out.println(npcPositions[i][0]);
            npcPositions[i][1] = Integer.parseInt(line[1]);
            System.out.println(npcPositions[i][1]);
        }

        // The reader is dropped only after all entries have been read.
        loader = null;
        System.gc();
    }

    public int npcPositions[][];
    public ConfigReader loader;
}
