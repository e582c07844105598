/*
 * Runs CampaignTest's seven-mission walk-through on campaign bank 0, as its own test class.
 */
package IxdeVik;

import org.junit.Test;

public class CampaignBank0Test extends CampaignTest
{
	@Test
	public void eachMissionOfBank0IsWonAndUnlocksTheNext() throws Exception
	{
		playBank(0);
	}
}
