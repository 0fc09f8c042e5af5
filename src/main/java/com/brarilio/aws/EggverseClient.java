/*
 * Bridges Lua calls from a Corona app to cloud table requests. Each request method reads a Lua
 * table from the top of the stack and flattens it into DynamoDB attribute values. It then records
 * which request is pending and posts a DDBManagerTask to the UI thread, with this object as the
 * task's listener. When the task finishes it calls onTaskCompleted, which, under the object's
 * lock, stores the result code, result rows and scan cursor and then clears the waiting flag. Lua
 * polls getLastResultData, which pushes one table describing either the pending request or the
 * finished one, with the stored rows expanded into resultdata. Only one request is tracked at a
 * time: each request that passes its table check resets the shared last* fields, and setters for
 * the client version, the staging or live tables and the credential mode push a code straight
 * back.
 */
package com.brarilio.aws;

import android.util.Log;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.utils.AWSWrapper;
import com.amazonaws.utils.AmazonClientManager;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.brarilio.eggbaby.EggBabyData;
import com.brarilio.utils.LuaConverters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//-------------------------------------------------
// Handles requests from the native client to send records
// to Egg Verse cloud
//-------------------------------------------------
public class EggverseClient implements DDBManagerTaskListener {  
    /**
     * Log tag shared by every debug message in this class.
     */
    private final static String TAG = "EggverseClient";   
    /**
     * Version number added as the numeric CV attribute by register, visit, share, findUser,
     * getTopLists, getTopUser, getTopEgg and getRandomEgg. It stays 0 until setClientVersion
     * stores a value, and it is read when the posted Runnable runs, not when the request is made.
     */
    int clientVersion;
    /**
     * True from the moment a request posts its task until onTaskCompleted runs. While it is true,
     * getLastResultData reports the pending request as in progress and does not read the stored
     * rows.
     */
    private boolean waitingForTask;
    /**
     * Selects which branch of getLastResultData formats the result. Each request method sets it,
     * and onTaskCompleted overwrites it with the type that the finished task reports.
     */
    private DDBManagerTaskType lastTaskType;
    /**
     * Rows returned by the last finished task. Single-row requests expand only the first entry,
     * while the list requests expand every entry. The field is null while a request is pending.
     */
    private List<Map<String, AttributeValue>> lastResultParams;
    /**
     * Result code of the latest request: RESULT_IN_PROGRESS after dispatch,
     * RESULT_INVALID_PARAMETER when flattening fails, otherwise the task's code. getLastResultData
     * may replace it when a row fails to expand.
     */
    private int lastResultCode;
    /**
     * Request name reported to Lua. It stays null until the first request is recorded, and
     * getLastResultData uses that null to detect that nothing was ever requested; every request
     * except getTopLists needs a table on the stack before it records anything.
     */
    private String lastRequest;
    /**
     * Scan cursor from the last finished task. findUser hands it to its next task, and
     * pushRequestResult sets cancontinue for finduser while it is non-empty; every other request
     * clears it when it starts.
     */
    Map<String, AttributeValue>  lastKeyEvaluated;
    /**
     * Value written into the name field of every result table. It is set through setListener and
     * is null until then.
     */
    private String eventName;

