/*
 * Holds fixed tables of display labels and RGB colors, each read by index, so a numeric code held
 * elsewhere picks the entry at that position; only the arrays that share a length are meant to
 * line up with each other.
 */
package unnamed;

public final class GameConstants
{
	public static final String[] serverStatusNames = {
		"未开放", "测试中", "开放中", "维护中"
	};
	
	public static final String[] genderNames = {"男", "女"};
	
	public static final String[] factionNames = {"洛", "漠", "邪"};
	/**
	 * The first three entries match factionNames in the same order, so indexes 0 to 2 give the
	 * same label in both arrays, while index 3 exists only here.
	 */
	public static final String[] factionNamesFull = {"洛", "漠", "邪", "鼎"};
	
	public static final String[] weaponTypeNames = {"弓", "弩", "魔杖", "刀", "剑", "斧", "枪", "戟", "大斧"};
	
	public static final String[] jobNames = {"狂战士", "武士", "神射手", "道士"};
	
	public static final String[] colorNames = {"白", "绿", "黄", "橙", "紫"};
	/**
	 * Lines up with colorNames and colorHexCodes by index, five entries each; every value is
	 * 24-bit 0xRRGGBB with no alpha, and the hex string at that index spells it in lowercase, e.g.
	 * index 1 is 0x7AEA03 and "7aea03".
	 */
	public static final int[] colorValues = {0xFFFFFF, 0x7AEA03, 0xFFF603, 0xFC7E03, 0xFF00A2};
	public static final String[] colorHexCodes = {"ffffff", "7aea03", "fff603", "fc7e03", "ff00a2"};

	public static final String[] bodySlotNames = {
		"头", "颈", "胸", "脚", "饰物", "婚戒", "左手", "右手", "双手", "护腿", "肩膀"
	};

	public static final String[] cardTypeNames = {"怪物卡", "时装卡"};


	public final static String[] attackTypeNames = {"攻击", "魔法", "伤害"};
	public final static String[] modifyOperatorNames = {"增加", "增加", "设置为"};
	
	public final static String[] levelNumerals = {"一", "二", "三", "四", "五"};
	
	public final static String[] attributeNames = {
		"等级", "经验", "生命", "内力", "最大生命", "最大内力", "最小攻击力", "最大攻击力", "防御力", "武功伤害", "抗性", "必杀率", "闪躲率", "命中率", "力量", "敏捷", "体质", "内功", "分配点"
	};
	
	public final static String[] tableHeaders = {"ID", "名字", "性别", "势力", "红名值", "帮派"};
	
	public final static String[] encounterStatNames = {
		"遇怪几率", "魂魄掉落", "金钱掉落", "打怪经验", "翅膀", "自动+血", "自动+蓝", "帮贡"
	};
	
	public final static String[] rewardTypeNames = {
		"装备", "道具", "技能书", "怪物", "金钱", "魂魄", "个人贡献", "帮派贡献", "骑宠", "骑上骑宠", 
		"洛声望", "漠声望", "邪声望", "鼎声望", "帮派声望",
		"世界声望"
	};
	
	/**
	 * Its nine entries match the first nine of rewardTypeNames by position, so an index below 9
	 * points at the same kind of entry in both.
	 */
	public final static String[] itemKindNames = {
		"装备", "道具", "技能", "怪物", "金钱", "魂魄", "个人贡献", "帮派贡献", "骑宠"
	};
	
	public final static String[] npcTags = { "", "普通NPC", "(杂)", "(技)", "(魂)", "(寄)", 
		"(锻)", "(缉)", "(恢)", "(帮)", "(师)", "(婚)", "(传)", "(游)", "(票)"
	};

	public static final String[] senderNames = {"系统", "GM"};
	
	public static final String[] guildRankNames = {"帮众", "长老", "护法", "帮主"};

	/**
	 * Ten colors in the same 0xRRGGBB form as colorValues, read by ranking index.
	 */
	public static final int[] rankingTypeColors = {
		0xFF0505, 0xFF0505, 0xFF544D, 0xFF4D4A, 0xFFFFFF, 0x73FF52, 0x9AFF56, 0x3FE203, 0x52F303, 0x04AD13
	};
	
	//--------------------------------------------------------------
	
	public final static String[] specialItemNames = {
		"开孔器",
		"元素升级石",
		"保护石"
	};
	
	//--------------------------------------------------------------
	
	private static String[] titlePrefixes = {"", "", "帮", "日", "", "声"};
	
	//--------------------------------------------------------------
	
	public GameConstants() {
		super();
	}

}
