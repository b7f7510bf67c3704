/*
 * Describes one skill read from a DataInputStream: a name, a description, a rarity, six stats
 * values, a type and a cache key, followed by type-specific fields, a width and a list of
 * ItemRecord parts. Type 0 adds attack and kill bonuses; type 2 adds effect, damage, extra cost,
 * level and cooldown values. getCost, getTypeCode and getTitle choose between these fields and the
 * stats array by type. draw plays an animation cached in ResManager.pendingCache under cacheKey,
 * loading it on the first call. drawScaled lays out getTitle as scrolling RichText.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class Skill extends Sprite
{
	public String cacheKey;

	private boolean valid = true;
	
	public Skill(int i, DataInputStream dis)
	{
		// Reads everything into locals and assigns fields only after the whole record, parts
		// included, has been read, so a failed read leaves every field at its default.
		try
		{
			String skillName = dis.readUTF();
			String desc = dis.readUTF();
			int rarityValue = dis.readInt();
			
			int values[] = new int[ 6 ];
			for( int k = 0;k < values.length;k++ )
				values[ k ] = dis.readInt( );
				
			int skillType = dis.readInt( );
			String cacheKey = dis.readUTF( );		
			
			switch( skillType  )
			{
			case 0:
				{
					attackBonus = dis.readInt();
					killBonus = dis.readInt();
				}break;
			case 2:
				{
					effectType = dis.readInt();
					baseDamage = dis.readInt();
					extraCost = dis.readInt();
					requiredLevel = dis.readInt( );
					cooldown = dis.readInt();					
				}break;
			default:
				{}
			}		

			width = dis.readInt();

			ItemRecord parts[] = new ItemRecord[ dis.readInt( ) ];
			for(  int p = 0;p < parts.length;p++ )
				parts[ p ] = new ItemRecord( dis );

			id = i;
			name = skillName;
			this.description = desc;
			this.rarity = rarityValue;
			stats = values;
			type = skillType;
			this.parts = parts;
			this.cacheKey = cacheKey;
			valid = true;
		}
		catch(Exception exception)
		{ 
		}
	}

	public Skill( int i, String s )
	{
		// A name-only skill: getTitle returns null and drawScaled draws nothing for it.
		valid = false;
		this.id = i;
		name = s;
	}

	public Skill( DataInputStream dis )
		 throws IOException
	{
		// The id is read from the stream ahead of the rest of the record.
		this( dis.readInt( ), dis );
		valid = true;
	}

	private String getJobNames( )
	{
		String s = "";
		// Bit j of stats[2] selects faction name j, the same bit addSkill tests. For example, 6
		// lists names 1 and 2, each followed by a space.
		int i = stats[ 2 ];
		for (int j = 0; j < GameConstants.factionNames.length; j++)
		{
			if ((i & 1) == 1)
			{
				s += GameConstants.factionNames[j] + " ";
			}
			i >>= 1;
		}
		return s;
	}

	private String getWeaponNames( )
	{
		String s = "";
		int i = stats[ 1 ];
		for( int j = 0;j < GameConstants.jobNames.length;j++ )
		{
			if( ( i & 1 ) == 1 )
				s += GameConstants.jobNames[ j ] + ",";
			i >>= 1;
		}
		return s;
	}

	public final int getCost()
	{
		// extraCost is read only for type 2, so a skill of any other type costs stats[3] alone.
		return stats[3] + extraCost;
	}

	@Override
	public final int getTypeCode()
	{
		if ( this.type == 2 )
		{
			return this.requiredLevel;
		}
		return this.stats[0];
	}

	public final int getTargetMode()
	{
		// Any type other than 1 gives 1. For type 1, parts are scanned from the end: extra 1
		// outside group 3 gives 1, extra 2 gives 2 unless 1 is already set, and extra 0 gives 0
		// only while nothing is set. If no part matches, the result is -1.
		if( type != 1  )
		{
			return 1;
		}
		int i = -1;
		for( int j = parts.length - 1;j >= 0;j-- )
		{
			if( parts[ j ].extra == 0 && i == -1 )
			{
				i = 0;
				continue;
			}
			if( parts[ j ].extra == 2 && i != 1 )
			{
				i = 2;
				continue;
			}
			if( parts[ j ].extra == 1 && parts[ j ].group != 3  )
				i = 1;
		}
		return i;
	}

	@Override
	public final String getTitle()
	{
		if (!valid)
		{
			return null;
		}
		StringBuffer n_title = new StringBuffer(name);
		n_title.append( "    "
				+ GameConstants.attackTypeNames[ type ]
				+ "技能(" + getJobNames( ) + ")\n" );
		n_title.append("适用职业:"+ getWeaponNames( ) + "\n");
		n_title.append("最多攻击目标:"+ stats[ 4 ] + "\n");
		n_title.append(RichText.openTags[3] + "fe0202");

		switch (type)
		{
		case 0:
		{
			n_title.append("消耗内力" + stats[ 3 ] + "  需要" + stats[ 0 ] + "级\n" );
			n_title.append( "攻击力的" + attackBonus + "%" );
			if (killBonus != 0)
				n_title.append("增加必杀" + killBonus + "%");
		}
		break;
		
		case 1:
		{
			n_title.append("消耗内力" + stats[ 3 ] + "  需要" + stats[ 0 ] + "级\n" );
		}break;
		
		case 2:
		{
			// Building the title of a type 2 skill copies its cooldown into rarity.
			rarity = cooldown;
			n_title.append( "消耗内力" + this.extraCost + "  需要" + this.requiredLevel + "级\n" );
			n_title.append("能造成" + baseDamage + "的基础伤害");
		}
		break;
		
		default:
		{}
		}
		n_title.append("\n");
		if( stats[ 5 ] > 0 )
			n_title.append( "暂停" + stats[ 5 ] + "回合\n" ); 
		n_title.append(RichText.closeTags[3]);
		n_title.append(description);
		return n_title.toString( );
	}

	@Override
	public final void draw(GraphicsBase g, int x, int y)
	{
		if( ResManager.pendingCache.get( cacheKey ) != null )
		{
			( (Animation)ResManager.pendingCache.get( cacheKey ) ).advance( );
			( (Animation)ResManager.pendingCache.get( cacheKey ) ).paint( g, x, y );
		}
		else
		{
			ResManager.pendingCache.put( cacheKey, ResManager.loadSkeleton( cacheKey ) );
		}
	}

	@Override
	public final void drawScaled(GraphicsBase g, int x, int y, int width, int height)
	{
		if( valid )
		{
			if( model == null )
			{  
				model = new RichText(getTitle(), MainMIDlet.font, width, height );
				model.setOrigin( x, y );
				model.setDefaultColor(0xfff3d6 );
			}
			model.paint( g );
			// instanceCount counts painted frames. At 19, a title already at its bottom jumps back
			// to the top. From 20 on, it scrolls by the canvas flag, or by 1 when that flag is 0,
			// and the count resets once the bottom is reached.
			if( ++instanceCount == 19 && model.isAtBottom( ) )
			{
				instanceCount = 0;
				model.scrollY = 0;
			}
			if( instanceCount >= 20 )
			{
				model.scroll( MainCanvas.flags[ 2 ][ 0 ] == 0 ? 1 : MainCanvas.flags[ 2 ][ 0 ] );
				if( model.isAtBottom( ) )
					instanceCount = 0;
			}
		}
	}
	
	public int type;
	public int requiredLevel;
	public int attackBonus;
	public int killBonus;
	public int effectType;
	public int baseDamage;
	private int extraCost;
	public int cooldown;
	public int[] stats;

	public final String describe() {
		return this.getTitle();
	}
}
