// Stand-in for Vault's economy, not the real one: keeps each player's balance in memory.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

public class Economy {

	private final Map<String, Double> balances = new HashMap<>();

	/**
	 * Returns nothing here; Vault's depositPlayer returns an EconomyResponse.
	 */
	public void depositPlayer(String player, double amount) {
		System.out.println("[Vault] Deposited " + amount + " to " + player + ", balance " + balances.merge(player, amount, Double::sum));
	}
}
