/*
 * Builds a bank card record from a string that string2map splits with ";" and "=" separators into
 * public fields. card_bank, card_bank_branch and coach_name go through Encode.decode, while
 * user_id and card_no are kept as given; keys missing from the string leave their field null.
 */
package torsalor.up.sns.user;

import java.util.HashMap;

import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

public class BankCard {
	public String user_id = null;
	public String card_bank = null;
	public String card_bank_branch = null;
	public String card_no = null;
	public String coach_name = null;

	public BankCard(String card) {
		final HashMap<String, String> map = Utils.string2map(card, ";", "=", false);
		if (map != null) {
			if (map.containsKey("user_id")) {
				user_id = map.get("user_id");
			}
			if (map.containsKey("card_bank")) {
				card_bank = Encode.decode(map.get("card_bank"));
			}
			if (map.containsKey("card_bank_branch")) {
				card_bank_branch = Encode.decode(map.get("card_bank_branch"));
			}
			if (map.containsKey("card_no")) {
				card_no = map.get("card_no");
			}
			if (map.containsKey("coach_name")) {
				coach_name = Encode.decode(map.get("coach_name"));
			}
		}
	}

	/**
	 * True when any of card_bank, card_bank_branch, card_no or coach_name is null or only
	 * whitespace; user_id is not checked. For example card_no "  " makes the card count as null.
	 */
	public boolean isNull() {
		return card_bank == null || card_bank.trim().length() == 0 || card_bank_branch == null
				|| card_bank_branch.trim().length() == 0 || card_no == null
				|| card_no.trim().length() == 0 || coach_name == null
				|| coach_name.trim().length() == 0;
	}
}