    // EggverseClient.register(parms)
    // Registers the user, sending the client version along
    // returns 0; the result is fetched later with getLastResultData
    //------------------------------------------------------------
    public int register(LuaState lua_state) {  
      	int luaresult = 0;
      	if (lua_state.isTable(-1)) {

  			// The Lua table is first converted to plain Java values; a null result skips
  			// flattening and leads to the failure branch below.
  			Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
  			Map<String, AttributeValue> attribs = null;
  			if (parms != null) {
  				// flattenDDBMap turns the nested values into AttributeValue entries for transport;
  				// a null here means the data could not be flattened.
  				attribs = EggBabyData.flattenDDBMap(parms);
  			}
  			// The pending state is recorded before the null check, so even a flattening failure
  			// replaces the previous request's name and type and drops its rows and scan cursor.
  			lastRequest = "register";
  			lastTaskType = DDBManagerTaskType.EV_REGISTER;
  			lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
  			lastResultParams = null;
  			lastKeyEvaluated = null;
  			// attribs is assigned twice, so the anonymous Runnable cannot capture it; this final
  			// copy is the map the task receives.
  			final Map<String,AttributeValue> fattribs = attribs;
  			if (fattribs != null) {
  				// The task is started from the UI thread
  				CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
  				// Inside the Runnable, this refers to the Runnable itself, so the listener
  				// reference is taken here.
  				final EggverseClient self = this;
  				// The flag is raised before posting, so a poll made before the task even starts
  				// already reports RESULT_IN_PROGRESS rather than stale results.
  				waitingForTask = true;
  				// runOnUiThread runs the block at once when called on the UI thread and otherwise
  				// queues it, so the task may start only after register has returned.
  				coronaActivity.runOnUiThread(new Runnable(){
  					@Override 
  					public void run() {
  				          		DDBManagerTask task = new DDBManagerTask();	
  				            	// The version is read at the moment this block runs, so a version
  				            	// of 12 becomes the numeric attribute CV with text "12". That
  				            	// entry replaces any CV key that came from the Lua table.
  				            	AttributeValue clientVersionAV = new AttributeValue().withN(Integer.toString(clientVersion)); 
  				        		fattribs.put("CV", clientVersionAV);
  				            	task.setParams(fattribs);
  				                // onTaskCompleted on this object receives the outcome and fills
  				                // the last* fields that the poll reads.
  				                task.setListener(self);
  				                task.setCustom(lua_state);
  				                task.execute(DDBManagerTaskType.EV_REGISTER);
  					}
  				});
      		}  else  {
      			Log.d(TAG, "register() failed to flatten data for transport");
      			// Once no earlier task is still pending, a poll reports register with this code
      			// and no resultdata, because the rows were cleared above.
      			lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
      		}
      	} else {
      		// Nothing is recorded in this case, so polls keep describing whatever request came
      		// before.
      		Log.d(TAG, "register() called but a table was not provided");
		}
      	return luaresult;
    }
    
    
    // EggverseClient.configure(parms)
    // Saves any updated information for user configuration or state info
    // returns 0; the result is fetched later with getLastResultData
    //------------------------------------------------------------
	public int configure(LuaState lua_state) 
    {  
    	// Follows the same dispatch steps as register, but for EV_CONFIGURE and without adding a
    	// CV attribute. When the task finishes, getLastResultData reports configure with the
    	// task's code only and ignores any rows the task returned.
    	int luaresult = 0;
      	if (lua_state.isTable(-1)) {

  			Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
  			Map<String, AttributeValue> attribs = null;
  			if (parms != null) {
  				attribs = EggBabyData.flattenDDBMap(parms);
  			}
  			lastRequest = "configure";
  			lastTaskType = DDBManagerTaskType.EV_CONFIGURE;
  			lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
  			lastResultParams = null;
  			lastKeyEvaluated = null;
			final Map<String,AttributeValue> fattribs = attribs;
			if (fattribs != null) {
				// The task is started from the UI thread
				CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
				final EggverseClient self = this;
				waitingForTask = true;
				coronaActivity.runOnUiThread(new Runnable(){
					@Override 
					public void run() {
				          		DDBManagerTask task = new DDBManagerTask();	
				            	// Only the caller's flattened attributes are sent; configure adds
				            	// no version entry.
				            	task.setParams(fattribs);
				                task.setListener(self);
				                task.setCustom(lua_state);
				                task.execute(DDBManagerTaskType.EV_CONFIGURE);
					}
				});
      		}  else  {
      			// As in the other requests, a poll then reports -3 and no data.
      			Log.d(TAG, "configure() failed to flatten data for transport");
      			lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
      		}
      	} else {
      		Log.d(TAG, "configure() called but a table was not provided");
		}
      	return luaresult;
    }
    
    // EggverseClient.visit(parms)
    // Set a visit
    // returns 0; the result is fetched later with getLastResultData
    //------------------------------------------------------------
	public int visit(LuaState lua_state) 
    {  
    	// Dispatches EV_VISIT with CV added. When the first returned row cannot be expanded,
    	// getLastResultData reports RESULT_PROFILE_DATA_ERROR in place of the task's code.
    	int luaresult = 0;
      	if (lua_state.isTable(-1)) {

  			Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
  			Map<String, AttributeValue> attribs = null;
  			if (parms != null) {
  				attribs = EggBabyData.flattenDDBMap(parms);
  			}
  			// This name is what a poll reports while the task runs; the finished result is
  			// reported under the name chosen from the task type.
  			lastRequest = "visit";
  			lastTaskType = DDBManagerTaskType.EV_VISIT;
  			lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
  			lastResultParams = null;
  			lastKeyEvaluated = null;
			final Map<String,AttributeValue> fattribs = attribs;
			if (fattribs != null) {
				// The task is started from the UI thread
				CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
				final EggverseClient self = this;
				waitingForTask = true;
				coronaActivity.runOnUiThread(new Runnable(){
					@Override 
					public void run() {
				            AttributeValue clientVersionAV = new AttributeValue().withN(Integer.toString(clientVersion)); 
				            fattribs.put("CV", clientVersionAV);
				          		DDBManagerTask task = new DDBManagerTask();	
				            task.setParams(fattribs);
				            task.setListener(self);
				            task.setCustom(lua_state);
				            task.execute(DDBManagerTaskType.EV_VISIT);
					}
				});
      		}  else  {
      			Log.d(TAG, "visit() failed to flatten data for transport");
      			lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
      		}
      	} else {
      		Log.d(TAG, "visit() called but a table was not provided");
		}
      	return luaresult;
    }
    
    
    // EggverseClient.share(parms)
    // Shares a change in egg status
    // returns 0; the result is fetched later with getLastResultData
    //------------------------------------------------------------
	public int share(LuaState lua_state) 
    {  
    	// Dispatches EV_SHARE with CV added. The first returned row, if any, becomes resultdata;
    	// unlike visit, a row that fails to expand leaves the task's code unchanged.
    	int luaresult = 0;
      	if (lua_state.isTable(-1)) {

  			Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
  			Map<String, AttributeValue> attribs = null;
  			if (parms != null) {
  				attribs = EggBabyData.flattenDDBMap(parms);
  			}
  			lastRequest = "share";
  			lastTaskType = DDBManagerTaskType.EV_SHARE;
  			lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
  			lastResultParams = null;
  			lastKeyEvaluated = null;
			final Map<String,AttributeValue> fattribs = attribs;
			if (fattribs != null) {
				// The task is started from the UI thread
				CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
				final EggverseClient self = this;
				waitingForTask = true;
				coronaActivity.runOnUiThread(new Runnable(){
					@Override 
					public void run() {
				            AttributeValue clientVersionAV = new AttributeValue().withN(Integer.toString(clientVersion)); 
				            fattribs.put("CV", clientVersionAV);
				          		DDBManagerTask task = new DDBManagerTask();	
				            task.setParams(fattribs);
				            task.setListener(self);
				            task.setCustom(lua_state);
				            task.execute(DDBManagerTaskType.EV_SHARE);
					}
				});
      		}  else  {
      			Log.d(TAG, "share() failed to flatten data for transport");
      			lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
      		}
      	} else {
      		Log.d(TAG, "share() called but a table was not provided");
		}
      	return luaresult;
    }
    
