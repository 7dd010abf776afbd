/*
 * A plain holder whose six public fields are all set by its single constructor; it has no
 * behaviour of its own, and MapFileData keeps instances in its growable array.
 */
package com.evtera;

/*
 * Internal use only.
 */
class MapFileItem
{
    public int seqNum;
    public long ackTime;
    public double sendWallTime;
    public double deliveryTimeout;
    public long position;
    public int size;


    public MapFileItem (int seqNum,
                        long ackTime,
                        double sendWallTime,
                        double deliveryTimeout,
                        long position,
                        int size)
    
    {
        this.seqNum          = seqNum;
        this.ackTime         = ackTime;
        this.sendWallTime    = sendWallTime;
        this.deliveryTimeout = deliveryTimeout;
        this.position        = position;
        this.size            = size;
    }


}
