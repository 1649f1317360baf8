package com.calvodex.framework.dto;

/**
 * The outcome of a piece of work: a status code and a message.
 */
public class DataTransferObject {

	public int statusCode;
	public String message;
}
