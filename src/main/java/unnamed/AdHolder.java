package unnamed;

public final class AdHolder {

    public String adId;
    public String adUrl;
    public byte adType;
    private AdLoader ad;

    /**
     * The link argument is not stored; callers fill in the fields.
     */
    public AdHolder(AdLink link) {
    }

    public static AdLoader setAd(AdHolder holder, AdLoader ad) {
        holder.ad = ad;
        return ad;
    }

    public static AdLoader getAd(AdHolder holder) {
        return holder.ad;
    }
}
