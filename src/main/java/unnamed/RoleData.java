/*
 * Holds a role's profile, stats, equipment, mounts, skills and task list, filled section by
 * section by readSection, where each flag value selects a fixed sequence of reads from the stream.
 * Tasks live in the items Vector and are found or replaced by taskId or title. Skills live in the
 * inherited skills Vector and are filtered by a faction bit in addSkill. The iconIds and
 * iconLevels arrays feed bodyImages, weaponImages and armorImages, which build ResManager image
 * keys and fall back to default keys when a load returns null. copy builds a new instance through
 * copyFrom, then copies stats, modifiers, equipment and props.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Role record that loads itself in tagged sections from a stream; its own save writes only nextExp,
 * every stats entry and experience.
 */
public final class RoleData extends Combatant
{
	/**
	 * Set by readSection section 0 to true when the stored byte is 0; bodyImages draws layer 3
	 * only while it is true.
	 */
	public boolean	enabled;		//是否启用中
	
	public int	nextExp;			//升级所需经验
	public int	level;
	public int	rank;				//角色排名
	public int	race;				//加入阵营
	public int	subType;
	public int	faction;			//势力
	
	public int	money;
	public int	experience;

	public int	maxLevel;
	public int	price;				//招募价格
	public int	gold;
	
	public int	hp;
	/**
	 * With -1, bodyImages leaves layer 8 empty; ids below ActorSprite.speedTable.length load by
	 * key, and larger ones go through ResManager.loadRoleImage.
	 */
	public int	attrId = -1;					//属性动画编号
	public int	weight;
	
	public int	speed;
	/**
	 * Both prop states are read in section 0, A before B, right after iconIds[7].
	 */
	public int	propStateB = -1;
	public int	propStateA = -1;
	
	/**
	 * Read at the start of section 6, before the horse count.
	 */
	public int	maxSlots;

	/**
	 * Eight slots, with -1 meaning unset. bodyImages uses indices 0, 1, 4, 5, 6 and 7,
	 * weaponImages uses 2 and armorImages uses 3.
	 */
	private int [] iconIds;
	
	public Equipment [] 	equipments;	//装备
	public Horse []		horses;		//卦象
	public Prop []			props;
	/**
	 * Holds Task objects. It is created only by readSection section 5, and addTask replaces any
	 * entry with the same taskId.
	 */
	public Vector			items;		//物品
	
	public String	extra;				//其它说明
	public String	comment;			//评语
	public String	summary = "";
	public String	title;
	public String	note;
	/**
	 * Three bytes that bodyImages uses as fallback ids. Section 7 also sets index 0 from an int
	 * cast to byte.
	 */
	public byte []	iconLevels;
	public int	id;					//角色编号
	public int	charm;				//魅力
	public int	wantedTime;			//通缉时间
	public int	transformId = -1;	//变身编号, -1 = 无
	public int	curHorseId = -1;	//当前骑宠, -1 = 无
	public int	depotMax;			//仓库容量
	public String	depotPassword;	//仓库密码
	public Object	effects;		//ResManager.readEffects

	/**
	 * Loaded by section 8 and unscrambled right after; it stays null if loading fails.
	 */
	public ActorSprite battleChat = null;
	
	//创建新实例
	public RoleData( )
	{
		// One entry per attribute name. save writes all of them, while readSection fills indices 0
		// to 18 across sections 1 and 2.
		stats = new int [ GameConstants.attributeNames.length ];
		// All slots start at -1, so the image builders treat them as unset until section 0 is
		// read.
		iconIds = new int [ 8 ];
		for( int i = 0;i < iconIds.length;i++ )
		{
			iconIds[ i ] = -1;
		}
		iconLevels = new byte[ 3 ];
	}
  
	public final int taskCount( )
	{
		// Calls updateStatus on every task and counts those that do not return 3.
		int count = 0;
		for( int i = items.size( ) - 1;i >= 0;i-- )
		{
			if( ( ( Task )items.elementAt( i ) ).updateStatus( ) != 3 )
				count++;
		}
		return count;
	}

	public final Task taskById( int type )
	{
		// Returns null when no task has this taskId.
		Task task = null;
		for( int i = items.size( ) - 1;i >= 0;i-- )
		{
			if( ( ( Task )items.elementAt( i ) ).taskId == type )
			{
				task = ( ( Task )items.elementAt( i ) );
				break;
			}
		}
		return task;
	}

