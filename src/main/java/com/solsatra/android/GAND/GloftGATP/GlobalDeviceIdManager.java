/*
 * Obtains, checks and stores a numeric global device id (gdid). requestGlobalId builds a query
 * from clientId and device fields, which are copied from deviceInfo on the first call only. It
 * hands the query to a StreamSender that is created on first use and fetches baseUrl +
 * "/assign_global_id/?" on its own thread. Nothing here reads the reply; it stays in the sender's
 * fields. loadGlobalDeviceIds and saveGlobalDeviceIds share the file "glot_gdid". Save writes gdid
 * after DeviceInfo.encrypt, and load runs the file through DeviceInfo.decrypt. A loaded value
 * replaces gdid only if isValidGdid accepts it. deviceInfo must be set before the first
 * requestGlobalId.
 */
package com.solsatra.android.GAND.GloftGATP;

import java.nio.charset.Charset;

public final class GlobalDeviceIdManager
{
	/**
	 * Sent as the cid parameter, first in every query string.
	 */
	String clientId;
	String baseUrl;
	int port;

	DeviceInfo deviceInfo;

	/**
	 * One sender is reused for all requests. If a call comes while the previous request is still
	 * running, StreamSender.connect only waits briefly and drops the new request.
	 */
	StreamSender sender = null;

    /**
     * Set to 1 each time a request is handed to the sender; no shown code here changes it
     * afterwards.
     */
    int requestStatus;
	int requestState;
	static int maxRetries = 15;

	long lastUpdateTime;
	
	
	private String deviceType = "";
    
    private String deviceVersion = "";
	
	private String advertisingId = "";
	
	private String serialNumber = "";
	
	private String vendorId = "";
	
	private String imei = "";
	
    private String macAddress = "";
    
    String gdid = "";

    boolean needsRefresh = false;
    
	boolean saved = false;
	boolean loaded = false;
    /**
     * Once true, later requestGlobalId calls reuse the cached device fields and no longer read
     * deviceInfo.
     */
    private boolean fieldsInitialized = false;
    boolean persistEnabled = true;
	
    private void sendRequest(String url, String query)
    {
        if (sender == null)
        {
            sender = new StreamSender();
        }
        // The status is set before connect, so it is already 1 even when the busy sender drops the
        // request.
        requestStatus = 1;
        sender.connect(url, query);
    }
    
    /**
     * Accepts only 1 to 20 ASCII digits and logs the reason for any rejection. For example "12345"
     * passes, "12a" fails on the letter, and a 21-digit string fails on length.
     */
    static boolean isValidGdid(String gdid)
    {
        if(gdid == null)
        {
            Utils.log("********* GlobalDeviceIDManager: IsValidValue(): wrong gdid value, null!");
            return false;
        }

        int size = gdid.length();
        if(gdid.isEmpty() || size > 20)
        {
            Utils.log("********* GlobalDeviceIDManager: IsValidValue(): wrong gdid value, empty or too long! GDID: "+gdid);
            return false;
        }

        char chr;
        for(int i = 0; i < size; i++)
        {
            chr = gdid.charAt(i);
            if(chr < '0' || chr > '9')
            {
                Utils.log("********* GlobalDeviceIDManager: IsValidValue(): wrong gdid value, gdid contains non numerical character! GDID: "+gdid);
                return false;
            }
        }

        return true;
    }
    
    public static boolean isStarted(){
    	return started;
    }

    static boolean started = false;
    static boolean stopped = false;
    
