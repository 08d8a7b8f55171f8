/*
 * Holds one redeemable reward as plain strings, filled through the constructor and read or changed
 * through matching getters and setters.
 */
package com.obdarex.perkprizemob.model;

public class RedeemPerksModel {
	
	/**
	 * The empty-string initializers are always overwritten by the constructor, so a null argument
	 * stays null.
	 */
	private String rewardId = "";
	private String rewardType = "";
	private String rewardTitle = "";
	private String rewardImage = "";
	/**
	 * Price is kept as text; any arithmetic needs a parse by the caller.
	 */
	private String rewardPrice = "";
	private String rewardDesc = "";
	/**
	 * The unlocked flag is also a string, so its meaning depends on the text the caller stores.
	 */
	private String rewardUnlocked = "";
	private String rewardUnlockedMessage = "";
	private String rewardTerms = "";
	
	/**
	 * Argument order matches field order: id, type, title, image, price, description, unlocked
	 * flag, unlocked message, terms; all nine are strings, so swapped arguments still compile.
	 */
	public RedeemPerksModel(String rewardId, String rewardType, String rewardTitle, String rewardImage, String rewardPrice, String rewardDesc, String rewardUnlocked, String rewardUnlockedMessage, String rewardTerms){
		
		this.rewardId = rewardId;
		this.rewardType = rewardType;
		this.rewardTitle = rewardTitle;
		this.rewardImage = rewardImage;
		this.rewardPrice = rewardPrice;
		this.rewardDesc = rewardDesc;
		this.rewardUnlocked = rewardUnlocked;
		this.rewardUnlockedMessage = rewardUnlockedMessage;
		this.rewardTerms = rewardTerms;
	}

	public String getRewardId() {
		return rewardId;
	}

	public void setRewardId(String rewardId) {
		this.rewardId = rewardId;
	}

	public String getRewardType() {
		return rewardType;
	}

	public void setRewardType(String rewardType) {
		this.rewardType = rewardType;
	}

	public String getRewardTitle() {
		return rewardTitle;
	}

	public void setRewardTitle(String rewardTitle) {
		this.rewardTitle = rewardTitle;
	}

	public String getRewardImage() {
		return rewardImage;
	}

	public void setRewardImage(String rewardImage) {
		this.rewardImage = rewardImage;
	}

	public String getRewardPrice() {
		return rewardPrice;
	}

	public void setRewardPrice(String rewardPrice) {
		this.rewardPrice = rewardPrice;
	}

	public String getRewardDesc() {
		return rewardDesc;
	}

	public void setRewardDesc(String rewardDesc) {
		this.rewardDesc = rewardDesc;
	}

	public String getRewardUnlocked() {
		return rewardUnlocked;
	}

	public void setRewardUnlocked(String rewardUnlocked) {
		this.rewardUnlocked = rewardUnlocked;
	}

	public String getRewardUnlockedMessage() {
		return rewardUnlockedMessage;
	}

	public void setRewardUnlockedMessage(String rewardUnlockedMessage) {
		this.rewardUnlockedMessage = rewardUnlockedMessage;
	}

	public String getRewardTerms() {
		return rewardTerms;
	}

	public void setRewardTerms(String rewardTerms) {
		this.rewardTerms = rewardTerms;
	}

	
}
