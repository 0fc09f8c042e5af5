package plugin.library;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.brarilio.utils.LuaConverters;

import java.util.Map;

/**
 * Unlock an achievement on the chosen platform. Options: { id = "..." }.
 * Does nothing before a platform is chosen, or while it is not signed in.
 */
class LuaLoader$UnlockAchievement implements NamedJavaFunction 
{
	final LuaLoader loader;

	LuaLoader$UnlockAchievement(LuaLoader loader) 
	{
		this.loader = loader;
	}
	
	@Override
	public String getName() 
	{
		return "unlockAchievement";
	}
	
	@Override
	public int invoke(LuaState luaState) 
	{
		if( loader.mSession == null || !luaState.isTable(-1) )
		{
			return 0;
		}
		
		Map<String, Object> dictionary = LuaConverters.convertLuaTableToMap(luaState);
		AttributeValue id = (AttributeValue) dictionary.get("id");
		if( id != null && id.getS() != null )
		{
			loader.mSession.unlockAchievement(id.getS());
		}
		return 0;
	}
	
}