   /**
    * Builds the one table that getLastResultData returns to Lua. Each setField(-2, key) stores the
    * value just pushed into the table below it and pops that value. After every step the new table
    * is back on top, so the stack grows by exactly one entry, matching the 1 the caller returns.
    */
   private void pushRequestResult(LuaState lua_state, String requestname, int resultcode, Map<String, Object> mapResult) {
		lua_state.newTable();

		// Set Name of event
		lua_state.pushString(eventName);
		// name comes from eventName, the value given to setListener, and is the same for every
		// request.
		lua_state.setField(-2, "name");

		// Set Request Contacted
		lua_state.pushString(requestname);
		// request lets Lua tell which call a result belongs to, since all requests share one event
		// name.
		lua_state.setField(-2, "request");

		// Set Result Code
		lua_state.pushInteger(resultcode);
		lua_state.setField(-2, "resultcode");
		
		// if finduser, determine if this is final query or not
        if ((requestname.compareTo("finduser")==0)) {
        	if (lastKeyEvaluated != null && lastKeyEvaluated.size() > 0) {
        		// cancontinue is set to 1 only while the cursor is non-empty; when the scan has
        		// ended the field is absent rather than 0.
        		lua_state.pushInteger(1);
        		lua_state.setField(-2, "cancontinue");
        	}
        }

		// Set result params
		if (mapResult != null) {
			// convertMapToLuaTable leaves the converted table on top, and setField stores it as
			// resultdata. With a null map the resultdata field is left out entirely.
			LuaConverters.convertMapToLuaTable(lua_state, mapResult);
			lua_state.setField(-2, "resultdata");
		}
		
   }