	public final Task findTask( String name )
	{
		// name is the receiver of equals, so a null name throws, while a task with a null title
		// simply fails to match.
		Task task = null;
		for( int i = items.size( ) - 1;i >= 0;i-- )
		{
			if( name.equals( ( ( Task )items.elementAt( i ) ).title ) )
			{
				task = ( ( Task )items.elementAt( i ) );
				break;
			}
		}
		return task;
	}
	

	public final boolean canUseSkill( Skill skill  )
	{
		// All three checks must hold: stat 3 at least the skill's cost (its stats[3] plus its
		// extra cost), the skill already present in skills, and the skill's stats[0] no higher
		// than this role's stat 0.
		return getStat ( 3 ) >= skill.getCost ( ) && skills.contains ( skill ) && skill.stats[ 0 ] <= getStat( 0 );
	}
	
	public final void copyFrom( RoleData role )
	{
		// Copies only profile fields and the icon arrays. Stats, modifiers, equipment, props,
		// skills and tasks are left alone; copy handles the first four.
		name			= role.name;
		level			= role.level;
		faction			= role.faction;
		maxLevel		= role.maxLevel;
		extra			= role.extra;
		rank			= role.rank;
		comment			= role.comment;
		race			= role.race;
		enabled			= role.enabled;
		// An empty extra is stored as null, the same rule section 0 applies, so hasName returns
		// false for it.
		if( extra == null || extra.equals( "" ) )
			extra = null;
		price			= role.price;
		summary			= role.summary;
		hp				= role.hp;
		attrId			= role.attrId; 
		propStateB		= role.propStateB;
		propStateA		= role.propStateA;
		speed 			= role.speed;
		gold			= role.gold;
		title			= role.title;
		// Copies into this instance's own arrays, so the source arrays must be no longer than the
		// 8 and 3 entries allocated here.
		System.arraycopy( role.iconIds, 0, iconIds, 0, role.iconIds.length );
		System.arraycopy( role.iconLevels, 0, iconLevels, 0, role.iconLevels.length );
	}

	public final void addTask( Task item )
	{
		// Removes the first entry with the same taskId, scanning from the end, then appends; a
		// re-added task therefore moves to the end of the list.
		for( int i = items.size( ) - 1;i >= 0;i-- )
		{
			if( ( ( Task )items.elementAt( i ) ).taskId == item.taskId )
			{
				items.removeElementAt( i );
				break;
			}
		}
		items.addElement( item );
	}

	@Override
	public final Combatant copy( )
	{
		// The clone gets fresh stats and modifiers arrays; its equipment and props arrays are new
		// but hold the same element objects.
		RoleData clone = new RoleData( );
		clone.copyFrom( this );
		System.arraycopy( stats, 0, clone.stats, 0, stats.length );
		if( modifiers != null )
		{
			// Builds an int[modifiers.length][3] by reflection; only the first three values of
			// each row are copied.
			int [] dims = { modifiers.length, 3 };
			clone.modifiers = (int [][])Array.newInstance( Integer.TYPE, dims  );
			for( int i = 0;i < clone.modifiers.length;i++ )
			{
				clone.modifiers[ i ][ 0 ] = modifiers[ i ][ 0 ];
				clone.modifiers[ i ][ 1 ] = modifiers[ i ][ 1 ];
				clone.modifiers[ i ][ 2 ] = modifiers[ i ][ 2 ];
			}
		}
		if( equipments != null )
		{
			clone.equipments = new Equipment[ 10 ];
			System.arraycopy( equipments,0,clone.equipments,0,equipments.length );
		}
		if( props != null )
		{
			clone.props = new Prop[ 2 ];
			System.arraycopy( props,0,clone.props,0,props.length );
		}
		return clone;
		
	}

	@Override
	public final boolean addSkill( Skill skill )
	{
		if( skills == null )
			skills = new Vector( );
		boolean added;
		// Bit faction of stats[2] must be set. For example, stats[2] = 5 (binary 101) allows
		// faction 0 and 2. A skill already in the list is not added twice.
		if( ( ( 1 & ( skill.stats[ 2 ] ) >> faction ) == 1 ) && !skills.contains( skill ) )
		{
			skills.addElement( skill );
			added = true;
		}
		else
		{
			added = false;
		}
		return added;

	}

