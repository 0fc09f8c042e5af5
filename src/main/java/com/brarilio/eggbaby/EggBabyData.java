/*
 * Converts between a flat DynamoDB item, whose values are AttributeValue objects and binary blobs,
 * and a nested map tree of houses, backyards, eggs and visuals. expandDDBMap copies the plain
 * attributes first. It then parses the UDB blob through expandSharedObject into houses, and feeds
 * each per-egg blob through expandEggData into the egg map of its house slot; items without UDB
 * get their visual blobs parsed by expandVisuals instead. flattenDDBMap goes the other way:
 * flattenSharedObject re-encodes the houses into one UDB blob plus per-egg blobs and attributes,
 * and flattenVisuals encodes a visuals map. Each binary block starts with a four-byte tag and a
 * four-byte length.
 */
package com.brarilio.eggbaby;

import android.util.Log;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.brarilio.aws.DDBConstants;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, and the class keeps no state between calls, so every conversion works
 * only from its arguments.
 */
public class EggBabyData {
	private static final String TAG = "Corona";
	
	/**
	 * Tag that opens the optional client-version block at the head of a UDB blob; readSharedObject
	 * reads the version that follows it and flattenSharedObject always writes it.
	 */
	public static final byte[] kEggBabyClientVersion4CC	= {
        (byte)'e', (byte)'b', (byte)'c', (byte)'v' // 'ebcv'
	};
	
	/**
	 * Tag of the shared-data block that encloses the user block and all house blocks;
	 * flattenSharedObject back-fills its length once the last house is written.
	 */
	public static final byte[] kEggBabySharedData4CC	= {
        (byte)'e', (byte)'b', (byte)'s', (byte)'d' // 'ebsd'
	};
	
	/**
	 * Tag of the user-data block, which carries the five-byte user ID and is followed directly by
	 * the house blocks.
	 */
	public static final byte[] kEggBabyUserData4CC		= {
		(byte)'e', (byte)'b', (byte)'u', (byte)'d' // 'ebud'
	};
	
	/**
	 * Tag that opens each house block; readSharedObject keeps reading houses for as long as the
	 * next block starts with it.
	 */
	public static final byte[] kEggBabyHouseData4CC		= {
		(byte)'e', (byte)'b', (byte)'h', (byte)'d' // 'ebhd'
	};
	
	/**
	 * Tag checked at the start of each per-egg blob by readEggData and written at the start of
	 * each egg blob by flattenSharedObject.
	 */
	public static final byte[] kEggBabyEggData4CC		= {
		(byte)'e', (byte)'b', (byte)'h', (byte)'d' // 'ebhd'
	};
	
	/**
	 * Tag of a standalone visuals blob, read by readVisuals and written by flattenVisuals.
	 */
	public static final byte[] kEggBabyEggVisualData4CC	= {
        (byte)'e', (byte)'b', (byte)'v', (byte)'s' // 'ebvs'
	};
	
	/**
	 * House type codes as stored in each house's housetype field; they also pick which block of
	 * overall egg slots a house owns, 1 to 6 for standard, 7 to 12 for enchanted and 13 up for
	 * haunted.
	 */
	public static final int kEggBabyStandardHouseType	= 1;
	public static final int kEggBabyEnchantedHouseType	= 2;
	public static final int kEggBabyHauntedHouseType	= 3;
	
	// Utility method to compare byte array equality
	public static boolean byteArraysEqual(byte[] b1, int off1, byte[] b2, int off2, int len)
    {
        // Arrays too short for the compared range are never equal.
		if ((b1.length - off1 < len) || (b2.length - off2 < len))
			return false;
		
        // Every byte in the range is compared even after a mismatch, so the loop always runs len
        // times once the length check has passed.
        boolean result = true;
        for (int n = 0; n < len; n++)
            if (b1[n + off1] != b2[n + off2])
                result = false;

        return result;
    }
	
