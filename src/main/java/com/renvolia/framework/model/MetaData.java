package com.renvolia.framework.model;

/**
 * An metadata component for the {@link Feed feeds}
 */
public class MetaData
{
	/**
	 * Holds a metadata string together with the time it was received.
	 */
	public String metadata = null;
	public long receiveTime = 0;

	public MetaData(String metadata, long receiveTime)
	{
		this.metadata = metadata;
		this.receiveTime = receiveTime;
	}
}
