package com.evtera;

/*
 * Internal use only.
 */
class MapFileData
{
    //--------------------------------------------------------------------------
    // Whether the file is in use.

    public boolean inUse;
    
    //--------------------------------------------------------------------------
    // The current, absolute sequence number that will be assigned to the next
    // outbound, mapped message
        
    public int nextOutboundSeqNum;
    
    //--------------------------------------------------------------------------
    // Array of MapFileItems that are mapped into the file. The first
    // numEntries slots are in use; the array grows automatically when full.
    
    private static final int NUM_MAP_FILE_ITEMS = 1024;
    
    public int numEntries;
    
    public MapFileItem [] mapFileItemArray;


    /*
     * Constructor
     */
    public MapFileData()
    {
	this.inUse = false;
	this.nextOutboundSeqNum = 1;
	this.numEntries = 0;
	this.mapFileItemArray = new MapFileItem [NUM_MAP_FILE_ITEMS]; 
    }
    

    /*
     * Methods
     */

    public void addItem(MapFileItem mapFileItem)
    {
	if (this.numEntries == mapFileItemArray.length)
	{
	    MapFileItem [] tmpArray = mapFileItemArray;
	    int arrayGrowFactor = 2;
	    mapFileItemArray = new MapFileItem[numEntries * arrayGrowFactor];
	    System.arraycopy(tmpArray, 
			     0, 
			     mapFileItemArray, 
			     0, 
			     numEntries);
	}

	mapFileItemArray[numEntries++] = mapFileItem;
	return;
    }


    public void removeItemAt(int index)
    {
	if (index >= numEntries)
	{
	    throw new ArrayIndexOutOfBoundsException(index + " >= " + numEntries);
	}
	else if (index < 0)
	{
	    throw new ArrayIndexOutOfBoundsException(index);
	}
	
	int moveCount = numEntries - index - 1;
	
	if (moveCount > 0)
	{
	    System.arraycopy(mapFileItemArray, 
			     index + 1, 
			     mapFileItemArray, 
			     index, 
			     moveCount);
	}
	
	numEntries--;
	mapFileItemArray[numEntries] = null;
    }


}