	/**
	 * Returns null when the UDB blob is present but cannot be parsed, is not binary, or lacks a
	 * standard or enchanted house. Otherwise the map holds each string and number attribute as its
	 * AttributeValue, string and number sets as maps keyed "1", "2" and so on, and either
	 * sharedData with the eggs filled in or the parsed visual blobs.
	 */
	public static Map<String, Object> expandDDBMap( Map<String, AttributeValue> map )
	{	
		boolean error = false;
		
		Map<String, Object> 					data = new HashMap<String, Object>();
		ArrayList<String> 						bufferNames = new ArrayList<String>();
		// One-element array so expandSharedObject can hand back the client version it reads. It
		// stays 5 when the blob has no client-version block, and with 5 the readers skip golden
		// baskets, backyard coordinates and dirt spots.
		int[] 									sharedDataVersion = {5};
		
		for (Map.Entry<String,AttributeValue> entry : map.entrySet()) {
			String entryName = entry.getKey();
			AttributeValue entryValue = entry.getValue();
			
			// Binary blobs are only collected here, because an egg blob can be placed only after
			// the UDB blob has produced the house it belongs to.
			if (entryValue.getB() != null)
            {
				// Hold off until we can get the user data blob and expand it
				bufferNames.add(entryName);
            }
            else if (entryValue.getS() != null || entryValue.getN() != null)
            {
                // The AttributeValue object itself is stored, so callers read these values through
                // getS or getN rather than as plain strings.
                data.put(entryName, entryValue);
            }
            else if (entryValue.getSS() != null)
            {
            	List<String> stringList = entryValue.getSS();
        
            	Map<String, AttributeValue> ddMap = new HashMap<String, AttributeValue>();
            	// A set becomes a map keyed from "1" in list order, for example ["a","b"] gives
            	// {"1": a, "2": b}; flattenDDBMap rebuilds INVITED from this shape.
            	for ( int n = 0; n < stringList.size(); n++ )
            	{
            		AttributeValue val = new AttributeValue().withS(stringList.get(n));
            		ddMap.put(Integer.toString( n + 1 ), val);	
            	}
		        data.put(entryName, ddMap);
            }
            else if (entryValue.getNS() != null )
            {
            	List<String> stringList = entryValue.getNS();
        
            	Map<String, AttributeValue> ddMap = new HashMap<String, AttributeValue>();
            	for ( int n = 0; n < stringList.size(); n++ )
            	{
            		AttributeValue val = new AttributeValue().withN(stringList.get(n));
            		ddMap.put(Integer.toString( n + 1 ), val);	
            	}
				data.put(entryName, ddMap);
            }
            else
            {
            	// Attributes of any other type are logged and left out of the result.
            	Log.d("LuaSample", "Unexpected attribute value type with key " + entryName);
            }			
		}
		
		// Extract the shared egg data from the user shared data
		AttributeValue userDataBuffer = map.get("UDB");
	    // With a UDB blob the item is treated as a user record and its egg blobs are placed into
	    // houses; without one, only blobs named like visuals are expanded.
	    if (userDataBuffer != null)
	    {
	    	// Now pass the buffer to the shared object tree expansion method
		    if (userDataBuffer.getB() != null)
		    {
			    // duplicate gives the parser its own position and limit, so reading does not move
			    // the position of the buffer still held by the item.
			    Map<String, Object> sharedData = expandSharedObject(userDataBuffer.getB().duplicate(), sharedDataVersion);
			    if (sharedData != null)
			    {
				    data.put("sharedData", sharedData );
				    
				    // Get the house data maps
				    Map<String, Object> houses = (Map<String, Object>)sharedData.get("houses");
				    // A non-null shared object always has a houses map, since readSharedObject
				    // returns null whenever it does not put one.
				    Set<String> houseIDs = houses.keySet();
				    
				    // Get the standard, enchanted and haunted house maps
				    Map<String, Object> standardHouse = null;
				    Map<String, Object> enchantedHouse = null;
				    Map<String, Object> hauntedHouse = null;
		            		            
		            for ( String houseID : houseIDs )
		            {
		            	Map<String, Object> currentHouse = (Map<String, Object>) houses.get(houseID);
		            	AttributeValue houseTypeObj = (AttributeValue)currentHouse.get("housetype");
		            	// housetype is a number string parsed through Double, so a value such as
		            	// "2.0" also yields 2.
		            	int houseType = Double.valueOf(houseTypeObj.getN()).intValue();
		            	
		            	// If two houses share a type, the one iterated last is kept, and HashMap
		            	// order decides which one that is.
		            	if (houseType == kEggBabyStandardHouseType)
		            	{
		            		standardHouse = currentHouse;
		            	}
		            	else if (houseType == kEggBabyEnchantedHouseType)
						{
							enchantedHouse = currentHouse;
						}
		            	else if (houseType == kEggBabyHauntedHouseType)
						{
							hauntedHouse = currentHouse;
						}
		            	else
		            	{
		            		Log.d(TAG, "Encountered invalid house type: " + houseType);
		            	}
		            }
		            
		            // Add a haunted house if it doesn't exist.
		    		if ( hauntedHouse == null )
		    		{
		    			// A placeholder haunted house with six empty egg slots and one backyard
		    			// row of six empty addon slots is built, so the haunted house is always
		    			// present for the slot lookup below.
		    			hauntedHouse = new HashMap<String, Object>();
		    			
		    			hauntedHouse.put("housetype", new AttributeValue().withN(String.valueOf( kEggBabyHauntedHouseType )) );
		    			hauntedHouse.put("_id", new AttributeValue().withS("hhplh") );
		    			
		    			//  Add an egg data map for each slot
		    			Map<String, Object> eggs = new HashMap<String, Object>();
		    			for ( int slotIndex = 0; slotIndex < 6; slotIndex++ )
		    			{
		    				eggs.put( Integer.toString( slotIndex + 1 ), new HashMap<String, Object>() );
		    			}
		    			
		    			hauntedHouse.put("eggs", eggs );
		    			
		    			// Add the backyard data map
		    			Map<String, Object> backyard = new HashMap<String, Object>();
		    			
		    			// Add one row of data
		    			Map<String, Object> backyardRow = new HashMap<String, Object>();
		    			
		    			// Add six addon slots per row
		    			for ( int addonIndex = 0; addonIndex < 6; addonIndex++ )
		    			{
		    				Map<String, Object> addonSlot = new HashMap<String, Object>();
		    				
		    				addonSlot.put("perst", new AttributeValue().withN( Integer.toString(0) ) );
		    				addonSlot.put("type", new AttributeValue().withN( Integer.toString(0) ) );
		    				addonSlot.put("slot", new AttributeValue().withN( Integer.toString(addonIndex + 1) ) );
		    				
		    				backyardRow.put(Integer.toString(addonIndex + 1), addonSlot);
		    			}
		    			
		    			backyard.put(Integer.toString(1), backyardRow);
		    			
		    			// Add the backyard row to the backyard data map
		    			hauntedHouse.put("backyard", backyard );
		    			// The placeholder is stored under the haunted type code, key "3", in the
		    			// houses map.
		    			houses.put(Integer.toString(kEggBabyHauntedHouseType), hauntedHouse);
		    		}
		    		
		    		// Ensure all houses are present
		    		if (standardHouse == null || enchantedHouse == null || hauntedHouse == null)
		    		{
		    			// The haunted house can no longer be null here, so only the standard and
		    			// enchanted cases are logged; a missing one of either fails the whole
		    			// expansion.
		    			if (standardHouse == null && enchantedHouse == null)
		    			{
		    				Log.w(TAG, "Standard and enchanted house data maps were missing");
		    			}
		    			else if (standardHouse == null)
		    			{
		    				Log.w(TAG, "Standard house data map was missing");
		    			}
		    			else if (enchantedHouse == null)
		    			{
		    				Log.w(TAG, "Enchanted house data map was missing");
		    			}
		    			
		    			// Setting error makes the method return null instead of the partly built
		    			// map.
		    			error = true;
		    		}
		    		else
		    		{
					    // Unpack each egg's binary data
					    // Loop over our pending buffer blobs and expand them at this level
					    for (int bufferIndex = 0; bufferIndex < bufferNames.size(); bufferIndex++)
					    {
					        String bufferName = bufferNames.get(bufferIndex);
					        AttributeValue bufferValue = map.get(bufferName);
					        ByteBuffer bufferData = bufferValue.getB().duplicate();
					
					        // Determine which egg slot this is in
					        int slotIndex = getEggDataBlobSlot(bufferName);
					        if (slotIndex > 0)
					        {
					        	Map<String, Object> houseEggs = null;
					        	// Slots 1 to 6 belong to the standard house, 7 to 12 to the
					        	// enchanted house and 13 up to DDBConstants.maxNumBaskets to the
					        	// haunted house, with the offset of 6 or 12 taken off.
					        	if ( slotIndex <= 6 )
					        	{
					        		houseEggs = (Map<String, Object>)standardHouse.get("eggs");
					        	}
					        	else if ( slotIndex <= 12 )
					        	{
					        		houseEggs = (Map<String, Object>)enchantedHouse.get("eggs");
					        		slotIndex -= 6;
					        	}
					        	else if ( slotIndex <= DDBConstants.maxNumBaskets )
					        	{
					        		houseEggs = (Map<String, Object>)hauntedHouse.get("eggs");
					        		slotIndex -= 12;
					        	}
					        	else
					        	{
					        		Log.d(TAG, "Encountered invalid egg index: " + slotIndex);
					        	}	
					        	
					        	if ( houseEggs != null )
					        	{		
					        		// Egg maps for keys "1" to "6" were created empty by
					        		// readSharedObject or the placeholder code, and expandEggData
					        		// fills the one found here in place.
					        		Map<String, Object> egg = (Map<String, Object>)houseEggs.get(Integer.toString( slotIndex ));
					        			        	
						            // The call to ExpandEggData will inflate the egg and return TRUE
						            // if it was successful. If it returns FALSE, then the egg data blob
						            // was invalid and we will discard it from the egg.
					        		if ( ! expandEggData( bufferData, egg, sharedDataVersion[0] ) )
						            {
						                // A rejected blob leaves its egg map empty but does not
						                // fail the expansion.
						                Log.d(TAG, "Discarding egg in slot " + bufferName + " due to bad data");
						            }
					        	}
					        }
					    }
		    		}
			    }
			    else
			    {
			    	Log.w(TAG, "Failed to expand binary shared data buffer");
			    	error = true;
			    }
		    }
		    else
		    {
		    	error = true;
		    	Log.e(TAG, "User shared data was not a binary buffer type!");
		    }
	    	
	    }
	    else
	    {
	    	// Only blobs whose whole key matches TE, one to three digits, then EWR are parsed as
	    	// visuals; other binary blobs are dropped from the result.
	    	for (String visualKey: bufferNames ) {
			    AttributeValue buffer = map.get(visualKey);
			    
			    Pattern p = Pattern.compile("TE[0-9]{1,3}EWR");
			    Matcher m = p.matcher(visualKey);
			    
			    if (m.matches()) {		    	
					// A truncated visuals blob yields an empty map rather than null, and that
					// empty map is still stored under the blob's key.
					Map<String, Object> visualsMap = expandVisuals( buffer.getB().duplicate() );
					if ( visualsMap != null )
					{
						data.put(visualKey, visualsMap );
					}
		    	}
			}
	    }
				
		// Any failure discards everything collected so far, including plain attributes.
		if (error)
			data = null;
		
		return data;
	}
	
