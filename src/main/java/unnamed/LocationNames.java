/*
 * A shared table of location display names, looked up by index; index 0 holds a single space.
 */
package unnamed;

public interface LocationNames {

	public static final String[] locationNames = new String[] { " ", "云林村", "药店", "森林", 
			"神州大陆", "飞云城", "酒楼一层", "酒楼第2层", 
			"武器店", "李府", "江边", "水下通道", 
			"排帮的大门", "排帮的大堂 ", "长信军府 ", "地下通道", 
			"长信军府", "长信军府", "长信军府", "长信军府", 
			"大地洞", "荒原", "沙漠", "雪山",
			"喀嚓湖", "寺庙", "祭坛", "后山 ", 
			"后山 "};
}
