/*
 * Runs CampaignTest's seven-mission walk-through on campaign bank 1, as its own test class.
 */
package IxdeVik;

import org.junit.Test;

public class CampaignBank1Test extends CampaignTest
{
	@Test
	public void eachMissionOfBank1IsWonAndUnlocksTheNext() throws Exception
	{
		playBank(1);
	}
}