	/**
	 * Wraps readEggData so a blob that ends in the middle of a field empties the egg and returns
	 * false instead of throwing; clientVersion decides whether dirt spots are expected.
	 */
	public static boolean expandEggData( ByteBuffer  bufferData, Map<String, Object> egg, int clientVersion )
	{
		try
		{
			return readEggData( bufferData, egg, clientVersion );
		}
		catch (BufferUnderflowException ex)
		{
			// The egg data blob ended before all of its fields were read.
			egg.clear();
			return false;
		}
	}
	
	/**
	 * Layout after the tag and a skipped length: five-byte ID, type byte, name length byte and
	 * UTF-8 name, eight shorts, slot byte, four 10-byte dirt spots from version 9 on, then a
	 * visual count and per visual four shorts, a float and a short. Returns true only when the
	 * whole layout was read; on false the egg map is left empty.
	 */
	private static boolean readEggData( ByteBuffer  bufferData, Map<String, Object> egg, int clientVersion )
	{
		boolean dataValid = false;
		byte[] tempBytes4 = new byte[4];
		byte[] tempBytes128 = new byte[128];
		
		// Capacity, not remaining, is tested here, so blobs shorter than 37 bytes in total are
		// rejected and the egg is cleared.
		if ( bufferData.capacity() >= 4 + 32 + 1 )
		{
			bufferData.get(tempBytes4);
			
			// Verify that this is a valid egg data block
			if ( byteArraysEqual( tempBytes4, 0, kEggBabyEggData4CC, 0, 4 ) )
			{
				// The block length is read past and not checked against the blob.
				bufferData.getInt();
				
				bufferData.get(tempBytes128, 0, 5);
				// The ID is decoded from exactly five bytes with the platform default charset.
				String value = new String(tempBytes128, 0, 5);	        
    			egg.put("_id", new AttributeValue().withS(value));
    			
				byte eggType = bufferData.get();
				
				AttributeValue eggTypeValue = new AttributeValue().withN(Integer.toString(eggType));
				egg.put("eggtype", eggTypeValue  );
				// eggtype and typeicon share one AttributeValue; flattenSharedObject writes
				// eggtype into the blob and typeicon into the B<n>EI attribute.
				egg.put("typeicon", eggTypeValue  );
				
				byte nameLength = bufferData.get();
				// Length bytes above 127 read as negative and reject the egg, so any accepted name
				// fits the 128-byte scratch array.
				if ( nameLength < 0 )
				{
					egg.clear();
					return false;
				}
				
				bufferData.get( tempBytes128, 0, nameLength);
				
				String name = "Unsupported";
				// If decoding throws, the name stays "Unsupported" and reading continues.
				try {
					name = new String( tempBytes128, 0, nameLength, "UTF-8");
				} catch (Exception e) {
					
				}
				
				egg.put("name", new AttributeValue().withS(name)  );
				
				short clean1 = bufferData.getShort();
    			egg.put("clean1", new AttributeValue().withN(Integer.toString(clean1))  );
    			
				short clean2 = bufferData.getShort();
    			egg.put("clean2", new AttributeValue().withN(Integer.toString(clean2))  );
				
				short clean3 = bufferData.getShort();
    			egg.put("clean3", new AttributeValue().withN(Integer.toString(clean3))  );
    			
				short clean4 = bufferData.getShort();
    			egg.put("clean4", new AttributeValue().withN(Integer.toString(clean4))  );
    			
				short energy = bufferData.getShort();
    			egg.put("energy", new AttributeValue().withN(Integer.toString(energy))  );
    			
				short food = bufferData.getShort();
    			egg.put("food", new AttributeValue().withN(Integer.toString(food))  );
    			
				short mood = bufferData.getShort();
    			egg.put("mood", new AttributeValue().withN(Integer.toString(mood))  );
    			
				short hp = bufferData.getShort();
    			egg.put("hp", new AttributeValue().withN(Integer.toString(hp))  );
				
				// The slot byte is stored as read; the slot an egg is placed in comes from its
				// blob name instead.
				byte slot = bufferData.get();
    			egg.put("slot", new AttributeValue().withN(Integer.toString(slot))  );
				
    			// Dirt spots are present from protocol 9 on
				Map<String, Object> dirtSpots = new HashMap<String, Object>();
				// Older versions leave dirtspots out of the egg map entirely, and
				// flattenSharedObject then writes four zeroed spots.
				if (clientVersion >= 9)
				{
					for (int dirtIndex = 0; dirtIndex < 4; dirtIndex++)
					{
						Map<String, Object> dirtSpot = new HashMap<String, Object>();
						
						byte dirtID = bufferData.get();
						dirtSpot.put("id", new AttributeValue().withN(Integer.toString(dirtID)));
						
						short xPos = bufferData.getShort();
						dirtSpot.put("x", new AttributeValue().withN(Integer.toString(xPos)));
						
						short yPos = bufferData.getShort();
						dirtSpot.put("y", new AttributeValue().withN(Integer.toString(yPos)));
						
						float rotation = bufferData.getFloat();
						dirtSpot.put("rotation", new AttributeValue().withN(Float.toString(rotation)));
						
						byte tier = bufferData.get();
						dirtSpot.put("tier", new AttributeValue().withN(Integer.toString(tier)));
						
						dirtSpots.put(Integer.toString(dirtIndex + 1), dirtSpot);
					}
					
					egg.put("dirtspots", dirtSpots);
				}
				
				Map<String, Object> eggVisuals = new HashMap<String, Object>();
				byte numVisuals = bufferData.get();
				
				// From here on the egg counts as valid; only a visual field that would run past
				// the buffer capacity resets this.
				dataValid = true;
				
				// A negative count byte skips the loop and gives an empty visuals map.
				for ( int visualIndex = 0; visualIndex < numVisuals; visualIndex++ )
				{
					Map<String, Object> visual = new HashMap<String, Object>();
				
					for (int dataIndex = 0; dataIndex < 6; dataIndex++)
					{
						AttributeValue visualValue = null;
						if (dataIndex == 4)	
						{	
							// These checks measure against capacity, so a short final visual stops
							// its field loop, later visuals still run, and the egg is cleared once
							// the loop finishes.
							if ( bufferData.capacity() - bufferData.position() < 4 )
							{
								dataValid = false;
								break;
							}
							
							float visualFloat = bufferData.getFloat();	      

							visualValue = new AttributeValue().withN(Float.toString(visualFloat)); 
						} 
						else 
						{	
							if ( bufferData.capacity() - bufferData.position() < 2 )
							{
								dataValid = false;
								break;
							}
							
							short visualShort = bufferData.getShort();
							            
				            // A value of -1 in the sixth field marks a missing entry.
				            if ( dataIndex == 5 && visualShort == -1 )
				            {
				            	break;
				            }
				            else
				            {
				      	      visualValue = new AttributeValue().withN(Integer.toString(visualShort)); 
				            }
						}
						// Keys run from "1" to "6" in field order, with "5" holding the float.
						visual.put(Integer.toString(dataIndex + 1), visualValue);
					}
					
					eggVisuals.put(Integer.toString(visualIndex + 1), visual);
				}			
				
				egg.put("visuals", eggVisuals);		      	
			}
		}
		
		// We might have made some changes to the egg data
		// and failed to process any new data correctly. The
		// egg data should be discarded on failure.
		if (dataValid == false)
			egg.clear();
		
		return dataValid;
	}
	
