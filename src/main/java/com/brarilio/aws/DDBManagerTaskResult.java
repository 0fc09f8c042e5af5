/*
 * Plain holder that setters fill and getters read, with no checks. The list and maps are stored as
 * the given references, so later changes by the caller show through here.
 */
package com.brarilio.aws;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.List;
import java.util.Map;

/**
 * What a DDBManagerTask hands its listener: the task type, its result code and rows, and the scan
 * cursor of a user search.
 */
public class DDBManagerTaskResult {
	private String tableStatus;
	private DDBManagerTaskType taskType;
	private Object custom;
	/**
	 * Stays 0 until setResultCode is called, because int fields start at zero.
	 */
	private int resultCode;
	private List<Map<String, AttributeValue>> resultParameters;
	/**
	 * Where a user search's scan goes on from. It stays null until setLastKeyEvaluated is called.
	 */
	private Map<String, AttributeValue> lastKeyEvaluated;

	public void setTableStatus(String status) {
		tableStatus = status;
	}

	public DDBManagerTaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(DDBManagerTaskType type) {
		taskType = type;
	}

	public void setCustom(Object aCustom) {
		custom = aCustom;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int code) {
		resultCode = code;
	}

	public List<Map<String, AttributeValue>> getResultParameters() {
		return resultParameters;
	}

	public void setResultParameters(List<Map<String, AttributeValue>> parameters) {
		resultParameters = parameters;
	}

	public Map<String, AttributeValue> getLastKeyEvaluated() {
		return lastKeyEvaluated;
	}

	public void setLastKeyEvaluated(Map<String, AttributeValue> last) {
		lastKeyEvaluated = last;
	}
}
