// Stand-in for the AerServ SDK's virtual currency reward.
package com.aerserv.sdk;

import java.math.BigDecimal;

public class AerServVirtualCurrency {
	private final String name;
	private final BigDecimal amount;

	AerServVirtualCurrency(String name, BigDecimal amount) {
		this.name = name;
		this.amount = amount;
	}

	public String getName() {
		return name;
	}

	public BigDecimal getAmount() {
		return amount;
	}
}