	/**
	 * Returns null both for a truncated blob and for any layout readSharedObject rejects;
	 * clientVersion[0] may already have been updated when it fails.
	 */
	public static Map<String, Object> expandSharedObject( ByteBuffer bufferData, int[] clientVersion )
	{
		try
		{
			return readSharedObject( bufferData, clientVersion );
		}
		catch (BufferUnderflowException ex)
		{
			Log.d(TAG, "Shared data buffer ended before all of its fields were read");
			return null;
		}
	}
	
	/**
	 * Expected layout: an optional client-version block, the shared-data tag and length, the
	 * user-data tag, length and five-byte ID, then house blocks until the buffer ends or a
	 * non-house tag appears. Each house gets its ID, type, backyard rows, golden baskets from
	 * version 6 on, and six empty egg maps.
	 */
	private static Map<String, Object> readSharedObject( ByteBuffer bufferData, int[] clientVersion )
	{
		int unHandledExceptionFlag = 0;
		byte[] tempBytes4 = new byte[4];
		byte[] tempBytes128 = new byte[128];
		
		Map<String, Object> sharedObject = new HashMap<String, Object>();
		
		// Protocol will be specified as the first property
		// to properly check for backwards compatibility
		
		bufferData.get(tempBytes4);
		
		// Check to see if this is part of the user shared data
		if ( byteArraysEqual( tempBytes4, 0, kEggBabyClientVersion4CC, 0, 4 ) )
		{
			bufferData.getInt();
			
			int versionNumber = bufferData.getInt();
			// Versions below 6 are raised to 6, for example a stored 4 becomes 6, so a blob with
			// this block always has golden baskets read; 9 and up also adds backyard coordinates.
			int cVersion = versionNumber < 6 ? 6 : versionNumber;
			
			clientVersion[0] = cVersion; // Set the client version
			
			// The next tag is read so the shared-data check below sees the same state whether or
			// not the version block was present.
			bufferData.get(tempBytes4);
		}
		
		if (!byteArraysEqual( tempBytes4, 0, kEggBabySharedData4CC, 0, 4 ))	// Fail if this is not the user shared data block
			unHandledExceptionFlag = 1;
		else
		{			
			bufferData.getInt();
			bufferData.get(tempBytes4);
				
			// Verify that this is a valid user data block
			if ( byteArraysEqual( tempBytes4, 0, kEggBabyUserData4CC, 0, 4 ) )
			{
				bufferData.getInt();
				
				bufferData.get(tempBytes128, 0, 5);
				String value = new String(tempBytes128, 0, 5);
    			sharedObject.put("_id", new AttributeValue().withS(value));
    			
				Map<String, Object> houseMap = new HashMap<String, Object>();
				
				// Extract each house element
				int houseIndex = 0;
				// hasRemaining works against the limit, so the loop also stops cleanly when the
				// last house ends exactly at the end of the blob.
				while ( bufferData.hasRemaining() )
				{
					// Remember the beginning of this block so it can be restored
					// if it turns out not to be a house data block.
					int blockPosition = bufferData.position();
					
					bufferData.get(tempBytes4);
					
					// Stop at the first block that isn't house data.
					if (! byteArraysEqual( tempBytes4, 0, kEggBabyHouseData4CC, 0, 4 ) )
					{
						((Buffer) bufferData).position(blockPosition);
						break;
					}
					else
					{
						bufferData.getInt();
					}
				
					Map<String, Object> houseData = new HashMap<String, Object>();
					
					bufferData.get(tempBytes128, 0, 5);
					value = new String(tempBytes128, 0, 5);
	    			houseData.put("_id", new AttributeValue().withS(value));
	    			
					byte houseType = bufferData.get();
					
					// An unknown type marks the result for null, but parsing goes on so the rest
					// of the block is still consumed.
					if ( houseType != kEggBabyStandardHouseType && houseType != kEggBabyEnchantedHouseType && houseType != kEggBabyHauntedHouseType )
					{
						Log.d(TAG, "Invalid house type encountered while unpacking shared data: " + houseType);
						unHandledExceptionFlag = 1;
					}
					
	    			houseData.put("housetype", new AttributeValue().withN(Integer.toString(houseType))  );
	    			
					// rows is a signed byte; each row always has six slots of a type byte and a
					// perst byte, plus two floats from version 9 on.
					byte rows = bufferData.get();
					
					Map<String, Object> backyardData = new HashMap<String, Object>();
					
					for (int rowIndex = 0; rowIndex < rows; rowIndex++)
					{
						Map<String, Object> rowData = new HashMap<String, Object>();
						
						for (int slotIndex = 0; slotIndex < 6; slotIndex++)
						{
							Map<String, Object> slotData = new HashMap<String, Object>();
							slotData.put("slot", new AttributeValue().withN(Integer.toString(slotIndex + 1)));
							
							byte type = bufferData.get();
							slotData.put("type", new AttributeValue().withN(Integer.toString(type)));
							
							byte perst = bufferData.get();
							slotData.put("perst", new AttributeValue().withN(Integer.toString(perst)));
							
							if (clientVersion[0] >= 9)
							{
								float x = bufferData.getFloat();
								slotData.put("x", new AttributeValue().withN(Float.toString(x)));
								
								float y = bufferData.getFloat();
								slotData.put("y", new AttributeValue().withN(Float.toString(y)));
							}
							
							rowData.put(Integer.toString(slotIndex + 1), slotData);
						}
						
						backyardData.put( Integer.toString(rowIndex + 1), rowData);
					}
					
					houseData.put("backyard", backyardData);
					
					// Version 6 and up carry a count byte followed by one status byte per golden
					// basket, keyed from "1".
					if (clientVersion[0] >= 6)
					{
						Map<String, Object> goldenBaskets = new HashMap<String, Object>();
						
						byte goldenBasketsSlotLength = bufferData.get();
						
						for ( int slot = 0; slot < goldenBasketsSlotLength; slot++ )
						{
								byte basketStatus = bufferData.get();
								AttributeValue basketValue = new AttributeValue().withN(Integer.toString(basketStatus)); 
								goldenBaskets.put( Integer.toString(slot + 1), basketValue );
						}
						
						houseData.put("goldenBaskets", goldenBaskets);
					}
					
					
					Map<String, Object> eggListData = new HashMap<String, Object>();
					// Eggs are not stored in this blob; six empty egg maps are made per house for
					// expandDDBMap to fill from the per-egg blobs.
					for ( int eggIndex = 0; eggIndex < 6; eggIndex++ )
					{
						Map<String, Object> eggData = new HashMap<String, Object>();
						eggListData.put(Integer.toString(eggIndex + 1), eggData);
					}
					
					houseData.put("eggs", eggListData);
					// Houses are keyed by their order in the blob, starting at "1", not by their
					// type.
					houseMap.put(Integer.toString(houseIndex + 1), houseData);
					
					houseIndex++;
				}
				
				sharedObject.put("houses", houseMap);
			}
			else
				unHandledExceptionFlag = 1;
		}
			
		if (unHandledExceptionFlag != 0)
			sharedObject = null;
		
		return sharedObject;
	}
	/**
	 * Unlike the other expanders, a truncated visuals blob gives an empty map, not null, so
	 * callers cannot tell it apart from a blob with no visuals.
	 */
	public static Map<String, Object> expandVisuals( ByteBuffer buffer )
	{
		try
		{
			return readVisuals( buffer );
		}
		catch (BufferUnderflowException ex)
		{
			Log.d(TAG, "Visual data buffer ended before all of its fields were read");
			return new HashMap<String, Object>();
		}
	}
	
