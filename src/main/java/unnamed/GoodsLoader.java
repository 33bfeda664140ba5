package unnamed;

import java.util.Hashtable;

public final class GoodsLoader
{
	public Hashtable goods;
	public ConfigReader loader;
	public GoodsLoader() {
		this.goods = null;
		this.loader = null;
	}
	public final boolean loadGoods() {
		return this.parseGoods();
	}
	/**
	 * Keys run from "0" up to Num-1. Any exception is printed and returns false, leaving goods null
	 * or partly filled.
	 */
	private boolean parseGoods() {
		try {
			this.loader = new ConfigReader("/res/goods.txt", "GOODS", "GOODSEND");
			final String value = this.loader.getValue("Num");
			final int count = Integer.parseInt(value);
			this.goods = new Hashtable();
			String[] values = null;
			for (int i = 0; i < count; ++i) {
				values = this.loader.getValues(Integer.toString(i));
				final StageConfig item = new StageConfig();
				item.parseRecord(values, i);
				this.goods.put(Integer.toString(i), item);
			}
			this.loader = null;
			System.gc();
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