	public final boolean canUseItem( Prop prop )
	{
		// Needs attribute 0 of the prop to equal 1 and stat 0 to be at least the prop's level.
		// meetsSpecialRequirement makes the same check on attribute 2.
		return prop.attributes[ 0 ] == 1 && getStat( 0 ) >= prop.level;

	}

	public final Skill getSkill( String name  )
	{
		// Searches from the last skill backward and returns null when no name matches; skills must
		// be non-null.
		int i  = skills.size( )  -1;
		while( true )
		{
			if( i < 0 )
				return null;
			Skill	s = (Skill)skills.elementAt( i );
			if( s.name.equals( name ) )
				return s;
			i--;
		}
	}

	public final Equipment equipAt(int index )
	{
		Equipment item = null;
		// Indices 8 to 10 shift down one slot, so 8 reads equipments[7] and 10 reads
		// equipments[9]. Indices 11 to 13 give null. Any other index reads its own slot.
		switch( index )
		{
			case 8:
			case 9:
			case 10:
				item = equipments[ index - 1 ];
				break;
			case 11:
				break;
			case 12:
				break;
			case 13:
				break;
			default:
				item = equipments[ index ];
			
		}
		return item;
	}

	public final void removeSkill( Skill skill )
	{
		skills.removeElement( skill );
	}
	
	public final void removeTask( Task item )
	{
		items.removeElement( item );
	}

	public final boolean hasName()
	{
		return extra != null;
	}

	public final boolean meetsSpecialRequirement( Prop prop )
	{
		return prop.attributes[ 2 ] == 1 && getStat( 0 ) >= prop.level;
	}

