package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class InneractiveAdLoader
{
	private String contentName;
	private String appId;
	private int width;
	private int height;
	private int distributionChannelId;
	private int distributionChannel;
	
	private Image adImage;
	private String clickUrl;
	
	private long lastLoadTime;
	private long refreshIntervalMillis;
	
	private StringBuffer responseBuffer;
	private String responseStatus;
	private HttpConnection connection;
	private InputStream inputStream;
	private String requestUrl;
	private String clientId;
	private String response;
	
	private Vector listeners;
	private boolean loading;
	private boolean loaded;
	
	public InneractiveAdLoader(String contentName, int distributionChannelId,
			int width, int height, int refreshIntervalSec)
	{
		this.inputStream = null;
		this.loading = false;
		this.loaded = false;
		this.lastLoadTime = 0;
		this.refreshIntervalMillis = 0;
		
		this.contentName = contentName;
		this.width = width;
		this.height = height;
		this.distributionChannelId = distributionChannelId;
		// The multiplication is done in int before being stored in the long field.
		this.refreshIntervalMillis = refreshIntervalSec * 1000;
		this.listeners = new Vector();
		// A 320x240 request is sent with width 240, giving a 240x240 banner.
		if(this.width == 320 && this.height == 240)
		{
			this.width = 240;
		}
		System.out.println("Creating Inneractive Ads - contentName=" + contentName
				+ ", distributionChannel=" + distributionChannelId +
				", width=" + this.width + ", height=" + this.height +
				", refreshIntervalSec=" + refreshIntervalSec);
	}

	public final boolean isAsync()
	{
		return true;
	}

	public final boolean isCacheable()
	{
		return true;
	}

	public final boolean isInterstitial()
	{
		return false;
	}

	public final boolean isLoaded()
	{
		return this.loaded;
	}

	public final String getClickUrl()
	{
		return this.clickUrl;
	}

	public final Image getImage() { return this.adImage; }
	public final String getDescription() { return null; }

	/**
	 * Returns false, without adding the listener, while the last successful load is still within
	 * the refresh interval. Returns true when a load is started or one is already running.
	 * lastLoadTime is only set by a successful load, so failed loads are retried on the next
	 * request. loading is set here, under the lock the dispatch holds, so a second request joins
	 * the running load.
	 */
	public final synchronized boolean requestAd(AdLink listener)
	{
		if(this.loading)
		{
			// Add the link to the list of link objects to notify if not loaded
			this.addListener(listener);
			return true;
		}
		else if(this.lastLoadTime != 0 &&
				this.lastLoadTime + this.refreshIntervalMillis > System.currentTimeMillis())
		{
			// Cached for less than the refresh interval
			return false;
		}
		
		this.addListener(listener);
		this.loading = true;
		
		try
		{
			Thread loadThread = new Thread()
			{
				private final InneractiveAdLoader owner = InneractiveAdLoader.this;
				
				public final void run()
				{
					// Listeners are only notified when the load does not throw. Otherwise they
					// stay queued for the next load. requestAd began the loading; on success the
					// dispatch ends it.
					try
					{
						InneractiveAdLoader.runLoad(this.owner);
						InneractiveAdLoader.dispatchListeners(this.owner);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						InneractiveAdLoader.setLoading(this.owner, false);
					}
				}
			};
			loadThread.start();
		}
		catch(Exception e)
		{
			this.loading = false;
		}
		
		return true;
	}

	private void fetchResponse() throws IOException
	{								
		this.responseBuffer = new StringBuffer();
		this.responseStatus =  " ";
		
		this.appId = this.contentName;
		this.distributionChannel = this.distributionChannelId;
		this.clientId = this.loadClientId();
		this.requestUrl = this.buildRequestUrl();
		this.connection = (HttpConnection)Connector.open(this.requestUrl);
		this.inputStream = this.connection.openInputStream();
		long len = this.connection.getLength();
		
		int c = 0;
		
		// Reads exactly Content-Length bytes, each taken as one char without charset decoding. An
		// unknown length of -1 reads to the end of the stream.
		if(len != -1)
		{
			for(int i = 0; i <  len; i++)
			{
				if((c = this.inputStream.read()) != -1)
				{
					this.responseBuffer.append((char)c);
				}
            }
		}
		else
		{
			while((c = this.inputStream.read()) != -1)
			{
				this.responseBuffer.append((char)c);
			}
		}
		
		this.response = this.responseBuffer.toString();
		this.connection.close();
		this.inputStream.close();
		
		// Get fetch status
        int start = this.response.indexOf("Error=") + 7;
        String tmp = this.response.substring(start);
        this.responseStatus = tmp.substring(0, tmp.indexOf("\""));
		
	}

	private void loadAd() throws IOException
	{
		final String imageTag = "<tns:URL>";
		final String imageUrlTag = "</tns:URL>";
		
		final String contentTag = "<tns:Image>";
		final String contentUrlTag = "</tns:Image>";
		
		String imageUrl;
		String imageSrc;
		
		fetchResponse();
		
		// The 11 skips "Client Id=" and the opening quote. The stored value ends at the next
		// quote.
		int start = this.response.indexOf("Client Id=") + 11;
		String tmp = this.response.substring(start);
		this.saveClientId(tmp.substring(0, tmp.indexOf("\"")));
		
		// Only an OK or House Ad status replaces the image and click URL. Otherwise the previous
		// ad and lastLoadTime are kept.
		if(this.responseStatus.indexOf("OK") != -1
				|| this.responseStatus.indexOf("House Ad") != -1)
		{
			int imageStart = this.response.indexOf(imageTag) + imageTag.length();
			int imageEnd = this.response.indexOf(imageUrlTag);
			this.clickUrl = this.response.substring(imageStart, imageEnd);
			
			int contentStart = this.response.indexOf(contentTag) + contentTag.length();
			int contentEnd = this.response.indexOf(contentUrlTag);
			imageSrc = this.response.substring(contentStart, contentEnd);
			
			// Strips every "amp;", turning a=1&amp;b=2 into a=1&b=2.
			while(imageSrc.indexOf("amp;") != -1)
			{
				imageUrl = imageSrc.substring(0, imageSrc.indexOf("amp;"));
				String endUrl = imageSrc.substring(imageSrc.indexOf("amp;") + 4);
				imageSrc = new StringBuffer().append(imageUrl).append(endUrl).toString();
			}
			
			while(this.clickUrl.indexOf("amp;") != -1)
			{
				imageUrl = this.clickUrl.substring(0, this.clickUrl.indexOf("amp;"));
				String endUrl = this.clickUrl.substring(this.clickUrl.indexOf("amp;") + 4);
				this.clickUrl = new StringBuffer().append(imageUrl).append(endUrl).toString();
			}
			
			this.adImage = loadImage(imageSrc);
			// Without an image the ad is not loaded and lastLoadTime stays, so the next request
			// loads again.
			this.loaded = (this.adImage != null);
			if(this.loaded)
			{
				this.lastLoadTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Returns null when reading or decoding fails. Exceptions from opening the connection are
	 * passed to the caller.
	 */
	private static Image loadImage(String url) throws IOException
	{						
		InputStream is = Connector.openInputStream(url);	
		
		Image image = null;

		try
		{				
			int rc = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while( (rc = is.read()) != -1)
			{
				baos.write(rc);
			}

			byte[] data = baos.toByteArray();                        					
			image = Image.createImage(data, 0, data.length );
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(is != null){is.close();}				
		}
		
		if (image == null)
		{
			return null;
		}
		
		return image;
	}
	
	/**
	 * The record store named by appId is expected to hold exactly one record, the client id. "-1"
	 * is returned when that record is missing or on any error.
	 */
	private String loadClientId()
	{		
		RecordStore recordStore = null;
		String clientId = "-1";

		try 
		{
			recordStore= RecordStore.openRecordStore(this.appId, true);
			if (recordStore.getNumRecords() == 1) 
			{
				byte[] data = new byte[recordStore.getRecordSize(1)];
				int length = recordStore.getRecord(1, data, 0);
				clientId = new String(data, 0, length);
			}
		} catch (Exception e) {				
			// Ignore...
		} finally {
			// Closed also with no record or on an error, so no open count is left behind.
			try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception e) { }
		}

		return clientId;
	}
	private void saveClientId(String clientId)
	{
		RecordStore recordStore = null;

		try 
		{
			recordStore = RecordStore.openRecordStore(this.appId,  true);

			// Overwrites record 1 when it exists, otherwise adds it as the first record.
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, clientId.getBytes(), 0,
						clientId.getBytes().length);
			} else {
				recordStore.addRecord(clientId.getBytes(), 0,
						clientId.getBytes().length);
			}

		} catch (Exception e) {
			// Ignore...
		} finally {
			try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception e) { }
		}
	}
	
	/**
	 * appId and clientId are appended as they are, without URL encoding.
	 */
	private String buildRequestUrl() {
		String SM2M_VERSION ="Sm2m-1.5.1";		

		String url = "http://m2m1.inner-active.com/simpleM2M/clientRequestAd?";

		url += "aid=" + this.appId; // Application ID

		url += "&v=" + SM2M_VERSION; // Simple M2M version

		url += "&cid=" + this.clientId; // Client ID

		url += "&po=" + this.distributionChannel; // distribution channel number

		url += "&h=" + this.height; // Banner height
		url += "&w=" + this.width; // Banner width

		return url;
	}

	/**
	 * Notify all listeners of the ad load, clearing as they are notified.
	 */
	private synchronized void notifyListeners()
	{
		// Each listener is removed before it is called, so onAdReady can queue it again for a
		// later load. The loading ends first, in the lock requestAd takes, so a listener it
		// queued is notified here and a later one starts or skips a load of its own.
		this.loading = false;
		while(!this.listeners.isEmpty())
		{
			AdLink listener = (AdLink)this.listeners.firstElement();
			this.listeners.removeElementAt(0);
			listener.onAdReady(this);
		}
	}
	
	private synchronized void addListener(AdLink listener)
	{
		if(listener != null && !this.listeners.contains(listener))
		{
			this.listeners.addElement(listener);
		}
	}
	
	public static boolean setLoading(InneractiveAdLoader owner, boolean loading) { owner.loading = loading; return loading; }
	public static void runLoad(InneractiveAdLoader owner) throws IOException { owner.loadAd(); }
	public static void dispatchListeners(InneractiveAdLoader owner) { owner.notifyListeners(); }
}
