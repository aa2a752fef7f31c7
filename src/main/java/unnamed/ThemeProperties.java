/*
 * Holds one app record's colour settings: a set of base colours plus optional sections for
 * tooltip, message box, softkeys panel, menu and progress bar. Each section has a flag saying
 * whether its own values were supplied. fillDefaults copies base colours into every section whose
 * flag is off, so it has to run after the base colours are set, or it copies zeros. toString dumps
 * the values as labelled lines and lists a section's colours only when its flag is on.
 */
package unnamed;

public final class ThemeProperties {
	/**
	 * Zero means unset (see isUnset); ResourceCache.addAppInfo keys records by this value.
	 */
	public long appId;
	public String name;
	/**
	 * Starts as "en"; useStaticPages and tooltipHasShade start true, while every colour and
	 * section flag starts at zero or false.
	 */
	public String locale;
	public boolean useStaticPages;
	/**
	 * Base colours: textColor feeds the tooltip, message box, softkeys and menu fallbacks, and the
	 * two background colours feed all five sections.
	 */
	public int textColor;
	/**
	 * Used as a fallback only by the message box and softkeys sections.
	 */
	public int textShadowColor;
	/**
	 * Used as a fallback only by the tooltip section.
	 */
	public int rolloverTextColor;
	public int bgUpperColor;
	public int bgLowerColor;
	/**
	 * Feeds the tooltip and menu border fallbacks.
	 */
	public int boarderColor;
	/**
	 * Becomes menuFocusItemColor when the menu section is absent.
	 */
	public int itemFocusColor;
	/**
	 * foreColor and backColor feed only the progress bar fallback.
	 */
	public int foreColor;
	public int backColor;
	/**
	 * When this is false, fillDefaults overwrites the six tooltip values below and resets
	 * tooltipHasShade to true.
	 */
	public boolean tooltipPropExist;
	public int tooltipTextColor;
	public int tooltipRolloverTextColor;
	public int tooltipBgUpperColor;
	public int tooltipBgLowerColor;
	public int tooltipBoarderColor;
	public boolean tooltipHasShade;
	/**
	 * When this is false, fillDefaults copies the text, shadow and both background colours into
	 * the four message box values.
	 */
	public boolean messageBoxPropExist;
	public int messageBoxTextColor;
	public int messageBoxTextShadowColor;
	public int messageBoxBgUpperColor;
	public int messageBoxBgLowerColor;
	/**
	 * Uses the same fallback as the message box: the text, shadow and both background colours.
	 */
	public boolean softkeysPanelPropExist;
	public int softkeysPanelTextColor;
	public int softkeysPanelTextShadowColor;
	public int softkeysPanelBgUpperColor;
	public int softkeysPanelBgLowerColor;
	/**
	 * When this is false, the menu takes the text, both background, border and item focus colours
	 * from the base set.
	 */
	public boolean menuPropExist;
	public int menuTextColor;
	public int menuBgUpperColor;
	public int menuBgLowerColor;
	public int menuBoarderColor;
	public int menuFocusItemColor;
	/**
	 * When this is false, the progress bar takes both background colours and the fore and back
	 * colours.
	 */
	public boolean progressBarPanelPropExist;
	public int progressBarPanelBgUpperColor;
	public int progressBarPanelBgLowerColor;
	public int progressBarPanelBarForeColor;
	public int progressBarPanelBarBackColor;

	public ThemeProperties(long appId) {
		useStaticPages = true;
		tooltipHasShade = true;
		locale = "en";
		this.appId = appId;
	}

	public final boolean isUnset() {
		// Example: a record built with appId 0 reports unset; any other id, negative ones
		// included, does not.
		if (appId == 0) {
			return true;
		}
		return false;
	}

	public final void fillDefaults() {
		// A section whose flag is on keeps its own values untouched; calling this again after the
		// base colours change recopies them into the absent sections.
		if (!tooltipPropExist) {
			tooltipTextColor = textColor;
			tooltipRolloverTextColor = rolloverTextColor;
			tooltipBgUpperColor = bgUpperColor;
			tooltipBgLowerColor = bgLowerColor;
			tooltipBoarderColor = boarderColor;
			tooltipHasShade = true;
		}
		if (!messageBoxPropExist) {
			messageBoxTextColor = textColor;
			messageBoxTextShadowColor = textShadowColor;
			messageBoxBgUpperColor = bgUpperColor;
			messageBoxBgLowerColor = bgLowerColor;
		}
		if (!softkeysPanelPropExist) {
			softkeysPanelTextColor = textColor;
			softkeysPanelTextShadowColor = textShadowColor;
			softkeysPanelBgUpperColor = bgUpperColor;
			softkeysPanelBgLowerColor = bgLowerColor;
		}
		if (!menuPropExist) {
			menuTextColor = textColor;
			menuBgUpperColor = bgUpperColor;
			menuBgLowerColor = bgLowerColor;
			menuBoarderColor = boarderColor;
			menuFocusItemColor = itemFocusColor;
		}
		if (!progressBarPanelPropExist) {
			progressBarPanelBgUpperColor = bgUpperColor;
			progressBarPanelBgLowerColor = bgLowerColor;
			progressBarPanelBarForeColor = foreColor;
			progressBarPanelBarBackColor = backColor;
		}
	}