	// Starts a generic task of the given type with the table on top of the Lua stack
	private int runTask(DDBManagerTaskType taskType, String request, LuaState lua_state)
	{
		int luaresult = 0;
		// Follows the same steps as the named request methods, taking the task type and request
		// name from the arguments. It adds no CV entry, and its log messages name runTask instead
		// of the calling method.
		if (lua_state.isTable(-1)) {

			Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
			Map<String, AttributeValue> attribs = null;
			if (parms != null) {
				attribs = EggBabyData.flattenDDBMap(parms);
			}
			// The callers below pass the same names that getLastResultData uses for their task
			// types, so the pending and finished reports agree.
			lastRequest = request;
			lastTaskType = taskType;
			lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
			lastResultParams = null;
			lastKeyEvaluated = null;
			final Map<String,AttributeValue> fattribs = attribs;
			if (fattribs != null) {
				// The task is started from the UI thread
				CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
				final EggverseClient self = this;
				waitingForTask = true;
				coronaActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						DDBManagerTask task = new DDBManagerTask();
						task.setParams(fattribs);
						task.setListener(self);
						task.setCustom(lua_state);
						// taskType is captured by the Runnable, so each caller's own type is the
						// one executed.
						task.execute(taskType);
					}
				});
			}  else  {
				Log.d(TAG, "runTask() failed to flatten data for transport");
				lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
			}
		} else {
			Log.d(TAG, "runTask() called but a table was not provided");
		}
		return luaresult;
	}
   
	// Pushes { name=eventName, request=xxxx, resultcode=yyyy, resultdata={ ddb returns } }
    // EggverseClient.getLastResultData()
    // Gets the results from the last request issued
    // returns push table
    //------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public int getLastResultData(LuaState lua_state) 
    {
 	    // The lock pairs with the one in onTaskCompleted, so a poll cannot observe that method
 	    // halfway through. Either waitingForTask is still true, or the type, code, rows and cursor
 	    // it writes are all in place.
 	    synchronized(this) { 

 	    	if (waitingForTask || lastRequest==null) { // If waiting for the task to complete, there is no result data table yet 	    		
 	 	    	if (lastRequest==null) {
 	 	    		Log.d(TAG, "EggverseClient pushing REQUEST_INVALID with result RESULT_INVALID_INITIALIZATION");
 	 	    		// Reported when no request name was ever recorded.
 	 	    		pushRequestResult(lua_state, DDBConstants.REQUEST_INVALID, DDBConstants.RESULT_INVALID_INITIALIZATION, null);
 	 	    	} else {
 	 	    		Log.d(TAG, "EggverseClient pushing " + lastRequest +  " with result RESULT_IN_PROGRESS");
 	 	    		// While a task runs, only name, request and resultcode are sent, because the
 	 	    		// request method has already cleared the previous rows and cursor.
 	 	    		pushRequestResult(lua_state, lastRequest, DDBConstants.RESULT_IN_PROGRESS, null);
 	 	    	}
 	    	} else { // We have results from the task
 	    		// Holds the expanded first row for single-row types; the list types reuse it while
 	    		// building their numbered maps.
 	    		Map<String, Object> lastResultMap = null;
		    	// Each branch below takes the request name from the task type, not from
		    	// lastRequest, and passes the task's code unless a row fails to expand.
		    	if (lastTaskType==DDBManagerTaskType.EV_REGISTER) { 

		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			// Only the first row is used and extra rows are ignored; an empty or
		    			// missing list gives no resultdata.
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    		}
		    		
		 	    	pushRequestResult(lua_state, "register", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_CONFIGURE) { 
		 	    	// configure reports only its code; any rows returned for it are not passed on.
		 	    	pushRequestResult(lua_state, "configure", lastResultCode, null);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_SHARE) { 
		    		

		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    		}

		    		pushRequestResult(lua_state, "share", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_FIND_USER) {

		    		Map<String, Object> userMap = null;
		    		// A non-null but empty list still produces a map, so resultdata is present but
		    		// converted from an empty map; only a null list omits the field.
		    		if(lastResultParams != null) {
						userMap = new HashMap<String,Object>();
						for (int i = 0; i < lastResultParams.size(); i++) {
							lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(i));
							// Rows are numbered from 1 with string keys, so three rows become the
							// keys "1", "2" and "3" in list order.
							userMap.put(Integer.toString(i+1), lastResultMap);
						}
		    		}

		    		// pushRequestResult adds cancontinue from the stored cursor alongside these
		    		// rows.
		    		pushRequestResult(lua_state, "finduser", lastResultCode, userMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_VISIT) {

		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    			// A null expansion is treated as bad profile data and overwrites the
		    			// stored code, so a later poll of the same result also reports
		    			// RESULT_PROFILE_DATA_ERROR.
		    			if (lastResultMap == null ) {
		    				lastResultCode = DDBConstants.RESULT_PROFILE_DATA_ERROR;
		    			}
		    		}

		    		pushRequestResult(lua_state, "visit", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_GET_TOP_LISTS) { 

		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    		}

		    		// toplists keeps the task's code even when the first row does not expand.
		    		pushRequestResult(lua_state, "toplists", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_GET_TOP_USER) { 

		    		// Uses the same first-row rule as visit; topegg, randomegg, countevents and
		    		// redeemcode below follow it as well.
		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    			if (lastResultMap == null ) {
		    				lastResultCode = DDBConstants.RESULT_PROFILE_DATA_ERROR;
		    			}
		    		}

		    		pushRequestResult(lua_state, "topuser", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_GET_TOP_EGG) { 

		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    			if (lastResultMap == null ) {
		    				lastResultCode = DDBConstants.RESULT_PROFILE_DATA_ERROR;
		    			}
		    		}

		    		pushRequestResult(lua_state, "topegg", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_GET_RANDOM_EGG) { 

		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    			if (lastResultMap == null ) {
		    				lastResultCode = DDBConstants.RESULT_PROFILE_DATA_ERROR;
		    			}
		    		}

		    		pushRequestResult(lua_state, "randomegg", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_HEART_EGG) { 
		 	    	// heartegg reports only its code, as do trickortreat, sendevent and
		 	    	// removeevents below.
		 	    	pushRequestResult(lua_state, "heartegg", lastResultCode, null);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_INVITE) { 


		    		Map<String, Object> userMap = null;
	    		// Unlike finduser, invite requires at least one row, so an empty list omits
	    		// resultdata instead of sending an empty map.
	    		if(lastResultParams != null && (lastResultParams.size() > 0) ) {
					userMap = new HashMap<String,Object>();
					for (int i = 0; i < lastResultParams.size(); i++) {
						lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(i));
						userMap.put(Integer.toString(i+1), lastResultMap);
					}
	    		}

		    		pushRequestResult(lua_state, "invite", lastResultCode, userMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_UPDATE_GUEST_LIST) { 


		    		Map<String, Object> userMap = null;
	    		// updateguests and queryevents follow the finduser rule: any non-null list, even
	    		// an empty one, yields a numbered map.
	    		if(lastResultParams != null) {
					userMap = new HashMap<String,Object>();
					for (int i = 0; i < lastResultParams.size(); i++) {
						lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(i));
						userMap.put(Integer.toString(i+1), lastResultMap);
					}
	    		}

		 	    	pushRequestResult(lua_state, "updateguests", lastResultCode, userMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_TRICK_OR_TREAT) { 
		 	    	pushRequestResult(lua_state, "trickortreat", lastResultCode, null);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_SEND_EVENT) { 
		 	    	pushRequestResult(lua_state, "sendevent", lastResultCode, null);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_QUERY_EVENTS) { 


		    		Map<String, Object> userMap = null;
	    		if(lastResultParams != null) {
					userMap = new HashMap<String,Object>();
					for (int i = 0; i < lastResultParams.size(); i++) {
						lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(i));
						userMap.put(Integer.toString(i+1), lastResultMap);
					}
	    		}

		 	    	pushRequestResult(lua_state, "queryevents", lastResultCode, userMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_REMOVE_EVENTS) { 
		 	    	pushRequestResult(lua_state, "removeevents", lastResultCode, null);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_COUNT_EVENTS) { 


		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    			if (lastResultMap == null ) {
		    				lastResultCode = DDBConstants.RESULT_PROFILE_DATA_ERROR;
		    			}
		    		}

		 	    	pushRequestResult(lua_state, "countevents", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_REDEEM_CODE) { 


		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    			if (lastResultMap == null ) {
		    				lastResultCode = DDBConstants.RESULT_PROFILE_DATA_ERROR;
		    			}
		    		}

		 	    	pushRequestResult(lua_state, "redeemcode", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_UPLOAD_CODE) { 


		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    			if (lastResultMap == null ) {
		    				// For uploadcode, a row that does not expand is reported as
		    				// RESULT_INVALID_PARAMETER rather than as a profile data error.
		    				lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
		    			}
		    		}

		 	    	pushRequestResult(lua_state, "uploadcode", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_CHECK_WEBSTORE) { 


		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    			if (lastResultMap == null ) {
		    				// checkwebstore and checkegglaunch report RESULT_DATA_MISSING for a
		    				// first row that does not expand.
		    				lastResultCode = DDBConstants.RESULT_DATA_MISSING;
		    			}
		    		}

		 	    	pushRequestResult(lua_state, "checkwebstore", lastResultCode, lastResultMap);
		    	} else if (lastTaskType==DDBManagerTaskType.EV_CHECK_EGGLAUNCH) { 


		    		if (lastResultParams != null && (lastResultParams.size() > 0) ) {
		    			lastResultMap = EggBabyData.expandDDBMap(lastResultParams.get(0));
		    			if (lastResultMap == null ) {
		    				lastResultCode = DDBConstants.RESULT_DATA_MISSING;
		    			}
		    		}

		 	    	pushRequestResult(lua_state, "checkegglaunch", lastResultCode, lastResultMap);
		    	}
 	    	}// end else we have results
 	    	// In the waiting case and in each branch above, exactly one table has been pushed by
 	    	// pushRequestResult.
 	    	return 1;
	    } //end synch
	    
	} 

	/**
	 * Called when a dispatched task finishes. It copies the task's type, code, rows and cursor
	 * into the shared fields and then clears waitingForTask. The flag is cleared last and inside
	 * the lock, so a poll that sees it false also sees the new result.
	 */
	@Override
	public void onTaskCompleted(DDBManagerTask task, DDBManagerTaskResult taskResult) {

	    synchronized(this) {
	    	Log.d(TAG, "Entering EggverseClient task complete handler");
		    lastTaskType = taskResult.getTaskType();
		    lastResultCode = taskResult.getResultCode();
		    lastResultParams = taskResult.getResultParameters();
		    // pushRequestResult treats a null or empty cursor as the end of a finduser scan, and
		    // findUser passes whatever is stored here to its next task.
		    lastKeyEvaluated = taskResult.getLastKeyEvaluated();
	    	Log.d(TAG, "Exiting EggverseClient task complete handler");
	    	waitingForTask = false;
	    }
		
	}

    // EggverseClient.findUser(parms)
    // Looks up users, passing along the last evaluated key
    // returns 0; the result is fetched later with getLastResultData
    //------------------------------------------------------------
	public int findUser(LuaState lua_state) 
    {  
    	// Dispatches EV_FIND_USER with CV added and with the cursor from the last finished task.
    	// Every other request clears lastKeyEvaluated when it starts, so a cursor carries over
    	// only if no other request was started in between.
    	int luaresult = 0;
      	if (lua_state.isTable(-1)) {

  			Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
  			Map<String, AttributeValue> attribs = null;
  			if (parms != null) {
  				attribs = EggBabyData.flattenDDBMap(parms);
  			}
  			lastRequest = "finduser";
  			lastTaskType = DDBManagerTaskType.EV_FIND_USER;
  			lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
  			lastResultParams = null;
  			// The cursor of the last scan goes to the task, so continueScan=1 goes on from there.
  			final Map<String, AttributeValue> scanCursor = lastKeyEvaluated;
  			// The field is cleared after the copy, so a poll during this search does not report
  			// cancontinue from the previous page. If flattening then fails, the copied cursor is
  			// lost because the Runnable never runs.
  			lastKeyEvaluated = null;
			final Map<String,AttributeValue> fattribs = attribs;
			if (fattribs != null) {
				// The task is started from the UI thread
				CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
				final EggverseClient self = this;
				waitingForTask = true;
				coronaActivity.runOnUiThread(new Runnable(){
					@Override 
					public void run() {
				  
				        // CV is added to the search attributes in the same way as for register.
				        AttributeValue clientVersionAV = new AttributeValue().withN(Integer.toString(clientVersion)); 
				       fattribs.put("CV", clientVersionAV);
				          		DDBManagerTask task = new DDBManagerTask();	
				            task.setParams(fattribs);
				                task.setListener(self);
				                task.setCustom(lua_state);
				                task.setLastKeyEvaluated(scanCursor);
				                task.execute(DDBManagerTaskType.EV_FIND_USER);
  				                // This runs on the UI thread after the task has been started; the
  				                // cursor for the next page reaches the field through
  				                // onTaskCompleted.
  				                lastKeyEvaluated = null;
					}
				});
      		}  else  {
      			Log.d(TAG, "findUser() failed to flatten data for transport");
      			lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
      		}
      	} else {
      		Log.d(TAG, "findUser() called but a table was not provided");
		}
      	return luaresult;
    }

    /**
     * Dispatches EV_GET_TOP_USER with CV added. A first row that cannot be expanded is reported as
     * RESULT_PROFILE_DATA_ERROR, as for visit.
     */
    public int getTopUser(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "topuser";
            lastTaskType = DDBManagerTaskType.EV_GET_TOP_USER;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        AttributeValue clientVersionAV = new AttributeValue().withN(Integer.toString(clientVersion));
                        fattribs.put("CV", clientVersionAV);
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_GET_TOP_USER);
                    }
                });
            }  else  {
                Log.d(TAG, "getTopUser() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "getTopUser() called but a table was not provided");
        }
        return luaresult;
    }


    /**
     * Unlike the other requests, this reads nothing from the Lua stack and has no failure branch.
     * Each call records toplists as pending, raises waitingForTask and sends a map that holds only
     * CV.
     */
    public int getTopLists(LuaState lua_state)
    {
        int luaresult = 0;
            // The task is started from the UI thread
            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            final EggverseClient self = this;
            lastRequest = "toplists";
            lastTaskType = DDBManagerTaskType.EV_GET_TOP_LISTS;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            waitingForTask = true;
            coronaActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // The attribute map is created inside the Runnable, so each dispatch sends a
                    // fresh map with the version current at that moment.
                    Map<String, AttributeValue> attribs = new HashMap<String, AttributeValue>();
                    AttributeValue clientVersionAV = new AttributeValue().withN(Integer.toString(clientVersion));
                    attribs.put("CV", clientVersionAV);

                    DDBManagerTask task = new DDBManagerTask();
                    task.setParams(attribs);
                    task.setListener(self);
                    task.setCustom(lua_state);
                    task.execute(DDBManagerTaskType.EV_GET_TOP_LISTS);
                }
            });
        return luaresult;
    }


    /**
     * Dispatches EV_GET_TOP_EGG with CV added. The first returned row becomes resultdata, and a
     * row that cannot be expanded turns the code into RESULT_PROFILE_DATA_ERROR.
     */
    public int getTopEgg(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "topegg";
            lastTaskType = DDBManagerTaskType.EV_GET_TOP_EGG;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        AttributeValue clientVersionAV = new AttributeValue().withN(Integer.toString(clientVersion));
                        fattribs.put("CV", clientVersionAV);
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_GET_TOP_EGG);
                    }
                });
            }  else  {
                Log.d(TAG, "getTopEgg() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "getTopEgg() called but a table was not provided");
        }
        return luaresult;
    }



    /**
     * Takes the same steps as getTopEgg for EV_GET_RANDOM_EGG; results are reported under the name
     * randomegg.
     */
    public int getRandomEgg(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "randomegg";
            lastTaskType = DDBManagerTaskType.EV_GET_RANDOM_EGG;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        AttributeValue clientVersionAV = new AttributeValue().withN(Integer.toString(clientVersion));
                        fattribs.put("CV", clientVersionAV);
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_GET_RANDOM_EGG);
                    }
                });
            }  else  {
                Log.d(TAG, "getRandomEgg() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "getRandomEgg() called but a table was not provided");
        }
        return luaresult;
    }


    /**
     * Dispatches EV_HEART_EGG with only the caller's attributes and no CV. The poll reports
     * heartegg with the task's code and never includes resultdata.
     */
    public int heartEgg(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "heartegg";
            lastTaskType = DDBManagerTaskType.EV_HEART_EGG;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_HEART_EGG);
                    }
                });
            }  else  {
                Log.d(TAG, "heartEgg() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "heartEgg() called but a table was not provided");
        }
        return luaresult;
    }



    /**
     * Dispatches EV_INVITE without CV. Returned rows come back as a map numbered from "1", and
     * that map is omitted when the task returned no rows.
     */
    public int invite(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "invite";
            lastTaskType = DDBManagerTaskType.EV_INVITE;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_INVITE);
                    }
                });
            }  else  {
                Log.d(TAG, "invite() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "invite() called but a table was not provided");
        }
        return luaresult;
    }


    /**
     * Dispatches EV_UPDATE_GUEST_LIST without CV. Every returned row is expanded into the numbered
     * resultdata map, which is still present, built from an empty map, when the task returned an
     * empty list.
     */
    public int updateGuestList(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "updateguests";
            lastTaskType = DDBManagerTaskType.EV_UPDATE_GUEST_LIST;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_UPDATE_GUEST_LIST);
                    }
                });
            }  else  {
                Log.d(TAG, "updateGuestList() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "updateGuestList() called but a table was not provided");
        }
        return luaresult;
    }


    /**
     * Dispatches EV_TRICK_OR_TREAT without CV; only the result code comes back, under the name
     * trickortreat.
     */
    public int trickOrTreat(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "trickortreat";
            lastTaskType = DDBManagerTaskType.EV_TRICK_OR_TREAT;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_TRICK_OR_TREAT);
                    }
                });
            }  else  {
                Log.d(TAG, "trickOrTreat() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "trickOrTreat() called but a table was not provided");
        }
        return luaresult;
    }



    /**
     * Delegates to runTask; the finished result is reported as sendevent with no resultdata.
     */
    public int sendEvent(LuaState lua_state)
    {
        return runTask(DDBManagerTaskType.EV_SEND_EVENT, "sendevent", lua_state);
    }



    /**
     * Delegates to runTask; each returned row becomes one entry in the numbered resultdata map.
     */
    public int queryEvents(LuaState lua_state)
    {
        return runTask(DDBManagerTaskType.EV_QUERY_EVENTS, "queryevents", lua_state);
    }


    /**
     * Delegates to runTask; only the result code is reported, under removeevents.
     */
    public int removeEvents(LuaState lua_state)
    {
        return runTask(DDBManagerTaskType.EV_REMOVE_EVENTS, "removeevents", lua_state);
    }


    /**
     * Delegates to runTask. The first returned row becomes resultdata, and a row that cannot be
     * expanded is reported as RESULT_PROFILE_DATA_ERROR.
     */
    public int countEvents(LuaState lua_state)
    {
        return runTask(DDBManagerTaskType.EV_COUNT_EVENTS, "countevents", lua_state);
    }



    /**
     * Dispatches EV_REDEEM_CODE without CV. The first returned row becomes resultdata, with
     * RESULT_PROFILE_DATA_ERROR when it cannot be expanded.
     */
    public int redeemCode(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "redeemcode";
            lastTaskType = DDBManagerTaskType.EV_REDEEM_CODE;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_REDEEM_CODE);
                    }
                });
            }  else  {
                Log.d(TAG, "redeemCode() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "redeemCode() called but a table was not provided");
        }
        return luaresult;
    }


    /**
     * Dispatches EV_UPLOAD_CODE without CV. A first row that cannot be expanded is reported as
     * RESULT_INVALID_PARAMETER, the same code used for input that fails to flatten.
     */
    public int uploadCode(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "uploadcode";
            lastTaskType = DDBManagerTaskType.EV_UPLOAD_CODE;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_UPLOAD_CODE);
                    }
                });
            }  else  {
                Log.d(TAG, "uploadCode() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "uploadCode() called but a table was not provided");
        }
        return luaresult;
    }



    /**
     * Dispatches EV_CHECK_WEBSTORE without CV. A first row that cannot be expanded is reported as
     * RESULT_DATA_MISSING.
     */
    public int checkWebstore(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "checkwebstore";
            lastTaskType = DDBManagerTaskType.EV_CHECK_WEBSTORE;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_CHECK_WEBSTORE);
                    }
                });
            }  else  {
                Log.d(TAG, "checkWebstore() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "checkWebstore() called but a table was not provided");
        }
        return luaresult;
    }


    /**
     * Dispatches EV_CHECK_EGGLAUNCH without CV, with the same RESULT_DATA_MISSING rule as
     * checkWebstore for a first row that does not expand.
     */
    public int checkEggLaunch(LuaState lua_state)
    {
        int luaresult = 0;
        if (lua_state.isTable(-1)) {

            Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);
            Map<String, AttributeValue> attribs = null;
            if (parms != null) {
                attribs = EggBabyData.flattenDDBMap(parms);
            }
            lastRequest = "checkegglaunch";
            lastTaskType = DDBManagerTaskType.EV_CHECK_EGGLAUNCH;
            lastResultCode = DDBConstants.RESULT_IN_PROGRESS;
            lastResultParams = null;
            lastKeyEvaluated = null;
            final Map<String,AttributeValue> fattribs = attribs;
            if (fattribs != null) {
                // The task is started from the UI thread
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                final EggverseClient self = this;
                waitingForTask = true;
                coronaActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        DDBManagerTask task = new DDBManagerTask();
                        task.setParams(fattribs);
                        task.setListener(self);
                        task.setCustom(lua_state);
                        task.execute(DDBManagerTaskType.EV_CHECK_EGGLAUNCH);
                    }
                });
            }  else  {
                Log.d(TAG, "checkEggLaunch() failed to flatten data for transport");
                lastResultCode = DDBConstants.RESULT_INVALID_PARAMETER;
            }
        } else {
            Log.d(TAG, "checkEggLaunch() called but a table was not provided");
        }
        return luaresult;
    }

    // Sets the name used for pushed result events
    public void setListener(int position, String listenerName) {
        // Only listenerName is kept and position is not used. The name goes into every result
        // table pushed afterwards, including results of requests made before this call.
        eventName = listenerName;
    }

