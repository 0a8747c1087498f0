package com.calrilin.toutapiclient.core.response;

/**
 * The base response object for the client api.
 * 
 */
public abstract class ToutBaseResponse {
    
    // The raw data to be cleared after post-processing is done.
    private byte[] mData = null;
    
    /** A response object consisting of parsed data from the JSON body of the HTTP response.
     * 
     * @param data
     */
    public ToutBaseResponse(final byte[] data) throws IllegalArgumentException {
        // A null array is rejected, but an empty array is accepted.
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null!");
        }
        // The caller's array is kept as is, not copied.
        mData = data;
    }
    
    /** Clear out the raw data passed into the response.
     * 
     * Call this after post-processing your response data.
     */
    public void clearRawData() {
        // After this call getRawData returns null.
        mData = null;
    }
    
    /** Gets the raw data
     * 
     * @return
     */
    public byte[] getRawData() {
        return mData;
    }
}
