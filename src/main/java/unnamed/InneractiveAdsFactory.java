package unnamed;

/**
 * inneractive creation factory.
 */
public final class InneractiveAdsFactory{

	/**
	 * Cached loader. Once created, every later call returns this same instance whatever text it is
	 * given.
	 */
	private static InneractiveAdLoader	engine	= null;

	/**Creates the InneractiveAds 'engine' when the ad type in the given text is inneractive.
	 * @param text is the ad description holding the AdInfo attributes
	 * @return is the created ad, or null if the type is not supported or creation failed
	 */
	public static InneractiveAdLoader createAd(String text){

		InneractiveAdLoader result = null ;

		String type;
		// adType matches when it contains "inneractive" in any letter case. A missing attribute
		// leaves type null, which is printed in the warning.
		if((type = MiscUtils.getAttribute(text,"AdInfo","adType"))!= null
				&& type.toLowerCase().indexOf("inneractive") != -1){
			result = createEngine(text);
		}else{
			System.out.println("Warnning: The add type = " + type +
					" not supported by this client's AdsManager.");
		}
		return result;
	}

	private static InneractiveAdLoader createEngine(String text){
		// Creation is tried only while no engine exists. Any failure leaves engine null, so the
		// next call tries again.
		if(engine == null){
			// The loader is given the current display size.
			int wd = UiManager.getInstance().gameScreen.getWidth();
			int ht = UiManager.getInstance().gameScreen.getHeight();
			String appId; //1. Load the app ID
			int channelID = 0; //5. Now load the distribution channel ID
			int refreshIntervalSec = 0; //6. Now load the refresh interval

			try{
				appId = MiscUtils.getRequiredAttribute(text,"AdInfo","appID");
				String temp = MiscUtils.getRequiredAttribute(text,"AdInfo","distributionChannel");
				// Nested tries let each message name the attribute that failed to parse. Anything
				// else, such as a missing required attribute, reaches the outer catch.
				try{
					channelID = Integer.parseInt(temp);
					temp = MiscUtils.getRequiredAttribute(text,"AdInfo","refreshIntervalSec");
					try{
						refreshIntervalSec = Integer.parseInt(temp);
						engine = new InneractiveAdLoader(appId,channelID, wd,ht,refreshIntervalSec); //7. Create the engine
					}catch(NumberFormatException nfe){
						nfe.printStackTrace();
						System.out.println("Unable to create InneractiveAds engine!"
								+ "\nError: Unable to parse refreshIntervalSec='" + temp + "' to int!");
						UiManager.showException("Ads Failure", "Unable to create InneractiveAds engine!"
								+ "\nError: Unable to parse refreshIntervalSec='" + temp + "' to int!",nfe);
					}
				} catch(NumberFormatException nfe){
					nfe.printStackTrace();
					System.out.println("Unable to create InneractiveAds engine!"
							+ "\nError: Unable to parse distributionChannel='" + temp + "' to int!");
					UiManager.showException("Ads Failure", "Unable to create InneractiveAds engine!"
							+ "\nError: Unable to parse distributionChannel='" + temp + "' to int!",nfe);
				}
			}catch(Throwable t){
				t.printStackTrace();
				System.out.println("Unable to create InneractiveAds engine!");
				UiManager.showException("Ads Failure", "Unable to create InneractiveAds engine!",t);
			}
		}
		return engine;
	}
}