	/**
	 * Each flag reads one fixed section in stream order. A read failure is swallowed, so fields
	 * read before it keep their new values and the rest stay unchanged. An unknown flag reads
	 * nothing.
	 */
	public final void readSection( DataInputStream dis, byte flag )
	{
		switch( flag )
		{
			case 0:
			{ 
				try
				{
					id	= dis.readInt( );
					name = dis.readUTF( );
					level = dis.readInt( );
					
					faction = dis.readInt( );
					maxLevel = dis.readInt( );
					hp = dis.readInt( );
					
					String temp	= dis.readUTF( );
					if( temp != null && !temp.equals( "" ) )
					{
						extra = temp;
					}
					else
					{
						extra = null;
					}
					
					// Replaces the array, discarding earlier values. Index 6 is read last, from a
					// single byte, after index 7 and the two prop states.
					iconIds = new int[ 8 ];
					
					iconIds[ 0 ] = dis.readInt( );
					iconIds[ 1 ] = dis.readInt( );				
					iconIds[ 2 ] = dis.readInt( );						
					iconIds[ 3 ] = dis.readInt( );
					iconIds[ 4 ] = dis.readInt( );
					iconIds[ 5 ] = dis.readInt( );
					
					iconIds[ 7 ] = dis.readInt( );
					propStateA = dis.readInt( );				
					propStateB = dis.readInt( );	
					iconIds[ 6 ] = dis.readByte( );

					rank = dis.readInt( );
					comment = dis.readUTF( );
					
					iconLevels = new byte[ 3 ];
					for( int i = 0;i < iconLevels.length;i++ )
						iconLevels[ i ] = dis.readByte( ); 
										
					enabled	= dis.readByte( ) == 0 ? true : false;
					race	= dis.readByte( );
					attrId = dis.readInt( );
					speed 	= dis.readInt( );
					price 	= dis.readInt( );
					gold 	= dis.readInt( );
					summary = dis.readUTF( );
					
					weight 	= dis.readInt( );
					title 	= dis.readUTF( );
					
				}
				catch( Exception ex ){ }
			}break;			
			case 1:
			{ 
				try
				{
					nextExp	= dis.readInt( );
					// Section 1 fills stats 0 to 5 and section 2 fills 6 to 18, so stats needs at
					// least 19 entries.
					for( int i = 0;i <= 5;i++ )
						stats[ i ] = dis.readInt( );
				}
				catch( Exception ex ) 
				{ }
			}break;
			case 2:
			{
				try
				{
					for( int i = 6;i <= 18;i++ )
						stats[ i ] = dis.readInt( );
					experience = dis.readInt( );
				}
				catch( Exception ex ){ }
			}break;
			case 3:
			{
				try
				{
					// One slot fewer than there are body slot names. A zero id leaves the slot
					// null and reads nothing more for it; otherwise the Equipment constructor
					// reads its own data, and the grade follows.
					int t = GameConstants.bodySlotNames.length - 1;
					equipments = new Equipment[ t ];
					int equipLen = equipments.length;
					for( int i = 0;i < equipLen;i++ )
					{
						int id = dis.readInt( );
						if( id != 0 )
						{
							equipments[ i ] = new Equipment( id, dis );
							equipments[ i ].grade = dis.readInt( );
						}												
					}
					
					// One prop slot per card type name, read the same way, with rarity in place of
					// grade.
					t = GameConstants.cardTypeNames.length;			
					props = new Prop[ t ];	
						
					t = props.length;
						
					for( int i = 0;i < t;i++ )
					{
						int id = dis.readInt( );
						if( id != 0 )
						{
							props[ i ] = new Prop( id, dis );
							props[ i ].rarity = dis.readInt( );//品质
						}
					}
				}
				catch( Exception ex ){ }
			}break;	
			case 4:
			{
				try
				{
					// Every skill is read in full but goes through addSkill, so a skill whose
					// faction bit is not set for this role is dropped.
					int count = dis.readInt( );
					for( int i = 0;i < count;i++ )
					{	
						Skill skill = new Skill( dis );
						addSkill( skill );
					}	
					
					money =  dis.readInt( );
					// The int between money and the item bag is read only to keep the stream
					// aligned.
					dis.readInt( );	
					inventory = new ItemBag( dis );//道具
				}
				catch( Exception ex ){ }
			}break;
			case 5:
			{
				try
				{
					// items is created here, so the task methods need this section first. Tasks go
					// through addTask, so for a repeated taskId the later one is kept.
					items = new Vector( );
					int itemCount = dis.readInt( );	
					for( int i = 0;i < itemCount;i++ )
						addTask( new Task( dis, false ) );
				} 
				catch( Exception ex ){ }
			}break; 
			case 6:
			{
				try
				{
					maxSlots = dis.readInt( );//开放卦象数
					// The horse count comes from the stream. An id of -1 leaves the slot null and
					// reads nothing more for it.
					int ll =  dis.readInt( );					
					horses = new Horse[ ll ];						
									
					for( int i = 0;i < horses.length;i++ )
					{
						int id = dis.readInt( );
						
						if( id != -1 )
							horses[ i ] = new Horse( id, dis );
						else 
							continue;
					}
				}
				catch( Exception ex ){ }
			}break; 
			
			case 7:
			{
				try
				{
					// A short summary that overwrites only id, name, level, faction, rank, stat 0,
					// iconLevels[0] and gold, so stats and iconLevels must already exist.
					id	= dis.readInt( );
					name = dis.readUTF( );
				
					level = dis.readInt( );
					
					faction = dis.readInt( );
					rank = dis.readInt( );
					stats[ 0 ] = dis.readInt( );
					
					iconLevels[ 0 ] = ( byte )dis.readInt( );		
					
					gold = dis.readInt( );
				}
				catch( Exception ex ) 
				{}
			}break;			
			case 8:
			{
				try
				{
					battleChat = ResManager.loadSprite( dis );
					if( battleChat != null )
						ResManager.unscrambleSprite( battleChat );
				}
				catch( Exception ex ) 
				{
				}
			}break;
		}
	}

	@Override
	public final void save( DataOutputStream dos ) throws IOException
	{
		// Every value is a 4-byte int, so n stats entries give 4(n + 2) bytes; with 19 entries
		// that is 84.
		dos.writeInt( nextExp );
		for( int i = 0;i < stats.length;i++ )
			dos.writeInt( stats[ i ] );
		dos.writeInt( experience );
	}
	
	@Override
	public final ItemRecord[] getParts( )
	{
		// Walks the equipment slots and each part list from the end, collecting the parts of every
		// non-null equipment. The result keeps that reversed order, so the last slot's last part
		// comes first. equipments must already be loaded.
		Vector v = new Vector( );
		int i = equipments.length;
		while( --i >= 0 )
		{
			if( equipments[ i ] != null && equipments[ i ].parts != null && equipments[ i ].parts.length > 0 )
			{
				int id = equipments[ i ].parts.length;
				while( --id >= 0 )
				{
					v.addElement( equipments[ i ].parts[ id ] );
				}
			}
		}
		ItemRecord []r = new ItemRecord[ v.size( ) ];
		i = v.size( );
		while( --i >= 0 )
		{
			r[ i ] = ( ItemRecord )v.elementAt( i );
		}
		return r;
	}