	public final String toString() {
		// Each append builds a fresh string; a blank line comes before the base colours and before
		// each section flag, and a null name prints as "null".
		String text = new StringBuffer().append("AppId: ").append(appId).toString();
		text = new StringBuffer().append(text).append("\nmName: ").append(name).toString();
		text = new StringBuffer().append(text).append("\nmLocale: ").append(locale).toString();
		text = new StringBuffer().append(text).append("\nmUseStaticPages: ").append(useStaticPages).toString();
		text = new StringBuffer().append(text).append("\n\nmTextColor: ").append(textColor).toString();
		text = new StringBuffer().append(text).append("\nmTextShadowColor: ").append(textShadowColor).toString();
		text = new StringBuffer().append(text).append("\nmRolloverTextColor: ").append(rolloverTextColor).toString();
		text = new StringBuffer().append(text).append("\nmBGUpperColor: ").append(bgUpperColor).toString();
		text = new StringBuffer().append(text).append("\nmBGLowerColor: ").append(bgLowerColor).toString();
		text = new StringBuffer().append(text).append("\nmBoarderColor: ").append(boarderColor).toString();
		text = new StringBuffer().append(text).append("\nmItemFocusColor: ").append(itemFocusColor).toString();
		text = new StringBuffer().append(text).append("\nmForeColor: ").append(foreColor).toString();
		text = new StringBuffer().append(text).append("\nmBackColor: ").append(backColor).toString();
		text = new StringBuffer().append(text).append("\n\nmTooltipPropExist: ").append(tooltipPropExist).toString();
		// Section colours are listed only when the flag is on, so values filled in by fillDefaults
		// never appear.
		if (tooltipPropExist) {
			text = new StringBuffer().append(text).append("\nmTooltipTextColor: ").append(tooltipTextColor).toString();
			text = new StringBuffer().append(text).append("\nmTooltipRolloverTextColor: ").append(tooltipRolloverTextColor).toString();
			text = new StringBuffer().append(text).append("\nmTooltipBgUpperColor: ").append(tooltipBgUpperColor).toString();
			text = new StringBuffer().append(text).append("\nmTooltipBgLowerColor: ").append(tooltipBgLowerColor).toString();
			text = new StringBuffer().append(text).append("\nmTooltipBoarderColor: ").append(tooltipBoarderColor).toString();
			text = new StringBuffer().append(text).append("\nmTooltipHasShade: ").append(tooltipHasShade).toString();
		}
		text = new StringBuffer().append(text).append("\n\nmMessageBoxPropExist: ").append(messageBoxPropExist).toString();
		if (messageBoxPropExist) {
			text = new StringBuffer().append(text).append("\nmMessageBoxTextColor: ").append(messageBoxTextColor).toString();
			text = new StringBuffer().append(text).append("\nmMessageBoxTextShadowColor: ").append(messageBoxTextShadowColor).toString();
			text = new StringBuffer().append(text).append("\nmMessageBoxBgUpperColor: ").append(messageBoxBgUpperColor).toString();
			text = new StringBuffer().append(text).append("\nmMessageBoxBgLowerColor: ").append(messageBoxBgLowerColor).toString();
		}
		text = new StringBuffer().append(text).append("\n\nmSoftkeysPanelPropExist: ").append(softkeysPanelPropExist).toString();
		if (softkeysPanelPropExist) {
			text = new StringBuffer().append(text).append("\nmSoftkeysPanelTextColor: ").append(softkeysPanelTextColor).toString();
			text = new StringBuffer().append(text).append("\nmSoftkeysPanelTextShadowColor: ").append(softkeysPanelTextShadowColor).toString();
			text = new StringBuffer().append(text).append("\nmSoftkeysPanelBgUpperColor: ").append(softkeysPanelBgUpperColor).toString();
			text = new StringBuffer().append(text).append("\nmSoftkeysPanelBgLowerColor: ").append(softkeysPanelBgLowerColor).toString();
		}
		text = new StringBuffer().append(text).append("\n\nmMenuPropExist: ").append(menuPropExist).toString();
		if (menuPropExist) {
			text = new StringBuffer().append(text).append("\nmMenuTextColor: ").append(menuTextColor).toString();
			text = new StringBuffer().append(text).append("\nmMenuBgUpperColor: ").append(menuBgUpperColor).toString();
			text = new StringBuffer().append(text).append("\nmMenuBgLowerColor: ").append(menuBgLowerColor).toString();
			text = new StringBuffer().append(text).append("\nmMenuBoarderColor: ").append(menuBoarderColor).toString();
			text = new StringBuffer().append(text).append("\nmMenuFocusItemColor: ").append(menuFocusItemColor).toString();
		}
		text = new StringBuffer().append(text).append("\n\nmProgressBarPanelPropExist: ").append(progressBarPanelPropExist).toString();
		if (progressBarPanelPropExist) {
			text = new StringBuffer().append(text).append("\nmProgressBarPanelBgUpperColor: ").append(progressBarPanelBgUpperColor).toString();
			text = new StringBuffer().append(text).append("\nmProgressBarPanelBgLowerColor: ").append(progressBarPanelBgLowerColor).toString();
			text = new StringBuffer().append(text).append("\nmProgressBarPanelBarForeColor: ").append(progressBarPanelBarForeColor).toString();
			text = new StringBuffer().append(text).append("\nmProgressBarPanelBarBackColor: ").append(progressBarPanelBarBackColor).toString();
		}
		return text;
	}
}