//------------------------------------------------------------
// Sets the client version number that is sent along with requests
//------------------------------------------------------------
	public int setClientVersion(LuaState lua_state)
    {
		// Pushes one status code and returns 1. The code starts as RESULT_INVALID_PARAMETER, which
		// is what Lua receives when the top value is not a table.
		int result = DDBConstants.RESULT_INVALID_PARAMETER;
		
        if (lua_state.isTable(-1)) {
		
        	// The table goes through the same conversion and flattening as a request, so CV
        	// arrives as an AttributeValue whose numeric text is read below.
        	Map<String, Object> parms = LuaConverters.convertLuaTableToMap(lua_state);

			Map<String, AttributeValue> attribs = null;
			if (parms != null) {
				attribs = EggBabyData.flattenDDBMap(parms);
			}

        	if (attribs != null) {
        		
        		// Only the CV entry of the flattened table is read; any other keys are ignored.
        		AttributeValue cv = attribs.get("CV");
        	
        		if (cv != null) {
        		
        			// The numeric text is parsed as a double and truncated toward zero, so "12.7"
        			// stores 12 and "0.5" stores 0.
        			clientVersion = Double.valueOf(cv.getN()).intValue();
        		
        			// The version is stored before this check, so a zero or negative value still
        			// replaces the previous version even though RESULT_INVALID_PARAMETER is
        			// returned.
        			if (clientVersion > 0) {
            			result = DDBConstants.RESULT_SUCCESS;
        			} else {
        				result = DDBConstants.RESULT_INVALID_PARAMETER;
        			}
        		} else {
        			// Both a table without CV and one that fails to flatten give
        			// RESULT_DATA_MISSING and leave the stored version unchanged.
        			result = DDBConstants.RESULT_DATA_MISSING;
        		}
        	} else {
        			result = DDBConstants.RESULT_DATA_MISSING;
        	}

        }
		
		// Unlike the request methods, this pushes its code straight away, so no polling is needed.
		lua_state.pushInteger(result);
		
		return 1;
		
    }
	
	
	
	//------------------------------------------------------------
	// Switches between the staging tables and the live tables
	//------------------------------------------------------------
	public int setUsingStagingServer(LuaState lua_state)
	{
		// The code stays RESULT_INVALID_PARAMETER unless the top of the stack is a boolean; any
		// other argument leaves the current table choice as it is.
		int result = DDBConstants.RESULT_INVALID_PARAMETER;
		
		Log.d(TAG, "About to test boolean for setUsingStagingServer");
		
	        if (lua_state.isBoolean(-1)) {
		        Log.d(TAG, "Received a boolean parameter in setUsingStagingServer");
	        	
	        	boolean useStaging = lua_state.toBoolean(-1);
	        	
	        	// false selects the live tables and true the staging tables. The choice is made
	        	// through static methods of DDBConstants, not kept in this object.
	        	if (!useStaging) {
			        Log.d(TAG, "Received a FALSE parameter in setUsingStagingServer");
	        		DDBConstants.useLiveTables();
	        	
	        	} else {
			        Log.d(TAG, "Received a TRUE parameter in setUsingStagingServer");
	        		DDBConstants.useStagingTables();
	        	} 
	        	result = DDBConstants.RESULT_SUCCESS;
	        } else {
	        	Log.d(TAG, "Did not receive a boolean parameter in setUsingStagingServer");
	        }
	        
			// The code is pushed on every path, so Lua always gets exactly one return value.
			lua_state.pushInteger(result);
			
			return 1;
	
	}
	

	//------------------------------------------------------------
	// Turns the use of embedded credentials on or off
	//------------------------------------------------------------
	public int setUsingEmbeddedCredentials(LuaState lua_state)
	{
		// Uses the same argument handling as setUsingStagingServer, applied to the client manager
		// held by the AWSWrapper singleton.
		int result = DDBConstants.RESULT_INVALID_PARAMETER;
		
		// The manager is looked up before the argument is checked, so the lookup happens even when
		// the call is rejected.
		AmazonClientManager clientManager = AWSWrapper.getInstance().getClientManager();
		Log.d(TAG, "About to test boolean for setUsingEmbeddedCredentials");
		
	        if (lua_state.isBoolean(-1)) {
		        Log.d(TAG, "Received a boolean parameter in setUsingEmbeddedCredentials");
	        	
	        	boolean useEmbedded = lua_state.toBoolean(-1);
	        	
	        	// The Lua boolean is passed through unchanged: false turns embedded credentials
	        	// off and true turns them on.
	        	if (!useEmbedded) {
			        Log.d(TAG, "Received a FALSE parameter in setUsingEmbeddedCredentials");
	        		clientManager.useEmbeddedCredentials(false);
	        	
	        	} else {
			        Log.d(TAG, "Received a TRUE parameter in setUsingEmbeddedCredentials");
	        		clientManager.useEmbeddedCredentials(true);
	        	} 
	        	result = DDBConstants.RESULT_SUCCESS;
	        } else {
	        	Log.d(TAG, "Did not receive a boolean parameter in setUsingEmbeddedCredentials");
	        }
	        
			lua_state.pushInteger(result);
			
			return 1;
	
	}
	
	
	/**
	 * Plain Java getter that returns the stored version without touching the Lua stack, unlike the
	 * Lua-facing methods above.
	 */
	public int getClientVersion() {
		return clientVersion;
	}
	
}
