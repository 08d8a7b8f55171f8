/*
 * Holds one sweepstakes entry for display, set wholly by the constructor and exposed through
 * getters and setters whose names differ from the fields they touch.
 */
package com.obdarex.perkprizemob.model;

public class SweepstakesModel 
{
	private String sweepsId = "";
	private String sweepsType = "";
	private String sweepsTitle = "";
	private String sweepsImage = "";
	/**
	 * Price is an int here, unlike the text price in the reward model.
	 */
	private int sweepsPrice = 0;
	private String sweepsDesc = "";
	private boolean sweepsfeatured = false;
	private String sweepscurrency_type = "";
	/**
	 * These three have no initializer, but the constructor always assigns them.
	 */
	private int sweepsnumberofentries ;
	private int sweepsentriesremaining;
	/**
	 * Stored as given; nothing here counts it down, so it goes stale unless a setter updates it.
	 */
	private long sweepstimeremaining;

		/**
		 * Eleven arguments in field order; the two adjacent ints, entries and entries remaining,
		 * would still compile if swapped.
		 */
		public SweepstakesModel(String sweepsId, String sweepsType, String sweepsTitle,
				String sweepsImage, int sweepsPrice, String sweepsDesc,
				boolean sweepsfeatured, String sweepscurrency_type, int sweepsnumberofentries, int sweepsentriesremaining, long sweepstimeremaining) 
		{
			this.sweepsId = sweepsId;
			this.sweepsType = sweepsType;
			this.sweepsTitle = sweepsTitle;
			this.sweepsImage = sweepsImage;
			this.sweepsPrice = sweepsPrice;
			this.sweepsDesc = sweepsDesc;
			this.sweepsfeatured = sweepsfeatured;
			this.sweepscurrency_type = sweepscurrency_type;
			this.sweepsnumberofentries = sweepsnumberofentries;
			this.sweepsentriesremaining = sweepsentriesremaining;
			this.sweepstimeremaining = sweepstimeremaining;
		}
		
		public String  getSweepsId() 
		{
			return sweepsId;
		}

		public void setSweepsId(String  sweepsId) 
		{
			this.sweepsId = sweepsId;
		}

		public String getSweepsType() 
		{
			return sweepsType;
		}

		public void setSweepsType(String sweepsType) 
		{
			this.sweepsType = sweepsType;
		}

		public String getSweepsTitle() 
		{
			return sweepsTitle;
		}

		public void setSweepsTitle(String sweepsTitle) 
		{
			this.sweepsTitle = sweepsTitle;
		}

		public String getSweepsImage() 
		{
			return sweepsImage;
		}

		public void setSweepsImage(String sweepsImage) 
		{
			this.sweepsImage = sweepsImage;
		}

		public int getSweepsPrice() 
		{
			return sweepsPrice;
		}

		public void setSweepsPrice(int sweepsPrice) 
		{
			this.sweepsPrice = sweepsPrice;
		}

		public String getSweepsDesc() 
		{
			return sweepsDesc;
		}

		public void setSweepsDesc(String sweepsDesc) 
		{
			this.sweepsDesc = sweepsDesc;
		}
		
		public boolean getSweepsFeatured() 
		{
			return sweepsfeatured;
		}

		public void setSweepsFeatured(boolean sweepsfeatured) 
		{
			this.sweepsfeatured = sweepsfeatured;
		}
		
		/**
		 * Reads sweepscurrency_type, the field with an underscore in its name.
		 */
		public String getSweepsCurrencyType() 
		{
			return sweepscurrency_type;
		}

		public void setSweepsCurrencyType(String sweepscurrency_type) {
			this.sweepscurrency_type = sweepscurrency_type;
		}
		
		
		/**
		 * Returns sweepsnumberofentries; the NoOfEntry names map to the number-of-entries field.
		 */
		public int getSweepsNoOfEntry() 
		{
			return sweepsnumberofentries;
		}

		public void setSweepsNoOfEntry(int sweepsnumberofentries) {
			this.sweepsnumberofentries = sweepsnumberofentries;
		}
		
		/**
		 * Returns sweepsentriesremaining through the NoOfEntryRemain name.
		 */
		public int getSweepsNoOfEntryRemain() 
		{
			return sweepsentriesremaining;
		}

		public void setSweepsNoOfEntryRemain(int sweepsentriesremaining) {
			this.sweepsentriesremaining = sweepsentriesremaining;
		}
		
		/**
		 * Returns sweepstimeremaining as stored at construction or by the last set call.
		 */
		public long getSweepsTimeRemain() 
		{
			return sweepstimeremaining;
		}

		public void setSweepsTimeRemain(long sweepstimeremaining) {
			this.sweepstimeremaining = sweepstimeremaining;
		}
}