    /**
     * Returns true only when the file exists, its decoded text passes isValidGdid and gdid has
     * been replaced. A missing file, an invalid value or any exception leaves gdid unchanged and
     * returns false, and exceptions are only logged.
     */
    boolean loadGlobalDeviceIds()
    {
        boolean result = false;
        try
        {
        	byte[] data = Utils.readFile("glot_gdid");
            if (data != null)
            {
                // The bytes are turned into text starting at offset 0 before decoding, the reverse
                // of the UTF-8 getBytes in saveGlobalDeviceIds.
                String gdidStr = Utils.bytesToString(data, 0);
                gdidStr = DeviceInfo.decrypt(gdidStr, DeviceInfo.key);
                if(isValidGdid(gdidStr))
                {
                	gdid = gdidStr;
                	result = true;
                }
            }
            else
            {
            	Utils.log("GlobalDeviceIDManager.LoadGlobalDeviceIds: data == null!!!");
            }
        }
        catch (Exception e)
        {
        	Utils.logException(e);
        }

        return result;
    }
	
	/**
	 * Always returns 0. The request runs asynchronously, so the return value says nothing about
	 * success.
	 */
	int requestGlobalId()
    {	
        if(!fieldsInitialized)
        {
            // The type is fixed to "android", and advertisingId and serialNumber are set to empty
            // strings. This means aid and sn are not added to the query with the code as shown.
            deviceType = "android";
            deviceVersion = deviceInfo.deviceVersion;
            advertisingId = "";
            serialNumber = "";
            vendorId = deviceInfo.vendorId;
            imei = deviceInfo.imei;
            macAddress = deviceInfo.macAddress;
                        
            // deviceInfo fields may be null; mapping them to "" lets the non-empty checks below
            // skip them.
            if(advertisingId == null) advertisingId = "";
            if(vendorId == null) vendorId = "";
            if(imei == null) imei = "";
            if(serialNumber == null) serialNumber = "";
            if(macAddress == null) macAddress = "";
            fieldsInitialized = true;
        }
        
        // Local copies shadow the fields, so each check below reads the cached snapshot.
        String deviceType = this.deviceType;
        String deviceVersion = this.deviceVersion;
        String advertisingId = this.advertisingId;
        String vendorId = this.vendorId;
        String imei = this.imei;
        String serialNumber = this.serialNumber;
        String macAddress = this.macAddress;
        
        
        // port is assigned here, but the URL passed to the sender is built from baseUrl alone.
        port = 8001;

        String base_url = baseUrl + "/assign_global_id/?";
        // Parameters are appended only when non-empty. For example, clientId "abc", version "7"
        // and an empty imei give
        // "cid=abc&source=JavaGlot_330&device_type=android&device_version=7", plus mac and hdidfv
        // if those are set.
        String request_str = "cid="+clientId;

        //	Client part
        request_str += "&source=JavaGlot_330";

        //	Device part
        if (deviceType != null && !deviceType.equals(""))
            request_str += "&device_type="+deviceType;
        if (deviceVersion != null && !deviceVersion.equals(""))
            request_str += "&device_version="+deviceVersion;
        if ("" != "")
            request_str += "&idfv=";
        if ("" != "")
            request_str += "&idfa=";
        if (advertisingId != null && !advertisingId.equals(""))
            request_str += "&aid="+advertisingId;
        if (macAddress != null && !macAddress.equals(""))
            request_str += "&mac="+macAddress;
        if (vendorId != null && !vendorId.equals(""))
            request_str += "&hdidfv="+vendorId;
        if (imei != null && !imei.equals(""))
            request_str += "&imei="+imei;
        if (serialNumber != null && !serialNumber.equals(""))
            request_str += "&sn="+serialNumber;

        sendRequest(base_url, request_str);	
        return 0;	
    }

	/**
	 * Writes to the same file name that loadGlobalDeviceIds reads. Any exception and a failed
	 * write are only logged, so the caller gets no signal either way.
	 */
	void saveGlobalDeviceIds()
    {
        try
        {
            String encryptedGdid = DeviceInfo.encrypt(gdid, DeviceInfo.key);

            boolean success = Utils.writeFile("glot_gdid", encryptedGdid.getBytes(Charset.forName("UTF-8")));
            if(!success)
            {
            	Utils.log("GlobalDeviceIDManager.SaveGlobalDeviceIds: cannot save 'glot_gdid' file!!!");
            }
        }
        catch (Exception e)
        {
        	Utils.logException(e);
        }
	}
}