	private static Map<String, Object> readVisuals( ByteBuffer buffer )
	{
		Map<String, Object> visualArray = new HashMap<String, Object>();
		
		byte[] tempBytes4 = new byte[4];
		
		buffer.get(tempBytes4);	
		if ( byteArraysEqual( tempBytes4, 0, kEggBabyEggVisualData4CC, 0, 4 ) )
		{    
		      int bufferLength = buffer.getInt();
		      // The stored length counts from the start of the length field, so adding four gives
		      // the whole blob size; one visual stores 19, plus 4 is 23, equal to a 23-byte blob.
		      // A result below capacity returns an empty map without reading the visuals.
		      bufferLength += 4;
		      if (bufferLength < buffer.capacity()) {
		    	  return visualArray;
		      }
		      
		      // Each visual is four shorts, a float and a short; a trailing -1 leaves key "6" out,
		      // as readEggData also does.
		      byte visualCount = buffer.get();
		      for ( int ind = 0; ind < visualCount; ++ind )
		      {
		    	  Map<String, Object> visualMap = new HashMap<String, Object>();
		    	  short temp;
		    	  temp = buffer.getShort();
		    	  visualMap.put("1", new AttributeValue().withN(Short.toString(temp)));
		    	  temp = buffer.getShort();
		    	  visualMap.put("2", new AttributeValue().withN(Short.toString(temp)));
		    	  temp = buffer.getShort();
		    	  visualMap.put("3", new AttributeValue().withN(Short.toString(temp)));
		    	  temp = buffer.getShort();
		    	  visualMap.put("4", new AttributeValue().withN(Short.toString(temp)));
		    	  float tmp = buffer.getFloat();
		    	  visualMap.put("5", new AttributeValue().withN(Float.toString(tmp)));
		    	  temp = buffer.getShort();
		    	  if (temp != -1) {
		    		  visualMap.put("6", new AttributeValue().withN(Short.toString(temp)));
		    	  }
		    	  
		    	  visualArray.put(Integer.toString(ind + 1), visualMap);
		      }
		}
		
		return visualArray;	
	}
	
	/**
	 * Returns a flat map of AttributeValues, or null when sharedData fails to encode.
	 * AttributeValue entries are copied as they are, sharedData is encoded by flattenSharedObject,
	 * INVITED becomes a string set, and maps under positive integer keys are flattened recursively
	 * with the key as a prefix; other nested values are dropped.
	 */
	public static Map<String, AttributeValue> flattenDDBMap( Map<String, Object> map )
	{
		// Construct an object returned to the caller.
		Map<String, AttributeValue> returnedData = new HashMap<String, AttributeValue>();
		
		// Construct a list of objects to process separately.
		ArrayList<String> objectsToFlatten = new ArrayList<String>();
		for (Map.Entry<String,Object> entry : map.entrySet()) {
			String entryName = entry.getKey();
			Object entryValue = entry.getValue();
			
			if (entryValue instanceof AttributeValue)
            {
				returnedData.put(entryName, (AttributeValue)entryValue);
            }
			else
			{
				objectsToFlatten.add(entryName);
			}
		}
		
		boolean error = false;
		for ( int keyIndex = 0; keyIndex < objectsToFlatten.size(); keyIndex++ )
		{
			String key = objectsToFlatten.get(keyIndex);
			Object value = map.get(key);
		
			if ( key.equals("sharedData") )
			{
				// The |= keeps error set once any part has failed.
				error |= !flattenSharedObject( (Map<String, Object>)value, returnedData );
			}
			else if ( key.equals("INVITED") )
			{
				List<String> inviteList = new ArrayList<String>();
				
				Map<String, Object> rawInviteData = (Map<String, Object>)value;
				// Entries are read by keys "1" to size, the shape expandDDBMap produces for string
				// sets.
				for( int inviteIndex = 0; inviteIndex < rawInviteData.size(); inviteIndex++ )
				{
					String inviteID = ((AttributeValue)rawInviteData.get(Integer.toString(inviteIndex + 1))).getS();	
					inviteList.add(inviteID);
				}
				
	            returnedData.put("INVITED", new AttributeValue().withSS(inviteList));
			}
			else
			{
				try
				{
					int testInt = Integer.parseInt(key);
					
					// A map referred to with a positive number key is flattened
					// using the standard rules, and each value is mapped to a key
					// made of the original key name concatenated with each
					// flattened key name. Other number keys are skipped.
					if (testInt > 0)
					{
						// For example, key "2" holding {"A": av} puts av under "2A", and deeper
						// numbered maps stack their prefixes the same way.
						Map<String, AttributeValue> tempMap = flattenDDBMap((Map<String, Object>)value);
						
						if (tempMap != null)
						{
							for ( Map.Entry<String, AttributeValue> entry : tempMap.entrySet() )
							{
								String entryKey = key + entry.getKey();
								returnedData.put(entryKey, entry.getValue());
							}
						}
					}
				}
				catch (NumberFormatException ex)
				{
					// We have an object entry with an unidentifiable name.
					// Skip this entry.
				}
			}
		}
		
		// Return null when any part failed to be flattened.
		if (error)
		{
			// Entries already copied are discarded along with the map.
			returnedData = null;
			
			System.err.println("Data failed to be flattened. Returning null to caller.");
		}
		
		return returnedData;
	}
	