	public final Image[] weaponImages( int index )
	{
		Image[] images;
		// Tries the key without the index first, and the indexed key only if that returns null. A
		// negative icon id gives null rather than an empty array.
		if( iconIds[ 2 ] < 0 )
		{
			images = null;
		}
		else
		{
			images = new Image[]{ ResManager.loadImage( "6_" + iconIds[ 2 ] ) };
			if( images[ 0 ] == null )
			{
				images[ 0 ] = ResManager.loadImage( "6_" + iconIds[ 2 ] + "_" + index );
			}
		}
		return images;
	}

	public final Image[] armorImages( )
	{
		Image[] images;
		// Each race group uses its own key prefix and falls back to that group's id 0 image. A
		// race outside 0 to 8 gives a one-element array holding null.
		if( iconIds[ 3 ] < 0 )
		{
			images = null;
		}
		else
		{
			images = new Image[ 1 ];
			switch( race )
			{
				case 0:
				case 1:
					images[ 0 ] = ResManager.loadImage( "7_5_" + iconIds[ 3 ] );
					if( images[ 0 ] == null )
						images[ 0 ] = ResManager.loadImage( "7_5_0" );
					break;
				case 2:
					images[ 0 ] = ResManager.loadImage( "7_1_" + iconIds[ 3 ] );
					if( images[ 0 ] == null )
						images[ 0 ] = ResManager.loadImage( "7_1_0" );
					break;
				case 3:
				case 4:
					images[ 0 ] = ResManager.loadImage( "7_2_" + iconIds[ 3 ] );
					if( images[ 0 ] == null )
						images[ 0 ] = ResManager.loadImage( "7_2_0" );
					break;
				case 5:
					images[ 0 ] = ResManager.loadImage( "7_4_" + iconIds[ 3 ] );
					if( images[ 0 ] == null )
						images[ 0 ] = ResManager.loadImage( "7_4_0" );
					break;
				case 6:
				case 7:
					images[ 0 ] = ResManager.loadImage( "7_6_" + iconIds[ 3 ] );
					if( images[ 0 ] == null )
						images[ 0 ] = ResManager.loadImage( "7_6_0" );
					break;
				case 8:
					images[ 0 ] = ResManager.loadImage( "7_7_" + iconIds[ 3 ] );
					if( images[ 0 ] == null )
						images[ 0 ] = ResManager.loadImage( "7_7_0" );
					break;
				default:
					break;
			}
		}
		return images;
	}

