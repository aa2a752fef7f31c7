/*
 * Keeps a link's original id, URL and action type with its ad loader. AdLink fills it in
 * disposeAll and restores from it in onDetach.
 */
package unnamed;

public final class AdHolder {

    public String adId;
    public String adUrl;
    public byte adType;
    private InneractiveAdLoader ad;

    public AdHolder(AdLink link) {
    }

    public static InneractiveAdLoader setAd(AdHolder holder, InneractiveAdLoader ad) {
        holder.ad = ad;
        return ad;
    }

    public static InneractiveAdLoader getAd(AdHolder holder) {
        return holder.ad;
    }
}
