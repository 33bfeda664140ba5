package unnamed;

public final class MoneyTable {
	
	public ConfigReader reader = null;
	public String[]names;
	public String[]descriptions;
	public int[]amounts;
	public int[]limits;
	public int[]costs;

	/**钱币表*/
	public final void loadTable(){
		// Num gives the row count. Row i holds name, description, amount, limit, cost in that order.
		// The reader is dropped afterwards so its data can be collected.
		reader=new ConfigReader("/res/Money.txt","Money","MoneyEnd");
		int num=Integer.parseInt(reader.getValue("Num"));

		names=new String[num];
		descriptions=new String[num];
		amounts=new int[num];
		limits=new int[num];
		costs=new int[num];
	
		String[]row=null;
		for(int i=0;i<num;i++){
			row=reader.getValues(Integer.toString(i));
			names[i]=row[0];
			descriptions[i]=row[1];
			amounts[i]=Integer.parseInt(row[2]);
			limits[i]=Integer.parseInt(row[3]);
			costs[i]=Integer.parseInt(row[4]);
		}
		reader=null;
		System.gc();
	}
	
}