	public final Horse getHorse(int buffId)
	{
		// Matches by horse id and skips empty slots; returns null when horses is not loaded or
		// nothing matches.
		if ( this.horses == null )
		{
			return null;
		}
		for( int j = 0; j < this.horses.length; ++j)
		{
			if ( this.horses[j] == null )
			{
				continue;
			}
			if ( this.horses[j].id == buffId )
			{
				return this.horses[j];
			}
		}
		return null;
	}
	public final Image[] bodyImages( )
	{
		// Returns nine layers, indexed 0 to 8, any of which may be null. Most layers try the
		// role's own icon id with the current level, then fall back to an iconLevels entry or a 0
		// id when the id is negative or the load gives null.
		Image[] images = new Image[ 9 ];
		
		if ( iconIds[ 1 ] >= 0 )
		{
			images[ 0 ] = ResManager.loadImage( "2_" + iconIds[ 1 ] +"_" + level );
			if ( images[ 0 ] == null )
			{
				images[ 0 ] = ResManager.loadImage( "2_" + iconLevels[ 1 ] +"_" + level );
			}
		}
		else
		{
			images[ 0 ] = ResManager.loadImage( "2_" + iconLevels[ 1 ] +"_" + level );
		}
		
		if ( iconIds[ 7 ] >= 0 )
		{
			images[ 1 ] = ResManager.loadImage( "3_" + iconIds[ 7 ] +"_" + level );
			if ( images[ 1 ] == null )
			{
				images[ 1 ] = ResManager.loadImage( "3_0_" + level );
			}
		}
		else
		{
			images[ 1 ] = ResManager.loadImage( "3_0_" + level );
		}
		
		images[ 2 ] = ResManager.loadImage( "12_" + iconLevels[ 0 ] + "_" + level );
		
		// Layer 3 needs enabled and an icon id of 0 or more. Ids above 15 try a level-specific key
		// first: for example, id 16 at level 2 tries "0_16_2" and then "0_16".
		if( !enabled )
			images[ 3 ] = null;
		else if ( iconIds[ 0 ] >= 0 )
		{
			if ( iconIds[ 0 ] > 15 )
			{
				images[ 3 ] = ResManager.loadImage( "0_" + iconIds[ 0 ] + "_" + level );
				if ( images[ 3 ] == null )
				{
					images[ 3 ] = ResManager.loadImage( "0_" + iconIds[ 0 ] );
				}
			}
			else
			{
				images[ 3 ] = ResManager.loadImage( "0_" + iconIds[ 0 ] );
			}
		}
		
		else
		{
			images[ 3 ] = null;
		}
		
		if( iconIds[ 4 ] >= 0 )
		{
			images[ 4 ] = ResManager.loadImage( "9_" + iconIds[ 4 ] + "_" + level );
			if ( images[ 4 ] == null )
			{
				images[ 4 ] = ResManager.loadImage( "9_" + iconLevels[ 2 ] + "_" + level );
			}
		}
		else
		{
			images[ 4 ] = ResManager.loadImage( "9_" + iconLevels[ 2 ] + "_" + level );
		}
		
		images[ 5 ] = ResManager.loadImage( "11_" + iconLevels[ 1 ] + "_" + level );
		
		if ( iconIds[ 5 ] >= 0 )
		{
			images[ 6 ] = ResManager.loadImage( "10_" + iconIds[ 5 ] + "_" + level );
			if ( images[ 6 ] == null )
			{
				images[ 6 ] = ResManager.loadImage( "10_0_" + level );
			}
		}
		else
		{
			images[ 6 ] = ResManager.loadImage( "10_0_" + level );
		}
		
		// Unlike the other layers, layer 7 needs an id above 0, so 0 counts as unset. Its key has
		// no level suffix.
		if ( iconIds[ 6 ] > 0 )
		{
			images[ 7 ] = ResManager.loadImage( "13_" + iconIds[ 6 ] );
			if ( images[7] == null )
			{
				images[7] = ResManager.loadImage( "13_0" );
			}
		}
		else 
		{
			images[7] = null;
		}
		
		// Ids within the speed table length load by key with no fallback; larger ids go through
		// loadRoleImage and fall back to the "14_1" image.
		if ( attrId != -1 )
		{
			if ( attrId < ActorSprite.speedTable.length ) 
				images[ 8 ] = ResManager.loadImage( "14_" + attrId );
			else
			{
				images[8] = ResManager.loadRoleImage( attrId );
				if ( images[8] == null )
				{
					images[8] =  ResManager.loadImage( "14_1" );
				}
			}
		}
		else
		{
			images[8] = null;
		}
		
		return images;
	}

	public final boolean hasSkillWithSameId(Skill newSkill )
	{
		// Compares ids rather than objects, unlike the contains check in addSkill, so it also
		// finds a different instance of the same skill.
		int i = skills.size( )-1;
		while( i >= 0 )
		{ 
			Skill lv_skill = (Skill)skills.elementAt( i );
			if( lv_skill.id == newSkill.id  )
			{
				return true;
			}
			--i;
		}
		return false;
	}

	// readSection under the name Loader calls it by.
	public final void loadRoleData( DataInputStream dis, byte flag )
	{
		readSection( dis, flag );
	}

	// The stat as a number (stat 0 is the level), under the name the role screen uses.
	public final int formatLevel( int stat )
	{
		return getStat( stat );
	}

	// taskById and equipAt under the names the battle result and the trade screen use.
	public final Task getTask( int type )
	{
		return taskById( type );
	}

	public final Equipment findEquipment( int index )
	{
		return equipAt( index );
	}

	// hasName, canUseSkill and canUseItem under the names the map view uses.
	public final boolean canInviteToGuild( )
	{
		return hasName( );
	}

	public final boolean canCast( Skill skill )
	{
		return canUseSkill( skill );
	}

	public final boolean canUse( Prop prop )
	{
		return canUseItem( prop );
	}
}
