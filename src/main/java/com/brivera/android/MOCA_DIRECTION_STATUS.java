package com.brivera.android;

/** Status of a message */
public enum MOCA_DIRECTION_STATUS {

   /** Unknown direction */
   None,
   /** Outgoing message is in queue */
   Queued,
   /** Outgoing message is sending */
   Sending,
   /** Outgoing message is sent to moca server */
   Sent,
   /** Outgoing message is delivered */
   Delivered,
   /** Incoming message received */
   Received,
   /** Message is read */
   Read,
   /** Message cancelled */
   UiCancelled,
   /** Message failed */
   UiFailed
}