	/**
	 * Encodes the user record into one UDB blob, and writes an egg blob plus ID, name and icon
	 * attributes for each non-empty egg slot into flatData. Returns false when any exception is
	 * thrown along the way; entries already put into flatData stay there.
	 */
	public static boolean flattenSharedObject( Map<String, Object> map, Map<String, AttributeValue> flatData )
	{
		boolean dataValid = true;
		
		try
		{
			// Both buffers are fixed at 8192 bytes; writing past that throws
			// BufferOverflowException, which the catch turns into a false result.
			int maxBufferSize = 8192;
			int position = 0;
			int sharedDataBlockLengthPosition = 0;
			int userDataBlockLengthPosition = 0;
			int houseDataBlockLengthPosition = 0;
			int eggDataBlockLengthPosition = 0;
			int shortValue = 0;
			
			byte[] buffer = new byte[maxBufferSize];
			// Wrapped buffers are big-endian, so every short, int and float is written most
			// significant byte first.
			ByteBuffer byteData = ByteBuffer.wrap(buffer);
			
			byte[] eggBuffer = new byte[maxBufferSize];
			ByteBuffer eggBufferData = ByteBuffer.wrap(eggBuffer);
			
			AttributeValue attr = null;
		    
			// Write out the client version
			{
				byteData.put(kEggBabyClientVersion4CC);
									
				// Integer representing the size of all data contained by the client version block 
				byteData.putInt(8);
				
		        byteData.putInt(DDBConstants.EGGVERSE_DATA_FORMAT_VERSION); // Client version
			}
			
			// Write out the user shared data block
		    {
		    	byteData.put(kEggBabySharedData4CC);
		    	
		    	// Length slots are written as zero first and patched once the end of their block
		    	// is known.
		    	sharedDataBlockLengthPosition = byteData.position();
		    	
		    	// Store the buffer size IN BYTES as the first entry.
				byteData.putInt(0);
		    }
		    
			// Write out the user data block.
	        byteData.put(kEggBabyUserData4CC);
			
			// Position the buffer at the current position so the block length can be recorded.
	        userDataBlockLengthPosition = byteData.position();
				
			// Store the buffer size IN BYTES as the first entry.
	        byteData.putInt(0);
			
			// Fill the buffer with data
			Object result = map.get("user");
			
			// Handle an edge case in the user data object map
			// which has a one-to-one value to the record map
			// from which it is derived
			if (result == null && map.get("houses") != null)
			{
				result = map;
			}	
			
			// Without user data nothing beyond the headers is produced and no UDB attribute is
			// written, yet the method still returns true.
			if ( result != null )
			{
				Map<String, Object> userData = (Map<String, Object>)result;
				
	        	String eggBabyID = ((AttributeValue)userData.get("_id")).getS();
				// readSharedObject reads exactly five ID bytes, so the ID must encode to five
				// bytes for the blob to parse back in step.
				byte[] bytes = eggBabyID.getBytes("UTF-8");
				
				// Write the user ID to the buffer.
				byteData.put( bytes );
				
				Object houses = userData.get("houses");
				if (houses != null)
				{
					Map<String, Object> uncastedHousesMap = (Map<String, Object>)houses;
					
					Set<Map.Entry<String, Object>> housesSubSet = uncastedHousesMap.entrySet();
					for (Map.Entry<String, Object> pair : housesSubSet)
					{						
						Map<String, Object> unpackedHouseEntry = (Map<String, Object>)pair.getValue();
			            
			            // Write out the house data block
			            byteData.put(kEggBabyHouseData4CC);
			            
			            houseDataBlockLengthPosition = byteData.position();
						
						// Store the buffer size IN BYTES as the first entry.
			            byteData.putInt(0);
						
						// Get the house ID
			            attr = (AttributeValue)unpackedHouseEntry.get("_id");
			            String houseID = attr.getS();
			            // House IDs longer than five characters keep their last five, for example
			            // "house12345" becomes "12345".
			            if (houseID.length() > 5) {
			            	houseID = houseID.substring(houseID.length() - 5 );
			            }
			            bytes = houseID.getBytes("UTF-8");
			            
						// Write the house ID to the buffer.
						byteData.put( bytes );
						
						// Get the house type
						attr = (AttributeValue)unpackedHouseEntry.get("housetype");
			            int houseType = Double.valueOf(attr.getN()).intValue();
			            
			            // Write out the house type
			            byteData.put( (byte)houseType );
						
			            // Get the backyard dictionary data
			            Map<String, Object> backyardData = (Map<String, Object>)unpackedHouseEntry.get("backyard");
			            
			            // Write out the backyard in row order
			            byte totalRows = (byte)backyardData.keySet().size();
			            byteData.put( totalRows );
			            

			            for (int n = 1; n < totalRows + 1; n++)
			            {
			              // Get the current row
			              Map<String, Object> rowData = (Map<String, Object>)backyardData.get(Integer.toString(n));
			              
			              List<String> slots = new ArrayList<String>(rowData.keySet());
			              // Each slot writes ten bytes: type, perst and the x and y floats;
			              // readSharedObject reads the floats only for version 9 and up.
			              for (int j = 1; j < slots.size() + 1; j++)
			              {
			                // Get the current row slot
			            	Map<String, Object> slotData = (Map<String, Object>)rowData.get(Integer.toString(j));
			                
			                // Get the addon type
			                double type = Double.valueOf(((AttributeValue)slotData.get("type")).getN());
			              
			                // Get whether the item is permanent or not
			            	double perst =  Double.valueOf(((AttributeValue)slotData.get("perst")).getN());
			                

			                // Retrieve the (x,y) position
			                float x = 0;
			                float y = 0;
			                
		                	AttributeValue xTemp = (AttributeValue)slotData.get("x");
		                	if (xTemp == null) {
		                		x = 0;		                			
		                	} else {
		                		x = Double.valueOf(xTemp.getN()).floatValue();		                			
		                	}
		                	
		               		AttributeValue yTemp = (AttributeValue)slotData.get("y");
		                	if (yTemp == null) { 		                    
		                		y = 0;		                			
		                	} else {
		                		y = Double.valueOf(yTemp.getN()).floatValue();		                			
		                	}
		                	
			                // Write out the different properties. Missing
			                // coordinates are written as zero.
		                	byteData.put( (byte)type );
		                	
		                	byteData.put( (byte)perst );
		                    
		                	byteData.putFloat( x );
		                    
		                	byteData.putFloat( y );
			              }
			            }
		
						// Write out the golden basket data
						Map<String, Object> goldenBasketsData = (Map<String, Object>)unpackedHouseEntry.get("goldenBaskets");
			            // A house without goldenBaskets gets a zero count, so the count byte the
			            // reader expects is still present.
			            if (goldenBasketsData == null)
			            {
			            	byteData.put( (byte)0 );
			            }
			            else
			            {
			            	byte goldenBasketsSize = (byte)goldenBasketsData.size();

			            	byteData.put( goldenBasketsSize );
			            	
					        for ( int j = 0; j < goldenBasketsData.size(); j++)
					        {
					        	AttributeValue gb = (AttributeValue)goldenBasketsData.get(Integer.toString(j + 1));
					        	int basketStatus = Double.valueOf(gb.getN()).intValue();
					        	byteData.put( (byte)basketStatus );
					        }
			            }
						
						// Record the house data block length
						position = byteData.position();
						((Buffer) byteData).position(houseDataBlockLengthPosition);
						byteData.putInt( position - houseDataBlockLengthPosition );
						((Buffer) byteData).position(position);
						
						// Get the eggs dictionary data
						Map<String, Object> eggsListData = (Map<String, Object>)unpackedHouseEntry.get("eggs");
						
						// Write the eggs
						int gameModeEggIndexOffset = 0;
						// The offset turns a house's slots 1 to 6 into overall slot numbers, for
						// example enchanted slot 2 becomes 8, matching the ranges expandDDBMap
						// splits back; an unknown type keeps offset 0.
						if ( houseType == kEggBabyStandardHouseType )
						{
							gameModeEggIndexOffset = 0;
						}
						else if (houseType == kEggBabyEnchantedHouseType )
						{
							gameModeEggIndexOffset = 6;
						}
						else if ( houseType == kEggBabyHauntedHouseType )
						{
							gameModeEggIndexOffset = 12;
						}
						
						// Write out each egg
		        		for (int j = 1; j <= 6; j++)
		        		{	
		        			Map<String, Object> eggData = (Map<String, Object>)eggsListData.get(Integer.toString(j));
		        			// Empty egg maps, such as those left by a rejected blob, write
		        			// nothing, so that slot gets no attributes at all.
		        			if (eggData.size() > 0)
		        			{
		        				((Buffer) eggBufferData).position(0);
		        				eggBufferData.put(kEggBabyEggData4CC);
		        				
		        				eggDataBlockLengthPosition = eggBufferData.position();
		        				
		        				eggBufferData.putInt( 0 );
		        				
		        				// The ID bytes are written as they are, and readEggData takes
		        				// exactly five of them back.
		        				String guid = ((AttributeValue)eggData.get("_id")).getS();
		        				bytes = guid.getBytes("UTF-8");
		        				
		        				eggBufferData.put(bytes);
		        				
		        				byte eggType = (byte)Double.valueOf(((AttributeValue)eggData.get("eggtype")).getN()).intValue();
		        				
		        				eggBufferData.put(eggType);
		        				
		        				String eggName = ((AttributeValue)eggData.get("name")).getS();
		        				bytes = eggName.getBytes("UTF-8");
		        				
		        				// The length is cast to a byte, so names of 128 to 255 bytes read
		        				// back as negative lengths and readEggData rejects the egg.
		        				int nameLength = bytes.length;
		        				
		        				eggBufferData.put((byte)nameLength);
		        				eggBufferData.put(bytes);
		        				
		        				shortValue = Double.valueOf(((AttributeValue)eggData.get("clean1")).getN()).intValue();
		        				eggBufferData.putShort((short)shortValue);
		        				
		        				shortValue = Double.valueOf(((AttributeValue)eggData.get("clean2")).getN()).intValue();
		        				eggBufferData.putShort((short)shortValue);
		        				
		        				shortValue = Double.valueOf(((AttributeValue)eggData.get("clean3")).getN()).intValue();
		        				eggBufferData.putShort((short)shortValue);
		        				
		        				shortValue = Double.valueOf(((AttributeValue)eggData.get("clean4")).getN()).intValue();
		        				eggBufferData.putShort((short)shortValue);
		        				
		        				shortValue = Double.valueOf(((AttributeValue)eggData.get("energy")).getN()).intValue();
		        				eggBufferData.putShort((short)shortValue);
		        				
		        				shortValue = Double.valueOf(((AttributeValue)eggData.get("food")).getN()).intValue();
		        				eggBufferData.putShort((short)shortValue);
		        				
		        				shortValue = Double.valueOf(((AttributeValue)eggData.get("mood")).getN()).intValue();
		        				eggBufferData.putShort((short)shortValue);
		        				
		        				shortValue = Double.valueOf(((AttributeValue)eggData.get("hp")).getN()).intValue();
		        				eggBufferData.putShort((short)shortValue);
		        				
		        				byte slot = (byte)Double.valueOf(((AttributeValue)eggData.get("slot")).getN()).intValue();
		        				eggBufferData.put(slot);
		        				
		        				// Utility variables
		        				byte dirtID = 0;
		        				
		        				short xPos = 0;
		        				short yPos = 0;
		        				
		        				float rotation = 0;
		        				
		        				byte tier = 0;
		        				
		        				// Four dirt spots are always written, zeroed when the egg has
		        				// none.
		        				Map<String, Object> dirtSpots = (Map<String, Object>)eggData.get("dirtspots");
		        				
		        				for (int dirtIndex = 0; dirtIndex < 4; dirtIndex++)
		        				{
		        					if (dirtSpots == null)
		        					{
		        						dirtID = 0;
		        						
		        						xPos = 0;
		        						yPos = 0;
		        						
		        						rotation = 0;
		        						
		        						tier = 0;
		        					}
		        					else
		        					{
		        						Map<String, Object> dirtData = (Map<String, Object>)dirtSpots.get(Integer.toString(dirtIndex + 1));
		        						
		        						dirtID = (byte)Double.valueOf(((AttributeValue)dirtData.get("id")).getN()).intValue();
		        						
		        						xPos = (short)Double.valueOf(((AttributeValue)dirtData.get("x")).getN()).intValue();
		        						yPos = (short)Double.valueOf(((AttributeValue)dirtData.get("y")).getN()).intValue();
		        						
		        						rotation = Double.valueOf(((AttributeValue)dirtData.get("rotation")).getN()).floatValue();
		        						
		        						// A missing tier defaults to zero, but the other dirt
		        						// fields must be present.
		        						AttributeValue tierTemp = (AttributeValue)dirtData.get("tier");
		        						if (tierTemp == null)
		        						{
		        							tier = 0;
		        						}
		        						else
		        						{
		        							tier = (byte)Double.valueOf(tierTemp.getN()).intValue();
		        						}
		        					}
		        					
		        					eggBufferData.put(dirtID);
		        					eggBufferData.putShort(xPos);
		        					eggBufferData.putShort(yPos);
		        					eggBufferData.putFloat(rotation);
		        					eggBufferData.put(tier);
		        				}
		        				
		        				Map<String, Object> visuals = (Map<String, Object>)eggData.get("visuals");
		        				// The count is capped at DDBConstants.maxNumEggVisuals, and
		        				// visuals are then fetched by keys "1" up to that count.
		        				int visualCount = visuals.keySet().size();
		        				if (visualCount > DDBConstants.maxNumEggVisuals)
							{ 
								visualCount = DDBConstants.maxNumEggVisuals;
							}
		        				
		        				eggBufferData.put((byte)visualCount);
							
							for ( int k = 1; k <= visualCount; k++ ) {
								Map<String, Object> visualMap = (Map<String, Object>)visuals.get(Integer.toString(k));
								// Properties are written in key order until the first missing key;
								// when "6" is missing a -1 short stands in for it, which
								// readEggData treats as no sixth field.
								for ( int m = 1; m <= 10; m++) {
									Object tmp = visualMap.get(Integer.toString(m));
									if (tmp == null) {
										if ( m == 6 ) {
											short defaultValue = -1;
											eggBufferData.putShort(defaultValue);
										}
										break;
									}
									
									AttributeValue AV_visualItem = (AttributeValue)tmp;
									
									if ( m == 5 ) {
						                // The fifth property is a float
						                double floatTilt = Double.valueOf(AV_visualItem.getN());
						                eggBufferData.putFloat( (float)floatTilt );
						              } else {
						                // The other properties are shorts
							    		shortValue = Double.valueOf(AV_visualItem.getN()).intValue();
							    		eggBufferData.putShort((short)shortValue);
							    	  }
								}
							}
		        				// Save the end position of the egg data block.
		        				int basePosition = eggBufferData.position();
		        				
		        				// Record the egg data block length
		        				((Buffer) eggBufferData).position(eggDataBlockLengthPosition);
		        				
		        				// The egg length counts from its length field to the end of the
		        				// egg data.
		        				eggBufferData.putInt( basePosition - eggDataBlockLengthPosition );
		        				
		        				// Only the bytes written for this egg are copied, so the stored
		        				// blob has its exact size.
		        				byte[] eggBufferArray = new byte[basePosition];
							System.arraycopy( eggBuffer, 0, eggBufferArray, 0, basePosition);
		        				
		        				ByteBuffer finalEggBuffer = ByteBuffer.wrap(eggBufferArray);
		        				
		        				((Buffer) finalEggBuffer).position(0);
		        				
		        				AttributeValue value = new AttributeValue();
		        				value.setB(finalEggBuffer);
		        				// Keys use the overall slot number, for example haunted slot 1
		        				// gives B13DB, B13EID, B13EN and B13EI, and getEggDataBlobSlot
		        				// parses B13DB back to 13.
		        				flatData.put(String.format("B%dDB", gameModeEggIndexOffset + j), value);  // Write flat blob
		        				
		        				// The maps below conform to the flattened data model for AWS
		        				
		        				String eggID = ((AttributeValue)eggData.get("_id")).getS();
		        				value = new AttributeValue();
		        				value.setS( eggID );
		        				flatData.put(String.format("B%dEID", gameModeEggIndexOffset + j), value);
		        				
		        				String eggLabel = ((AttributeValue)eggData.get("name")).getS();
		        				value = new AttributeValue();
		        				value.setS( eggLabel );
		        				flatData.put(String.format("B%dEN", gameModeEggIndexOffset + j), value);
		        				
		        				String eggIcon = ((AttributeValue)eggData.get("typeicon")).getN();
		        				value = new AttributeValue();
		        				value.setN( eggIcon );
		        				flatData.put(String.format("B%dEI", gameModeEggIndexOffset + j), value);
		        			}
		        		}
					}

					// Both enclosing lengths are patched after the last house, each measured from
					// its own length field to the final position.
					position = byteData.position();
					((Buffer) byteData).position(userDataBlockLengthPosition);
					byteData.putInt( position - userDataBlockLengthPosition );
					((Buffer) byteData).position(sharedDataBlockLengthPosition);
					byteData.putInt( position - sharedDataBlockLengthPosition );
					
					// Write out the bytes to the flat data store as a flattened buffer
					{
						// Copy the contents of the new buffer to the result
						byte[] result1 = new byte[position];
						// The right-sized copy keeps the unused tail of the 8192-byte buffer out
						// of the stored blob.
						System.arraycopy( buffer, 0, result1, 0, position);
						
						ByteBuffer buf  = ByteBuffer.wrap(result1);
						((Buffer) buf).position(0);
						
						AttributeValue value = new AttributeValue();
						value.setB( buf );
						
						flatData.put("UDB", value);  // Write flat blob
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a missing field, a bad number or buffer overflow, is printed
			// and reported only through the false result.
			ex.printStackTrace();
			
			dataValid = false;
		}
			
		return dataValid;
	}
	
	/**
	 * Encodes a visuals map keyed "1" to its size into a blob readVisuals accepts: tag, length,
	 * count byte, then per visual four shorts, a float and a short, with -1 when "6" is absent.
	 * Short fields must be plain integer strings, since Short.parseShort rejects values such as
	 * "3.0".
	 */
	public static ByteBuffer flattenVisuals( Map<String, Object> unpackedVisuals )
	{
		int visualCount = unpackedVisuals.size();
		
		int position = 0;
		int visualLengthPosition = 0;
		
		int maxBufferSize = 8192;
		
		byte[] buffer = new byte[maxBufferSize];
		ByteBuffer eggVisualData = ByteBuffer.wrap(buffer);
		eggVisualData.put(kEggBabyEggVisualData4CC);
		
		visualLengthPosition = eggVisualData.position();
		
		eggVisualData.putInt( 0 ); 

		// The count is cast to a byte and visuals are fetched by keys "1" up to that count.
		eggVisualData.put((byte)visualCount);
		for (int visual = 1; visual <= visualCount; visual++)
		{
			Map<String, Object> visualData = (Map<String, Object>)unpackedVisuals.get(Integer.toString(visual));
		
			AttributeValue value = (AttributeValue)visualData.get("1");
			short shortValue = Short.parseShort(value.getN());
			eggVisualData.putShort( shortValue );
			
			value = (AttributeValue)visualData.get("2");
			shortValue = Short.parseShort(value.getN());
			eggVisualData.putShort( shortValue );
			
			value = (AttributeValue)visualData.get("3");
			shortValue = Short.parseShort(value.getN());
			eggVisualData.putShort( shortValue );
			
			value = (AttributeValue)visualData.get("4");
			shortValue = Short.parseShort(value.getN());
			eggVisualData.putShort( shortValue );
			
			value = (AttributeValue)visualData.get("5");
			float floatValue = Float.parseFloat(value.getN());
			eggVisualData.putFloat( floatValue );
			
			value = (AttributeValue)visualData.get("6");
			if ( value != null ) {
				shortValue = Short.parseShort(value.getN());	
				eggVisualData.putShort( shortValue );
			} else {
				shortValue = -1;
				eggVisualData.putShort( shortValue );
			}
		}
		
		position = eggVisualData.position();
		((Buffer) eggVisualData).position(visualLengthPosition);
					
		// For example, two visuals end at position 37, so 33 is stored, counting from the length
		// field.
		eggVisualData.putInt( position - visualLengthPosition );  
		
		// Transfer the byte[] to a right-sized array.
		byte[] result = new byte[position];
		
		System.arraycopy( buffer, 0, result, 0, position);
		
		
		{  // Write flat blob
			ByteBuffer blob = ByteBuffer.wrap(result);
			((Buffer) blob).position(0);		
			
			return blob;
		}
	}
	
	/**
	 * For example, B5DB gives 5 and B13DB gives 13, while B123DB gives 0 because neither pair of
	 * letter positions matches.
	 */
	public static int getEggDataBlobSlot( String blobName )
	{	
		// Determine if the specified name is an egg data buffer blob name
		// or not. Upon successful parsing, the slot index will be returned.
		// If the format could not be properly interpreted, a zero value will
		// be returned.
		
		int slotIndex = 0;
		// Names that are null, shorter than four characters or not starting with B give 0; only
		// the letter positions are checked, so a non-digit in the number position makes
		// Integer.valueOf throw NumberFormatException.
		if (blobName != null && blobName.length() >= 4 && blobName.charAt(0) == 'B')
		{
			if (blobName.charAt(2) == 'D' && blobName.charAt(3) == 'B')
			{
				String residualString = blobName.substring(1, 2);
				slotIndex = Integer.valueOf(residualString);
			} 
			else if (blobName.length() >= 5 && blobName.charAt(3) == 'D' && blobName.charAt(4) == 'B')
			{
				String residualString = blobName.substring(1, 3);
				slotIndex = Integer.valueOf(residualString);
			}
		}
		
		return slotIndex;
	}
}
